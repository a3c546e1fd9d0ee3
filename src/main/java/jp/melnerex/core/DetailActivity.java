/*
 * Shows one saved album picture with its animated effect, or its diary page, and lets the user
 * flick between the pictures passed in by the static start method. The launcher fills three
 * parallel arrays (album names, picture paths, filtered paths) plus a start index, and every
 * lookup uses the shared index into them. setFilter reads the album record, downloads the effect
 * resource if it is not on the device, then doEffect renders it in the background while a progress
 * dialog is shown. The flags for filtering, loading and changing screens make clicks and back
 * presses do nothing while a task or screen change is in progress.
 */
package jp.melnerex.core;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import java.text.SimpleDateFormat;

import jp.melnerex.R;
import jp.melnerex.meshanimation.MeshAnimationView;
import jp.melnerex.motioneffect.EffectMotionView;
import jp.melnerex.orm.Database;
import jp.melnerex.ormsub.AlbumData;
import jp.melnerex.ormsub.AlbumDatabase;

/**
 * 詳細アルバム画面
 * 
 */
public class DetailActivity extends BaseEffectActivity implements View.OnClickListener, DialogManager.DialogListener {

    /**
     * Intent extra keys; start writes them and onCreate reads them back, so both sides must keep
     * using these same constants.
     */
    private static final String EXTRA_DEF_INX = "definx";
    private static final String EXTRA_IS_DIARY = "scenemode";
    private static final String EXTRA_FIL_PATH = "filPath";
    private static final String EXTRA_PIC_PATH = "picPath";
    private static final String EXTRA_ALBUM_NAMES = "albumNames";

    /**
     * Parallel to _filPaths and _albumNames: entry i of each array describes the same picture, and
     * setFilter reads all three at one index, so the arrays must be the same length.
     */
    private String[] _picPaths;
    private String[] _filPaths;
    private String[] _albumNames;
    private DialogManager _dialogManager = null;

    private EffectMotionView _effectMotionView = null;

    /**
     * Toggled by a tap on the effect view; true means the header and footer are shown and the
     * window is not fullscreen.
     */
    private boolean _isShowHeaderFooter = true;// フッターとヘッダーの表示状態

    private ViewGroup _progressLayout = null;
    private ProgressBar _progressBar = null;

    /**
     * Current position in the three arrays; set from the intent and then moved by flings, and also
     * read by the diary load/save and share code.
     */
    private int _filterIndex = 0;

    /**
     * True from doEffect until its task finishes; while set, onClick and onBackPressed ignore
     * input.
     */
    private boolean _isFiltering = false;
    /**
     * Set when leaving for another screen or finishing, so a second tap can't start it twice;
     * onResume clears it.
     */
    private boolean _isChangeActivity = false;
    /**
     * True while the share capture runs, blocking other clicks until its result arrives.
     */
    private boolean _isLoading = false;

    /**
     * Kept so onPause can cancel the download when the activity is finishing.
     */
    private DownloadTask _downloadTask = null;

    private View _headerTitleDetail = null;
    private View _headerTitleEpisode = null;

