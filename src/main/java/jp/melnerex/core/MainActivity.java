/*
 * Runs the app's main screen: a splash that stays until a background boot task returns, an
 * optional first-run help flipper, and six scene modes (album, map, news list, news detail, spot
 * detail, park intro) shown by toggling sibling layouts inside this one activity. setSceneMode is
 * the switch for those layouts and keeps _mode, _prevMode and _newsPrevMode, which onBackPressed
 * and the back buttons read to decide where to return. Boot results reach change2Main, which
 * builds the park intro pager and fills the news adapter; once the splash fade ends it starts
 * location updates and reloads the album list from the database. Location callbacks store the
 * coordinates later handed to the camera and may show a once-a-day welcome board. Park intro pages
 * can download effect resources through a cancellable task whose progress overlay is shared by all
 * pages.
 */
package jp.melnerex.core;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.ViewPager;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.webkit.SslErrorHandler;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.ViewFlipper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Vector;

import jp.melnerex.R;
import jp.melnerex.orm.Database;
import jp.melnerex.ormsub.AlbumData;
import jp.melnerex.ormsub.AlbumDatabase;

/**
 * メイン画面、起動画面
 */
public class MainActivity extends BaseActivity
			implements View.OnClickListener, AdapterView.OnItemClickListener,
			LandLocation.LandLocationListener, DialogManager.DialogListener, View.OnLongClickListener,
			AlbumDataFragment.OnAlbumDataFragmentListener {
	
	public static final String DIR_NAME = "MelneRex";
	/**
	 * A layout resource id is reused as the notification id, so showNotification always posts
	 * under this one id and each new call replaces the previous notification.
	 */
	private static final int NOTIFICATION_ID = R.layout.splash;
	
	/**
	 * Scene modes held in _mode; -1 in _mode and _prevMode means no scene has been chosen yet, so
	 * the first setSceneMode call always counts as a change.
	 */
	private static final int SCENE_MODE_ALBUM = 0;
	private static final int SCENE_MODE_MAP = 1;
	private static final int SCENE_MODE_NEWS = 2;
	private static final int SCENE_MODE_NEWS_DETAIL = 3;
	private static final int SCENE_MODE_SPOT_DETAIL = 4;
	private static final int SCENE_MODE_PARK_INTRO = 5;
	
	private Handler _handler;
	private ImageButton _btnAlbum = null;
	private ImageButton _btnMap = null;
	private LinearLayout _albumLayout = null;
	private LinearLayout _mapLayout = null;
	private LinearLayout _newsLayout = null;
	private LinearLayout _newsDetailLayout = null;
	private LinearLayout _spotLayout = null;
	private ViewGroup _mapNewsHeader = null;
	private ViewGroup _parkIntroLayout = null;
	private int _mode = -1;
	/**
	 * Built at field initialisation with this activity as both context and listener; every
	 * onCreateDialog/onPrepareDialog override and every dialog shown here goes through this one
	 * manager.
	 */
	private DialogManager _dialogManager = new DialogManager(this, this);
	private AlbumDataPagerAdapter _dataPagerAdapter = null;
	private LandLocation _landLocation = null;

	/**
	 * Becomes true only when the splash fade-out ends in change2Main; onResume checks it before it
	 * touches _bootStatus or starts location updates.
	 */
	private boolean _isBootTaskSuccess = false;
	private boolean _isLand = false;
	/**
	 * Last known position; stays at -1/-1 with an infinite accuracy until the first
	 * onChangeLocation call, and is passed as is to CameraActivity.start.
	 */
	private double _latitude = -1;
	private double _longitude = -1;
	private double _accuracy = Double.MAX_VALUE;
	
	/**
	 * True while the welcome board is on screen, so repeated location callbacks cannot add a
	 * second board; closeWelcomBoard clears it when the fade-out ends.
	 */
	private boolean _isShowWelcom = false;
	private NewsItemAdapter _newsItemAdapter = null;
	private boolean _isMapViewCreated = false;
	/**
	 * _prevMode is the mode that was left on the last real scene change; _newsPrevMode is the
	 * non-news mode the news scenes were entered from, read by the news back button and Back.
	 */
	private int _prevMode = -1;
	private int _newsPrevMode = -1;
	/**
	 * Only the first location fix after start is posted to tracking; onChangeLocation clears this
	 * flag on that first call.
	 */
	private boolean _postGps = true;
	private EffectResource _effectResource = null;
	
	/**
	 * スクロールバー表示用画像ID
	 */
	private int[] SCROLL_IMAGES = {
			R.drawable.spot_intro_bar1,
			R.drawable.spot_intro_bar2,
			R.drawable.spot_intro_bar3,
			R.drawable.spot_intro_bar4,
			R.drawable.spot_intro_bar5,
			R.drawable.spot_intro_bar6,
			R.drawable.spot_intro_bar7,
			R.drawable.spot_intro_bar8,
			R.drawable.spot_intro_bar9,
	};
	
	/**
	 * ダウンロードボタンを監視
	 */
	private View[] _downloadButton = null;
	/**
	 * Progress bar and task of the shared download overlay; at most one download runs, since a new
	 * download or leaving the park intro cancels the stored task.
	 */
	private ProgressBar _downloadProgress = null;
	private DownloadTask _downloadTask = null;
	private int _scrollBarInx = 0;
	
	private ViewPager _introViewPager = null;
	private ParkIntroItemAdapter _parkIntroAdapter = null;
	private LinearLayout _parkIntroIndexLayout = null;
	private ViewPager _albumListViewPager = null;
	/**
	 * Set when the camera is started from the park intro; onResume consumes it and switches back
	 * to the album scene.
	 */
	private boolean _isResumeToAlbum = false;

	/**
	 * 公園紹介 ページ遷移リスナー
	 */
	private ViewPager.OnPageChangeListener _introPageListener = new ViewPager.OnPageChangeListener() {
		
		// Index of the page that was last raised with startAnimUp, or -1 when none is raised.
		// Example: settle on page 2 raises it and stores 2; the next drag lowers page 2, plays the
		// indicator exit animation and resets to -1; settling again on page 2 raises it once more
		// because 2 differs from -1.
		private int _preInx = -1;

		@Override
		public void onPageSelected(int position) {
		}
		
		@Override
		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {
		}
		
		@Override
		public void onPageScrollStateChanged(int state) {
			switch (state) {
			case ViewPager.SCROLL_STATE_DRAGGING:
				if (_preInx != -1) {
					// The page object for _preInx is fetched through the adapter's
					// instantiateItem; a null result only skips the animation, the indicator still
					// updates.
					ParkIntroPageFragmentItem page = (ParkIntroPageFragmentItem)_parkIntroAdapter.instantiateItem(_introViewPager, _preInx);
					if (page != null) {
						page.startAnimDown();
					}
					setParkIntroPageInx(_preInx, false);
					_preInx = -1;
				}
				break;
			case ViewPager.SCROLL_STATE_SETTLING:
				break;
			case ViewPager.SCROLL_STATE_IDLE:
			    // Settling on the page that is already raised does nothing, so the raise animation
			    // and the indicator enter animation run once per visit.
			    int current = _introViewPager.getCurrentItem();
			    if (current != _preInx) {
			    	ParkIntroPageFragmentItem page = (ParkIntroPageFragmentItem)_parkIntroAdapter.instantiateItem(_introViewPager, current);
					if (page != null) {
						page.startAnimUp();
					}
				    setParkIntroPageInx(current, true);
				    _preInx = current;
			    }
				break;
			}
		}
	};
	
	/**
	 * Null until the boot task returns; change2Main shows the error dialog and keeps the splash
	 * when it is still null.
	 */
	private BootStatus _bootStatus = null;
	/**
	 * Set just before another activity is launched and cleared in onResume; while set, the
	 * settings, camera and detail launches and showDialog2 do nothing, which stops double launches
	 * from quick taps.
	 */
	private boolean _isActivityChange = false;
	
	
	/**
	 * 「詳しく見る」ボタン処理
	 */
	private View.OnClickListener _onClickParkIntro = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// Hides the download overlay, opens the spot detail for the spot id in the view tag
			// and posts a tracking event numbered from 1. Example: intro index 0 posts
			// "spotinfo1_point"; a negative index posts nothing.
			View downloadLayout = findViewById(R.id.parkIntroDownloadLayout);
			downloadLayout.setVisibility(View.GONE);
			String spotId = (String)v.getTag();
			if (spotId != null) {
				showSpot(spotId);
			}
			int inx = MapSpots.spotId2parkIntroInx(spotId);
			if (inx >= 0) {
				inx++;
				trackingPostWhere("spotinfo" + inx + "_point", getBaseApplication().isParkIn());
			}
		}
	};
	
	/**
	 * 「ダウンロード」ボタン処理
	 */
	private View.OnClickListener _onClickParkIntroDownload = new View.OnClickListener() {
		
		@Override
		public void onClick(View v) {
			// A download starts only for a spot whose effect type is not 99999 and whose resource
			// EffectResource reports as absent.
			String spotId = (String)v.getTag();
			if (spotId != null) {
				int type = MapSpots.spotId2EffectType(spotId);
				if (type != 99999) {
					if (!_effectResource.isResource(type)) {
						downloadEffectData(type, v);
					}
				}
			}
		}
	};
	
	private String _parkIntroSpotId = null;
	private String _newsDetailUrl = null;
	private Bitmap _newsImage = null;
	private NewsImageTask _newsImageTask = null;
	
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        
        gaViewTop();
        trackingPostBoottime();
        _handler = new Handler();
        _newsItemAdapter = new NewsItemAdapter(this);
        _effectResource = new EffectResource(getApplicationContext());

        // The boot callback is ignored when the activity is already finishing; otherwise the
        // result, which may be null, is stored both here and in the application before change2Main
        // decides between the main screen and the error dialog.
        BootTask task = new BootTask(this) {
			@Override
			protected void onPostExecute(BootStatus result) {
				if (!MainActivity.this.isFinishing()) {
					_bootStatus = result;
					getBaseApplication().setBootStatus(result);
					change2Main();
				}
			}
		};
		task.execute();
        
        _dataPagerAdapter = new AlbumDataPagerAdapter(getSupportFragmentManager(), this);

        // Location tracking is created here but started only after boot, and only when the boot
        // status allows park effects.
        _landLocation = new LandLocation(this, this);
        // Either wires the first-run help pages or removes the help overlay when it has already
        // been seen.
        setFirstHelp();
        
        _albumLayout = (LinearLayout)findViewById(R.id.topAlbum);
        _mapLayout = (LinearLayout)findViewById(R.id.topMap);
        _newsLayout = (LinearLayout)findViewById(R.id.topNewsList);
        _newsDetailLayout = (LinearLayout)findViewById(R.id.topNewsDetail);
        _spotLayout = (LinearLayout)findViewById(R.id.topSpot);
        _mapNewsHeader = (ViewGroup)findViewById(R.id.mapNewsHeader);

        _parkIntroLayout = (ViewGroup)findViewById(R.id.topParkIntro);
        _introViewPager = (ViewPager)findViewById(R.id.park_intro_viewpager);
        // Keeps up to three pages on each side of the current park intro page alive, so their
        // raise and lower animations can be started without rebuilding them.
        _introViewPager.setOffscreenPageLimit(3);
        _introViewPager.setOnPageChangeListener(_introPageListener);

		_parkIntroIndexLayout = (LinearLayout)findViewById(R.id.park_intro_pageinx_linearlayout);

        ImageButton button = (ImageButton)findViewById(R.id.btn_camera);
        button.setOnClickListener(this);

        _btnAlbum = (ImageButton)findViewById(R.id.btn_album);
        _btnAlbum.setOnClickListener(this);
        _btnMap = (ImageButton)findViewById(R.id.btn_map);
        _btnMap.setOnClickListener(this);

        ImageButton albumImageButtonSetting = (ImageButton)findViewById(R.id.albumImageButtonSetting);
        albumImageButtonSetting.setOnClickListener(this);
        albumImageButtonSetting.setOnLongClickListener(this);

        ImageButton albumImageButtonNews = (ImageButton)findViewById(R.id.albumImageButtonNews);
        albumImageButtonNews.setOnClickListener(this);

        _albumListViewPager = (ViewPager)findViewById(R.id.albumItemViewPager);
        _albumListViewPager.setAdapter(_dataPagerAdapter);

        ImageView shareImageView = (ImageView)findViewById(R.id.album2BinderShareImageView);
        shareImageView.setOnClickListener(this);
        ImageView commentImageView = (ImageView)findViewById(R.id.album2BinderCommentImageView);
        commentImageView.setOnClickListener(this);
        
        ImageButton mapImageButtonNews = (ImageButton)findViewById(R.id.mapImageButtonNews);
        mapImageButtonNews.setOnClickListener(this);
        ImageButton mapImageButtonSetting = (ImageButton)findViewById(R.id.mapImageButtonSetting);
        mapImageButtonSetting.setOnClickListener(this);
        mapImageButtonSetting.setOnLongClickListener(this);

        ImageButton newsImageButtonBack = (ImageButton)findViewById(R.id.newsImageButtonBack);
        newsImageButtonBack.setOnClickListener(this);

        ImageButton newsImageButtonSetting = (ImageButton)findViewById(R.id.newsImageButtonSetting);
        newsImageButtonSetting.setOnClickListener(this);

        ListView listView = (ListView)findViewById(R.id.newsListView);
        listView.setAdapter(_newsItemAdapter);
        listView.setOnItemClickListener(this);

        ImageView newsDetailImageView = (ImageView)findViewById(R.id.newsDetailImageView);
        newsDetailImageView.setImageBitmap(null);
        
        ImageButton newsDetailImageButtonBack = (ImageButton)findViewById(R.id.newsDetailImageButtonBack);
        newsDetailImageButtonBack.setOnClickListener(this);

        ImageButton newsDetailImageButtonSetting = (ImageButton)findViewById(R.id.newsDetailImageButtonSetting);
        newsDetailImageButtonSetting.setOnClickListener(this);

        final TextView textView = (TextView)_newsDetailLayout.findViewById(R.id.newsTextViewText);
        ViewTreeObserver vto = textView.getViewTreeObserver();
        vto.addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			
        	int _lineEndIndexPre = 0;
        	
			@Override
			public void onGlobalLayout() {
				Debug.log("onGlobalLayout " + _lineEndIndexPre);
				// 2行を超える場合は2行目の末尾で切り詰めて「…」を付ける
				if (textView.getLineCount() > 2) {
					int index = textView.getLayout().getLineEnd(1);
					if (_lineEndIndexPre == index) {
						index--;
					}
					_lineEndIndexPre = index;
					String text = textView.getText().subSequence(0, index -1).toString();
					text += "\u2026";
					textView.setText(text);
				} else {
					_lineEndIndexPre  = 0;
				}
			}
		});

        ImageButton spotImageButtonBack = (ImageButton)findViewById(R.id.spotImageButtonBack);
        spotImageButtonBack.setOnClickListener(this);

        ImageButton spotImageButtonSetting = (ImageButton)findViewById(R.id.spotImageButtonSetting);
        spotImageButtonSetting.setOnClickListener(this);

        Button spotButtonBack2Map = (Button)findViewById(R.id.spotButtonBack2Map);
        spotButtonBack2Map.setOnClickListener(this);

        Button spot_detail_poster_back2map_imagebutton = (Button)findViewById(R.id.spot_detail_poster_back2map_imagebutton);
        spot_detail_poster_back2map_imagebutton.setOnClickListener(this);

        ImageButton mapIntroImageButtonNews = (ImageButton)findViewById(R.id.mapIntroImageButtonNews);
        mapIntroImageButtonNews.setOnClickListener(this);

        ImageButton mapIntroImageButtonSetting = (ImageButton)findViewById(R.id.mapIntroImageButtonSetting);
        mapIntroImageButtonSetting.setOnClickListener(this);

        // The download overlay starts hidden; its cancel button cancels the stored task, and the
        // task's onCancelled hides the overlay again.
        _downloadProgress = (ProgressBar)findViewById(R.id.parkIntroDownloadProgressBar);
        View downLoadView = findViewById(R.id.parkIntroDownloadLayout);
        downLoadView.setVisibility(View.GONE);
        
	    View.OnClickListener onClickDlCancel = new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if (_downloadTask != null) {
					_downloadTask.cancel(true);
				}
			}
		};
        Button cancelBtn = (Button)findViewById(R.id.parkIntroDownloadBtnCancel);
        cancelBtn.setOnClickListener(onClickDlCancel);

        // Both the empty-album logo and the album content start hidden; _runAlbumList chooses
        // which one to show once the album has been loaded.
        ImageView albumStartLogo = (ImageView)findViewById(R.id.albumStartLogo);
        albumStartLogo.setVisibility(View.GONE);
        View album2RootLayout = findViewById(R.id.album2RootLayout);
        album2RootLayout.setVisibility(View.GONE);
        // With no picture saved yet the album button shows its off image but stays enabled.
        if (!PrefActivity.isHaveSavedPicture(this)) {
        	Debug.log("have not saved.");
        	_btnAlbum.setImageResource(R.drawable.btn_main_album_off);
        	_btnAlbum.setEnabled(true);
        }

        CorePushUtil.ready(this, PrefActivity.isRegistedCorePushToken(this));
        
        // The push setup dialog is shown on each start until the push-init preference has been
        // set.
        if (!PrefActivity.isPushInit(this)) {
        	_dialogManager.showDialog(DialogManager.DIALOG_PUSH_INIT);
        }

        // トラッキングへユーザー属性情報の送信
		trackingSetUserProperty("os", "android");
		trackingSetUserProperty("os_ver", String.valueOf(android.os.Build.VERSION.SDK_INT));
		trackingSetUserProperty("device", android.os.Build.MODEL);
		trackingSetUserProperty("app_ver", PrefActivity.getVersion(this));

        // Push extras are checked on a cold start here and again for each intent delivered later
        // to onNewIntent.
        checkIntent(getIntent());
    }
    
    @Override
    protected void onNewIntent(Intent intent) {
    	super.onNewIntent(intent);
    	checkIntent(intent);
    }
    
    /**
     * Shows a push message dialog when the intent carries a cp_title or cp_message extra; a cp_url
     * alone shows nothing. The strings go in as [title, message, url] and any entry may be null.
     * The earlier managed dialog is removed first so it is created again with the new arguments
     * instead of being reused.
     */
    private void checkIntent(Intent intent) {
        String title = intent.getStringExtra("cp_title");
        String message = intent.getStringExtra("cp_message");
        String url = intent.getStringExtra("cp_url");
        if (title != null || message != null) {
            Bundle args = new Bundle();
            args.putStringArray("strs", new String[]{title, message, url});
            removeDialog(DialogManager.DIALOG_PUSH_MESSAGE);
            _dialogManager.showDialog(DialogManager.DIALOG_PUSH_MESSAGE, args);
        }

    }
    
    /**
     * Resets the progress bar to 0 of 100, points the finish buttons at the same spot id as the
     * pressed view, shows the overlay in its progress state, cancels any running download and
     * starts a new one whose URL is the effect domain followed by the type's first resource
     * string.
     */
    private void downloadEffectData(final int type, final View view) {
    	final String spotId = (String)view.getTag();

    	_downloadProgress.setProgress(0);
		_downloadProgress.setMax(100);
		
		View downLoadView = findViewById(R.id.parkIntroDownloadLayout);
		
		final View defaultRootLayout = findViewById(R.id.park_intro_dl_default_root_layout);
		final View progressLayout = findViewById(R.id.park_intro_dl_progress_layout);
		final View finishLayout = findViewById(R.id.park_intro_dl_finish_layout);
		final View finishPosterLayout = findViewById(R.id.park_intro_dl_poster_layout);
		
		Button btn = (Button)findViewById(R.id.park_intro_dl_spot_btn);
		btn.setTag(view.getTag());
		btn.setOnClickListener(_onClickParkIntro);
		
		Button btnSetting = (Button)findViewById(R.id.park_intro_dl_setting_btn);
		btnSetting.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				runOnUiThread(new Runnable() {
					
					@Override
					public void run() {
						Util.startGpsSetting(MainActivity.this);
					}
				});
			}
		});
		
		ImageButton imgBtn = (ImageButton)finishPosterLayout.findViewById(R.id.park_dl_advice_btn);
		imgBtn.setTag(view.getTag());
		imgBtn.setOnClickListener(_onClickParkIntro);

		ImageButton imgBtn2 = (ImageButton)finishPosterLayout.findViewById(R.id.park_dl_area_btn);
		imgBtn2.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Uri posterAreaWebUri = Uri.parse(MainActivity.this.getString(R.string.url_poster_area_web));
				Util.startBrowser(MainActivity.this, posterAreaWebUri);
			}
		});
		
		defaultRootLayout.setVisibility(View.VISIBLE);
		progressLayout.setVisibility(View.VISIBLE);
		finishLayout.setVisibility(View.GONE);
		finishPosterLayout.setVisibility(View.GONE);
		
		downLoadView.setVisibility(View.VISIBLE);

		// A download that is still running is cancelled before the field is replaced by the new
		// task.
		if (_downloadTask != null) {
			if (!_downloadTask.isCancelled()) {
				_downloadTask.cancel(true);
			}
		}
		
		String downloadPath = Debug.getEffectResourceDomain() + getString(EffectType.getResourceId(type, 0));
		_downloadTask = new DownloadTask(getApplicationContext(), type) {
			
			@Override
			protected void onProgressUpdate(Integer... values) {
				// Progress arrives as [bytes so far, total], so the maximum is set on every update
				// rather than kept at the initial 100.
				int progress = values[0];
				int max = values[1];
				_downloadProgress.setProgress(progress);
				_downloadProgress.setMax(max);
			}

			@Override
			protected void onCancelled() {
				View downLoadView = findViewById(R.id.parkIntroDownloadLayout);
				downLoadView.setVisibility(View.GONE);
			}

			@Override
			protected void onPostExecute(Exception result) {
				if (this.isCancelled()) {
					View downLoadView = findViewById(R.id.parkIntroDownloadLayout);
					downLoadView.setVisibility(View.GONE);
				} else {
					// On success the progress panel gives way to the finish panel, where spot
					// "10001" uses the poster finish layout instead of the default one, and the
					// pressed download button is hidden so the finished download cannot be started
					// again. A StrageException shows the storage error dialog and any other
					// failure shows the connection error dialog.
					if (result == null) {
						progressLayout.setVisibility(View.GONE);
						if (spotId.equals("10001")) {
							defaultRootLayout.setVisibility(View.GONE);
							finishPosterLayout.setVisibility(View.VISIBLE);
						} else {
							finishLayout.setVisibility(View.VISIBLE);
						}
						view.setVisibility(View.GONE);
					} else {
						View downLoadView = findViewById(R.id.parkIntroDownloadLayout);
						downLoadView.setVisibility(View.GONE);
						if (result instanceof StrageException) {
							_dialogManager.showDialog(DialogManager.DIALOG_DOWNLOAD_ERROR_STRAGE);
						} else {
							_dialogManager.showDialog(DialogManager.DIALOG_DOWNLOAD_ERROR_CON);
						}
					}
					// The field is cleared only when the task finishes without being cancelled.
					_downloadTask = null;
				}
			}
		};
		_downloadTask.execute(downloadPath);
    }
    
    /**
     * Builds one pager page and one indicator dot per park intro spot plus one leading page. Page
     * i shows intro index i - 1, so page 0 maps to index -1. Example: 4 spots give 5 pages and
     * page 3 shows intro index 2. This offset must match showParkIntro (index + 1) and the intro
     * news button (current page - 1).
     */
    private void setParkIntroLayout() {
    	int n = MapSpots.getParkIntroNum() + 1;
    	LayoutInflater inflate = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    	
        _downloadButton = new View[n];
        _parkIntroAdapter = new ParkIntroItemAdapter(getSupportFragmentManager(), this);
        _parkIntroAdapter.setOnClickListener(_onClickParkIntro, _onClickParkIntroDownload);
        _parkIntroIndexLayout.removeAllViews();
		for (int i = 0; i < n; i++) {
			String spotId = MapSpots.parkIntroInx2SpotId(i -1);
			MapSpots.spotId2EffectType(spotId);
			boolean b = isDownloadedResource(spotId);
			// A page offers its download button only while the spot's resource is not yet present.
			_parkIntroAdapter.addPage(spotId, !b);

			View page = inflate.inflate(R.layout.pageview_inx, null);
			_parkIntroIndexLayout.addView(page);
			View offView = page.findViewById(R.id.pageview_inx_on);
			// Every dot starts with its "on" image hidden; setParkIntroPageInx lights the right
			// one.
			offView.setVisibility(View.GONE);
		}
        // Pages that the pager restores after a recreate have no spot or listeners, so they are
        // rebuilt through getItem. A fresh start has none to rebuild.
        boolean restored = getSupportFragmentManager().findFragmentById(R.id.park_intro_viewpager) != null;
        _introViewPager.setAdapter(_parkIntroAdapter);
        if (restored) {
            _parkIntroAdapter.notifyDataSetChanged();
        }

        View downLoadView = findViewById(R.id.parkIntroDownloadLayout);
        downLoadView.setVisibility(View.GONE);
        // 0 is ViewPager.SCROLL_STATE_IDLE; feeding it raises the current page and lights its dot
        // without any real scroll.
        _introPageListener.onPageScrollStateChanged(0);
    }
    
    /**
     * Lights the dot at inx and dims all others; an index matching no child leaves every dot
     * dimmed. The whole dot strip then plays the enter or exit animation, with fill flags set so
     * the strip stays in the animation's end state.
     */
    private void setParkIntroPageInx(int inx, boolean enter) {
    	int n = _parkIntroIndexLayout.getChildCount();
    	for (int i = 0; i < n; i++) {
    		View page = _parkIntroIndexLayout.getChildAt(i);
    		View offView = (View)page.findViewById(R.id.pageview_inx_off);
    		View onView = (View)page.findViewById(R.id.pageview_inx_on);
    		if (i == inx) {
    			offView.setVisibility(View.GONE);
    			onView.setVisibility(View.VISIBLE);
    		} else {
    			offView.setVisibility(View.VISIBLE);
    			onView.setVisibility(View.GONE);
    		}
    	}
    	int animId = R.anim.park_intro_scrollbar_enter;
    	if (!enter) {
    		animId = R.anim.park_intro_scrollbar_exit;
    	}
		Animation anim = AnimationUtils.loadAnimation(this, animId);
		anim.setFillEnabled(true);
		anim.setFillAfter(true);
		anim.setFillBefore(true);
		_parkIntroIndexLayout.startAnimation(anim);
    	
    }
    
    /**
     * Only records that the map view is marked as created; removeMapView clears the same flag.
     */
    private void setMapView() {
    	if (!_isMapViewCreated) {
    		_isMapViewCreated = true;
    	}
    }
    
    /**
     * Removes the first child of the map frame only when it is a MapSurfaceView, so other first
     * children are left in place.
     */
    private void removeMapView() {
		FrameLayout flMap = (FrameLayout)findViewById(R.id.mapFramelayoutMap);
		if (flMap.getChildAt(0) instanceof MapSurfaceView) {
			flMap.removeViewAt(0);
		}
    	_isMapViewCreated = false;
    }
    
	/**
	 * When the help has not been seen, wires its flipper to button taps and flings; otherwise
	 * removes the help overlay from the top frame so it never shows.
	 */
	private void setFirstHelp() {
        ViewGroup help = (ViewGroup)findViewById(R.id.topHelp);
        if (!PrefActivity.isFirstHelp(this)) {
            final ViewFlipper viewFlipper = (ViewFlipper)findViewById(R.id.helpFlipper);
            final Animation animLeftEnter = AnimationUtils.loadAnimation(this, R.anim.left_enter);
            final Animation animLeftExit = AnimationUtils.loadAnimation(this, R.anim.left_exit);
            final Animation animRightEnter = AnimationUtils.loadAnimation(this, R.anim.right_enter);
            final Animation animRightExit = AnimationUtils.loadAnimation(this, R.anim.right_exit);
            // Page stepping shared by the buttons and the fling detector. next moves forward while
            // pages remain; on the last page only a tap (isClose true) closes the help, a fling
            // never does. _closed blocks a second close while the fade-out runs.
            class SetPage {
            	private boolean _closed = false;
            	void next(boolean isClose) {
            		if (!_closed) {
	            		if (viewFlipper.getDisplayedChild() < viewFlipper.getChildCount() - 1) {
	            			viewFlipper.setInAnimation(animRightEnter);
	            			viewFlipper.setOutAnimation(animLeftExit);
	            			viewFlipper.showNext();
	            		} else if (isClose) {
	            			_closed = true;
	            			// Marks the help as seen before closing and posts the first-boot
	            			// events with _isLand, which is still false if no location has arrived
	            			// yet.
	            			PrefActivity.setFirstHelp(MainActivity.this, true);
	            			closeHelp();
	            			gaEventTop("FIRST_START", "FIRST_START");
	            	        trackingPostWhere("firstboot_point", _isLand);
			        		trackingSetUserProperty("first_boot", _isLand ? "park" : "outside");
	            		}
            		}
            	}
            	void pref() {
            		if (!_closed && viewFlipper.getDisplayedChild() > 0) {
            			viewFlipper.setInAnimation(animLeftEnter);
            			viewFlipper.setOutAnimation(animRightExit);
            			viewFlipper.showPrevious();
            		}
            	}
            }
            final SetPage setPage = new SetPage();
            
            View.OnClickListener listener = new View.OnClickListener() {
                
                @Override
                public void onClick(View v) {
                	setPage.next(true);
                }
            };

            GestureDetector.SimpleOnGestureListener gestListener = new GestureDetector.SimpleOnGestureListener() {
            	@Override
            	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
            		// A fling counts only when it is mostly horizontal and at least 1000 px/s
            		// sideways. Example: vx = -1500, vy = 300 moves forward without closing; vx =
            		// 800 is ignored; vx = 1200 goes back one page.
            		float xx = Math.abs(velocityX);
            		Debug.log("フリック : x = " + velocityX + ", y = " + velocityY);
            		if (xx > Math.abs(velocityY)) {
                        if (xx < 1000) {
                        	;	
                        } else {
                        	if (velocityX > 0) {
                        		setPage.pref();
                        	} else {
                        		setPage.next(false);
                        	}
                        }
            		}
            		return true;
            	}
            };
            
            final GestureDetector detector = new GestureDetector(this, gestListener);
            ImageButton button = (ImageButton)findViewById(R.id.help0ImageButton);
            button.setOnClickListener(listener);
            ImageButton button1 = (ImageButton)findViewById(R.id.help1ImageButton);
            button1.setOnClickListener(listener);
            ImageButton button2 = (ImageButton)findViewById(R.id.help2ImageButton);
            button2.setOnClickListener(listener);
            
            viewFlipper.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                	detector.onTouchEvent(event);
                	// Returning true keeps the whole touch stream coming to the detector, which
                	// needs the down event to recognise a fling.
                	return true;
                }
            });
        } else {
        	FrameLayout frameLayout = (FrameLayout)findViewById(R.id.topFrameLayout);
        	frameLayout.removeView(help);
        }
	}
	
	/**
	 * Fades the help overlay out and only after the fade removes it and offers the diary popup.
	 */
	private void closeHelp() {
        final FrameLayout frameLayout = (FrameLayout)findViewById(R.id.topFrameLayout);
		final View helpLayout = findViewById(R.id.topHelp);
		
        Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				frameLayout.removeView(helpLayout);
				showDialog2(DialogManager.DIALOG_POPUP_DIARY);
			}
		});
		helpLayout.startAnimation(animation);
	}
	
    /**
     * Selects the album scene first so a scene is set even when boot failed. With no boot status
     * only the error dialog is shown and the splash stays. Otherwise the park intro pager is
     * built, the splash fade starts and the news list is filled; when the fade ends the splash is
     * removed, location starts if canParkEffect returns 1, the album reloads and the boot is
     * marked done.
     */
    public void change2Main() {
		setSceneMode(SCENE_MODE_ALBUM);
		final FrameLayout frameLayout = (FrameLayout)findViewById(R.id.topFrameLayout);
		final View layout = findViewById(R.id.splash);
        Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				frameLayout.removeView(layout);
				System.gc();
				if (_bootStatus.canParkEffect(MainActivity.this) == 1) {
					_landLocation.start();
				}
				refleshList();
				_isBootTaskSuccess = true;
			}
		});
        
       if (_bootStatus == null) {
	    	// ダイアログ表示で起動
    	   showErrorDialog(1);
       } else {
    	   setParkIntroLayout();
    	   layout.startAnimation(animation);
    	   initSuccess(_bootStatus);
       }
	}
	
	/**
	 * Shows the generic error dialog with an empty argument bundle through showDialog2, so nothing
	 * appears while another activity is starting.
	 */
	public void showErrorDialog(int errorCode) {
		Bundle args = new Bundle();
		showDialog2(DialogManager.DIALOG_ERROR, args);
	}
	
	/**
	 * Both showDialog2 forms drop the request while an activity change is under way, instead of
	 * showing a dialog behind the new activity.
	 */
	public void showDialog2(int id) {
		if (!_isActivityChange) {
			_dialogManager.showDialog(id);
		}
	}
	
	public void showDialog2(int id, Bundle args) {
		if (!_isActivityChange) {
			_dialogManager.showDialog(id, args);
		}
	}
	
	private void initFail() {
		Debug.error(new Exception("boot connect error."));
		
	}
	
	/**
	 * Fills the news adapter, then sets the album's unread-news badge from the adapter's unread
	 * count.
	 */
	public void initSuccess(BootStatus bootStatus) {
		setNews2Layout(bootStatus);
		
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				ViewGroup group= (ViewGroup)MainActivity.this.findViewById(R.id.albumLinearLayoutNewNum);
				setNewsNum(group);
			}
		});
	}
	
	/**
	 * Appends every boot news item in boot order and then sorts the adapter once.
	 */
	private void setNews2Layout(BootStatus bootStatus) {
		int n = bootStatus.getNewsNum();
		for (int i = 0; i < n; i++) {
			_newsItemAdapter.add(bootStatus.getNews(i));
		}
		_newsItemAdapter.sort();
	}
	
    @Override
    public void onClick(View v) {
    	// Click dispatch for all buttons registered in onCreate and for the news URL text set in
    	// setNewsItem4View.
    	switch (v.getId()) {
    	
        case R.id.btn_camera:
        	trackingPostWhere("camera_point", _isLand);
        	// canParkEffect 0 opens the camera at once; any other value first requires GPS to be
        	// on and otherwise shows the GPS settings dialog.
        	if (_bootStatus.canParkEffect(this) == 0) {
        		startCamera();
        	} else {
				if (!Util.isGpsOn(this)) {
					_dialogManager.showDialog(DialogManager.DIALOG_GPS_SETTING_DIALOG);
				} else {
	        		startCamera();
				}
        	}
        	break;
        	
        case R.id.btn_album:
        	gaEventTop("ALBUM", "TO_ALBUM");
	        trackingPostWhere("album_point", _isLand);
        	setSceneMode(SCENE_MODE_ALBUM);
        	break;
        	
        case R.id.btn_map:
        	gaEventTop("MAP", "TO_MAP");
	        trackingPostWhere("map_point", _isLand);
        	setSceneMode(SCENE_MODE_MAP);
        	break;

        case R.id.albumImageButtonSetting:
        case R.id.mapImageButtonSetting:
        case R.id.mapIntroImageButtonSetting:
        case R.id.newsImageButtonSetting:
        case R.id.newsDetailImageButtonSetting:
        case R.id.spotImageButtonSetting:
        	// The activity-change flag is set before PrefActivity starts, so a second tap before
        	// onResume is ignored.
        	if (!isActivityChange()) {
        		setIsActivityChange();
        		gaEventTop("SETTING", "TO_SETTING");
    	        trackingPostWhere("setting_point", _isLand);
        		PrefActivity.start(this);
        	}
        	break;

        case R.id.mapIntroImageButtonNews:
            // Remembers the spot of the current intro page (page index minus one, so the leading
            // page gives index -1) and has no break, so it continues into showNews.
            _parkIntroSpotId = MapSpots.parkIntroInx2SpotId(_introViewPager.getCurrentItem() - 1);
        case R.id.albumImageButtonNews:
        case R.id.mapImageButtonNews:
        	showNews();
        	break;
        	
        case R.id.newsImageButtonBack:
        	// Returns to the album only when the news was entered from the album; every other
        	// origin returns to the map scene, which itself moves on to the park intro.
        	if (_newsPrevMode == SCENE_MODE_ALBUM) {
        		setSceneMode(SCENE_MODE_ALBUM);
        	} else {
        		setSceneMode(SCENE_MODE_MAP);
        	}
        	break;
        	
        case R.id.newsDetailImageButtonBack:
        	setSceneMode(SCENE_MODE_NEWS);
        	break;

        case R.id.spotImageButtonBack:
        	// Leaving the spot detail, by either button or Back, reopens the park intro on the
        	// page of the spot just shown.
        	showParkIntro(_parkIntroSpotId);
        	break;

        case R.id.spotButtonBack2Map:
        case R.id.spot_detail_poster_back2map_imagebutton:
        	showParkIntro(_parkIntroSpotId);
        	break;
        	
        case R.id.newsDetailTextViewUrl:
        	TextView textView = (TextView)v;
        	String url = textView.getText().toString();
        	// An empty URL text opens nothing.
        	if (url.length() > 0) {
        		WebviewActivity.start(this, textView.getText().toString());
        	}
        	break;
        	
        case R.id.album2BinderShareImageView:
        	showShareActionSheet();
        	break;

        case R.id.album2BinderCommentImageView:
        	// Opens the detail screen at the current album page in diary mode.
        	showDetail(_albumListViewPager.getCurrentItem(), true);
        	break;
        	
        }
    }
    
    /**
     * Shows the progress dialog, then in the background decodes the current item's filtered image
     * and compresses it to the camera's capture path, and afterwards opens the share action sheet
     * with the file name and diary text, or the error dialog if any step threw. Parameters are
     * passed as path, file name, diary text.
     */
    private void showShareActionSheet() {
        UtilTask task = new UtilTask() {
        	String fileName = null;
        	String diaryText = null;
            @Override
            protected void onPreExecute() {
            	_dialogManager.showDialog(DialogManager.DIALOG_EFFECT_PROGRESS);
            }

            @Override
            protected Exception doInBackground(String... params) {
                Exception exption = null;
                try {
                	String imgPah = params[0];
                	fileName = params[1];
                	diaryText = params[2];
                	Bitmap bitmap = Util.decordBitmapFromLocal(MainActivity.this, imgPah, 0);
                	Util.compress(bitmap, CameraActivity.getCapturedPath(MainActivity.this));
                } catch (Exception e) {
                	exption = e;
                }
                return exption;
            }

            @Override
            protected void onPostExecute(Exception e) {
            	_dialogManager.dissmissDialog(DialogManager.DIALOG_EFFECT_PROGRESS);
            	if (e == null) {
            		Debug.log("show action sheet excute: " + fileName);
            		Bundle args = new Bundle();
            		args.putString("str", fileName);
            		args.putString("str2", diaryText);
            		_dialogManager.showDialog(DialogManager.DIALOG_ACTIONSHEET_ITEM_SHARE, args);
            	} else {
            		showErrorDialog(710);
            	}
            }

        };
    	// The item is read when the button is pressed, so the share uses the page shown at that
    	// moment even if the pager moves during the background work.
    	int inx = _albumListViewPager.getCurrentItem();
    	AlbumData data = _dataPagerAdapter.get(inx);
		Debug.log("show action sheet: " + inx + " = " + data.getFileName());
        task.execute(data.getFilteredPath(), data.getFileName(), data.getDiaryText());
    }
    
    private void showNews() {
	    gaEventMap("NEWS", "TO_NEWS");
        trackingPostWhere("news_point", _isLand);
    	setSceneMode(SCENE_MODE_NEWS);
    }
    
    /**
     * News list returns to where the news was entered from (also hiding the download overlay),
     * news detail returns to the mode before it, spot detail returns to the park intro, and any
     * other mode uses the default Back handling.
     */
    @Override
    public void onBackPressed() {
    	switch (_mode) {
    	case SCENE_MODE_NEWS:
    		View downLoadView = findViewById(R.id.parkIntroDownloadLayout);
    		downLoadView.setVisibility(View.GONE);
    		if (_newsPrevMode == SCENE_MODE_ALBUM) {
        		setSceneMode(SCENE_MODE_ALBUM);
        	} else {
        		setSceneMode(SCENE_MODE_MAP);
        	}
    		break;
    	case SCENE_MODE_NEWS_DETAIL:
    		// _prevMode here is the news list when the detail came from the list, or the scene
    		// that was current when the map news header was tapped.
    		setSceneMode(_prevMode);
    		break;
    	case SCENE_MODE_SPOT_DETAIL:
    		showParkIntro(_parkIntroSpotId);
    		break;
    	default:
        	super.onBackPressed();
    		break;
    	}
    }
    
	/**
	 * Returns false so the long press is not consumed and the normal click still fires.
	 */
	@Override
	public boolean onLongClick(View v) {
		return false;
	}
	
	/**
	 * With a null id only the default layout's three images are cleared; setSceneMode does this
	 * whenever the spot detail is hidden. Otherwise a Duffy effect type shows a web page instead
	 * of the scroll view, spot "10001" shows the poster layout, and any other spot fills the
	 * default layout with texts and images chosen by MapSpots.getResId from the spot id, a
	 * selector number and the boot status effect version.
	 */
	public void showSpot(String id) {
		if (id != null) {
			_parkIntroSpotId = id;
			final View scrollLayoutDefault = findViewById(R.id.spot_detail_scroll_default_layout);
			final View scrollLayoutPoster = findViewById(R.id.spot_detail_scroll_poster_layout);
			final View scrollLayoutWebviewDuffy = findViewById(R.id.spot_detail_scroll_webview_layout);
			ScrollView scrollView = (ScrollView)findViewById(R.id.spotScrollView);

			int type = MapSpots.spotId2EffectType(id);
			if (EffectType.isDuffyEffect(type)) {
				scrollView.setVisibility(View.GONE);
				scrollLayoutDefault.setVisibility(View.GONE);
				scrollLayoutPoster.setVisibility(View.GONE);
				scrollLayoutWebviewDuffy.setVisibility(View.VISIBLE);

				// The spot is looked up in the boot status to get its id and the effect version
				// the resources are chosen by.
				Spot spot = getSpot(_bootStatus, id);
				type = MapSpots.spotId2EffectType(spot.getID());
				int version = _bootStatus.getEffectVersion(type);
				int resId = MapSpots.getResId(spot.getID(), 2, version);
				String url = getString(resId);
				CustomWebView webview = (CustomWebView)scrollLayoutWebviewDuffy.findViewById(R.id.spot_detail_webview_customwebview);
				setWebViewLoading(webview);
				webview.loadUrl(url);
			} else {
				scrollView.setVisibility(View.VISIBLE);
				if (id.equals("10001")) {
					scrollLayoutDefault.setVisibility(View.GONE);
					scrollLayoutPoster.setVisibility(View.VISIBLE);
					scrollLayoutWebviewDuffy.setVisibility(View.GONE);
					
					ImageButton posterAreaBtn = (ImageButton)scrollLayoutPoster.findViewById(R.id.spot_detail_poster_area_imagebutton);
					posterAreaBtn.setOnClickListener(new View.OnClickListener() {
						
						@Override
						public void onClick(View v) {
							Uri posterAreaWebUri = Uri.parse(MainActivity.this.getString(R.string.url_poster_area_web));
							Util.startBrowser(MainActivity.this, posterAreaWebUri);
						}
					});
				} else {
					scrollLayoutDefault.setVisibility(View.VISIBLE);
					scrollLayoutPoster.setVisibility(View.GONE);
					scrollLayoutWebviewDuffy.setVisibility(View.GONE);
					Spot spot = getSpot(_bootStatus, id);
					type = MapSpots.spotId2EffectType(spot.getID());
					int version = _bootStatus.getEffectVersion(type);
					TextView story = (TextView)scrollLayoutDefault.findViewById(R.id.spotTextViewStory);
					story.setText(MapSpots.getResId(spot.getID(), 2, version));
					TextView advice = (TextView)scrollLayoutDefault.findViewById(R.id.spotTextViewAdvice);
					advice.setText(MapSpots.getResId(spot.getID(), 4, version));

					ImageView thumb = (ImageView)scrollLayoutDefault.findViewById(R.id.spotImageViewThumb);
					int resId = MapSpots.getResId(spot.getID(), 19, version);
					thumb.setImageResource(resId);
					
					ImageView title = (ImageView)scrollLayoutDefault.findViewById(R.id.spotImageViewTitle);
					resId = MapSpots.getResId(spot.getID(), 20, version);
					title.setImageResource(resId);
					
					ImageView photo = (ImageView)scrollLayoutDefault.findViewById(R.id.spotImageViewPhoto);
					resId = MapSpots.getPhotoSpotResId(spot.getID(), version);
					// -1 from getPhotoSpotResId means no photo, so the image is cleared rather
					// than set.
					if (resId == -1) {
						photo.setImageDrawable(null);
					} else {
						photo.setImageResource(resId);
					}
				}
				// Each new spot starts scrolled to the top instead of keeping the previous spot's
				// position.
				scrollView.scrollTo(0, 0);
			}
			// The mode change comes last, so SPOT_DETAIL is visible when setSceneMode checks the
			// spot layout and its clearing showSpot(null) call is skipped.
			setSceneMode(SCENE_MODE_SPOT_DETAIL);
		} else {
			ImageView thumb = (ImageView)findViewById(R.id.spotImageViewThumb);
			thumb.setImageDrawable(null);
			ImageView title = (ImageView)findViewById(R.id.spotImageViewTitle);
			title.setImageDrawable(null);
			ImageView photo = (ImageView)findViewById(R.id.spotImageViewPhoto);
			photo.setImageDrawable(null);
		}
	}
	
	/**
	 * Hides the web view's loading overlay when the page finishes or fails, including SSL
	 * failures, where the default WebViewClient handling runs first.
	 */
	private void setWebViewLoading(WebView webView) {
		final View loadingLayout = findViewById(R.id.spot_detail_webview_loading_relativelayout);
		webView.setWebViewClient(new WebViewClient() {
			
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				Debug.log("url = " + url);
				return super.shouldOverrideUrlLoading(view, url);
			}

			@Override
			public void onReceivedSslError(WebView view,
					SslErrorHandler handler, SslError error) {
				super.onReceivedSslError(view, handler, error);
				closeLoading();
			}

			@Override
			public void onPageFinished(WebView view, String url) {
				closeLoading();
			}

			@Override
			public void onReceivedError(WebView view, int errorCode,
					String description, String failingUrl) {
				super.onReceivedError(view, errorCode, description, failingUrl);
				closeLoading();
			}

			private void closeLoading() {
				loadingLayout.setVisibility(View.GONE);
			}
			
		});
	}
	
	/**
	 * Linear search of the boot spots by id; returns the first match, or null when no spot has
	 * that id.
	 */
	private Spot getSpot(BootStatus bootStatus, String id) {
		Spot rSpot = null;
		int n = bootStatus.getSpotNum();
		for (int i = 0; i < n; i++) {
			Spot spot = bootStatus.getSpot(i);
			if (id.equals(spot.getID())){
				rSpot = spot;
				break;
			}
		}
		
		return rSpot;
	}
	
	/**
	 * Opens the park intro on the page for a spot: index -1 (unknown or null spot) gives page 0,
	 * any other index gives index + 1, e.g. index 2 gives page 3. Download flags are refreshed
	 * first because downloads may have finished since the pages were built.
	 */
	public void showParkIntro(String spotId) {
		_parkIntroSpotId = spotId;
		int inx = MapSpots.spotId2parkIntroInx(spotId);
		Debug.log("showParkIntro spotId = " + spotId + ", inx = " + inx);
		int showInx = 0;
		if (inx == -1) {
			showInx = 0;
		} else {
			showInx = inx + 1;
		}

		int n = _parkIntroAdapter.getCount();
		for (int i = 0; i < n; i++) {
			ParkIntroItemAdapter.Page page = _parkIntroAdapter.getPage(i);
			boolean isDl = isDownloadedResource(page.getSpotId());
			page.setCanDownload(!isDl);
		}
		// The page listener is driven by hand around the jump without a smooth scroll, so the
		// previously raised page is lowered and the new page is raised and its dot lit.
		_introPageListener.onPageScrollStateChanged(ViewPager.SCROLL_STATE_DRAGGING);
		_introViewPager.setCurrentItem(showInx, false);
		_introPageListener.onPageScrollStateChanged(ViewPager.SCROLL_STATE_IDLE);

		setSceneMode(SCENE_MODE_PARK_INTRO);
	}
	
	/**
	 * 関連リソースがダウンロード済みか
	 * @param spotId スポットID（公園紹介画面でインデックスとして使用される）
	 * @return true=ダウンロード済み、false=未ダウンロード
	 */
	private boolean isDownloadedResource(String spotId) {
		boolean b = true;
		int type = MapSpots.spotId2EffectType(spotId);
		if (type != 99999) {
			b = _effectResource.isResource(type);
		}
		return b;
	}
	
	private void setSceneMode(int mode) {
		Debug.log("setSceneMode " + mode + "(" + _mode + ")");
		// Re-selecting the current mode changes nothing except the album button. _prevMode is
		// updated only on a real change, so Back returns to the mode that was left. The news keeps
		// the mode it was entered from, so the news list's back actions skip the news detail.
		if (_mode != mode) {
			_prevMode = _mode;
			_mode = mode;
			if ((_mode == SCENE_MODE_NEWS || _mode == SCENE_MODE_NEWS_DETAIL)
					&& _prevMode != SCENE_MODE_NEWS && _prevMode != SCENE_MODE_NEWS_DETAIL) {
				_newsPrevMode = _prevMode;
			}
			// Leaving the park intro cancels any running download so it does not finish into a
			// hidden overlay.
			if (_prevMode == SCENE_MODE_PARK_INTRO) {
	    		if (_downloadTask != null) {
	    			if (!_downloadTask.isCancelled()) {
	    				_downloadTask.cancel(true);
	    			}
	    		}
			}
	    	// Leaving the map clears the map-new preference, which getMapBtn reads for the map
	    	// button image.
	    	if (_prevMode == SCENE_MODE_MAP) {
	    		PrefActivity.setMapNew(this, false);
	    	}
	    	// The news image bitmap is recycled on every change to a mode other than news detail,
	    	// so it does not outlive the detail screen.
	    	if (mode != SCENE_MODE_NEWS_DETAIL && _newsImage != null) {
	    		_newsImage.recycle();
	    		_newsImage = null;
	    	}
			// Album: the map view is removed, the album layout is shown and the album button is
			// disabled while the map button is enabled with its not-selected image.
			if (_mode == SCENE_MODE_ALBUM) {
				removeMapView();
				_albumLayout.setVisibility(View.VISIBLE);
				_mapLayout.setVisibility(View.GONE);
				_newsLayout.setVisibility(View.GONE);
				_newsDetailLayout.setVisibility(View.GONE);
				_spotLayout.setVisibility(View.GONE);
				_parkIntroLayout.setVisibility(View.GONE);
				_btnAlbum.setImageResource(R.drawable.btn_main_album_on);
				_btnAlbum.setBackgroundResource(R.drawable.btn_main_bg);
				_btnAlbum.setEnabled(false);
				_btnMap.setImageResource(getMapBtn(false));
				_btnMap.setBackgroundResource(R.drawable.btn_main_bg_off);
				_btnMap.setEnabled(true);
				
				ViewGroup group = (ViewGroup)MainActivity.this.findViewById(R.id.albumLinearLayoutNewNum);
				setNewsNum(group);
			} else if (_mode == SCENE_MODE_MAP) {
				setMapView();
				_albumLayout.setVisibility(View.GONE);
				_mapLayout.setVisibility(View.VISIBLE);
				_newsLayout.setVisibility(View.GONE);
				_newsDetailLayout.setVisibility(View.GONE);
				_spotLayout.setVisibility(View.GONE);
				_parkIntroLayout.setVisibility(View.GONE);
				_btnAlbum.setImageResource(R.drawable.btn_main_album_off);
				_btnAlbum.setBackgroundResource(R.drawable.btn_main_bg_off);
				_btnAlbum.setEnabled(true);
				_btnMap.setImageResource(getMapBtn(true));
				_btnMap.setBackgroundResource(R.drawable.btn_main_bg);
				_btnMap.setEnabled(false);
				
				ViewGroup group = (ViewGroup)MainActivity.this.findViewById(R.id.mapLinearLayoutNewNum);
				setNewsNum(group);
				
				int id = _bootStatus.getLatestNewsId();
				final NewsItem newsItem = existNews(_bootStatus, id);
				if (_newsItemAdapter.isReadNews(id) || newsItem == null) {
					_mapNewsHeader.setVisibility(View.GONE);
				} else {
					_mapNewsHeader.setVisibility(View.VISIBLE);
					TextView text = (TextView)_mapNewsHeader.findViewById(R.id.mapNewsHeaderText);
					text.setText(_bootStatus.getLatestNewsTitle());
					
					// Tapping the header first switches to news detail, so _prevMode records the
					// scene current at that moment, and then fills the detail view.
					_mapNewsHeader.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							MainActivity.this.setSceneMode(SCENE_MODE_NEWS_DETAIL);
							setNewsItem4View(newsItem);
						}
					});
				}
				// The first-map preferences are stored once for each app version that opens the
				// map.
				if (!PrefActivity.getVersion(this).equals(PrefActivity.getFirstMapVer(this))) {
					PrefActivity.setFirstMap(this);
					PrefActivity.setFirstMapVer(this);
				}
				// Coming from the album forgets the last spot, so the intro opens on its leading
				// page.
				if (_prevMode == SCENE_MODE_ALBUM) {
					_parkIntroSpotId = null;
				}
				// This nested setSceneMode call moves on to PARK_INTRO right away. Example from
				// the album: the outer call sets ALBUM→MAP, then the inner call sets
				// MAP→PARK_INTRO, clears the map-new flag and lights the dot; the outer call then
				// resumes at the spot check below.
				showParkIntro(_parkIntroSpotId);
				
			} else if (_mode == SCENE_MODE_NEWS) {
				// The news scenes keep the map layout visible underneath and hide the map news
				// header.
				_albumLayout.setVisibility(View.GONE);
				_mapLayout.setVisibility(View.VISIBLE);
				_newsLayout.setVisibility(View.VISIBLE);
				_newsDetailLayout.setVisibility(View.GONE);
				_spotLayout.setVisibility(View.GONE);
				_mapNewsHeader.setVisibility(View.GONE);
				_parkIntroLayout.setVisibility(View.GONE);
			} else if (_mode == SCENE_MODE_NEWS_DETAIL) {
				_albumLayout.setVisibility(View.GONE);
				_mapLayout.setVisibility(View.VISIBLE);
				_newsLayout.setVisibility(View.GONE);
				_newsDetailLayout.setVisibility(View.VISIBLE);
				_spotLayout.setVisibility(View.GONE);
				_mapNewsHeader.setVisibility(View.GONE);
				_parkIntroLayout.setVisibility(View.GONE);
			} else if (_mode == SCENE_MODE_SPOT_DETAIL) {
				_albumLayout.setVisibility(View.GONE);
				_mapLayout.setVisibility(View.VISIBLE);
				_newsLayout.setVisibility(View.GONE);
				_newsDetailLayout.setVisibility(View.GONE);
				_spotLayout.setVisibility(View.VISIBLE);
				_parkIntroLayout.setVisibility(View.GONE);
			} else if (_mode == SCENE_MODE_PARK_INTRO) {
				_albumLayout.setVisibility(View.GONE);
				_mapLayout.setVisibility(View.VISIBLE);
				_newsLayout.setVisibility(View.GONE);
				_newsDetailLayout.setVisibility(View.GONE);
				_spotLayout.setVisibility(View.GONE);
				_parkIntroLayout.setVisibility(View.VISIBLE);

				ViewGroup group = (ViewGroup)MainActivity.this.findViewById(R.id.mapIntroLinearLayoutNewNum);
				setNewsNum(group);
			}
			
			
			// Whenever the spot detail is not shown its images are released through
			// showSpot(null).
			if (_spotLayout.getVisibility() != View.VISIBLE) {
				showSpot(null);
			}
		} else {
			if (mode == SCENE_MODE_ALBUM) {
				_btnAlbum.setImageResource(R.drawable.btn_main_album_on);
				_btnAlbum.setEnabled(false);
			}
		}
	}
	
	/**
	 * The unread-news badge in the given group is hidden at 0; otherwise it shows the count.
	 */
	private void setNewsNum(ViewGroup group) {
		int n = getNewsNewNum();
		if (n == 0) {
			group.setVisibility(View.GONE);
		} else {
			group.setVisibility(View.VISIBLE);
			TextView text = (TextView)group.findViewById(R.id.newsNewNumTextView);
			text.setText(n + "");
		}
	}
	
	/**
	 * Picks one of four map button images from whether the map is selected and whether the map-new
	 * preference is set.
	 */
	private int getMapBtn(boolean selected) {
		boolean mapNew = PrefActivity.isMapNew(this);
		int resId = R.drawable.btn_main_map_off;
		if (selected) {
			if (mapNew) {
				resId = R.drawable.btn_main_map_on_new;
			} else {
				resId = R.drawable.btn_main_map_on;
			}
		} else {
			if (mapNew) {
				resId = R.drawable.btn_main_map_off_new;
			} else {
				resId = R.drawable.btn_main_map_off;
			}
		}
		return resId;
	}
	
	/**
	 * Returns the boot news item whose id matches, or null; item is reset to null after each miss,
	 * so a search without a match ends with null.
	 */
	private NewsItem existNews(BootStatus bootStatus, int id) {
		NewsItem item = null;
		int n = bootStatus.getNewsNum();
		for (int i=0; i < n; i++) {
			item = bootStatus.getNews(i);
			Debug.log("news[" + i + "] id = " + item.getId() + ", " + item.getTitle());
			if (item.getId() == id) {
				break;
			}
			item = null;
		}
		return item;
	}
	
	/**
	 * Counts adapter items whose ids the adapter has not yet marked as read.
	 */
	private int getNewsNewNum() {
		int num = 0;
		int n = _newsItemAdapter.getCount();
		for (int i = 0; i < n; i++) {
			int id = _newsItemAdapter.getItem(i).getId();
			if (!_newsItemAdapter.isReadNews(id)) {
				num++;
			}
		}
		return num;
	}
	

	/**
	 * All three dialog callbacks hand straight to the DialogManager, which builds and prepares
	 * each dialog id.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		return _dialogManager.onCreateDialog(id);
	}
	
	@Override
	protected Dialog onCreateDialog(int id, Bundle args) {
		return _dialogManager.onCreateDialog(id, args);
	}
	
	@Override
	protected void onPrepareDialog(int id, Dialog dialog, Bundle args) {
		_dialogManager.onPrepareDialog(id, dialog, args);
	}
	
	/**
	 * Activityの遷移中か
	 * @return true=遷移中
	 */
	public boolean isActivityChange() {
		return _isActivityChange;
	}
	
	/**
	 * 遷移中ステータスをオンに
	 */
	public void setIsActivityChange() {
		_isActivityChange = true;
	}
	
	/**
	 * Starting the camera from the park intro sets the return-to-album flag for onResume; the last
	 * stored location and accuracy go to the camera even when no fix has arrived.
	 */
	public void startCamera() {
		if (!isActivityChange()) {
			setIsActivityChange();
			if (_mode == SCENE_MODE_PARK_INTRO) {
				setResumeSceneToAlbum();
			}
    		gaEventTop("CAMERA", "TO_CAMERA");
	        CameraActivity.start(this, _isLand, _latitude, _longitude, _accuracy);
		}
	}

	/**
	 * 公園紹介から離れた時にアルバムシーンに戻す
	 */
	private void setResumeSceneToAlbum() {
		_isResumeToAlbum = true;
	}
	
	/**
	 * Only taps in the news list while the news list scene is current open a detail; the mode is
	 * changed before the view is filled.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
		Debug.log("onItemClick position = " + position + ", id = " + id);
		ListView list = (ListView)parent;
		switch (list.getId()) {
		case R.id.newsListView:
			if (_mode == SCENE_MODE_NEWS) {
				setSceneMode(SCENE_MODE_NEWS_DETAIL);
				NewsItem item = _newsItemAdapter.getItem(position);
				setNewsItem4View(item);
			}
			break;
		}
	}

	/**
	 * Sends the news events, fills date, type, title and body, and shows the "new" mark from the
	 * read state before this view, so the mark still appears the first time an item is opened. The
	 * image loads in the background; the item is marked read at the end.
	 */
	private void setNewsItem4View(NewsItem item) {
        gaEventNews("NEWS_INFO", "INFO_" + item.getId());
        trackingPostAction("news_id", String.valueOf(item.getId()));		

		TextView textView = (TextView)_newsDetailLayout.findViewById(R.id.newsTextViewDate);
		textView.setText(item.getDate());
		textView = (TextView)_newsDetailLayout.findViewById(R.id.newsTextViewType);
		textView.setText(NewsItem.type2StringId(item.getType()));
		textView.setTextColor(getResources().getColor(NewsItem.type2ColorId(item.getType())));
		textView = (TextView)_newsDetailLayout.findViewById(R.id.newsTextViewText);
		// The title is emptied before being set, so the text is replaced even when the new title
		// equals the current one and a fresh layout pass follows for the two-line cut.
		textView.setText("");
		textView.setText(item.getTitle());

		ImageView newsImageViewNew = (ImageView)_newsDetailLayout.findViewById(R.id.newsImageViewNew);
		if (_newsItemAdapter.isReadNews(item.getId())) {
			newsImageViewNew.setImageDrawable(null);
		} else {
			newsImageViewNew.setImageResource(R.drawable.news_new);
		}

		TextView newsDetailTextViewText = (TextView)_newsDetailLayout.findViewById(R.id.newsDetailTextViewText);
		newsDetailTextViewText.setText(item.getText());

		_newsDetailUrl = item.getURL();
		TextView newsDetailTextViewUrl = (TextView)_newsDetailLayout.findViewById(R.id.newsDetailTextViewUrl);
		newsDetailTextViewUrl.setText(_newsDetailUrl);
		newsDetailTextViewUrl.setOnClickListener(this);
		
		ImageView newsDetailImageView = (ImageView)findViewById(R.id.newsDetailImageView);
		newsDetailImageView.setImageBitmap(null);
		final ProgressBar progressBar = (ProgressBar)findViewById(R.id.newsProgressBarImage);
		// A null or empty image URL hides the spinner and leaves the image view cleared.
		if (item.getImageURL() != null && item.getImageURL().length() > 0) {
			progressBar.setVisibility(View.VISIBLE);
			// A previous image task is cancelled before a new one starts, so only the latest
			// item's image is placed in the view.
			if (_newsImageTask != null) {
				_newsImageTask.cancel();
			}
			_newsImageTask = new NewsImageTask(this) {
				@Override
				protected void onPostExecute(byte[] result) {
					progressBar.setVisibility(View.GONE);
					if (result != null) {
						ImageView newsDetailImageView = (ImageView)findViewById(R.id.newsDetailImageView);
						newsDetailImageView.setImageBitmap(null);
						// The previous bitmap is recycled and replaced only once new bytes arrive;
						// a null result leaves the image view empty and only hides the spinner.
						if (_newsImage != null) {
							MainActivity.this._newsImage.recycle();
							_newsImage = null;
						}
						MainActivity.this._newsImage = BitmapFactory.decodeByteArray(result, 0, result.length);
						newsDetailImageView.setImageBitmap(_newsImage);
					}
				}
				
			};
			_newsImageTask.execute(item.getImageURL());
		} else {
			progressBar.setVisibility(View.GONE);
		}

		// The list is redrawn only when addReadNews returns true, so its unread marks follow the
		// change.
		if (_newsItemAdapter.addReadNews(item.getId())) {
			_newsItemAdapter.notifyDataSetChanged();
		}
	}
	
	/**
	 * Posts the album reload to the handler created in onCreate, so it runs later on that thread
	 * rather than inside the caller.
	 */
	public void refleshList() {
		_handler.post(_runAlbumList);
	}
	
	/**
	 * Clears the activity-change flag so launches work again; after a completed boot, location
	 * restarts when park effects are allowed and the album reloads, since another activity may
	 * have added or deleted pictures.
	 */
	@Override
	protected void onResume() {
		super.onResume();
		_isActivityChange = false;
		if (_isBootTaskSuccess) {
			if (_bootStatus.canParkEffect(this) == 1) {
				_landLocation.start();
			}
			_landLocation.debugUpdate();
			refleshList();
		}
		refleshMapButton();
		if (_isResumeToAlbum) {
			_isResumeToAlbum = false;
			setSceneMode(SCENE_MODE_ALBUM);
		}
	}
	
	/**
	 * Any scene other than the album shows the selected map image, with or without the new mark.
	 */
	private void refleshMapButton() {
		if (_mode == SCENE_MODE_ALBUM) {
			_btnMap.setImageResource(getMapBtn(false));
		} else {
			_btnMap.setImageResource(getMapBtn(true));
		}
	}
	
	/**
	 * Pausing cancels a running download and stops location updates; onResume restarts location
	 * only after a completed boot.
	 */
	@Override
	protected void onPause() {
		super.onPause();
		if (_downloadTask != null) {
			if (!_downloadTask.isCancelled()) {
				_downloadTask.cancel(true);
			}
		}
		_landLocation.stop();
		
	}
	
	/**
	 * Stops location, cancels every notification posted by the app (not only NOTIFICATION_ID) and
	 * recycles the news bitmap.
	 */
	@Override
	protected void onDestroy() {
        super.onDestroy();
        _landLocation.stop();
        closeNotification(this);
		if (_newsImage != null) {
			_newsImage.recycle();
			_newsImage = null;
		}
	}
	
	/**
	 * Rebuilds the album adapter: every database row whose original file still exists is added,
	 * and rows whose original file is gone are deleted each in its own transaction. If the
	 * database throws, the error dialog is shown and the list is rebuilt from the picture
	 * directory instead. The database is closed in every case.
	 */
	private Runnable _runAlbumList = new Runnable() {
		public void run() {
			AlbumDatabase albumDatabase = new AlbumDatabase(MainActivity.this);
			_dataPagerAdapter.clear();
			try {
				albumDatabase.init();
				ArrayList<AlbumData> list = albumDatabase.selectAll(AlbumData.class);
				for (AlbumData picture: list) {
					File orginalFile = new File(picture.getOriginalPath());
					boolean isExist = checkFileExist(orginalFile);
					if (isExist) {
						_dataPagerAdapter.add(picture);
					} else {
						albumDatabase.transaction(new Database.Transaction() {
							@Override
							public boolean exec() {
								albumDatabase.deletePicture(picture.getFileName());
								return true;
							}
						});
					}
				}
			} catch (Exception e) {
				Debug.error(e);
				showErrorDialog(701);
				_dataPagerAdapter.clear();
				loadAlbumItemsFromDir(_dataPagerAdapter);
			} finally {
				albumDatabase.close();
			}
			// A non-empty album sets the have-saved-picture preference and is sorted before the
			// pager is notified.
			if (_dataPagerAdapter.getCount() > 0) {
		        PrefActivity.setHaveSavedPicture(MainActivity.this);
		        _dataPagerAdapter.sort();
			}
			_dataPagerAdapter.notifyDataSetChanged();
	        trackingSetUserProperty("alb_p_cnt", String.valueOf(_dataPagerAdapter.getCount()));
	        // Shows the start logo for an empty album and the album content otherwise, reversing
	        // the state set in onCreate.
	        runOnUiThread(new Runnable() {
				@Override
				public void run() {
					ImageView albumStartLogo = (ImageView)MainActivity.this.findViewById(R.id.albumStartLogo);
					View album2RootLayout = MainActivity.this.findViewById(R.id.album2RootLayout);
					if (_dataPagerAdapter.getCount() == 0) {
						albumStartLogo.setVisibility(View.VISIBLE);
						album2RootLayout.setVisibility(View.GONE);
					} else {
						albumStartLogo.setVisibility(View.GONE);
						album2RootLayout.setVisibility(View.VISIBLE);
					}
				}
			});
		}
	};
		
	/**
	 * True only when every given file exists; returns false at the first missing one, and true for
	 * an empty argument list.
	 */
	private boolean checkFileExist(File... files) {
		boolean b = false;
		for (File file: files) {
			if (!file.exists()) {
				return b;
			}
		}
		b = true;
		return b;
	}
	
	/**
	 * ディレクトリからアルバムアイテムを取得
	 * @param pictureList アルバムリスト
	 */
	private void loadAlbumItemsFromDir(AlbumDataPagerAdapter pictureList) {
		File dir = new File(CameraActivity.getPictureDirectoryPath(this));
		File[] files = dir.listFiles(new AlbumFileFilter());
		if (files != null) {
			int n = files.length;
			for (int i = 0; i < n; i++) {
				try {
					String filename = files[i].getName();
					String filenameThumb = deleteExtention(filename) + AlbumFileFilter.getThumbExtension();
					AlbumItem item = new AlbumItem(files[i].getAbsolutePath(),
							CameraActivity.getFilteredDirectoryPath(this) + filename,
							CameraActivity.getThumbDirectoryPath(this) + filenameThumb);
					pictureList.add(AlbumData.albumItemToPicture(item));
				} catch (Exception e) {
					Debug.error(e);
				}
			}
		}
	}
	
	/**
	 * Removes the text from the last dot on: "photo.v2.jpg" gives "photo.v2", a name without a dot
	 * is returned unchanged, and ".jpg" gives an empty string.
	 */
	public static String deleteExtention(String name) {
		String str = name;
		int inx = str.lastIndexOf(".");
		if (inx != -1) {
			str = str.substring(0, inx);
		}
		return str;
	}
	
	/**
	 * Only button type 0 of the delete dialog reloads the album and posts the delete event.
	 */
	@Override
	public void onDialogBtnClick(int dialogId, int btnType, String... args) {
		switch (dialogId) {
		case DialogManager.DIALOG_DELETE_ALBUM_ITEM:
			if (btnType == 0) {
				refleshList();
	        	trackingPostWhere("delete_point", _isLand);
			}
			break;
		}
	}
	
	@Override
	public void onCancel(int dialogId) {
	}
	
	@Override
	public void onDissmiss(int dialogId) {
	}

	/**
	 * Stores the fix and the park-in state in both the activity and the application. Inside the
	 * park, the welcome board appears when today's yyyyMMdd differs from the stored park-in date,
	 * which is saved only when the board is closed. The first fix is posted to tracking, rounded
	 * to one decimal when the debug flag is set: 35.6789 × 10 = 356.789, rounds to 357, giving
	 * 35.7.
	 */
	@Override
	public void onChangeLocation(double lat, double lng,
			double accuracy, boolean isLand, double dist, int distState) {
		getBaseApplication().setParkIn(isLand);
		_latitude = lat;
		_longitude = lng;
		_accuracy = accuracy;
		_isLand = isLand;
		if (isLand) {
			String dateStr = getDateString();
			Debug.log("park in! dateStr = " + dateStr);
			if (!dateStr.equals(PrefActivity.getParkInDate(this))) {
				showWelcomBoard();
			}
		}
		
		if (_postGps) {
			_postGps = false;
			double l = lat;
			double m = lng;
			if (Debug.DEBUG_TRACKING_GPS_ROUNG) {
				l = Math.round(lat * 10) / 10.0;
				m = Math.round(lng * 10) / 10.0;
			}
			trackingPosBootGps(l, m);
		}
		
		trackingSetParkIn(_isLand);
	}
	
	/**
	 * Formats the current date in the default time zone as yyyyMMdd, compared with and stored as
	 * the park-in date.
	 */
	private String getDateString() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyyMMdd");
		String dateStr = sdf.format(new Date());
		return dateStr;
	}

	/**
	 * Adds the welcome board over the main screen once while it is not already shown, with the
	 * same tap and fling paging as the first-run help; closing from the last page by tap records
	 * the land-in and today's date before fading out.
	 */
	private void showWelcomBoard() {
		if (!_isShowWelcom) {
			_isShowWelcom = true;
	        LayoutInflater inflater = (LayoutInflater) getApplicationContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			final ViewGroup welcomLayout = (ViewGroup)inflater.inflate(R.layout.welcome, null);
			final ViewFlipper viewFlipper = (ViewFlipper)welcomLayout.findViewById(R.id.welcomeFlipper);
	        FrameLayout frameLayout = (FrameLayout)findViewById(R.id.topFrameLayout);
	        frameLayout.addView(welcomLayout);
	        final Animation animLeftEnter = AnimationUtils.loadAnimation(this, R.anim.left_enter);
	        final Animation animLeftExit = AnimationUtils.loadAnimation(this, R.anim.left_exit);
	        final Animation animRightEnter = AnimationUtils.loadAnimation(this, R.anim.right_enter);
	        final Animation animRightExit = AnimationUtils.loadAnimation(this, R.anim.right_exit);
	        class SetPage {
	        	private boolean _closed = false;
	        	void next(boolean isClose) {
	        		if (!_closed) {
	            		if (viewFlipper.getDisplayedChild() < viewFlipper.getChildCount() - 1) {
	            			viewFlipper.setInAnimation(animRightEnter);
	            			viewFlipper.setOutAnimation(animLeftExit);
	            			viewFlipper.showNext();
	            		} else if (isClose) {
	            			Debug.log("close = " + _closed);
	            			_closed = true;
	            			PrefActivity.setLandin(MainActivity.this);
	            			PrefActivity.setParkInDate(MainActivity.this, getDateString());
	            			closeWelcomBoard(MainActivity.this);
	            		}
	        		}
	        	}
	        	void pref() {
	        		if (!_closed && viewFlipper.getDisplayedChild() > 0) {
	        			viewFlipper.setInAnimation(animLeftEnter);
	        			viewFlipper.setOutAnimation(animRightExit);
	        			viewFlipper.showPrevious();
	        		}
	        	}
	        }
	        final SetPage setPage = new SetPage();

            View.OnClickListener listener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                	setPage.next(true);
                }
            };

            GestureDetector.SimpleOnGestureListener gestListener = new GestureDetector.SimpleOnGestureListener() {
            	@Override
            	public boolean onFling(MotionEvent e1, MotionEvent e2,
            			float velocityX, float velocityY) {
            		float xx = Math.abs(velocityX);
            		Debug.log("フリック : x = " + velocityX + ", y = " + velocityY);
            		if (xx > Math.abs(velocityY)) {
                        if (xx < 1000) {
                        	;	
                        } else {
                        	if (velocityX > 0) {
                            	setPage.pref();
                        	} else {
                        		setPage.next(false);
                        	}
                        }
            		}
            		return true;
            	}
            };
            
            final GestureDetector detector = new GestureDetector(this, gestListener);
	        ImageButton button = (ImageButton)welcomLayout.findViewById(R.id.welcome0ImageButton);
	        button.setOnClickListener(listener);
	        ImageButton button1 = (ImageButton)welcomLayout.findViewById(R.id.welcome1ImageButton);
	        button1.setOnClickListener(listener);
	        viewFlipper.setOnTouchListener(new View.OnTouchListener() {
	            @Override
	            public boolean onTouch(View v, MotionEvent event) {
	            	detector.onTouchEvent(event);
	            	return true;
	            }
	        });
	        Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_in);
	        animation.setFillAfter(true);
	        animation.setFillBefore(true);
	        animation.setFillEnabled(true);
	        welcomLayout.startAnimation(animation);
		}
	}
	
	/**
	 * Finds the board by its root id, fades it out and, once the fade ends, clears the shown flag,
	 * removes the board and offers the diary popup.
	 */
	private void closeWelcomBoard(Context context) {
    	final FrameLayout frameLayout = (FrameLayout)findViewById(R.id.topFrameLayout);
		final ViewGroup welcomLayout = (ViewGroup)findViewById(R.id.welcomLinearLayoutTop);
        Animation animation = AnimationUtils.loadAnimation(this, android.R.anim.fade_out);
        animation.setAnimationListener(new Animation.AnimationListener() {
			@Override public void onAnimationStart(Animation animation) {}
			@Override public void onAnimationRepeat(Animation animation) {}
			@Override
			public void onAnimationEnd(Animation animation) {
				_isShowWelcom = false;
				frameLayout.removeView(welcomLayout);
				showDialog2(DialogManager.DIALOG_POPUP_DIARY);
			}
		});
        welcomLayout.startAnimation(animation);
		
		
	}
	
    /**
     * Builds the notification with the API that matches the running SDK level and then assigns
     * ongoing and no-clear as its only flags, replacing any flags the builder set, so the user
     * cannot swipe it away.
     */
    public static void showNotification(Context context, String msg, PendingIntent pendingIntent) {
        NotificationManager nm = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        int iconId = R.drawable.ic_launcher;
        CharSequence title = context.getString(R.string.app_name);
        CharSequence text = msg;

        long when = System.currentTimeMillis();

        Notification notification;
        if (Build.VERSION.SDK_INT >= 16) {
        	notification = createNotification16(context, iconId, title.toString(), text.toString(), pendingIntent);
        } else if (Build.VERSION.SDK_INT >= 11) {
        	notification = createNotification11(context, iconId, title.toString(), text.toString(), pendingIntent);
        } else {
            notification = new Notification(iconId, text, when);
            notification.setLatestEventInfo(context, title, text, pendingIntent);
        }

        notification.flags = Notification.FLAG_ONGOING_EVENT | Notification.FLAG_NO_CLEAR;

        nm.notify(NOTIFICATION_ID, notification);
    }
    
    
    /**
     * build() is the API 16 name; the API 11 variant below uses getNotification(), the older name
     * for the same step.
     */
    @TargetApi(16)
    private static Notification createNotification16(Context context,
    		int iconId, String title, String text, PendingIntent intent) {
    	return new Notification.Builder(context)
    		.setContentIntent(intent)
    		.setTicker(text)
    		.setSmallIcon(iconId)
    		.setContentTitle(title)
    		.setContentText(text)
    		.setWhen(System.currentTimeMillis())
    		.build();
    }
    
    @TargetApi(11)
    private static Notification createNotification11(Context context,
    		int iconId, String title, String text, PendingIntent intent) {
    	return new Notification.Builder(context)
    		.setContentIntent(intent)
    		.setTicker(text)
    		.setSmallIcon(iconId)
    		.setContentTitle(title)
    		.setContentText(text)
    		.setWhen(System.currentTimeMillis())
    		.getNotification();
    }
    
    /**
     * Cancels every notification of the app, including the one posted under NOTIFICATION_ID.
     */
    public static void closeNotification(Context context) {
        NotificationManager nm = (NotificationManager)context.getSystemService(Context.NOTIFICATION_SERVICE);
        nm.cancelAll();
    }

	/**
	 * A tap on an album page opens its detail without diary mode.
	 */
	@Override
	public void onAlbumDataFragmentClick(View view, int itemIndex) {
		showDetail(itemIndex, false);
	}
	
	/**
	 * Copies original paths, filtered paths and file names into three arrays in adapter order, so
	 * itemIndex points at the same entry in each. The change flag is set after
	 * DetailActivity.start, and the guard at the top ignores taps until onResume.
	 */
	private void showDetail(int itemIndex, boolean isDiary) {
		if (!isActivityChange()) {
    		gaEventAlbum("PHOTO", "PHOTO");
    		
			Vector<String> vectOrg = new Vector<String>();
			Vector<String> vectFil = new Vector<String>();
			Vector<String> vectAlbumName = new Vector<String>();

			int n = _dataPagerAdapter.getCount();
			for (int i = 0; i < n; i++) {
				AlbumData item = _dataPagerAdapter.get(i);
				vectOrg.add(item.getOriginalPath());
				vectFil.add(item.getFilteredPath());
				vectAlbumName.add(item.getFileName());
			}
			String[] strOrg = new String[n];
			String[] strFil = new String[n];
			String[] strAlbumName = new String[n];
			vectOrg.copyInto(strOrg);
			vectFil.copyInto(strFil);
			vectAlbumName.copyInto(strAlbumName);
			
			DetailActivity.start(this, strAlbumName, strOrg, strFil, itemIndex, isDiary);
			setIsActivityChange();
		}
	}
	
}
