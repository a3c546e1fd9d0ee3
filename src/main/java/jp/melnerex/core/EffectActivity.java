/*
 * Drives the editing screen: it shows the captured picture, lets the user pick an effect from a
 * horizontal strip of items, downloads any missing effect resources, runs image analysis and saves
 * the result to the album. onCreate builds three groups of items (main, park and filter), each
 * tagged with its effect type. A click goes to changeEffect, which either starts a DownloadTask or
 * calls applyEffect, which then runs analyzeTask. The first analysis result is cached in
 * _effectData and reused for every later effect. Each item's toggle switches the overlay through
 * onCheckedChanged, guarded by canHappiness, and setModifyMode sets the save and next buttons for
 * face-modify and preview. _isEffecting blocks taps while analysis runs, and save2Album captures
 * the view, copies files, writes metadata and a database row in the background, then opens the
 * share sheet.
 */
package jp.melnerex.core;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.CompoundButton;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.io.File;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import jp.melnerex.R;
import jp.melnerex.effect.DuffyEffect;
import jp.melnerex.meshanimation.MeshAnimationView;
import jp.melnerex.motioneffect.EffectMotionView;
import jp.melnerex.orm.Database;
import jp.melnerex.ormsub.AlbumData;
import jp.melnerex.ormsub.AlbumDatabase;

/**
 * 編集画面.
 *
 */
