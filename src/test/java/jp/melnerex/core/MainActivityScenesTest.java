/*
 * Drives MainActivity's scenes under Robolectric: album, park intro and spots, news, welcome board
 * and settings. start launches through Start.launch and waits for the splash to go. savePhoto
 * seeds album rows and their files directly. Network tests rely on Server. idle runs the main
 * looper in 100 ms steps with short real sleeps, so background tasks can finish between checks.
 * The checks read visible layouts, started intents, dialogs, toasts, files and the album database,
 * plus the server's recorded state fetched over HTTP.
 */
package jp.melnerex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.location.Location;
import android.location.LocationManager;
import android.os.Environment;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.io.File;
import java.net.URL;
import java.nio.file.Files;
import java.time.Duration;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Random;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import jp.melnerex.R;
import jp.melnerex.host.Start;
import jp.melnerex.orm.Database;
import jp.melnerex.ormsub.AlbumData;
import jp.melnerex.ormsub.AlbumDatabase;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import standin.Server;

@RunWith(RobolectricTestRunner.class)
public class MainActivityScenesTest {
	private Application _app;
	private ActivityController<MainActivity> _controller;
	/**
	 * Null until start() runs; openIntroPage uses this to decide whether to start the screen.
	 */
	private MainActivity _activity;

	@Before
	public void setUp() {
		_app = RuntimeEnvironment.getApplication();
		// Both preferences are written before any test starts the screen.
		PrefActivity.setFirstHelp(_app, true);
		PrefActivity.setPushInit(_app, true);
	}

