package jp.melnerex.core;

import static jp.melnerex.host.Start.await;
import static jp.melnerex.core.ShareActivityTest.get;
import static jp.melnerex.core.ShareActivityTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.File;
import java.util.Arrays;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

import jp.melnerex.R;
import jp.melnerex.motioneffect.EffectMotionView;
import jp.melnerex.ormsub.AlbumData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;

import standin.Server;

@RunWith(RobolectricTestRunner.class)
public class DetailActivityTest {
	private static final int EFFECT = EffectType.EFFECT_P51; // its folder "p51" is downloaded on first use
	private Context _context;

	@Before
	public void setUp() throws Exception {
		Server.ensureRunning();
		System.loadLibrary("melnerex");
		// The device plays the effects' music: every sound lasts a second.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		_context = RuntimeEnvironment.getApplication();
		((BaseApplication) _context).setBootStatus(new BootTask(_context).doInBackground());
	}

	@Test
	public void savedPhotoReplaysItsEffectFlingAndTap() throws Exception {
		String[] names = {save("20140301120000", Color.RED, new Date(114, 2, 1, 12, 0)), save("20140302120000", Color.BLUE, new Date(114, 2, 2, 12, 0))};
		DetailActivity detail = open(names, false);
		EffectMotionView view = detail.getEffectMotionView();
		assertTrue(Arrays.asList(new File(DownloadTask.getDownloadDirPath(detail)).list()).contains("p51"));
		assertEquals("2014.03.01 12:00", text(detail, R.id.detailTextViewDate));
		// The photo fills the view; the effect draws its bar along the bottom.
		assertTrue(await(() -> {
			Bitmap frame = capture(view);
			return red(frame.getPixel(frame.getWidth() / 4, 10)) && !red(frame.getPixel(frame.getWidth() / 4, frame.getHeight() * 95 / 100));
		}, 10000));

		fling(view, 3000);
		assertEquals("2014.03.02 12:00", text(detail, R.id.detailTextViewDate));
		assertTrue(await(() -> loaded(detail), 30000));
		fling(view, -3000);
		assertEquals("2014.03.01 12:00", text(detail, R.id.detailTextViewDate));
		assertTrue(await(() -> loaded(detail), 30000));

		tap(view);
		assertEquals(View.GONE, detail.findViewById(R.id.detailHeader).getVisibility());
		assertEquals(View.GONE, detail.findViewById(R.id.detailFooter).getVisibility());
		tap(view);
		assertEquals(View.VISIBLE, detail.findViewById(R.id.detailHeader).getVisibility());
	}

	@Test
	public void diaryIsSavedShownAgainAndSent() throws Exception {
		String[] names = {save("20140303120000", Color.GREEN, new Date(114, 2, 3, 12, 0))};
		DetailActivity detail = open(names, false);
		detail.findViewById(R.id.detailDialyImageButton).performClick();
		assertEquals(View.VISIBLE, detail.findViewById(R.id.detailDiaryLayout).getVisibility());
		((EditText) detail.findViewById(R.id.diaryEditText)).setText("A day at the park");
		detail.findViewById(R.id.diaryDetailImageButton).performClick();
		assertEquals("A day at the park", DetailActivity.loadDiaryText(detail, names[0]));

		detail.findViewById(R.id.detailImageViewSend).performClick();
		assertTrue(await(() -> shown(detail, 6), 10000));
		assertTrue(new File(CameraActivity.getCapturedPath(detail)).length() > 0);
		shadowOf(detail).getDialogById(6).findViewById(R.id.shareActButtonSns).performClick();
		assertTrue(await(() -> shadowOf(detail).peekNextStartedActivity() != null, 10000));
		Intent share = shadowOf(detail).getNextStartedActivity();
		assertEquals(ShareActivity.class.getName(), share.getComponent().getClassName());
		assertEquals("A day at the park", share.getStringExtra("share_text"));

		DetailActivity again = open(names, true);
		assertEquals("A day at the park", text(again, R.id.diaryEditText));
	}

	@Test
	public void failedDownloadShowsDialog31AndCloses() throws Exception {
		String[] names = {save("20140304120000", Color.GREEN, new Date(114, 2, 4, 12, 0))};
		get("http://static.service.example/_standin/fail?path=/effect/p51.zip&code=500");
		DetailActivity detail = start(names, false);
		assertTrue(await(() -> shown(detail, 31), 10000));
		((AlertDialog) shadowOf(detail).getDialogById(31)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(detail.isFinishing());
	}

	/** Saves a photo with the effect on, as EffectActivity.save2Album does: files, album row, EXIF comment. */
	private String save(String time, int color, Date date) throws Exception {
		AlbumData data = MainActivityScenesTest.savePhoto(_context, time, EFFECT, color, date);
		ExifAppData exif = new ExifAppData();
		exif.setEffectType(EFFECT);
		exif.setSeed(7);
		exif.setText("");
		exif.setIsEffect(true);
		exif.writeComment(data.getOriginalPath(), date);
		return data.getFileName();
	}

	/** Starts the detail screen as the album does: parallel arrays of names, photos and filtered photos. */
	private DetailActivity start(String[] names, boolean diary) {
		String[] pics = new String[names.length];
		String[] fils = new String[names.length];
		for (int i = 0; i < names.length; i++) {
			pics[i] = CameraActivity.getPictureDirectoryPath(_context) + names[i] + ".jpg";
			fils[i] = CameraActivity.getFilteredDirectoryPath(_context) + names[i] + ".jpg";
		}
		Intent intent = new Intent(_context, DetailActivity.class).putExtra("albumNames", names).putExtra("picPath", pics)
				.putExtra("filPath", fils).putExtra("definx", 0).putExtra("scenemode", diary);
		return Robolectric.buildActivity(DetailActivity.class, intent).setup().get();
	}

	private DetailActivity open(String[] names, boolean diary) throws Exception {
		DetailActivity detail = start(names, diary);
		assertTrue(await(() -> loaded(detail), 60000));
		return detail;
	}

	/** The effect's textures are loaded (the progress dialog is gone) and its overlay is on. */
	private static boolean loaded(DetailActivity detail) {
		return shadowOf(detail).getDialogById(0) != null && !shown(detail, 0) && detail.getEffectMotionView().isHappinessEffect();
	}

	private static String text(DetailActivity detail, int id) {
		return ((TextView) detail.findViewById(id)).getText().toString();
	}

	private static boolean red(int color) {
		return Color.red(color) > 200 && Color.green(color) < 60 && Color.blue(color) < 60;
	}

	private static Bitmap capture(EffectMotionView view) {
		AtomicReference<Bitmap> bitmap = new AtomicReference<>();
		view.capture(bitmap::set);
		assertTrue(await(() -> bitmap.get() != null, 10000));
		return bitmap.get();
	}

	/** A horizontal swipe of the given speed in px/s across the view. */
	private static void fling(View view, float velocity) {
		long t = SystemClock.uptimeMillis();
		float x = view.getWidth() / 2f;
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, 100, 0));
		for (int i = 1; i <= 5; i++) {
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE, x + velocity * i / 100, 100, 0));
		}
		ShadowLooper.idleMainLooper();
	}

	private static void tap(View view) {
		long t = SystemClock.uptimeMillis();
		view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 100, 0));
		view.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, 100, 100, 0));
		ShadowLooper.idleMainLooper();
	}
}