    /**
     * Turns horizontal flicks on the effect view into moves to the next or previous picture.
     */
    private GestureDetector.SimpleOnGestureListener _gestureListener = new GestureDetector.SimpleOnGestureListener() {
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

            // Absolute speeds, so that the direction check below compares magnitudes only.
            float velX = velocityX < 0 ? -velocityX : velocityX;
            float velY = velocityY < 0 ? -velocityY : velocityY;

            // Only a mainly horizontal fling of at least 1000 counts; slow or vertical swipes are
            // ignored but still reported as handled.
            if (velX > velY && velX >= 1000) {
                if (velocityX > 0) {
                    // A flick toward positive X moves forward. If the index passes the end it is
                    // pulled back and nothing reloads. With 3 pictures at index 2, it becomes 3,
                    // is clamped to 2, and setFilter is not called.
                    _filterIndex++;
                    if (_filterIndex > _filPaths.length - 1) {
                        _filterIndex = _filPaths.length - 1;
                    } else {
                        setFilter(_filterIndex, true);
                    }
                } else {
                    // The mirror case: at index 0, moving back gives -1, which is reset to 0
                    // without reloading.
                    _filterIndex--;
                    if (_filterIndex < 0) {
                        _filterIndex = 0;
                    } else {
                        setFilter(_filterIndex, true);
                    }
                }
            }
            return true;
        }
    };

    private GestureDetector _detector = null;

    private Handler _handler = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The order below matters. The detector, header title views, dialog manager, effect view
        // and progress views must all exist before setHeader and setFilter use them.
        super.onCreate(savedInstanceState);

        // 画面を構成する
        setContentView(R.layout.album_detail);

        // ローカル変数の初期化
        _detector = new GestureDetector(this, _gestureListener);
        _handler = new Handler();

        // 引数を取り出す
        _picPaths = getIntent().getStringArrayExtra(EXTRA_PIC_PATH);
        // No array here is checked for null or length; setFilter reads index _filterIndex of all
        // three, so the caller must pass matching arrays and a valid index.
        _filPaths = getIntent().getStringArrayExtra(EXTRA_FIL_PATH);
        _filterIndex = getIntent().getIntExtra(EXTRA_DEF_INX, 0);
        _albumNames = getIntent().getStringArrayExtra(EXTRA_ALBUM_NAMES);
        final boolean isDiary = getIntent().getBooleanExtra(EXTRA_IS_DIARY, false);

        // ヘッダー
        ImageButton backButton = (ImageButton) findViewById(R.id.detailImageViewBack);
        backButton.setOnClickListener(this);
        ImageButton settingButton = (ImageButton) findViewById(R.id.detailImageViewSetting);
        settingButton.setOnClickListener(this);

        ImageButton sendButton = (ImageButton) findViewById(R.id.detailImageViewSend);
        sendButton.setOnClickListener(this);

        ImageButton diaryButton = (ImageButton) findViewById(R.id.detailDialyImageButton);
        diaryButton.setOnClickListener(this);

        _headerTitleDetail = findViewById(R.id.detail_header_title_album);
        _headerTitleEpisode = findViewById(R.id.detail_header_title_episode);

        // Shows the diary or album title to match the starting mode; changeSceneDiary keeps it in
        // step later.
        setHeader(isDiary);
        
        _dialogManager = new DialogManager(this, this);

        // エフェクト画面を作成
        _effectMotionView = new EffectMotionView(this, 30, 960, 1280);
        _effectMotionView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.FILL_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        _effectMotionView.setModifyMode(2);
        MeshAnimationView meshAnimationView = (MeshAnimationView) findViewById(R.id.detailMeshAnimationView);
        // Passes the effect and mesh views to the base class; getEffectMotionView below returns
        // the same effect view.
        setEffectViews(_effectMotionView, meshAnimationView);

        FrameLayout frameLayout = (FrameLayout) findViewById(R.id.detailGlFrameLayout);
        frameLayout.addView(_effectMotionView, 0);

        // ダウンロード進捗表示
        _progressLayout = (ViewGroup) findViewById(R.id.effectProgressLayout);
        _progressBar = (ProgressBar) _progressLayout.findViewById(R.id.progressBar);

        // Giving the progress overlay a click listener makes it clickable, so it takes taps
        // instead of passing them to views beneath. Its id matches no case in onClick, so those
        // taps do nothing.
        _progressLayout.setOnClickListener(this);

        // The effect starts playing at once only in effect mode; in diary mode it is prepared but
        // left stopped.
        setFilter(_filterIndex, !isDiary);

        showDiary(isDiary);
    }

    /**
     * Installs or removes the fling and tap handling on the effect view. Passing false leaves both
     * listeners null, which removes them, so diary mode gets no flings or header toggles.
     */
    private void setEffectViewEnabled(final boolean isEnable) {
        final View header = findViewById(R.id.detailHeader);
        final View footer = findViewById(R.id.detailFooter);
        final LinearLayout linearLayout = (LinearLayout) findViewById(R.id.detailLinearLayoutMotion);
        final View diaryBtn = findViewById(R.id.detailDialyImageButton);
        final View effectBtn = findViewById(R.id.diaryDetailImageButton);

        View.OnTouchListener onTouchListener = null;
        View.OnClickListener onClickListener = null;

        if (isEnable) {
            onTouchListener = new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    // Passes every touch to the gesture detector, which runs
                    // _gestureListener.onFling for flicks.
                    final boolean onTouchEvent = _detector.onTouchEvent(event);
                    return onTouchEvent;
                }
            };
            onClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // Each tap flips between showing the header and footer and fullscreen with
                    // both hidden.
                    _isShowHeaderFooter = !_isShowHeaderFooter;

                    Animation headerAnim, footerAnim;
                    if (_isShowHeaderFooter) {
                        // Fullscreen is cleared before the enter animations so the header has room
                        // to slide back in.
                        getWindow().clearFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                        headerAnim = AnimationUtils.loadAnimation(DetailActivity.this, R.anim.header_enter);
                        footerAnim = AnimationUtils.loadAnimation(DetailActivity.this, R.anim.footer_enter);

                        header.setVisibility(View.VISIBLE);
                        footer.setVisibility(View.VISIBLE);
                        diaryBtn.setVisibility(View.VISIBLE);
                        effectBtn.setVisibility(View.VISIBLE);
                        linearLayout.setGravity(Gravity.TOP);
                    } else {
                        headerAnim = AnimationUtils.loadAnimation(DetailActivity.this, R.anim.header_exit);
                        footerAnim = AnimationUtils.loadAnimation(DetailActivity.this, R.anim.footer_exit);
                        diaryBtn.setVisibility(View.INVISIBLE);
                        effectBtn.setVisibility(View.INVISIBLE);
                        // When hiding, the header and footer stay visible until the footer exit
                        // animation ends; only then are they removed and the window made
                        // fullscreen, so the exit animation can be seen.
                        footerAnim.setAnimationListener(new Animation.AnimationListener() {
                            @Override
                            public void onAnimationStart(Animation animation) {
                            }

                            @Override
                            public void onAnimationRepeat(Animation animation) {
                            }

                            @Override
                            public void onAnimationEnd(Animation animation) {
                                header.setVisibility(View.GONE);
                                footer.setVisibility(View.GONE);
                                // 画面を全画面にする
                                getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
                                linearLayout.setGravity(Gravity.CENTER_VERTICAL);
                            }
                        });
                    }
                    header.startAnimation(headerAnim);
                    footer.startAnimation(footerAnim);
                    // Asks for a new layout so the gravity change takes effect.
                    linearLayout.requestLayout();
                }
            };
        }
        _effectMotionView.setOnTouchListener(onTouchListener);
        _effectMotionView.setOnClickListener(onClickListener);
    }

    /**
     * 日記モードとエフェクトモードの切替を行う
     * 
     * @param isDiary
     *            true:日記モード boolean
     */
    private void showDiary(boolean isDiary) {
        // Only one of the effect frame and the diary layout is visible; the effect view's touch
        // handling follows the mode.
        View frameLayoutMotion = findViewById(R.id.detailFrameLayoutMotion);
        View diaryLayout = findViewById(R.id.detailDiaryLayout);
        if (isDiary) {
            frameLayoutMotion.setVisibility(View.INVISIBLE);
            diaryLayout.setVisibility(View.VISIBLE);
            // 日記モードのときはエフェクト画面のタッチイベントを解除
            setEffectViewEnabled(false);
        } else {
            frameLayoutMotion.setVisibility(View.VISIBLE);
            diaryLayout.setVisibility(View.INVISIBLE);
            // エフェクトモードのときはエフェクト画面のタッチイベントを有効にする
            setEffectViewEnabled(true);
        }
    }

    /**
     * 日記画面レイアウトを設定
     * 
     * @param effectType
     * @param filteredImagePath {@link String} フィルター済み画像のパス
     */
    private void setDiaryLayout(int effectType, String filteredImagePath) {

        // Set up again on each setFilter call, so the diary page always reflects the current
        // picture.
        ImageButton detailButton = (ImageButton) findViewById(R.id.diaryDetailImageButton);
        detailButton.setOnClickListener(this);

        final View footerSpaceView = findViewById(R.id.diaryFooterSpaceView);
        final View footerView = findViewById(R.id.detailFooter);

        final Button diaryDoneBtn = (Button) findViewById(R.id.detailDiarySaveButton);
        // The done button saves when it gains focus, which takes focus away from the text field.
        // It then hides itself and brings the footer back, undoing what the text field's focus
        // handler did.
        diaryDoneBtn.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (hasFocus) {
                    saveDiary();
                    diaryDoneBtn.setVisibility(View.GONE);
                    footerSpaceView.setVisibility(View.VISIBLE);
                    footerView.setVisibility(View.VISIBLE);
                }
            }
        });
        diaryDoneBtn.setVisibility(View.GONE);

        // 日記のテキスト入力フィールド
        EditText editText = (EditText) findViewById(R.id.diaryEditText);
        // エディットテキストのフォントを設定
        Typeface tfFui = Typeface.createFromAsset(getAssets(), "font_fui.ttf");
        Typeface tfDin = Typeface.createFromAsset(getAssets(), "font_din.ttf");
        editText.setTypeface(tfFui);
        // Focus on the text field shows the done button and hides the footer while typing; losing
        // focus closes the soft keyboard.
        editText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if (!hasFocus) {
                    closeIme(v);
                } else {
                    diaryDoneBtn.setVisibility(View.VISIBLE);
                    footerSpaceView.setVisibility(View.GONE);
                    footerView.setVisibility(View.GONE);
                }
            }
        });

        // 日記ヘッダーのテキスト等を表示する
        TextView titleTextView = (TextView) findViewById(R.id.diaryTitleTextView);
        titleTextView.setTypeface(tfFui);

        TextView dateTextView = (TextView) findViewById(R.id.diaryDateTextView);
        dateTextView.setTypeface(tfDin);

        // 日記を読み込む
        loadDiary();

        // 日記レイアウトを隠す
        findViewById(R.id.detailDiaryLayout).setVisibility(View.GONE);
        // アイコンを設定する
        ImageView imageView = (ImageView) findViewById(R.id.diaryIconImageView);
        // The icon is chosen first by the Duffy check, then by place name: land gives the castle
        // icon, sea gives the sea icon, and any other place clears the image.
        if (EffectType.isDuffyEffect(effectType)) {
            imageView.setImageResource(R.drawable.albumcom_icon_duffy);
        } else {
            int placeNameResId = EffectType.getPlaceNameResId(effectType);
            if (placeNameResId == R.string.place_name_land) {
                imageView.setImageResource(R.drawable.albumcom_icon_castle);
            } else if (placeNameResId == R.string.place_name_sea) {
                imageView.setImageResource(R.drawable.albumcom_icon_sea);
            } else {
                imageView.setImageDrawable(null);
            }
        }
    }

    /**
     * 撮影したアルバム名を取得する
     * 
     * @return {@link String}
     */
    private String getAlbumName() {
        // Uses the current _filterIndex, so the name follows flings.
        return _albumNames[_filterIndex];
    }

    /**
     * プレミアムアルバムの画像ならtrue、そうでないfalse
     * 
     * @return boolean
     */
    private boolean isHappinessEffect() {
        // Reads the album's stored effect flag; the database is closed in finally even if the read
        // throws.
        AlbumDatabase database = new AlbumDatabase(this);
        try {
            final String albumName = getAlbumName();
            AlbumData albumData = database.selectPicture(albumName);
            return albumData.isEffect();
        } finally {
            database.close();
        }
    }
    
    /**
     * エフェクトを指定する。
     * 
     * @param index
     * @param isAutoNewIcon
     *            {@link boolean} エフェクトの再生を開始する場合はtrue
     */
    private void setFilter(int index, final boolean isAutoNewIcon) {

        // Throws if index is outside the arrays; callers keep it in range (the fling listener
        // clamps it first).
        final String picPath = _picPaths[index];
        final String filPath = _filPaths[index];
        final String albumName = _albumNames[index];

        // 一度とめる
        _effectMotionView.stop();
        _effectMotionView.setHappinessEffectVisible(false);
        _effectMotionView.stopSounds();

        _effectMotionView.setBackground(filPath);
        
        // データベースに格納されている情報を取り出す
        AlbumData temp = null;// データベースにレコード有無
        AlbumDatabase database = new AlbumDatabase(this);
        try {
            // A failure here shows a toast and finishes the activity. The return means nothing
            // below runs with a null record, and finally still closes the database.
            temp = database.selectPicture(albumName);
        } catch (Exception e) {
            Debug.error(e);
            showError(this);
            finish();
            return;
        } finally {
            database.close();
        }
        final AlbumData albumData = temp;

        // エフェクトの種類によって文字を設定
        TextView textViewPlace = (TextView) findViewById(R.id.detailTextViewPlace);
        int resId = EffectType.getPlaceNameResId(albumData.getEffectType());
        // A result of -1 means no place name, so the label is hidden instead of left empty.
        if (resId == -1) {
            textViewPlace.setVisibility(View.GONE);
        } else {
            textViewPlace.setVisibility(View.VISIBLE);
            textViewPlace.setText(resId);
        }

        albumData.isEffect();

        // エフェクトのタイトルを設定
        TextView textViewTitle = (TextView) findViewById(R.id.detailTextViewAria);
        final int effectType = albumData.getEffectType();
        setEffectTitle4Detail(textViewTitle, effectType);

        // 日時
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm");
        TextView dateTextView = (TextView) findViewById(R.id.detailTextViewDate);
        // Formats as four-digit year, two-digit month and day separated by dots, then 24-hour
        // hours and minutes.
        dateTextView.setText(formatter.format(albumData.getDate()));

        // ここで日記の設定を行う
        setDiaryLayout(temp.getEffectType(), filPath);

        // リソースユーティリティ
        EffectResource util = new EffectResource(getApplicationContext());
        // Decides between a direct render and a download first. An effect type of 99999 is always
        // treated as present, so it never downloads.
        boolean isResourceDownloaded = util.isResource(effectType);
        if (effectType == 99999) {
            isResourceDownloaded = true;
        }

        if (!isResourceDownloaded) {// リソースがあるかどうかを調べる
            // ダウンロード画面を出す

            // ダウンロードタスクを実行
            int effect = effectType;

            // The bar starts at 0 of 100 until the first progress update gives the real total.
            _progressLayout.setVisibility(View.VISIBLE);
            _progressBar.setMax(100);
            _progressBar.setProgress(0);

            // The download address is the resource domain plus the resource string that EffectType
            // gives for this effect and index 0.
            String urlStr = Debug.getEffectResourceDomain() + getString(EffectType.getResourceId(effect, 0));
            _downloadTask = new DownloadTask(getApplicationContext(), effect) {

                @Override
                protected void onProgressUpdate(Integer... values) {
                    // Each update carries the amount done first and the total second; the total
                    // becomes the bar's maximum.
                    int progress = values[0];
                    int ambile = values[1];
                    _progressBar.setMax(ambile);
                    _progressBar.setProgress(progress);
                }

                protected void onPostExecute(final Exception e) {
                    // On success the overlay is removed and rendering continues exactly as when
                    // the resource was already present.
                    if (e == null) {// ターゲットエフェクトがダウンロードができた
                        final ViewGroup view = (ViewGroup) findViewById(R.id.effectProgressLayout);
                        view.setVisibility(View.GONE);

                        // 描画
                        doEffect(albumData, picPath, isAutoNewIcon);
                    } else {// ダウンロードに失敗した場合に出す画面を分岐
                        Debug.error(e);
                        // The storage and network error dialogs both finish the activity when a
                        // button is pressed (see onDialogBtnClick).
                        if (e instanceof StrageException) {
                            // 端末のストレージが足りません。
                            _dialogManager.showDialog(DialogManager.DIALOG_ALBUMDETAIL_STRAGE_ERROR);
                        } else {
                            // ネットワーク接続がありません。
                            _dialogManager.showDialog(DialogManager.DIALOG_ALBUMDETAIL_CONNECT_ERROR);
                        }
                    }
                }

            };

            _downloadTask.execute(urlStr);
        } else {// リソースがある場合
            final ViewGroup view = (ViewGroup) findViewById(R.id.effectProgressLayout);
            view.setVisibility(View.GONE);

            doEffect(albumData, picPath, isAutoNewIcon);
        }
    }

    /**
     * Shows the album title string for the effect type, or empty text when the type is -1 or has
     * no title.
     */
    private void setEffectTitle4Detail(TextView textViewTitle, int effectType) {
        int res = -1;
        if (effectType != -1) {
            res = EffectType.getAlbumTitleId(effectType);
        }
        if (res != -1) {
            textViewTitle.setText(res);
        } else {
            textViewTitle.setText("");
        }
    }

    /**
     * エフェクトを実行する
     * 
     * @param albumData
     * @param picPath
     * @param isAutoNewIcon
     *            エフェクトの再生を開始する場合はtrue
     */
    private void doEffect(final AlbumData albumData, final String picPath, final boolean isAutoNewIcon) {
        // 現在選択中のエフェクトを適用する
        _isFiltering = true;

        // 1. エフェクトを適用
        // 2. プレミアム設定が有効の場合、有料アルバムのエフェクトをかける
        EffectTask effectTask = new EffectTask(this, true) {
            @Override
            protected void onPostExecute(EffectData result) {
                if (result != null) {
                    // A null result means the effect failed: the dialog is closed, an error toast
                    // shown and the activity finished.
                    result.setDate(albumData.getDate());

                    // Effect type -1 means no animation, so only the progress dialog is closed;
                    // otherwise the dialog closes when the textures are loaded.
                    if (result.getEffectType() != -1) {
                        Debug.log("start effect: " + isAutoNewIcon);
                        _effectMotionView.setEffectData(result, albumData.getRandomSeed(), albumData.getTextData(),
                                new EffectMotionView.EventListener() {
                                    @Override
                                    public void onEffectData2LoadedTexture() {
                                        // テクスチャのロード後にダイアログを閉じる
                                        _dialogManager.dissmissDialog(DialogManager.DIALOG_EFFECT_PROGRESS);
                                    }
                                }, albumData.getMatrix(), albumData.getEffectExValue());

                        // プレミアムエフェクトの実装
                        _effectMotionView.setHappinessEffectVisible(albumData.isEffect());

                        // The flag from setFilter chooses whether playback starts at once or the
                        // view stays stopped.
                        if (isAutoNewIcon) {
                            _effectMotionView.start();
                        } else {
                            _effectMotionView.stop();
                        }
                    } else {
                        // エフェクトなしの場合はダイアログを閉じる
                        _dialogManager.dissmissDialog(DialogManager.DIALOG_EFFECT_PROGRESS);
                    }
                } else {
                    _dialogManager.dissmissDialog(DialogManager.DIALOG_EFFECT_PROGRESS);
                    showError(DetailActivity.this);
                    finish();
                }
                // Cleared on every path, so clicks and back presses work again once rendering
                // ends.
                _isFiltering = false;
            }
        };
        // The dialog is shown before the task starts, so it is up when any onPostExecute path
        // dismisses it.
        _dialogManager.showDialog(DialogManager.DIALOG_EFFECT_PROGRESS);
        // The task gets the effect type as a decimal string and the original picture path.
        effectTask.execute(String.valueOf(albumData.getEffectType()), picPath);
    }

    private void showError(Context context) {
        Toast.makeText(context, context.getString(R.string.toast_error_effect), Toast.LENGTH_SHORT).show();
    }

    /**
     * Launches this screen. The three arrays must be parallel and defaultIndex a valid position in
     * them; isDiary opens the diary page instead of the playing effect.
     */
    public static void start(Activity fromActivity, String[] albumNames, String[] picturePath, String[] filteredPath,
            int defaultIndex, boolean isDiary) {
        Intent intent = new Intent(fromActivity, DetailActivity.class);
        intent.putExtra(EXTRA_ALBUM_NAMES, albumNames);
        intent.putExtra(EXTRA_PIC_PATH, picturePath);
        intent.putExtra(EXTRA_FIL_PATH, filteredPath);
        intent.putExtra(EXTRA_DEF_INX, defaultIndex);
        intent.putExtra(EXTRA_IS_DIARY, isDiary);
        intent.setAction(Intent.ACTION_VIEW);
        fromActivity.startActivity(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Clears the guard set when opening settings, so the buttons respond again on return.
        _isChangeActivity = false;
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Only cancels when the activity is really closing, so a download keeps running while
        // another screen covers this one.
        if (isFinishing() && _downloadTask != null)
            _downloadTask.cancel(true);
    }

    @Override
    public void onClick(View v) {
        // Any busy flag drops the click, so nothing is started twice while a task or screen change
        // is running.
        if (_isFiltering)
            return;

        if (_isLoading)
            return;

        if (_isChangeActivity)
            return;

        switch (v.getId()) {
        case R.id.detailImageViewBack:
            // Set before finishing so repeated taps during the exit are ignored.
            _isChangeActivity = true;
            finish();
            break;
        case R.id.detailImageViewSetting:
            _isChangeActivity = true;
            PrefActivity.start(this);
            break;
        case R.id.detailDialyImageButton:
            changeSceneDiary(true);
            break;
        case R.id.detailImageViewSend:
            showActionSheet();
            break;
        case R.id.diaryDetailImageButton:
            // テキストの保存
            saveDiary();
            changeSceneDiary(false);
            break;
        default:
            break;
        }
    }

    /**
     * 日記モードを変更する。
     * 
     * @param isScene
     *            日記モードに変更する場合はtrue boolean
     */
    private void changeSceneDiary(boolean isScene) {
        // Entering the diary pauses the effect. Leaving re-reads the overlay flag from the
        // database before resuming, since the record may differ from when the effect was set up.
        setHeader(isScene);
        if (isScene) {
            // 日記モードに変化
            _effectMotionView.pause(true);
        } else {
            // 日記モードを終了
            resetHappinessEffect();
            _effectMotionView.resume();
        }
        showDiary(isScene);
    }

    /**
     * 
     * プレミアム画像をonにするかどうか
     */
    private void resetHappinessEffect() {
        // Hidden first and shown again only if the stored record says so, so a cleared flag also
        // turns the overlay off.
        _effectMotionView.setHappinessEffectVisible(false);
        if (isHappinessEffect()) {
            _effectMotionView.setHappinessEffectVisible(true);
        }
    }

    /**
     * 日記モードに合わせてヘッダーを変更する。
     * 
     * @param isDiary
     */
    private void setHeader(boolean isDiary) {
        if (isDiary) {
            _headerTitleDetail.setVisibility(View.GONE);
            _headerTitleEpisode.setVisibility(View.VISIBLE);
        } else {
            _headerTitleDetail.setVisibility(View.VISIBLE);
            _headerTitleEpisode.setVisibility(View.GONE);
        }
    }

    @Override
    public void onBackPressed() {
        // エフェクト適用中は戻らない
        if (_isFiltering)
            return;

        super.onBackPressed();
    }

    @Override
    protected Dialog onCreateDialog(int id, Bundle args) {
        // Dialog creation and preparation are handed to the dialog manager, which knows the dialog
        // ids used here.
        return _dialogManager.onCreateDialog(id, args);
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
        _dialogManager.onPrepareDialog(id, dialog, args);
    }

    @Override
    public EffectMotionView getEffectMotionView() {
        return _effectMotionView;
    }

    /**
     * アクションシートを表示する
     */
    private void showActionSheet() {

        // _isLoading blocks other clicks, and the effect is paused so the captured frame is still;
        // onDissmiss or the failure branch resumes it.
        _isLoading = true;
        _effectMotionView.pause();

        final String albumName = getAlbumName();

        UtilTask task = new UtilTask() {

            private Exception _res = null;
            // Volatile because the capture callback sets it on another thread while doInBackground
            // polls it.
            private volatile boolean _isCaptured = false;

            @Override
            protected Exception doInBackground(String... params) {
                // Progress 0 asks the UI thread to show the progress dialog, since doInBackground
                // can't touch views itself.
                publishProgress(0);

                _isCaptured = false;
                _effectMotionView.capture(new EffectMotionView.OnCaptureListener() {
                    @Override
                    public void onCapture(Bitmap bitmap) {
                        try {
                            // A compression error is stored in _res and returned as the task
                            // result; the bitmap is recycled and the flag set either way, so the
                            // wait below always ends once the callback runs.
                            Util.compress(bitmap, CameraActivity.getCapturedPath(DetailActivity.this));
                            Debug.log("create thumb 1/2");
                        } catch (Exception e) {
                            _res = e;
                        }
                        bitmap.recycle();
                        _isCaptured = true;
                    }
                });

                // Listenerの終了を待つ
                while (!_isCaptured) {
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {

                    }
                }

                return _res;
            }

            @Override
            protected void onProgressUpdate(Integer... values) {
                int inx = values[0];
                switch (inx) {
                case 0:
                    _dialogManager.showDialog(DialogManager.DIALOG_EFFECT_PROGRESS);
                    break;
                }
            }

            @Override
            protected void onPostExecute(Exception result) {
                _dialogManager.dissmissDialog(DialogManager.DIALOG_EFFECT_PROGRESS);

                if (result == null) {
                    // The share dialog reads the album name under "str" and the diary text under
                    // "str2".
                    Bundle arg = new Bundle();
                    arg.putString("str", albumName);
                    arg.putString("str2", loadDiaryText());

                    _dialogManager.showDialog(DialogManager.DIALOG_ACTIONSHEET_ITEM_SHARE, arg);
                } else {
                    Debug.error(result);
                    _dialogManager.showDialog(DialogManager.DIALOG_ERROR_DO_NOT_COPY_FILTERED_PICTURES);
                    // On failure no share dialog opens, so onDissmiss never resumes the view; it
                    // is resumed here.
                    resumeEffectMotionView();
                }

                // Reset on both paths so clicks work again once the capture ends.
                _isLoading = false;
            }
        };
        task.execute();
    }

    @Override
    public void onDialogBtnClick(int dialogId, int btnResId, String... args) {
        if (dialogId == DialogManager.DIALOG_ACTIONSHEET_ITEM_SHARE) {
            // Each share button reports a different tracking key, along with whether the app
            // reports being in the park.
            if (btnResId == R.id.shareActButtonPublic) {
                trackingPostWhere("savecameraroll_point", getBaseApplication().isParkIn());
            } else if (btnResId == R.id.shareActButtonMail) {
                trackingPostWhere("mail_point", getBaseApplication().isParkIn());
            } else if (btnResId == R.id.shareActButtonLine) {
                trackingPostWhere("line_point", getBaseApplication().isParkIn());
            }
        } else if (dialogId == DialogManager.DIALOG_ALBUMDETAIL_CONNECT_ERROR) {
            finish();
        } else if (dialogId == DialogManager.DIALOG_ALBUMDETAIL_STRAGE_ERROR) {
            finish();
        } else if (dialogId == DialogManager.DIALOG_DELETE_ALBUM_ITEM) {
            // For the delete dialog only button value 0 closes the screen; the guard is set first
            // so no other action starts while it closes.
            if (btnResId == 0) {
                _isChangeActivity = true;
                finish();
            }
        }
    }

    @Override
    public void onDissmiss(int dialogId) {
        Debug.log("onDissmiss: " + dialogId);
        if (dialogId == DialogManager.DIALOG_ACTIONSHEET_ITEM_SHARE) {
            // This resumes the view paused in showActionSheet when dialog 6 closes; a failed
            // capture there resumes it itself.
            resumeEffectMotionView();
        }
    }

    @Override
    public void onCancel(int dialogId) {
    }

    private void resumeEffectMotionView() {
        // Null check for calls made before onCreate has built the effect view.
        if (_effectMotionView != null) {
            _effectMotionView.onResumefromActionsheetResume();
        }
    }

    /**
     * 日記テキストを保存する
     */
    private void saveDiary() {
        final EditText editText = (EditText) findViewById(R.id.diaryEditText);
        final String text = editText.getText().toString();
        final String name = _albumNames[_filterIndex];

        final AlbumDatabase database = new AlbumDatabase(this);
        try {
            database.transaction(new Database.Transaction() {
                @Override
                public boolean exec() {
                    // The record is re-read inside the transaction so only the diary text changes
                    // and other fields keep their stored values.
                    AlbumData albumData = database.selectPicture(name);
                    albumData.setDiaryText(text);
                    // DBに保存
                    database.put(albumData);
                    return true;
                }
            });
        } finally {
            database.close();
        }
    }

    /**
     * Fills the diary page from the current picture's record. The date line is the place name, a
     * space, then the same date format as the header.
     */
    private void loadDiary() {
        final String name = _albumNames[_filterIndex];

        final EditText editText = (EditText) findViewById(R.id.diaryEditText);

        final TextView titleTextView = (TextView) findViewById(R.id.diaryTitleTextView);
        final TextView dateTextView = (TextView) findViewById(R.id.diaryDateTextView);
        SimpleDateFormat formatter = new SimpleDateFormat("yyyy.MM.dd HH:mm");

        AlbumDatabase database = new AlbumDatabase(this);
        try {
            AlbumData albumData = database.selectPicture(name);
            String placeName = AlbumDataPagerAdapter.getPlaceName(this, albumData.getEffectType());
            String diaryText = albumData.getDiaryText();
            editText.setText(diaryText);
            setEffectTitle4Detail(titleTextView, albumData.getEffectType());
            dateTextView.setText(placeName + " " + formatter.format(albumData.getDate()));
        } finally {
            database.close();
        }
    }

    /**
     * Reads the current picture's diary text straight from the database; share uses it, so text
     * not yet saved is not included.
     */
    private String loadDiaryText() {
        final String name = _albumNames[_filterIndex];
        String diaryText = loadDiaryText(this, name);
        return diaryText;
    }

    /**
     * Static so other screens can read an album's diary text with just a Context; the database is
     * closed in finally.
     */
    public static String loadDiaryText(Context context, String albumName) {
        AlbumDatabase database = new AlbumDatabase(context);
        try {
            final String name = albumName;
            AlbumData albumData = database.selectPicture(name);
            String diaryText = albumData.getDiaryText();
            return diaryText;
        } finally {
            database.close();
        }
    }

    private void closeIme(View v) {
        final InputMethodManager im = (InputMethodManager) getSystemService(Activity.INPUT_METHOD_SERVICE);
        // HIDE_NOT_ALWAYS leaves the keyboard open if the user opened it explicitly.
        im.hideSoftInputFromWindow(v.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
    }

}