public class EffectActivity extends BaseEffectActivity 
		implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, DialogManager.DialogListener {

	/**
	 * Intent extra keys read in onCreate: the filename extra becomes _timestring, the prefix of
	 * saved file names; place fills _placeType; effid is the effect preselected on launch,
	 * defaulting to 99999, which this class uses throughout as "no effect".
	 */
	public static final String EXT_KEY_FILENAME = "filename";
	public static final String EXT_KEY_PLACE = "place";
	public static final String EXT_KEY_EFFECT_ID = "effid";
	
	/**
	 * Built during field initialization with this activity as both context and listener; the
	 * onCreateDialog and onPrepareDialog overrides delegate to it, and button results come back
	 * through onDialogBtnClick, onCancel and onDissmiss.
	 */
	private DialogManager _dialogManager =  new DialogManager(this, this);
	
	// エフェクトアイテムのメンバ変数.
	private FrameLayout[] _effectItems = null;
	// docomo用エフェクトアイテムのメンバ変数.
	private FrameLayout[] _effectItemsDisneyfilter = null;
	// パーク用エフェクトアイテムのメンバ変数.
	private FrameLayout[] _effectItemsPark = null;
	
	// エフェクトアイテムのレイアウトのメンバ変数.
	private LinearLayout _effetLayout = null;
	// 選択しているエフェクト.
	private int _selectedEffectType = 99999;
	
	// エフェクトアイテムを表示しているか.
	private boolean _isShowEffectItems = true;
	
	// エフェクトアイテムをスクロールするスクロールビュー.
	private HorizontalScrollView _scrollView = null;

	/// 編集ファイル名(時間).
	private String _timestring = null;
	/// 場所タイプ.
	private int _placeType = 0;
	/// エフェクトID.
	private int _effectId = 99999;

	/// 乱数シード.
	private int _randomSeed = 0;
	/// エフェクト中か.
	private boolean _isEffecting = false;
	
	/// ダウンロードタスク.
	private DownloadTask _downloadTask = null;

	/// エフェクトリソース管理用クラス.
	private EffectResource _effectResource = null;
	
	/// デバッグ用 ビットマップ.
	private Bitmap _debugBmp = null;

	/// エフェクトデータ.
	private EffectData _effectData = null;
	/// 画面表示時にスクロールして見せるエフェクトタイプ.
	private int _firstScrollEffectType = 99999;

	/// 修正モード 修正無し.
	public static final int MODIFY_MODE_NONE = 0;
	/// 修正モード 顔修正モード.
	public static final int MODIFY_MODE_FACE = 1;
	/// 修正モード プレビューモード.
	public static final int MODIFY_MODE_PREVIEW = 2;
	/// 修正モード.
	private int _modifyMode = MODIFY_MODE_NONE;

	/// エフェクトアイテムのクリックリスナー.
	private View.OnClickListener _effecttClickListener = new View.OnClickListener() {
		// Listener shared by the main items and the filter items; it ignores taps while an
		// analysis runs, sends types 27 and 37 to their keyword dialogs until the matching
		// preference is set, and otherwise unchecks the item's toggle and hides the overlay before
		// switching, so a newly chosen effect starts with its overlay off.
		@Override
		public void onClick(View v) {
			// 編集中は受け付けない.
			if ( _isEffecting ) {
				return;
			}
			// The tag is the Integer effect type set in onCreate; the unboxing cast needs every
			// view given this listener to carry one, including the item passed in directly from
			// onDialogBtnClick.
			final int type = (Integer) v.getTag();
			if ( type == 27 && !PrefActivity.isSecretEffectKeyword(EffectActivity.this) ) {
				// キーワード入力前.
				_dialogManager.showDialog(DialogManager.DIALOG_POPUP_SECRET_EFFECT_KEYWORD);
				trackingPostWhere("KWview_point", getBaseApplication().isParkIn());
				gaEventCamera2("KW", "VIEW");
			} else if ( type == 37 && !PrefActivity.isSecretEffectKeywordN13(EffectActivity.this) ) {
				// バレンタインのキーワード入力前.
				_dialogManager.showDialog(DialogManager.DIALOG_POPUP_VALENTINE_ANNOUNCE);
				trackingPostWhere("VTview_point", getBaseApplication().isParkIn());
				gaEventCamera2("VT", "VIEW");
			} else {
				// If the toggle was checked, setChecked(false) re-enters onCheckedChanged with
				// false, which hides the overlay and, for face-modify types, drops back to
				// MODIFY_MODE_NONE before the new effect is applied.
				final ToggleButton button = (ToggleButton) v.findViewById(R.id.effectToggleButton);
				button.setChecked(false);
				getEffectMotionView().setHappinessEffectVisible(false);
				// エフェクト適用.
				changeEffect(type, CameraActivity.getPicturePath(EffectActivity.this), false);
			}
		}
	};

	/// パーク用エフェクトアイテムのクリックリスナー.
	private View.OnClickListener _effectParkClickListener = new View.OnClickListener() {
		// Park items never apply an effect here: a missing resource is only downloaded
		// (isOffParkEffect true stops applyEffect when it finishes), and an item that has its data
		// opens a popup instead.
		@Override
		public void onClick(View v) {
			final int type = (Integer) v.getTag();
			final boolean isData = _effectResource.isResource(type);
			if ( !isData ) {
				// リソースが無ければダウンロードのみ行う.
				final String path = CameraActivity.getPicturePath(EffectActivity.this);
				changeEffect(type, path, true);
			} else if ( v.getId() == R.drawable.effect_icon_b02_off ) {
				_dialogManager.showDialog(DialogManager.DIALOG_POPUP_POSTER);
			} else {
				_dialogManager.showDialog(DialogManager.DIALOG_POPUP_PARK);
			}
		}
	};
	
	/**
	 * インデックスのうち、指定のエフェクトタイプが何番目かを返す.
	 * 
	 * @param effectType エフェクトタイプ.
	 * @return インデックス.
	 */
	private int getIndex(final int effectType) {
		// Counts only visible children, because items set to GONE take no width in the strip, so
		// the result times getEffectIconWidth gives a scroll offset; for example, children tagged
		// 5 (visible), 7 (gone) and 9 (visible) give getIndex(9) = 1. A visible child without a
		// tag still advances the count, and a type that is absent or hidden returns -1.
		int cnt = 0;
		final int n = _effetLayout.getChildCount();
		for (int i=0; i<n; i++) {
			final ViewGroup vg = (ViewGroup) _effetLayout.getChildAt(i);
			if (vg.getVisibility() == View.VISIBLE) {
				// タグの無いものは比較しない.
				if (vg.getTag() != null) {
					if ((Integer)vg.getTag() == effectType) {
						return cnt;
					}
				}
				cnt++;
			}
		}
		return -1;
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		System.gc();
		
		_timestring = getIntent().getStringExtra(EXT_KEY_FILENAME);
		_placeType = getIntent().getIntExtra(EXT_KEY_PLACE, 0);
		_effectId = getIntent().getIntExtra(EXT_KEY_EFFECT_ID, 99999);
		{
			// The spot flags change only on the first visit: prev is false, the call marks the
			// spot opened, and both the spot-new and map-new flags are raised; on later visits
			// prev is already true and neither flag is touched.
			final boolean prev = PrefActivity.isSpotOpened(this, _effectId);
			PrefActivity.setSpotOpended(this, _effectId, true);
			if (PrefActivity.isSpotOpened(this, _effectId) && !prev) {
				PrefActivity.setSpotNew(this, _effectId, true);
				PrefActivity.setMapNew(this, true);
			}
		}

		setContentView(R.layout.effect);
		
		// エフェクトビュー設定.
		{
			// The motion view is created in code and inserted at index 0 of effectFrameLayout so
			// it sits behind the layout's other children; setEffectViews passes both views to the
			// base class, which is where getEffectMotionView gets them from.
			final EffectMotionView effectMotionView = new EffectMotionView(this, 30.0f, 960, 1280);
			final FrameLayout effFramelayout = (FrameLayout) findViewById(R.id.effectFrameLayout);
			effectMotionView.setLayoutParams(new FrameLayout.LayoutParams(FrameLayout.LayoutParams.FILL_PARENT, 
					FrameLayout.LayoutParams.FILL_PARENT));
			effFramelayout.addView(effectMotionView,0);
			
			final MeshAnimationView meshAnimationView = (MeshAnimationView) findViewById(R.id.effectMeshAnimationView);
			setEffectViews(effectMotionView, meshAnimationView);
		}

		
		// 「戻る」.
		final ImageButton imageButton = (ImageButton) findViewById(R.id.effectImageButtonBack);
		imageButton.setOnClickListener(this);
		
		// 「すべてをキャンセル」.
		final ImageButton imageButton1 = (ImageButton) findViewById(R.id.effectImageButtonCancel);
		imageButton1.setOnClickListener(this);
		
		// 「保存」.
		final ImageButton imageButton2 = (ImageButton) findViewById(R.id.effectImageButtonSave);
		imageButton2.setOnClickListener(this);

		// 「次へ」.
		final ImageButton imageButton3 = (ImageButton) findViewById(R.id.effectImageButtonNext);
		imageButton3.setOnClickListener(this);
		
		// 下部のエフェクトのスクロールビュー.
		_scrollView = (HorizontalScrollView) findViewById(R.id.effectScrollView);
		
		// エフェクトアイテム表示/非表示切り替え用フレームレイアウト.
		final FrameLayout ecreen = (FrameLayout) findViewById(R.id.effectFrameLayoutScreen);
		// Tapping the picture area toggles the effect strip; setClickEnableEffectItem removes this
		// listener in face-modify mode, so the strip cannot be hidden there.
		ecreen.setOnClickListener(this);
		
		// エフェクトアイテムのレイアウト.
		_effetLayout = (LinearLayout) findViewById(R.id.effectLinearLayoutItems);
		
		// エフェクトアイテムを作成していく.
		_effectItems = new FrameLayout[EffectType.EFFECT_NUM];

		// エフェクトリソース管理用クラス生成.
		_effectResource = new EffectResource(getApplicationContext());
		
		// レイアウト生成インスタンスを取得.
		final LayoutInflater inflater = 
		        (LayoutInflater)getApplicationContext().getSystemService(LAYOUT_INFLATER_SERVICE);

		// Each main item and its toggle both carry the effect type as their tag (onCheckedChanged
		// reads the toggle's tag). The download overlay shows only when the resource is missing,
		// with its progress part hidden until a download starts.
		for ( int i = 0; i < EffectType.EFFECT_NUM; ++i ) {
			// エフェクトの番号と対応しているタイプ.
			final int type = EffectType.getIndex2Type(i);
			// チェックボタン用のエフェクトアイテムレイアウト生成.
			_effectItems[i] = (FrameLayout) inflater.inflate(R.layout.effect_item, null);
			// タグにエフェクトタイプをセット.
			_effectItems[i].setTag(type);
			// クリックリスナーを登録.
			_effectItems[i].setOnClickListener(_effecttClickListener);
			// リニアレイアウトに追加.
			_effetLayout.addView(_effectItems[i]);
			
			final ImageView iv = (ImageView) _effectItems[i].findViewById(R.id.effectImageViewIcon);
			iv.setImageResource(EffectType.getIconImage(i));
			final ToggleButton button = (ToggleButton) _effectItems[i].findViewById(R.id.effectToggleButton);
			button.setTag(type);
			button.setOnCheckedChangeListener(this);
			final View downloadLayout =
				_effectItems[i].findViewById(R.id.effectDownloadLayout);
			final boolean isData = _effectResource.isResource(type);
			if (isData) {
				// リソースが存在するなら非表示、しないなら表示.
				downloadLayout.setVisibility(View.GONE);
			} else {
				downloadLayout.setVisibility(View.VISIBLE);
				final View progressLayout =
					_effectItems[i].findViewById(R.id.effectDownloadProgressLayout);
				progressLayout.setVisibility(View.GONE);
			}

			// 非表示扱いのエフェクトは起動時に指定されたもの以外を隠す.
			if ( i < EffectType.EFFECT_INVISIGLE_NUM ) {
				// An item from the first EFFECT_INVISIGLE_NUM indexes stays visible only when its
				// type equals the launch effect id; with the default 99999, all of them are
				// hidden.
				if ( _effectId != type ) {
					_effectItems[i].setVisibility(View.GONE);
				}
			}
		}

		//////////////////////////// キーワードエフェクトの設定 ////////////////////////////
		if (!PrefActivity.isSecretEffectKeyword(this)) {
			// getType2Index can return -1, hence the guard. Until the keyword is entered, the item
			// shows the locked icon and no download overlay; onDialogBtnClick restores both once
			// the keyword is accepted.
			final int inx = EffectType.getType2Index(27);
			if (inx != -1) {
				final ImageView iv = (ImageView) _effectItems[inx].findViewById(R.id.effectImageViewIcon);
				iv.setImageResource(R.drawable.effect_icon_n11_secret);
				_effectItems[inx].findViewById(R.id.effectDownloadLayout).setVisibility(View.GONE);
			}
		}

		//////////////////////////// バレンタインの設定 ////////////////////////////
		if (!PrefActivity.isSecretEffectKeywordN13(this)) {
			// Same locking as type 27, but keyed on the N13 keyword preference and the type-37
			// item.
			final int inx = EffectType.getType2Index(37);
			if (inx != -1) {
				final ImageView ivValentine = (ImageView) _effectItems[inx].findViewById(R.id.effectImageViewIcon);
				ivValentine.setImageResource(R.drawable.effect_icon_n13_secret);
				_effectItems[inx].findViewById(R.id.effectDownloadLayout).setVisibility(View.GONE);
			}
		}

		//////////////////////////// パーク用エフェクトアイテム ////////////////////////////
		_effectItemsPark = new FrameLayout[EffectType.EFFECT_PARK_SORT.length];
		// Park items use their own listener, never register a toggle listener and have both toggle
		// layouts hidden, so they never show a checked state. They are stored by their position in
		// EFFECT_PARK_SORT, which is the index changeEffect gets from getType2OffParkIndex.
		for ( int i = 0; i < EffectType.EFFECT_PARK_SORT.length; ++i ) {
			// エフェクトの番号と対応しているタイプ.
			final int type = EffectType.EFFECT_PARK_SORT[i];
			// リソースがあるかどうか.
			final boolean isData = _effectResource.isResource(type);
			// チェックボタン用のエフェクトアイテムレイアウト生成.
			FrameLayout effectItem = (FrameLayout) inflater.inflate(R.layout.effect_item, null);
			// タグにエフェクトタイプをセット.
			effectItem.setTag(type);
			// クリックリスナーを登録.
			effectItem.setOnClickListener(_effectParkClickListener);
			// リニアレイアウトに追加.
			_effetLayout.addView(effectItem);
			
			final int resID = EffectType.getIconImagePark(i);
			final ImageView iv = (ImageView) effectItem.findViewById(R.id.effectImageViewIcon);
			iv.setImageResource(resID);
			// The view id is set to the icon resource id so that _effectParkClickListener and
			// analyzeTask can find a park item by its drawable id.
			effectItem.setId(resID);
			{
				final View buttonLayout =
					effectItem.findViewById(R.id.effectLayoutHappiness);
				buttonLayout.setVisibility(View.GONE);
			}
			{
				final View buttonLayout2 =
					effectItem.findViewById(R.id.effectLayoutHappiness2);
				buttonLayout2.setVisibility(View.GONE);
			}
			
			final View downloadLayout =
				effectItem.findViewById(R.id.effectDownloadLayout);
			if (isData) {
				// リソースが存在するなら非表示、しないなら表示.
				downloadLayout.setVisibility(View.GONE);
			} else {
				downloadLayout.setVisibility(View.VISIBLE);
				final View progressLayout =
					effectItem.findViewById(R.id.effectDownloadProgressLayout);
				progressLayout.setVisibility(View.GONE);
			}

			// The park item for the launch effect is hidden, since that effect is already offered
			// among the main items.
			if ( type == _effectId ) {
				effectItem.setVisibility(View.GONE);
			}

			_effectItemsPark[i] = effectItem;
		}
		
		
		//////////////////////////// DisneyFilterアイテム ////////////////////////////
		_effectItemsDisneyfilter = new FrameLayout[EffectType.EFFECT_DISNEYFILTER_NUM];

		// The filter items are not inflated; they are fixed views in the layout looked up by these
		// ids, so the loop below needs the filter item count to be at most the two ids listed
		// here.
		final int docomoLayout[] = new int[] {
				R.id.effectDocomo01,
				R.id.effectDocomo02 
			};
		// Filter items share the main click listener and toggle listener, but they are not added
		// to _effetLayout; setSelectEffect and analyzeTask reach them through
		// _effectItemsDisneyfilter.
		for ( int i = 0; i < EffectType.EFFECT_DISNEYFILTER_NUM; ++i ) {
			// エフェクトの番号と対応しているタイプ.
			final int type = EffectType.EFFECT_SORT_DISNEYFILTER[i];
			
			_effectItemsDisneyfilter[i] = (FrameLayout) findViewById(docomoLayout[i]);
			// タグにエフェクトタイプをセット.
			_effectItemsDisneyfilter[i].setTag(type);
			// クリックリスナーを登録.
			_effectItemsDisneyfilter[i].setOnClickListener(_effecttClickListener);

			final ImageView iv = (ImageView) _effectItemsDisneyfilter[i].findViewById(R.id.effectImageViewIcon);
			iv.setImageResource(EffectType.getIconImageFromType(type));
			final ToggleButton button = (ToggleButton)_effectItemsDisneyfilter[i].findViewById(R.id.effectToggleButton);
			button.setTag(type);
			button.setOnCheckedChangeListener(this);
			
			final boolean isData = _effectResource.isResource(type);
		
			final View downloadLayout =
				_effectItemsDisneyfilter[i].findViewById(R.id.effectDownloadLayout);
			if (isData) {
				// リソースが存在するなら非表示、しないなら表示.
				downloadLayout.setVisibility(View.GONE);
			} else {
				downloadLayout.setVisibility(View.VISIBLE);
				final View progressLayout =
					_effectItemsDisneyfilter[i].findViewById(R.id.effectDownloadProgressLayout);
				progressLayout.setVisibility(View.GONE);
			}
				
		}
		
		
		//////////////////////////// ドコモ以外ではドコモ用エフェクトを隠す ////////////////////////////
		if (!isDocomo()) {
			for (int i = 0; i < _effectItems.length; i++) {
				int type = (Integer)_effectItems[i].getTag();
				for (int j = 0; j < EffectType.EFFECT_DOCOMO_NUM; j++) {
					if (type == EffectType.EFFECT_DOCOMOS[j]) {
						_effectItems[i].setVisibility(View.GONE);
					}
				}
			}
		}
		

		//////////////////////////// エフェクトの適用 ////////////////////////////
		getEffectMotionView().setBackground(CameraActivity.getPicturePath(this));
		setSelectEffect(99999);

		// 起動時エフェクトが渡された場合は処理.
		int type = _effectId;
		final String path = CameraActivity.getPicturePath(this);
		// With a launch effect, the toggle is pre-checked and changeEffect applies it;
		// analyzeTask's result handler then sees the checked toggle and validates it. Without one,
		// analyzeTask runs with isFirst true, which only analyzes, caches _effectData and
		// dismisses the progress dialog.
		if ( type != 99999 ) {
			// getType2Index must find the launch type among the main items here; this line has no
			// -1 guard.
			final ToggleButton button = (ToggleButton)_effectItems[EffectType.getType2Index(type)].findViewById(R.id.effectToggleButton);
			if (EffectType.isDuffyEffect(type)) {
				// The scroll to a face-modify launch effect is deferred to onWindowFocusChanged,
				// when the strip has been laid out.
				_firstScrollEffectType = type;
			}
			
			// Detach the listener before checking. onCheckedChanged would call canHappiness, which
			// returns false until the first analysis sets _effectData, and would uncheck the toggle.
			button.setOnCheckedChangeListener(null); // チェックのリスナーを外す.
			button.setChecked(true); // チェック.
			button.setOnCheckedChangeListener(this); // リスナーをつける.
			// エフェクト適用.
			changeEffect(type, path, false);
		} else {
			// エフェクト適用.
			analyzeTask(type, path, true);
		}
		
		// Called last so the screen opens with save shown, next hidden and screen taps enabled.
		setModifyMode(MODIFY_MODE_NONE);
	}

	private boolean isDocomo() {
		// Compares the device carrier code with a fixed string; the debug flag forces true so the
		// carrier-specific items can be shown on any device.
		boolean flag = UtilDeviceInfo.getCarrier(getApplicationContext()).equals("44010");
		if (Debug.DEBUG_IS_DOCOMO) { flag = true; }
		return flag;
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		
		// The one-shot scroll resets the field to 99999 before scrolling, so later focus changes
		// do not scroll again; an item that is fourth among the visible ones gets x equal to three
		// icon widths.
		if (_firstScrollEffectType != 99999) {
			int type = _firstScrollEffectType;
			_firstScrollEffectType = 99999;
			
			int inx = getIndex(type);
			int x = (int)(getEffectIconWidth() * inx);
			_scrollView.smoothScrollTo(x, 0);
		}
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Reapplied on every resume, so a change to the preference made on another screen shows
		// when the user comes back.
		setSecretState(PrefActivity.isSecretEffectSns(this));
	}

	/**
	 * 秘密にするか設定.
	 */
	private void setSecretState(boolean flag) {
		// The type-13 item is unlocked when flag is true: it gets its real icon and the normal
		// listener. Otherwise it shows the secret icon and a listener that only opens the secret
		// popup. A new listener object is made on every call.
		final int inx = EffectType.getType2Index(13);
		final View.OnClickListener effectSecretClickListener = 
			new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					_dialogManager.showDialog(DialogManager.DIALOG_POPUP_SECRET_EFFECT);
				}
			};
		final ImageView iv = (ImageView) _effectItems[inx].findViewById(R.id.effectImageViewIcon);
		if (flag) {
			iv.setImageResource(EffectType.getIconImage(inx));
			_effectItems[inx].setOnClickListener(_effecttClickListener);
		} else {
			iv.setImageResource(R.drawable.effect_icon_secret);
			_effectItems[inx].setOnClickListener(effectSecretClickListener);
		}
	}
	
	@Override
	protected void onPause() {
		super.onPause();
		// A running download is cancelled when the screen leaves the foreground; the cancel dialog
		// is shown only if the activity is not finishing, and the task's onCancelled restores the
		// item's download image.
		if ( _downloadTask != null && !_downloadTask.isCancelled() ) {
			_downloadTask.cancel(true);
			
			if ( !isFinishing() ) {
				_dialogManager.showDialog(DialogManager.DIALOG_DOWNLOAD_CANCEL);
			}
		}
	}
	
	/**
	 * エフェクトタイトル変更.
	 * 
	 * @param effectType エフェクト番号.
	 */
	private void setSelectEffect(final int effectType) {
		// Sets the title and which toggle layout each main and filter item shows (park items are
		// not included). Types 20 and 21 use the second toggle layout and all other types use the
		// first; the unused layout is always hidden, and the chosen one is visible only on the
		// item whose tag equals effectType. For example, with 21 only the item tagged 21 shows
		// effectLayoutHappiness2, and with 99999 no item shows either layout.
		final HorizontalScrollView scrollView =
			(HorizontalScrollView) findViewById(R.id.effecttScrollViewTitle);

		if ( effectType == 99999 ) {
			if (scrollView.getVisibility() == View.VISIBLE) {
				// 表示なら非表示に.
				scrollView.setVisibility(View.GONE);
			}
		} else {
			if (scrollView.getVisibility() != View.VISIBLE) {
				// 非表示なら表示に.
				scrollView.setVisibility(View.VISIBLE);
			}
			final TextView textView =
				(TextView) findViewById(R.id.effectTextViewTitle);
			final int titleId = EffectType.getTitleId(effectType);
			// getTitleId returns -1 for a type with no title, which leaves an empty title bar
			// rather than the previous effect's name.
			if ( titleId != -1 ) {
				textView.setText(getString(titleId));
			} else {
				textView.setText("");
			}
		}
		
		final int n = EffectType.EFFECT_NUM + EffectType.EFFECT_DISNEYFILTER_NUM;
		for ( int i = 0; i < n; ++i ) {
			View top;
			
			if (i < EffectType.EFFECT_NUM) {
				top = (View)_effectItems[i];
			} else {
				top = (View)_effectItemsDisneyfilter[i - EffectType.EFFECT_NUM];
			}
			
			View linearLayout;
			int type = (Integer)top.getTag();

			switch (type) {
			case 20:
			case 21:
				linearLayout =
					top.findViewById(R.id.effectLayoutHappiness);
				linearLayout.setVisibility(View.GONE);
				linearLayout =
					top.findViewById(R.id.effectLayoutHappiness2);
				break;
			default:
				linearLayout =
					top.findViewById(R.id.effectLayoutHappiness2);
				linearLayout.setVisibility(View.GONE);
				linearLayout =
					top.findViewById(R.id.effectLayoutHappiness);
				break;
			}

			if ( type == effectType ) {
				linearLayout.setVisibility(View.VISIBLE);
			} else {
				linearLayout.setVisibility(View.GONE);
			}
		}
	}
	
	/**
	 * エフェクトの適用.
	 * 
	 * @param effectType エフェクト番号.
	 */
	private void changeEffect(final int effectType, String path, boolean isOffParkEffect) {
		// エフェクトのリソースを取得.
		final boolean isData = _effectResource.isResource(effectType);

		// 修正モードを解除.
		setModifyMode(MODIFY_MODE_NONE);
		
		// Without the resource, any running download is cancelled first. If that download was for
		// this same type, the tap counts as a cancel and only the dialog is shown, so tapping a
		// downloading item again stops it; otherwise a new download starts for this item.
		if ( !isData ) {
			// エフェクトのリソースが無ければ選択不可、ダウンロード処理開始.
			int downloadingType = -1;

			// 実行中の処理を中断させる.
			if ( _downloadTask != null && !_downloadTask.isCancelled() ) {
				downloadingType = _downloadTask.getTag();
				// ダウンロードを停止.
				_downloadTask.cancel(true);
			} 
			if ( downloadingType == effectType ) {
				_dialogManager.showDialog(DialogManager.DIALOG_DOWNLOAD_CANCEL);
			} else {
				// リソースがダウンロードされていない場合の処理.
				final View downloadLayout ;
				final View progressLayout ;
				final View downloadTextImg ;
				final ProgressBar progressBar ;
				
				// Park and main items live in different arrays with different index mappings, so
				// the views are looked up through getType2OffParkIndex or getType2Index.
				if (isOffParkEffect) {
					final int effectIndex;
				
					effectIndex = EffectType.getType2OffParkIndex(effectType);
					progressBar =
							(ProgressBar)_effectItemsPark[effectIndex].findViewById(R.id.effectDownloadProgressBar);
					progressLayout =
						_effectItemsPark[effectIndex].findViewById(R.id.effectDownloadProgressLayout);
					downloadTextImg =
						_effectItemsPark[effectIndex].findViewById(R.id.effectDownloadImageView);
						downloadLayout =
						_effectItemsPark[effectIndex].findViewById(R.id.effectDownloadLayout);
				} else {
					final int effectIndex;
					
					effectIndex = EffectType.getType2Index(effectType);
					
					progressBar =
						(ProgressBar)_effectItems[effectIndex].findViewById(R.id.effectDownloadProgressBar);
					progressLayout =
						_effectItems[effectIndex].findViewById(R.id.effectDownloadProgressLayout);
					downloadTextImg =
						_effectItems[effectIndex].findViewById(R.id.effectDownloadImageView);
						downloadLayout =
						_effectItems[effectIndex].findViewById(R.id.effectDownloadLayout);
				}
				
				// Resets the bar, shows the progress layout and makes the download image
				// INVISIBLE, which keeps its space so the item does not change size.
				progressBar.setProgress(0);
				progressLayout.setVisibility(View.VISIBLE);
				downloadTextImg.setVisibility(View.INVISIBLE);
				// The download URL is the effect resource domain from Debug followed by the string
				// resource for resource 0 of this effect type.
				final String downloadPath =
						Debug.getEffectResourceDomain() +
							getString(EffectType.getResourceId(effectType, 0));

				// The anonymous task captures the item's views, effectType, path and
				// isOffParkEffect, so its callbacks update the item that started it even if the
				// user has moved on.
				_downloadTask = new DownloadTask(this, effectType) {
					@Override
					protected void onProgressUpdate(Integer... values) {
						// values[0] is the bytes done and values[1] the total; setMax runs on
						// every update, so a total that is learned late still scales the bar
						// correctly.
						final int progress = values[0];
						final int max = values[1];
						progressBar.setProgress(progress);
						progressBar.setMax(max);
					}

					@Override
					protected void onCancelled() {
						progressLayout.setVisibility(View.GONE);
						downloadTextImg.setVisibility(View.VISIBLE);
						// The field is cleared only if it still points to this task, because
						// changeEffect may already have stored a newer task before this cancelled
						// one reports back.
						if (_downloadTask == this) {
							_downloadTask = null;
						}
					}

					@Override
					protected void onPostExecute(Exception result) {
						progressLayout.setVisibility(View.GONE);
						downloadTextImg.setVisibility(View.VISIBLE);

						// A cancelled task's result is ignored. On success, the completion is
						// tracked, the download overlay is hidden and the effect applied (unless
						// it came from a park item). A StrageException shows the storage dialog,
						// and any other failure shows the connection dialog.
						if (!isCancelled()) {
							if (result == null) {
								final Map<String,String> params = 
									new HashMap<String,String>();
								params.put("DLcomp_point",
										trackingGetWhereString(getBaseApplication().isParkIn()));
								params.put("DLcomp_effect",
										String.valueOf(getTag()));
								trackingPostAction(params);

								// 完了したとき.
								downloadLayout.setVisibility(View.GONE);
								// オフエリアならエフェクト実行しない
								if (!isOffParkEffect) {
									// Uses the picture path captured when the download started.
									applyEffect(effectType, path);	
								}
							} else {
								Debug.error(result);
								if (result instanceof StrageException) {
									// ストレージの容量不足.
									_dialogManager.showDialog(DialogManager.DIALOG_DOWNLOAD_ERROR_STRAGE);
								} else {
									// ダウンロード失敗.
									_dialogManager.showDialog(DialogManager.DIALOG_DOWNLOAD_ERROR_CON);
								}
							}
							_downloadTask = null;
						}
					}
				};
				_downloadTask.execute(downloadPath);

				// Start tracking is sent right after the task is launched, on the UI thread.
				final Map<String,String> params = 
					new HashMap<String,String>();
				params.put("DLstart_point",
						trackingGetWhereString(getBaseApplication().isParkIn()));
				params.put("DLstart_effect",
						String.valueOf(effectType));
				trackingPostAction(params);
			}
		} else {
			// すでにエフェクトのリソースが有ればすぐに処理.
			applyEffect(effectType, path);
		}
	}

	private float getEffectIconWidth() {
		// Items are treated as 65 dip wide; every scroll offset is this width times an item
		// position.
		return Util.dip2pixel(getApplicationContext(), 65);
	}
	
	/**
	 * エフェクトを適用.
	 * 
	 * @param effectType 選択したエフェクトタイプ.
	 */	
	private void applyEffect(final int effectType, final String path) {
		// Choosing the effect that is already selected does nothing, so tapping the current item
		// again does not re-run the analysis.
		if ( effectType != _selectedEffectType ) {
			// 選択エフェクトNoを記録.
			_selectedEffectType = effectType;
			
			// ダウンロード処理をキャンセル.
			if ( _downloadTask != null ) {
				// Any pending download is cancelled so that only the newly selected effect
				// proceeds.
				_downloadTask.cancel(true);
			}

			int x;
			// Filter items sit after the main list, so the scroll goes to EFFECT_NUM icon widths
			// (the array length, not the visible count); for example, 40 main items give 40
			// widths.
			if (EffectType.isDisneyFilterEffect(effectType)) {
				int n = EffectType.EFFECT_NUM;
				x = (int)(getEffectIconWidth() * n);
			} else {
				int inx = getIndex(effectType);
				x = (int)(getEffectIconWidth() * inx);
				Debug.log("scroll to inx = " + inx + ", x = " + x);
			}
			_scrollView.smoothScrollTo(x, 0);

			// GA送信.
			gaEventCamera("FILTER", "FILTER_" + EffectType.getEffectName(effectType));

			trackingPostAction("select_filter", EffectType.getEffectName(effectType));

			// フィルタのアニメーションを止める.
			getEffectMotionView().stop();
			// サウンドを止める.
			getEffectMotionView().stopSounds();

			// Set before the analysis starts so that the item listener and onClick ignore taps
			// until analyzeTask's onPostExecute clears it.
			_isEffecting = true;
			// The seed is in 0 to 999998; it is passed to the motion view and later written to the
			// EXIF comment and the album row, so the saved entry records it.
			_randomSeed = (int)(Math.random() * 999999.0);
			Debug.log("apply effect seed = " + _randomSeed);

			setSelectEffect(effectType);

			if ( effectType != 99999 ) {
				analyzeTask(effectType, path, false);
			}
		}
	}
	
	/**
	 * 解析処理.
	 * 
	 */
	private void analyzeTask(final int effectType, final String path, boolean isFirst) {
		String dstPath = null;
		// On the first pass there is no destination, so the task writes no filtered picture; later
		// passes write to the filtered path that becomes the background.
		if (!isFirst) {
			dstPath = CameraActivity.getFilteredPath(this);
		}

		// A full analysis runs only while nothing is cached; after that the task only filters, and
		// its result type is copied into the cached data.
		final boolean isAnalyze = (_effectData == null);
		final EffectTask effectTask = new EffectTask(this, isAnalyze) {
			private long _startTime = 0;

			@Override
			protected void onPreExecute() {
				// 解析中ダイアログを表示.
				_dialogManager.showDialog(DialogManager.DIALOG_EFFECT_PROGRESS);
			}

			@Override
			protected void onProgressUpdate(Integer... values) {
				final int i = values[0];
				final int n = values[1];

				// 開始時刻を記録.
				if (i == 0) {
					// The start time is taken when the task reports step 0.
					_startTime = System.currentTimeMillis();
				}
			}

			@Override
			protected void onPostExecute(EffectData result) {
				if (result != null) {
					Debug.log("analize = " + isAnalyze() + " type " + result.getEffectType());

					// Later effects reuse the cached object with its faces and matrices from the
					// first analysis, changing only the effect type, so the picture is analyzed
					// once per screen.
					if (isAnalyze()) {
						_effectData = result;
					} else {
						// 解析済みなので適用時のエフェクトタイプのみ変更.
						_effectData.setEffectType(result.getEffectType());
						result = _effectData;
					}
					result.setDate(new Date());

					// 選択を表示.
					if (result.getLogoMatrix() != null && Debug.DEBUG_SHOW_POSTER_EFFECT) {
						_effectItems[EffectType.getType2Index(12)].setVisibility(View.VISIBLE);
						
						// 制限のがぞうを消去. 
						_effetLayout.findViewById(R.drawable.effect_icon_b01_off)
							.setVisibility(View.GONE);
					}

					// The filtered picture becomes the background, the effect data starts with the
					// current seed and an empty text, and the progress dialog is closed only when
					// the view reports its textures are loaded.
					if (effectType != 99999) {
						// フィルタ済みの絵を背景にする.
						getEffectMotionView().setBackground(CameraActivity.getFilteredPath(EffectActivity.this));
						// テクスチャ読み込み完了でダイアログを消す.
						getEffectMotionView().setEffectData(result, 
													_randomSeed, 
													"", 
													new EffectMotionView.EventListener() {
														@Override
														public void onEffectData2LoadedTexture() {
															_dialogManager.dissmissDialog(DialogManager.DIALOG_EFFECT_PROGRESS);
														}
													},
													null,
													null);
						getEffectMotionView().start();
						// 条件を満たしていればエフェクトのボタンを選択済みに. 

						final ToggleButton button;
						// The toggle is found in the array that holds the item: the filter array
						// for filter effects, the main array otherwise.
						if (EffectType.isDisneyFilterEffect(effectType)) {
							button =
								(ToggleButton)_effectItemsDisneyfilter[EffectType.getType2IndexDisneyfilter(result.getEffectType())].findViewById(R.id.effectToggleButton);
						} else {
							button =
								(ToggleButton)_effectItems[EffectType.getType2Index(result.getEffectType())].findViewById(R.id.effectToggleButton);
							}
						// Poster types with a poster matrix, and type 12 with a logo matrix, are
						// checked automatically; that setChecked goes through onCheckedChanged. A
						// toggle that was already checked (the launch case from onCreate) is
						// validated here instead: with no faces and an effect that needs them, the
						// smile popup shows and the toggle is cleared; otherwise face-modify types
						// enter MODIFY_MODE_FACE and the overlay is shown.
						if (EffectType.isPoster(effectType) && result.getPosterMatrix() != null && !button.isChecked()) {
							button.setChecked(true);
						} else
						if (effectType == 12 && result.getLogoMatrix() != null && !button.isChecked()) {
							// ポスターエフェクトのパターン.
							button.setChecked(true);
						} else if (button.isChecked()) {
							if (!canHappiness(effectType, _effectData) && !getEffectMotionView().isCanNoFaceEffect()) {
								// 表情判定(canHappiness=true)でなくかつ表情を無視できないエフェクトの場合.
								_dialogManager.showDialog(DialogManager.DIALOG_POPUP_SMILE);
								button.setChecked(false);
							} else {
								if (EffectType.isDuffyEffect(effectType)) {
									setModifyMode(MODIFY_MODE_FACE);
								}
								getEffectMotionView().setHappinessEffectVisible(true);
							}
						}
					} else {
						// 解析終了しているのでダイアログを消す.
						_dialogManager.dissmissDialog(DialogManager.DIALOG_EFFECT_PROGRESS);
					}
				} else {
					// 解析が途中で失敗したので終了.
					_dialogManager.dissmissDialog(DialogManager.DIALOG_EFFECT_PROGRESS);
					// トーストでエラーを表示.
					Toast.makeText(EffectActivity.this, 
							getString(R.string.toast_error_effect), 
							Toast.LENGTH_SHORT).show();
					// 画面を閉じる.
					finish();
				}
				// Cleared on every branch, including the failure that calls finish, so taps are
				// accepted again.
				_isEffecting = false;
			}
		};
		// All arguments are passed as strings: the effect type, the source picture path, and the
		// destination path, which is null on the first pass.
		effectTask.execute(""+effectType, path, dstPath);
	}

	/**
	 * デバッグ用のポスター画像を表示.
	 */
	private void debugCreatePoster(final EffectData data) {
		// Shows a 100 dip square debug image with a translucent red background; the previous one,
		// found by view id 1, is removed as the last child, because addView below always appends
		// it at the end.
		try {
			final FrameLayout effFramelayout = (FrameLayout) findViewById(R.id.effectFrameLayout);
			// 前回表示したものを消去.
			final ImageView view = (ImageView) effFramelayout.findViewById(1);
			if (view != null) {
				disposeViews(view);
				effFramelayout.removeViewAt(effFramelayout.getChildCount() - 1);
			}
			if (_debugBmp != null) {
				_debugBmp.recycle();
				_debugBmp = null;
			}
			Debug.log("debug  create poster ---->");
			int posterId = DebugPreference.getNewPoster();
			// The poster resource comes from DebugPreference, and the debug flag switches it to
			// the preference-selected poster model.
			if (Debug.DEBUG_USE_POSTER_SELECT) {
				posterId = DebugPreference.getPosterModelResId(getApplicationContext());
			}
			final Bitmap poster = BitmapFactory.decodeResource(getResources(), posterId);
			final ImageView imageView = new ImageView(getApplicationContext());
			imageView.setLayoutParams(new FrameLayout.LayoutParams(
					(int) Util.dip2pixel(getApplicationContext(), 100),
					(int) Util.dip2pixel(getApplicationContext(), 100)));
			imageView.setId(1);
			imageView.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
			imageView.setBackgroundColor(Color.argb(187, 255, 0, 0));
			imageView.setImageBitmap(poster);
			effFramelayout.addView(imageView);
			Debug.log("debug  create poster <----");
		} catch (Exception e) {
			Debug.error(e);
		}
	}
	
	@Override
	public void finish() {
		// Every finish plays the close animation; finishSuper finishes without it.
		super.finish();
		overridePendingTransition(R.anim.effect_act_close_enter, R.anim.effect_act_close_exit);
	}
	
	public void finishSuper() {
		super.finish();
	}

	@Override
	public void onBackPressed() {
		// The hardware back key always asks through a dialog, whereas the on-screen back button
		// first steps back from preview to face-modify.
		_dialogManager.showDialog(DialogManager.DIALOG_EFFECT2CAM);
	}

	/**
	 * クリックリスナー.
	 * 
	 */
	@Override
	public void onClick(View v) {
		// 編集中か.
		if ( _isEffecting ) {
			return;
		}
		// Taps are ignored while an analysis runs; on the back button, only type 49 in preview
		// mode returns to face-modify, and every other case asks before leaving.
		switch(v.getId()) {
		case R.id.effectImageButtonBack:
			if ( _selectedEffectType == 49 &&
					_modifyMode == MODIFY_MODE_PREVIEW) {
				// プレビューから顔修正へ戻る.
				getEffectMotionView().setHappinessEffectVisible(false);
				setModifyMode(MODIFY_MODE_FACE);
			} else {
				_dialogManager.showDialog(DialogManager.DIALOG_EFFECT2CAM);
			}
			break;
		case R.id.effectImageButtonCancel:
			_dialogManager.showDialog(DialogManager.DIALOG_CAMERA_EXIT);
			break;
		case R.id.effectImageButtonSave:
			gaEventCamera("SAVE", "TO_SAVE");
			// Save tracking is sent only with an effect selected, and it adds the effect entry
			// when the overlay is showing.
			if (_selectedEffectType != 99999) {
				final Map<String,String> params = 
					new HashMap<String,String>();
				params.put("save_filter", EffectType.getEffectName(_selectedEffectType));
				if (getEffectMotionView().isHappinessEffect()) {
					params.put("save_effect", EffectType.getEffectName(_selectedEffectType));
				}
				trackingPostAction(params);
			}
			
			// ダウンロード処理をキャンセル.
			if ( _downloadTask != null ) {
				_downloadTask.cancel(true);
			}
			
			save2Album();
			break;
		case R.id.effectImageButtonNext:
			setModifyMode(MODIFY_MODE_PREVIEW);
			break;
		case R.id.effectFrameLayoutScreen:
			switchShowEffectItems();
			break;
		}
	}
	
	private void setClickEnableEffectItem(boolean flag) {
		final View scr = findViewById(R.id.effectFrameLayoutScreen);
		// Face-modify mode disables these taps so the strip stays visible while faces are edited.
		if (flag) {
			scr.setOnClickListener(this);
		} else {
			scr.setOnClickListener(null);
		}
	}
	
	/**
	 * エフェクトアイテムの表示を切り替え.
	 * 
	 */
	private void switchShowEffectItems() {
		showEffectItems(!_isShowEffectItems);
	}
	
	/**
	 * エフェクトアイテムの表示を切り替え.
	 * 
	 */
	private void showEffectItems(boolean flag) {
		// Does nothing when the strip is already in the requested state. The exit animation sets
		// GONE only when it ends, so the strip stays on screen while it slides out; the flag
		// changes at once, so a tap during the exit animation starts the enter animation.
		if (flag != _isShowEffectItems) {
			final LinearLayout linearLayout =
				(LinearLayout) findViewById(R.id.effectLinearLayoutInfo);
			if (!flag) {
				final Animation animationExit = 
					AnimationUtils.loadAnimation(this, R.anim.effectitems_exit);
				animationExit.setAnimationListener(new Animation.AnimationListener() {
					@Override
					public void onAnimationStart(Animation animation) {}
					@Override
					public void onAnimationRepeat(Animation animation) {}
					@Override
					public void onAnimationEnd(Animation animation) {
						linearLayout.setVisibility(View.GONE);
					}});
				linearLayout.startAnimation(animationExit);
			} else {
				linearLayout.setVisibility(View.VISIBLE);
				final Animation animationEnter = 
					AnimationUtils.loadAnimation(this, R.anim.effectitems_enter);
				linearLayout.startAnimation(animationEnter);
			}

			_isShowEffectItems = flag;
		}
	}

	/**
	 * エフェクト選択時にその実行可否を返す.
	 */
	private boolean canHappiness(final int effectType, final EffectData effectData) {
		// Null data means no analysis has finished yet, so nothing is allowed. Type 12 needs a
		// logo matrix, poster types need a poster matrix, and every other type needs at least one
		// detected face; for example, a face effect on a picture with zero faces returns false.
		if (effectData == null) {
			return false;
		}
		boolean ret = true;
		switch(effectType) {
		case 12:
			if (effectData.getLogoMatrix() == null) {
				ret = false;
			}
			break;
		default:
			if (EffectType.isPoster(effectType)) {
				// ポスターの場合.
				if (effectData.getPosterMatrix() == null) {
					ret = false;
				}
			} else {
				if (effectData.getFaces().size() == 0) {
					ret = false;
				}
			}
			break;
		}
		return ret;
	}
	
	private void setModifyMode(final int modifyMode) {
		// Mode NONE shows save, hides next and enables screen taps. FACE disables taps, forces the
		// strip visible and shows next instead of save. PREVIEW sends the effect's next message,
		// hides the strip, shows save and the overlay. The motion view always receives the new
		// mode last.
		_modifyMode = modifyMode;

		final ImageButton saveBtn = (ImageButton) findViewById(R.id.effectImageButtonSave);
		final ImageButton nextBtn = (ImageButton) findViewById(R.id.effectImageButtonNext);
		
		if ( modifyMode == MODIFY_MODE_NONE ) {
			setClickEnableEffectItem(true);
			saveBtn.setVisibility(View.VISIBLE);
			nextBtn.setVisibility(View.GONE);
		} else if (modifyMode == MODIFY_MODE_FACE) {
			setClickEnableEffectItem(false);
			if (!_isShowEffectItems) {
				showEffectItems(true);
			}
			saveBtn.setVisibility(View.GONE);
			nextBtn.setVisibility(View.VISIBLE);
		} else if (modifyMode == MODIFY_MODE_PREVIEW) {
			// 次へ などの処理.
			final HashMap<String, String> param = new HashMap<String, String>();
            param.put("duffyeffect", DuffyEffect.SEND_VALUE_NEXT);
            getEffectMotionView().sendMessage(param);
			
			setClickEnableEffectItem(true);
			showEffectItems(false);
			saveBtn.setVisibility(View.VISIBLE);
			nextBtn.setVisibility(View.GONE);
			getEffectMotionView().setHappinessEffectVisible(true);
		}
		getEffectMotionView().setModifyMode(modifyMode);
	}
	
	public int getModifyMode() {
		return _modifyMode;
	}
	
	@Override
	public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
		// Only views with the toggle id are handled. The checks run in order: effects that cannot
		// run without faces and matrices are refused first; type 32 opens the name dialog and
		// unchecks (onDialogBtnClick checks it again after input); face-modify types other than
		// the launch effect are refused. Any other change shows or hides the overlay and switches
		// the modify mode. Each uncheck re-enters this method with false and reaches the last
		// branch, which hides the overlay.
		switch(buttonView.getId()) {
		case R.id.effectToggleButton:
			final int type = (Integer) buttonView.getTag();
			if ( isChecked && !canHappiness(type, _effectData) && !getEffectMotionView().isCanNoFaceEffect()) {
				// 顔が無いのでエフェクトが実行できるエフェクトでないのでダイアログを出しチェックを外す.
				_dialogManager.showDialog(DialogManager.DIALOG_POPUP_SMILE);
				buttonView.setChecked(false);
			} else if ( type == 32 && isChecked ) {
				_dialogManager.showDialog(DialogManager.DIALOG_POPUP_CHRISTMAS_INPUTNAME);
				buttonView.setChecked(false);
				
				trackingPostWhere("NMview_point", 
						getBaseApplication().isParkIn());
				gaEventCamera2NoPark("NM", "VIEW");
			} else if (isChecked && EffectType.isDuffyEffect(type) && type != _effectId) {
				// 起動時に指定されていないダフィエフェクトは選択不可.
				_dialogManager.showDialog(DialogManager.DIALOG_POPUP_DUFFY);
				buttonView.setChecked(false);
			} else {
				setHappinessEffectVisible(type, isChecked);
				if (EffectType.isDuffyEffect(type)) {
					if (isChecked) {
						setModifyMode(MODIFY_MODE_FACE);
					} else {
						setModifyMode(MODIFY_MODE_NONE);
					}
				}
			}
		}
	}

	/**
	 * エフェクトのオンオフ.
	 * 
	 */
	private void setHappinessEffectVisible(final int type, final boolean isChecked) {
		// Selection tracking is sent only when an effect is turned on, not when it is turned off.
		if (isChecked) {
			// GA送信.
			gaEventCamera("EFFECT", "EFFECT_" + EffectType.getEffectName(type));
			trackingPostAction("select_effect", EffectType.getEffectName(type));
		}
		getEffectMotionView().setHappinessEffectVisible(isChecked);
	}
		
	/**
	 * アルバムへの保存.
	 */
	private void save2Album() {
		// The animation is paused for the capture; the share sheet's close or cancel, or a failed
		// save, resumes it.
		getEffectMotionView().pause();
		final String srcPic = CameraActivity.getPicturePath(this);
		String srcFil = CameraActivity.getFilteredPath(this);
		// With no effect selected, the filtered copy is taken from the original picture, so both
		// saved files show the unfiltered image.
		if (_selectedEffectType == 99999) {
			srcFil = srcPic;
		}
		final boolean isEffect;
		{
			// isEffect is the state of the selected main item's toggle; a type with no main item
			// (getType2Index below zero, such as 99999) counts as no effect.
			final int inx = EffectType.getType2Index(_selectedEffectType);
			if (inx >= 0) {
				final ToggleButton button = (ToggleButton) _effectItems[inx].findViewById(R.id.effectToggleButton);
				isEffect = button.isChecked();
			} else {
				isEffect = false;
			}
		}
		final String s = isEffect ? "1" : "0"; 
		// The name joins the time string, the effect type and the effect flag; for example,
		// _timestring "t", type 5 and a checked toggle give "t_5_1", followed by the album or
		// thumbnail extension.
		final String name = _timestring + "_" + _selectedEffectType + "_" + s;
		final String filename = name + AlbumFileFilter.getExtension();
		final String filenameThumb = name + AlbumFileFilter.getThumbExtension();
		final String dstPic = CameraActivity.getPictureDirectoryPath(this) + 
								filename;
		final String dstFil = CameraActivity.getFilteredDirectoryPath(this) + 
								filename;
		final String dstThm =
			CameraActivity.getThumbDirectoryPath(this) + filenameThumb;

		// ファイル保存用タスククラス生成.
		final FileSaveTask task = new FileSaveTask() {
			private Exception _res = null;
			// volatile because the capture callback sets it on another thread while doInBackground
			// polls it.
			private volatile boolean _isCaptured = false;
			private boolean _isShowLoading = false;
			
			@Override
			protected Exception doInBackground(String... params) {
				publishProgress(0);
				
				_isCaptured = false;
				
				// The callback writes the captured image and a thumbnail, keeps any exception in
				// _res, and always recycles the bitmap and sets the flag, so the waiting loop ends
				// even on failure.
				getEffectMotionView().capture(new EffectMotionView.OnCaptureListener() {
					@Override
					public void onCapture(Bitmap bitmap) {

						try {
							// キャプチャされたのを保存.
							Util.compress(bitmap,
									CameraActivity.getCapturedPath(EffectActivity.this));
							// サムネイルを作成し保存.
							final Bitmap thumbBmp = createAlbumThumb(EffectActivity.this, bitmap);
							final String thumbPath = CameraActivity.getThumbDirectoryPath(EffectActivity.this) 
														+ filenameThumb;
							Util.compressPng(thumbBmp, thumbPath);
							Debug.log("create thumb 1/2");
						} catch(Exception e) {
							_res = e;
						}

						bitmap.recycle();
						_isCaptured = true;
					}
				});
				// キャプチャ完了まで待つ.
				while(true) {
					if (_isCaptured) {
						break;
					}
					
					try {
						Thread.sleep(100);
					} catch (InterruptedException e) { }
				}
				Debug.log("create thumb 2/2");
				
				if (_res == null) {
					// キャプチャ後はファイルをコピーするだけ.
					_res = super.doInBackground(params);
				}

				// 保存したパス.
				final String dstPicPath = params[1];
				
				if (_res == null) {
					try {
						// The EXIF comment stores the effect type, seed, overlay text, poster
						// matrix, effect flag and date in the saved picture.
						final ExifAppData exifAppData = new ExifAppData();
						exifAppData.setEffectType(_selectedEffectType);
						exifAppData.setSeed(_randomSeed);

						exifAppData.setText(getEffectMotionView().getText());
						exifAppData.setMatrix(getEffectMotionView().getPosterMatrix());
						exifAppData.setIsEffect(isEffect);
						exifAppData.writeComment(dstPicPath,
								getEffectMotionView().getDate());
					} catch (Exception e) {
						Debug.error(e);
						_res = e;
					}
				}

				// エラーが起きなければDBに登録.
				if (_res == null) {
					// ファイル名を取得(拡張子をなくす).
					final File file = new File(dstPic);
					// The database key is the file name without its extension; an existing row is
					// updated in place, otherwise a new one is created, and the database is closed
					// in finally even if the put throws.
					final String fileName = MainActivity.deleteExtention(file.getName());
					// ファイル名をキーにDBへデータを挿入.
					final AlbumDatabase database = new AlbumDatabase(EffectActivity.this);
					try {
						// 登録済みのデータを取得.
						AlbumData writeData = database.selectPicture(fileName);
						// 無ければ新規に作成.
						if (writeData == null) {
							writeData = new AlbumData();
						}
						
						writeData.setFileName(fileName);								
						writeData.setDate(getEffectMotionView().getDate());
						writeData.setEffect(isEffect);
						writeData.setEffectType(_selectedEffectType);
						writeData.setOriginalPath(dstPic);
						writeData.setFilteredPath(dstFil);
						writeData.setThumbPath(dstThm);
						writeData.setRandomSeed(_randomSeed);
						writeData.setTextData(getEffectMotionView().getText());
						writeData.setMatrix(getEffectMotionView().getPosterMatrix());
						writeData.setEffectExValue(getEffectMotionView().getEffectExValue());
						
						final AlbumData wData = writeData;
						database.transaction(new Database.Transaction() {
							@Override
							public boolean exec() {
								database.put(wData);
								return true;
							}
						});
					} finally {
						database.close();
					}
				}
				
				return _res;
			}

			@Override
			protected void onProgressUpdate(Integer... values) {

				// doInBackground publishes 0 once at its start, and the flag stops the dialog from
				// being shown twice.
				if (values[0] == 0) {
					if (!_isShowLoading) {
						_isShowLoading = true;
						_dialogManager.showDialog(DialogManager.DIALOG_EFFECT_PROGRESS);
					}
				}
			}
			
			@Override
			protected void onPostExecute(Exception result) {
				_dialogManager.dissmissDialog(DialogManager.DIALOG_EFFECT_PROGRESS);
				// Dialog 5 is the share sheet. Closing it, or a failed save, resumes the view paused
				// at the start of the save.
				if (result == null) {
					_dialogManager.showDialog(DialogManager.DIALOG_ACTIONSHEET_EFFECT_SHARE);
				} else {      
					Debug.error(result);
					// No share sheet opens on failure, so the paused view is resumed here
					// directly.
					_dialogManager.showDialog(DialogManager.DIALOG_ERROR_DO_NOT_COPY_FILTERED_PICTURES);
					getEffectMotionView().onResumefromActionsheet();
				}
			}
		}; 
		// アルバムへ保存する実行.
		task.execute(srcPic, dstPic, srcFil, dstFil);
	}

	/**
	 * アルバム用のサムネイルを作成(幅480に縮小).
	 */
	public static Bitmap createAlbumThumb(final Context context, final Bitmap srcBmp) {
		Debug.log("create album thumb.");
		final int srcWidth = srcBmp.getWidth();
		final int srcHeight = srcBmp.getHeight();
		final int dstWidth = 480;
		// The width is fixed at 480 and the height keeps the aspect ratio with integer division:
		// 960x1280 gives 480x640, and 1000x750 gives 750*480/1000 = 360. A source of zero width
		// throws ArithmeticException.
		final int dstHeight = srcHeight * dstWidth / srcWidth;
		final Rect srcRect = new Rect(0, 0, srcWidth, srcHeight);
		final Rect dstRect = new Rect(0, 0, dstWidth, dstHeight);
		final Bitmap dstBmp = Util.createBitmap(srcBmp, srcRect, dstRect);
		return dstBmp;
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		return _dialogManager.onCreateDialog(id);
	}

	@Override
	protected Dialog onCreateDialog(int id, Bundle bundle) {
		return _dialogManager.onCreateDialog(id, bundle);
	}

	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		_dialogManager.onPrepareDialog(id, dialog, args);
	}

	@Override
	public void onDialogBtnClick(int dialogId, int btnType, String... args) {
		// The share sheet buttons only send tracking. A keyword dialog with btnType 0 reports its
		// mode in args[0], and mode n11 or n13 unlocks item 27 or item 37.
		if ( dialogId == DialogManager.DIALOG_ACTIONSHEET_EFFECT_SHARE ) {
			// 共有先を選択したときにCE送信.
			if ( btnType == R.id.shareActButtonPublic ) {
				trackingPostWhere("savecameraroll_point", 
						getBaseApplication().isParkIn());
			} else if ( btnType == R.id.shareActButtonSave ) {
				trackingPostWhere("complete_point", 
						getBaseApplication().isParkIn());
			} else if ( btnType == R.id.shareActButtonMail ) {
				trackingPostWhere("mail_point", 
						getBaseApplication().isParkIn());
			} else if ( btnType == R.id.shareActButtonLine ) {
					trackingPostWhere("line_point", 
							getBaseApplication().isParkIn());
			}
		} else if (dialogId == DialogManager.DIALOG_INPUT_KEYWORD) {
			if (btnType == 0) {
				final String mode = args[0]; // n11:キーワード n13:バレンタイン.
				if (mode.equals("n11")) {
					// The unlocked item gets its real icon back. If its resource is missing, the
					// download overlay is shown and the item listener is run directly, which
					// starts the download only if that listener's keyword check for type 27 passes
					// by then.
					_dialogManager.dissmissDialog(DialogManager.DIALOG_POPUP_SECRET_EFFECT_KEYWORD);
					final int inx = EffectType.getType2Index(27);
					final ImageView iv = (ImageView) _effectItems[inx].findViewById(R.id.effectImageViewIcon);
					iv.setImageResource(EffectType.getIconImage(inx));
					final boolean isData = _effectResource.isResource(27);
					// リソースが無ければダウンロード.
					final View v = _effectItems[inx].findViewById(R.id.effectDownloadLayout);
					if (isData) {
						v.setVisibility(View.GONE);
					} else {
						v.setVisibility(View.VISIBLE);
						_effecttClickListener.onClick(_effectItems[inx]);
					}
					
					// 最後にCE送信
					trackingPostWhere("KWcomp_point",getBaseApplication().isParkIn());
					gaEventCamera2("KW", "COMP");  
					
				} else if (mode.equals("n13")) {
					// Same unlock steps as n11, for type 37 and its preference check.
					_dialogManager.dissmissDialog(DialogManager.DIALOG_POPUP_VALENTINE_ANNOUNCE);
					final int inx = EffectType.getType2Index(37);
					final ImageView iv = (ImageView) _effectItems[inx].findViewById(R.id.effectImageViewIcon);
					iv.setImageResource(EffectType.getIconImage(inx));
					final boolean isData = _effectResource.isResource(37);
					final View v = _effectItems[inx].findViewById(R.id.effectDownloadLayout);
					if (isData) {
						v.setVisibility(View.GONE);
					} else {
						v.setVisibility(View.VISIBLE);
						_effecttClickListener.onClick(_effectItems[inx]);
					}
					
					// 最後にCE送信
					trackingPostWhere("VTcomp_point",getBaseApplication().isParkIn());
					gaEventCamera2("VT", "COMP"); 
					
				}
			}
		} else if ( dialogId == DialogManager.DIALOG_CHRISTMAS_INPUTNAME) {
			if (btnType == 0) {
				String inputText = args[0];
				Debug.log("input text = " + inputText);
				// The entered text is given to the motion view, and the toggle is checked with its
				// listener detached so that onCheckedChanged's type-32 branch does not reopen the
				// name dialog; the overlay is then shown directly.
				getEffectMotionView().setText(inputText);

				final int inx = EffectType.getType2Index(32);
				final ToggleButton button = 
					(ToggleButton)_effectItems[inx].findViewById(R.id.effectToggleButton);
				
				button.setOnCheckedChangeListener(null); // チェックのリスナーを外す.
				button.setChecked(true); // チェック.
				button.setOnCheckedChangeListener(this); // リスナーをつける.
				
				setHappinessEffectVisible(32, true);
			}
		}
	}

	/**
	 * メニューキャンセル時.
	 */
	@Override
	public void onCancel(int dialogId) {
		// Cancelling the share sheet resumes the view paused by save2Album, unless the activity is
		// finishing.
		if ( !isFinishing() ) {
			if ( dialogId == DialogManager.DIALOG_ACTIONSHEET_EFFECT_SHARE ) {
				if( getEffectMotionView() != null) {
					getEffectMotionView().onResumefromActionsheet();
				}
			}
		}
	}
	
	/**
	 * アクションシート閉じた時.
	 */
	@Override
	public void onDissmiss(int dialogId) {
		// Same resume as onCancel, for the share sheet's dismissal; the null check covers a motion
		// view that is not available.
		if ( !isFinishing() ) {
			if ( dialogId == DialogManager.DIALOG_ACTIONSHEET_EFFECT_SHARE ) {
				if( getEffectMotionView() != null) {
					getEffectMotionView().onResumefromActionsheet();
				}
			}
		}
	}

}