	@Test
	public void albumShowsSavedPhotosOpensDetailSharesAndDeletes() throws Exception {
		// Two rows of the same colour, one day apart, with effect types 42 and 43; the one with
		// type 43 is newer.
		AlbumData older = savePhoto(_app, "20140301120000", 42, 0xff3366cc, new GregorianCalendar(2014, 2, 1, 12, 0).getTime());
		AlbumData newer = savePhoto(_app, "20140302120000", 43, 0xff3366cc, new GregorianCalendar(2014, 2, 2, 12, 0).getTime());
		start();
		ViewPager pager = (ViewPager) _activity.findViewById(R.id.albumItemViewPager);
		assertEquals(2, pager.getAdapter().getCount());
		// The album opens on its newest row, so the first page shows the row with type 43.
		TextView title = (TextView) currentPage(pager).findViewById(R.id.albumItem2TitleTextView);
		View page = (View) title.getParent();
		assertEquals(_app.getString(R.string.effect_title_p52), title.getText().toString());
		// The date line is the place name followed by the time in yyyy.MM.dd HH:mm.
		assertEquals(_app.getString(R.string.place_name_sea) + " 2014.03.02 12:00",
				((TextView) page.findViewById(R.id.albumItem2DateTextView)).getText().toString());
		assertNotSame(Typeface.DEFAULT, title.getTypeface());
		// The page shows the thumbnail at its 480 px width, as createAlbumThumb made it.
		assertEquals(480, ((ImageView) page.findViewById(R.id.albumItem2MainImageView)).getDrawable().getIntrinsicWidth());

		page.performClick();
		Intent detail = shadowOf(_activity).getNextStartedActivity();
		assertEquals(DetailActivity.class.getName(), detail.getComponent().getClassName());
		// Index 0 is the newest row; the arrays run newest first, so index 1 holds the older row's
		// paths.
		assertEquals(0, detail.getIntExtra("definx", -1));
		assertEquals(newer.getFileName(), detail.getStringArrayExtra("albumNames")[0]);
		assertEquals(older.getOriginalPath(), detail.getStringArrayExtra("picPath")[1]);
		assertEquals(older.getFilteredPath(), detail.getStringArrayExtra("filPath")[1]);
		assertFalse(detail.getBooleanExtra("scenemode", true));
		// Pausing and resuming brings the screen back to the front after the started activity, as
		// returning from it would.
		_controller.pause().resume();
		_activity.findViewById(R.id.album2BinderCommentImageView).performClick();
		// The comment button opens the same detail screen in scene mode.
		assertTrue(shadowOf(_activity).getNextStartedActivity().getBooleanExtra("scenemode", false));
		_controller.pause().resume();

		Dialog sheet = openShareSheet();
		sheet.findViewById(R.id.shareActButtonSns).performClick();
		// waitStarted consumes each intent, so each check sees only the one from its own button.
		assertEquals(ShareActivity.class.getName(), waitStarted().getComponent().getClassName());
		sheet.findViewById(R.id.shareActButtonLine).performClick();
		assertEquals("market://details?id=jp.naver.line.android", waitStarted().getDataString());
		sheet.findViewById(R.id.shareActButtonMail).performClick();
		assertEquals(Intent.ACTION_SEND, waitStarted().getAction());
		sheet.findViewById(R.id.shareActButtonPublic).performClick();
		assertEquals(_app.getString(R.string.dialog_saved2library_text), waitAlert());
		assertEquals(1, new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera").list().length);

		openShareSheet().findViewById(R.id.shareActButtonDelete).performClick();
		((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Deleting finishes in the background, so the test waits for the adapter to drop to one
		// page.
		idle(() -> pager.getAdapter().getCount() == 1);
		assertEquals(1, pager.getAdapter().getCount());
		assertEquals(_app.getString(R.string.deleted_txt), ShadowToast.getTextOfLatestToast());
		AlbumDatabase db = new AlbumDatabase(_app);
		assertNull(db.selectPicture(newer.getFileName()));
		assertNotNull(db.selectPicture(older.getFileName()));
		db.close();
		// All three files of the deleted row are removed, while the older row's thumbnail stays.
		for (String path : new String[] {newer.getOriginalPath(), newer.getFilteredPath(), newer.getThumbPath()}) {
			assertFalse(path, new File(path).exists());
		}
		assertTrue(new File(older.getThumbPath()).exists());
	}

	@Test
	public void mapButtonGoesOnToTheParkIntroWhosePagesOpenSpotDetails() throws Exception {
		start();
		_activity.findViewById(R.id.btn_map).performClick();
		assertEquals(View.VISIBLE, _activity.findViewById(R.id.topParkIntro).getVisibility());
		assertEquals(View.VISIBLE, _activity.findViewById(R.id.mapNewsHeader).getVisibility());
		// The park intro scene puts no map views into the map frame.
		assertEquals(0, ((ViewGroup) _activity.findViewById(R.id.mapFramelayoutMap)).getChildCount());
		ViewPager pager = (ViewPager) _activity.findViewById(R.id.park_intro_viewpager);
		// One page more than the park intro count; the dot index has one child per page.
		assertEquals(MapSpots.getParkIntroNum() + 1, pager.getAdapter().getCount());
		ViewGroup index = (ViewGroup) _activity.findViewById(R.id.park_intro_pageinx_linearlayout);
		assertEquals(pager.getAdapter().getCount(), index.getChildCount());
		assertEquals(View.VISIBLE, index.getChildAt(0).findViewById(R.id.pageview_inx_on).getVisibility());

		// Runs the work posted by the scene change before the swipes start.
		ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
		swipe(pager);
		swipe(pager);
		assertEquals(2, pager.getCurrentItem());
		assertEquals(View.VISIBLE, index.getChildAt(2).findViewById(R.id.pageview_inx_on).getVisibility());
		assertEquals(View.GONE, index.getChildAt(0).findViewById(R.id.pageview_inx_on).getVisibility());

		currentPage(pager).findViewById(R.id.park_intro_item_layout).performClick();
		assertEquals(View.VISIBLE, _activity.findViewById(R.id.topSpot).getVisibility());
		// Page 2 opens intro index 1, which fits the one extra page counted above.
		String spot = MapSpots.parkIntroInx2SpotId(1);
		assertEquals(_app.getString(MapSpots.getResId(spot, MapSpots.RES_TYPE_STORY_TEXT, 1)),
				((TextView) _activity.findViewById(R.id.spotTextViewStory)).getText().toString());
		assertEquals(_app.getString(MapSpots.getResId(spot, MapSpots.RES_TYPE_ADVICE_TEXT, 1)),
				((TextView) _activity.findViewById(R.id.spotTextViewAdvice)).getText().toString());
		for (int id : new int[] {R.id.spotImageViewTitle, R.id.spotImageViewThumb, R.id.spotImageViewPhoto}) {
			assertNotNull(((ImageView) _activity.findViewById(id)).getDrawable());
		}

		_activity.findViewById(R.id.spotButtonBack2Map).performClick();
		assertEquals(View.VISIBLE, _activity.findViewById(R.id.topParkIntro).getVisibility());
		assertEquals(2, pager.getCurrentItem());
		// Leaving the spot clears its thumbnail but keeps the pager on page 2.
		assertNull(((ImageView) _activity.findViewById(R.id.spotImageViewThumb)).getDrawable());
	}

	@Test
	public void parkIntroPagesStillOpenSpotsAfterTheScreenIsRecreated() throws Exception {
		start();
		_activity.findViewById(R.id.btn_map).performClick();
		// Recreation builds a new activity instance, which has its own splash and boot to wait
		// for.
		_controller.recreate();
		_activity = _controller.get();
		idle(() -> _activity.findViewById(R.id.splash) == null);
		_activity.findViewById(R.id.btn_map).performClick();
		// The intro page in the new instance must still open a spot.
		openIntroPage(1).findViewById(R.id.park_intro_item_layout).performClick();
		assertEquals(View.VISIBLE, _activity.findViewById(R.id.topSpot).getVisibility());
	}

	@Test
	public void downloadButtonFetchesTheSpotEffectWithProgressAndCancel() throws Exception {
		Server.ensureRunning();
		View button = openIntroPage(1).findViewById(R.id.park_intro_item_dl_imageview);
		View overlay = _activity.findViewById(R.id.parkIntroDownloadLayout);
		assertEquals(View.VISIBLE, button.getVisibility());
		// A no-op executor keeps the download task from ever running, so the cancel below acts on
		// a task that has not started.
		ShadowPausedAsyncTask.overrideExecutor(task -> { }); // cancelled before it has started
		button.performClick();
		// Passing null restores the normal executor for the second, real download.
		ShadowPausedAsyncTask.overrideExecutor(null);
		assertEquals(View.VISIBLE, overlay.getVisibility());
		assertEquals(View.VISIBLE, _activity.findViewById(R.id.park_intro_dl_progress_layout).getVisibility());
		_activity.findViewById(R.id.parkIntroDownloadBtnCancel).performClick();
		idle(() -> overlay.getVisibility() == View.GONE);
		assertEquals(View.GONE, overlay.getVisibility());

		button.performClick();
		View finish = _activity.findViewById(R.id.park_intro_dl_finish_layout);
		idle(() -> finish.getVisibility() == View.VISIBLE);
		assertEquals(View.VISIBLE, finish.getVisibility());
		assertEquals(100, ((ProgressBar) _activity.findViewById(R.id.parkIntroDownloadProgressBar)).getProgress());
		assertEquals(View.GONE, button.getVisibility());
		// Page 1's download fills the p51 folder; the path is joined by string, so
		// getDownloadDirPath must end with a separator.
		assertTrue(new File(DownloadTask.getDownloadDirPath(_app) + "p51").list().length > 0);
	}

	@Test
	public void failedDownloadsShowTheConnectionOrStorageError() throws Exception {
		Server.ensureRunning();
		// Asks Server to answer the p52 archive with status 500, the fetch page 2's download
		// makes.
		new URL("http://127.0.0.1/_standin/fail?path=/effect/p52.zip&code=500").openStream().close();
		openIntroPage(2).findViewById(R.id.park_intro_item_dl_imageview).performClick();
		assertEquals(_app.getString(R.string.dialog_res_download_con_error_text), waitAlert());
		assertEquals(View.GONE, _activity.findViewById(R.id.parkIntroDownloadLayout).getVisibility());
		ShadowDialog.getLatestDialog().dismiss();

		// Storage that can't be written: the effect's folder is a link to nowhere.
		Files.createSymbolicLink(new File(DownloadTask.getDownloadDirPath(_app) + "p53").toPath(), new File("/nonexistent").toPath());
		openIntroPage(3).findViewById(R.id.park_intro_item_dl_imageview).performClick();
		assertEquals(_app.getString(R.string.dialog_res_download_reg_error_text), waitAlert());
	}

	@Test
	public void newsListMarksUnreadAndDetailFetchesImageAndOpensLink() throws Exception {
		Server.ensureRunning();
		start();
		// The album badge counts three unread items before any is opened.
		assertEquals("3", badge(R.id.albumLinearLayoutNewNum));
		_activity.findViewById(R.id.albumImageButtonNews).performClick();
		assertEquals(View.VISIBLE, _activity.findViewById(R.id.topNewsList).getVisibility());
		ListView list = (ListView) _activity.findViewById(R.id.newsListView);
		// The list adapter fills on the main looper, so the rows exist only after idling.
		ShadowLooper.idleMainLooper();
		assertEquals(3, list.getCount());
		// The first row is the newest item and carries the unread marker.
		assertEquals("Server news 3", ((TextView) list.getChildAt(0).findViewById(R.id.newsTextViewText)).getText().toString());
		assertSameImage(R.drawable.news_new, ((ImageView) list.getChildAt(0).findViewById(R.id.newsImageViewNew)).getDrawable());

		shadowOf(list).performItemClick(0);
		assertEquals(View.VISIBLE, _activity.findViewById(R.id.topNewsDetail).getVisibility());
		assertEquals("Share your photos.", ((TextView) _activity.findViewById(R.id.newsDetailTextViewText)).getText().toString());
		View spinner = _activity.findViewById(R.id.newsProgressBarImage);
		// The spinner shows while the detail image loads and hides when it arrives.
		assertEquals(View.VISIBLE, spinner.getVisibility());
		idle(() -> spinner.getVisibility() == View.GONE);
		ImageView image = (ImageView) _activity.findViewById(R.id.newsDetailImageView);
		assertEquals(64, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());

		_activity.findViewById(R.id.newsDetailTextViewUrl).performClick();
		Intent web = shadowOf(_activity).getNextStartedActivity();
		assertEquals(WebviewActivity.class.getName(), web.getComponent().getClassName());
		assertEquals("https://api.service.example/web/news3.html", web.getStringExtra(WebviewActivity.KEY_URL));

		_activity.onBackPressed();
		assertEquals(View.VISIBLE, _activity.findViewById(R.id.topNewsList).getVisibility());
		ShadowLooper.idleMainLooper();
		// Reading an item swaps its unread marker for the arrow image.
		assertSameImage(R.drawable.news_array, ((ImageView) list.getChildAt(0).findViewById(R.id.newsImageViewNew)).getDrawable());
		_activity.onBackPressed();
		assertEquals(View.VISIBLE, _activity.findViewById(R.id.topAlbum).getVisibility());
		_activity.findViewById(R.id.btn_map).performClick();
		// The map badge now counts two, one fewer than before the item was read.
		assertEquals("2", badge(R.id.mapIntroLinearLayoutNewNum));
	}

	@Test
	public void fixInsideTheParkShowsTheWelcomeBoardOnceADayAndPostsBootGps() throws Exception {
		Server.ensureRunning();
		start();
		LocationManager manager = (LocationManager) _app.getSystemService(LocationManager.class);
		// Adds a random offset below 0.0001 degrees, so the posted value differs between runs, and
		// a match in the server state comes from this run.
		double lat = 35.6305 + new Random().nextInt(1000) / 1e7;
		fix(manager, lat, 139.8823);
		ViewGroup top = (ViewGroup) _activity.findViewById(R.id.topFrameLayout);
		assertNotNull(top.findViewById(R.id.welcomLinearLayoutTop));
		assertTrue(PrefActivity.isParkIn(_app));
		// The posted value is latitude and longitude joined by '+', each as Double.toString writes
		// it.
		String gps = "\"boot_gps\":\"" + lat + "+" + 139.8823 + "\"";
		idle(() -> state().contains(gps));
		assertTrue(state().contains(gps));

		// The two welcome buttons step through the board and close it.
		_activity.findViewById(R.id.welcome0ImageButton).performClick();
		_activity.findViewById(R.id.welcome1ImageButton).performClick();
		idle(() -> top.findViewById(R.id.welcomLinearLayoutTop) == null);
		assertNull(top.findViewById(R.id.welcomLinearLayoutTop));
		// A second fix inside the park the same day shows no board again.
		fix(manager, 35.6306, 139.8824);
		assertNull(top.findViewById(R.id.welcomLinearLayoutTop));

		// A fix outside the park clears the park-in flag without showing the board.
		fix(manager, 35.6812, 139.7671);
		assertFalse(PrefActivity.isParkIn(_app));
		assertNull(top.findViewById(R.id.welcomLinearLayoutTop));
		// Updates go on outside, so coming back is seen.
		fix(manager, 35.6306, 139.8824);
		assertTrue(PrefActivity.isParkIn(_app));
	}

	@Test
	public void settingsButtonsOpenSettingsAndBackReturnsToThePreviousScene() throws Exception {
		start();
		_activity.findViewById(R.id.albumImageButtonSetting).performClick();
		assertSettingsOpened();
		// Each scene's settings button must start PrefActivity; the pause and resume in
		// assertSettingsOpened return to the same scene.
		_activity.findViewById(R.id.btn_map).performClick();
		_activity.findViewById(R.id.mapIntroImageButtonSetting).performClick();
		assertSettingsOpened();
		_activity.findViewById(R.id.mapIntroImageButtonNews).performClick();
		_activity.findViewById(R.id.newsImageButtonSetting).performClick();
		assertSettingsOpened();

		_activity.onBackPressed();
		// Back from settings opened in news returns to the park intro, the scene before news.
		assertEquals(View.VISIBLE, _activity.findViewById(R.id.topParkIntro).getVisibility());
		_activity.findViewById(R.id.btn_album).performClick();
		assertEquals(View.VISIBLE, _activity.findViewById(R.id.topAlbum).getVisibility());
		_activity.onBackPressed();
		// Back from the album, the first scene, finishes the screen.
		assertTrue(_activity.isFinishing());
	}

	/** Starts the main screen and waits until the boot has finished and the splash is gone. */
	private void start() throws Exception {
		_controller = Start.launch(Robolectric.buildActivity(MainActivity.class));
		_activity = _controller.get();
		idle(() -> _activity.findViewById(R.id.splash) == null);
		// A further 500 ms of looper time runs work posted after the splash goes.
		ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
	}

	/** Writes a photo of one colour the way EffectActivity.save2Album does: three files and an album.db row. */
	static AlbumData savePhoto(Context context, String time, int type, int color, Date date) throws Exception {
		final AlbumData data = new AlbumData();
		// Named as the screen names saves: time, effect type and a trailing 1.
		String name = time + "_" + type + "_1";
		data.setFileName(name);
		data.setDate(date);
		data.setEffect(true);
		data.setEffectType(type);
		// Each path is the matching camera folder plus the name and the album extension; the
		// thumbnail uses the thumbnail extension.
		data.setOriginalPath(CameraActivity.getPictureDirectoryPath(context) + name + AlbumFileFilter.getExtension());
		data.setFilteredPath(CameraActivity.getFilteredDirectoryPath(context) + name + AlbumFileFilter.getExtension());
		data.setThumbPath(CameraActivity.getThumbDirectoryPath(context) + name + AlbumFileFilter.getThumbExtension());
		data.setRandomSeed(7);
		data.setTextData("");
		Bitmap photo = Bitmap.createBitmap(960, 1280, Bitmap.Config.ARGB_8888);
		photo.eraseColor(color);
		Util.compress(photo, data.getOriginalPath());
		Util.compress(photo, data.getFilteredPath());
		// The thumbnail is made by EffectActivity's own code, so its size matches what a real save
		// writes.
		Util.compressPng(EffectActivity.createAlbumThumb(context, photo), data.getThumbPath());
		final AlbumDatabase database = new AlbumDatabase(context);
		try {
			database.transaction(new Database.Transaction() {
				@Override
				public boolean exec() {
					database.put(data);
					return true;
				}
			});
		} finally {
			// The database is closed even when the put throws.
			database.close();
		}
		return data;
	}

	/** Starts the main screen unless started, goes to the park intro and shows the given page. */
	private View openIntroPage(int page) throws Exception {
		// Only the first call starts the screen and opens the map. Later calls assume the park
		// intro is still the current scene.
		if (_activity == null) {
			start();
			_activity.findViewById(R.id.btn_map).performClick();
		}
		ViewPager pager = (ViewPager) _activity.findViewById(R.id.park_intro_viewpager);
		// Jumping without smooth scroll needs no drawn frames, and one idle then lays out the
		// page.
		pager.setCurrentItem(page, false);
		ShadowLooper.idleMainLooper();
		return currentPage(pager);
	}

	private Dialog openShareSheet() throws Exception {
		_activity.findViewById(R.id.album2BinderShareImageView).performClick();
		// Waits for the latest dialog to be a showing ActionSheet, since the sheet may open after
		// a posted step.
		idle(() -> ShadowDialog.getLatestDialog() instanceof ActionSheet && ShadowDialog.getLatestDialog().isShowing());
		return ShadowDialog.getLatestDialog();
	}

	private Intent waitStarted() throws Exception {
		// A one-element array lets the lambda keep the intent it consumed while checking. It stays
		// null if idle gives up.
		Intent[] started = new Intent[1];
		idle(() -> (started[0] = shadowOf(_activity).getNextStartedActivity()) != null);
		return started[0];
	}

	/** Waits for an alert dialog and returns its message. */
	private String waitAlert() throws Exception {
		idle(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing());
		// The shadow gives the message of the most recent alert.
		return shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).getMessage().toString();
	}

	private void assertSettingsOpened() {
		assertEquals(PrefActivity.class.getName(), shadowOf(_activity).getNextStartedActivity().getComponent().getClassName());
		_controller.pause().resume();
	}

	private String badge(int id) {
		View group = _activity.findViewById(id);
		assertEquals(View.VISIBLE, group.getVisibility());
		return ((TextView) group.findViewById(R.id.newsNewNumTextView)).getText().toString();
	}

	private void assertSameImage(int resId, Drawable drawable) {
		// sameAs compares size, config and pixels, so the drawable must be the resource's exact
		// image.
		assertTrue(((BitmapDrawable) drawable).getBitmap().sameAs(((BitmapDrawable) _app.getDrawable(resId)).getBitmap()));
	}

	/** A location fix from GPS, later than the app's 10 s update interval. */
	private static void fix(LocationManager manager, double lat, double lng) {
		// Advancing 11 s puts this fix past the 10 s interval, so it isn't dropped as too soon.
		ShadowSystemClock.advanceBy(Duration.ofSeconds(11));
		Location location = new Location(LocationManager.GPS_PROVIDER);
		location.setLatitude(lat);
		location.setLongitude(lng);
		location.setAccuracy(10);
		location.setTime(System.currentTimeMillis());
		// Sets both wall and elapsed time from the advanced clocks, so the fix reads as fresh.
		location.setElapsedRealtimeNanos(SystemClock.elapsedRealtimeNanos());
		shadowOf(manager).simulateLocation(location);
		// Idling delivers the fix to the app's listener before the caller checks.
		ShadowLooper.idleMainLooper();
	}

	private static String state() {
		try (Scanner s = new Scanner(new URL("https://api.service.example/_standin/state").openStream(), "UTF-8")) {
			// The \A delimiter makes next() return the whole body as one token.
			return s.useDelimiter("\\A").next();
		} catch (Exception e) {
			// Any failure reads as empty, so a polling idle() keeps trying instead of throwing.
			return "";
		}
	}

	/** A finger swipe to the next page; Robolectric draws no frames, so the pager's scroll is stepped as a device's would. */
	private static void swipe(ViewPager pager) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= 5; i++) {
			// Six events 10 ms apart move the finger from x=300 to x=50 in 50 px steps, down first
			// and up last.
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			pager.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, 300 - i * 50, 300, 0));
		}
		// Sixty 16 ms steps, about 960 ms, with computeScroll after each, let the pager finish its
		// settle animation.
		for (int frame = 0; frame < 60; frame++) {
			ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS);
			pager.computeScroll();
		}
	}

	/** The pager child that fills the pager now. */
	private static View currentPage(ViewPager pager) {
		for (int i = 0; i < pager.getChildCount(); i++) {
			// The current page is the child whose left edge equals the scroll offset. Mid-scroll,
			// no child matches and the result is null.
			if (pager.getChildAt(i).getLeft() == pager.getScrollX()) {
				return pager.getChildAt(i);
			}
		}
		return null;
	}

	private static void idle(BooleanSupplier done) throws InterruptedException {
		// Gives up silently after 500 rounds, 50 s of looper time and about 10 s of real sleep, so
		// callers assert the condition themselves afterwards.
		for (int i = 0; i < 500 && !done.getAsBoolean(); i++) {
			ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
			// The real sleep gives background threads time to post their results to the main
			// looper.
			Thread.sleep(20);
		}
	}
}
