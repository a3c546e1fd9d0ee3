/*
 * Drives EffectActivity under Robolectric as the camera would start it. setUp loads the native and
 * OpenCV libraries, records every MediaPlayer shadow, and seeds the boot status. Each test writes
 * a synthetic photo to the camera's picture path, starts the screen with an effect id and a file
 * name, and then runs the main looper until downloads and dialogs settle. The checks read the
 * effect strip's tagged items, dialogs by id, started intents, the album database and the saved
 * files. close ends any earlier screen before start builds a new one, so at most one screen runs
 * at a time.
 */
package jp.melnerex.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.media.SoundPool;
import android.os.Environment;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import jp.melnerex.R;
import jp.melnerex.effect.HappinessEffect;
import jp.melnerex.effect.P33;
import jp.melnerex.effect.P43;
import jp.melnerex.motioneffect.EffectMotionView;
import jp.melnerex.ormsub.AlbumData;
import jp.melnerex.ormsub.AlbumDatabase;
import jp.melnerex.host.Start;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.opencv.android.OpenCVLoader;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import standin.Server;

/** The effect screen as the camera starts it, with the stand-in server and GL. */
@RunWith(RobolectricTestRunner.class)
public class EffectActivityTest {
	/** Debian's python3-skimage astronaut.png (a face), fetched by .ci/run; not committed. */
	private static final File FACE = new File("target/photos/astronaut.png");
	/**
	 * The test application; setUp casts it to BaseApplication to seed the boot status.
	 */
	private Context _c;
	/**
	 * Each shadow player created since setUp, added by the create listener; playing() searches it.
	 * JUnit makes a new test instance per test, so the list starts empty each time.
	 */
	private final List<ShadowMediaPlayer> _players = new ArrayList<>();
	/**
	 * Controller of the running screen, or null when none runs; start and close keep this true.
	 */
	private ActivityController<EffectActivity> _screen;

	@Before
	public void setUp() throws Exception {
		Server.ensureRunning();
		OpenCVLoader.initDebug();
		System.loadLibrary("melnerex");
		// Reports external storage as mounted, for code that checks the storage state before
		// writing under it, as the DCIM/Camera copy in save does.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Gives every media source a 60000 ms duration and no preparation delay, so any raw
		// resource can be prepared and started on the shadow player.
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
		// Recording each shadow lets playing() find a player by resource id and state without
		// reaching into the effects.
		ShadowMediaPlayer.setCreateListener((player, shadow) -> _players.add(shadow));
		_c = RuntimeEnvironment.getApplication();
		((BaseApplication) _c).setBootStatus(new BootStatus("1", 0, "", 1)); // as boot leaves it
	}

	/** Ends the screen, so that its GL views stop drawing. */
	@After
	public void close() {
		// The null check matters because start calls close before the first screen exists.
		if (_screen != null) {
			_screen.pause().stop().destroy();
			_screen = null;
		}
	}

	@Test
	public void stripShowsTheSortListParkItemsForTheirLaunchEffectOnlyAndN14OnDocomo() throws Exception {
		// A gradient photo with no face.
		photo(false);
		// 99999 matches no tag in the strip, so this is the order without a launch effect's own
		// item.
		assertEquals("13 18 14 15 16 17 22 19 26 42 43 44 45", shown(ready(start(99999, "1"))));
		// With the SIM operator set, the second start with launch effect 42 also shows item 47;
		// start closes the first screen before building this one.
		shadowOf(_c.getSystemService(TelephonyManager.class)).setSimOperator("44010");
		// The launch effect's own item comes first and its park item is gone.
		assertEquals("42 13 18 14 15 16 17 22 19 47 26 43 44 45", shown(ready(start(42, "2"))));
	}

	@Test
	public void missingEffectShowsItsMarkAndDownloadsWithProgressThenApplies() throws Exception {
		// A face photo, although this test only checks downloads and applying.
		photo(true);
		EffectActivity a = ready(start(99999, "1"));
		// Items are found by their Integer tags, the effect types.
		View n01 = item(a, 13), n02 = item(a, 14);
		// Nothing has been fetched yet, so n01 shows its download mark.
		assertEquals(View.VISIBLE, n01.findViewById(R.id.effectDownloadLayout).getVisibility());
		// A tap on a running download cancels it.
		n02.performClick();
		n02.performClick();
		// After the cancel, dialog 22 is showing.
		assertTrue(shadowOf(a).getDialogById(22).isShowing());
		// This click starts n01's download; the progress layout shows at once.
		n01.performClick();
		assertEquals(View.VISIBLE, n01.findViewById(R.id.effectDownloadProgressLayout).getVisibility());
		// Waits until no progress layout shows in the strip and dialog 0 is gone.
		ready(a);
		assertEquals(View.GONE, n01.findViewById(R.id.effectDownloadLayout).getVisibility());
		// The bar stays at 100 once the download ends.
		assertEquals(100, ((ProgressBar) n01.findViewById(R.id.effectDownloadProgressBar)).getProgress());
		// n02 was cancelled, so its mark remains.
		assertEquals(View.VISIBLE, n02.findViewById(R.id.effectDownloadLayout).getVisibility());
		// The downloaded n01 folder holds the same file names as the server's stub folder; both
		// lists are sorted because File.list gives no order.
		assertArrayEquals(sorted(new File("stubs/server/effects/n01")), sorted(new File(DownloadTask.getDownloadDirPath(_c), "n01")));
		assertEquals(_c.getString(R.string.effect_title_n01), ((TextView) a.findViewById(R.id.effectTextViewTitle)).getText());
		// Applying the effect writes the filtered photo.
		assertTrue(new File(CameraActivity.getFilteredPath(_c)).isFile());
	}

	@Test
	public void p51AndN01PlayOnPhotosWithAndWithoutFaceAndSaveToAlbumAndPictures() throws Exception {
		// The same scenario runs with and without a face. The two file names differ, so the second
		// pass saves album rows under new names.
		for (boolean face : new boolean[] {true, false}) {
			photo(face);
			String time = face ? "20240101120000" : "20240101120001";
			// At the castle the camera launches P51: it downloads, applies and plays with its music.
			EffectActivity a = start(42, time);
			// The motion view is the first child of the effect frame.
			EffectMotionView view = (EffectMotionView) ((ViewGroup) a.findViewById(R.id.effectFrameLayout)).getChildAt(0);
			waitFor(() -> playing(R.raw.p51_01_loop_140226));
			assertTrue(view.isHappinessEffect());
			// The album name is the file name, the effect type and a trailing 1.
			save(a, time + "_42_1", 42);

			// N01 needs a face: its overlay plays with its sound, or the toggle gives dialog 100.
			item(a, 13).performClick();
			// Waits for n01's download to end before the toggle is used.
			ready(a);
			ToggleButton toggle = (ToggleButton) item(a, 13).findViewById(R.id.effectToggleButton);
			toggle.performClick();
			// With a face, the toggle turns on and the happiness effect runs. Without one, it
			// stays off and dialog 100 shows.
			assertEquals(face, toggle.isChecked());
			assertEquals(face, view.isHappinessEffect());
			assertEquals(!face, showing(a, 100));
			if (face) {
				// The effect and its SoundPool are private fields, so reflection is the only way
				// to check that N01's sound was played.
				Object effect = ReflectionHelpers.getField(view, "_happinessEffect");
				waitFor(() -> shadowOf((SoundPool) ReflectionHelpers.getField(effect, "_soundPool")).wasResourcePlayed(R.raw.n01_01_120205));
			}
			// The name ends in 1 when the face pass turned the effect on, and 0 otherwise.
			save(a, time + "_13_" + (face ? 1 : 0), 13);
			toggle.performClick();
			assertFalse(view.isHappinessEffect());
		}
	}

	@Test
	public void toggleWhileTheLaunchEffectDownloadsShowsDialog100() throws Exception {
		photo(false);
		// No ready(): the toggle is pressed while the launch effect is still downloading.
		EffectActivity a = start(42, "20240101120002");
		((ToggleButton) item(a, 13).findViewById(R.id.effectToggleButton)).performClick();
		assertTrue(showing(a, 100));
	}

	@Test
	public void p33AndP43StopTheirMusicWhenSwitchedOff() {
		// As their first frame after a reset starts it; their art is not on the stand-in server.
		HappinessEffect p33 = new P33(_c), p43 = new P43(_c);
		// Starts each effect's music directly, with the flag false for P33 and true for P43.
		p33.playSoundBgm(R.raw.p33_all_131006, false);
		p43.playSoundBgm(R.raw.p43_01_loop_131217, true);
		p33.onEffectOff();
		p43.onEffectOff();
		// Neither player may still be in the STARTED state.
		assertFalse(playing(R.raw.p33_all_131006) || playing(R.raw.p43_01_loop_131217));
	}

	@Test
	public void shareSheetOpensShareLineMarketAndMailAndLeavesThroughItsDialogs() throws Exception {
		photo(false);
		EffectActivity a = ready(start(99999, "1"));
		// Save stores the photo and then opens the share sheet, dialog 5.
		a.findViewById(R.id.effectImageButtonSave).performClick();
		waitFor(() -> showing(a, 5));
		Dialog sheet = shadowOf(a).getDialogById(5);
		sheet.findViewById(R.id.shareActButtonSns).performClick();
		// next() waits for a started intent and consumes it, so each check sees the intent from
		// its own click.
		assertEquals(ShareActivity.class.getName(), next(a).getComponent().getClassName());
		sheet.findViewById(R.id.shareActButtonLine).performClick();
		assertEquals("market://details?id=jp.naver.line.android", next(a).getDataString());
		sheet.findViewById(R.id.shareActButtonMail).performClick();
		assertEquals(Intent.ACTION_SEND, next(a).getAction());
		sheet.findViewById(R.id.shareActButtonExit).performClick();
		assertFalse(sheet.isShowing());
		// A share whose capture is gone shows the error dialog.
		new File(CameraActivity.getCapturedPath(a)).delete();
		sheet.findViewById(R.id.shareActButtonSns).performClick();
		waitFor(() -> showing(a, DialogManager.DIALOG_ERROR));

		// Back asks first; "no" stays. Cancel-all asks too; "yes" leaves with the pictures kept.
		a.onBackPressed();
		// Back shows dialog 16; its negative button keeps the screen open.
		button(a, 16, Dialog.BUTTON_NEGATIVE);
		assertFalse(a.isFinishing());
		a.findViewById(R.id.effectImageButtonCancel).performClick();
		// Cancel shows dialog 7; its positive button finishes with RESULT_OK.
		button(a, 7, Dialog.BUTTON_POSITIVE);
		assertTrue(a.isFinishing());
		assertEquals(Activity.RESULT_OK, shadowOf(a).getResultCode());
	}

	/** Saves: the album row's picture shows the filtered photo; the sheet's public copy lands in DCIM/Camera. */
	private void save(EffectActivity a, String name, int type) throws Exception {
		// Save writes the album row and files before the sheet shows, so the row can be read once
		// dialog 5 is up.
		a.findViewById(R.id.effectImageButtonSave).performClick();
		waitFor(() -> showing(a, 5));
		AlbumDatabase db = new AlbumDatabase(a);
		AlbumData row = db.selectPicture(name);
		db.close();
		assertEquals(type, row.getEffectType());
		// The original file's EXIF must carry the same effect type and random seed as the row.
		ExifAppData exif = ExifAppData.read(row.getOriginalPath());
		assertEquals(type, exif.getEffectType());
		assertEquals(row.getRandomSeed(), exif.getSeed());
		String filtered = CameraActivity.getFilteredPath(a);
		// The album's filtered copy must be byte for byte the screen's filtered file.
		assertArrayEquals(Files.readAllBytes(new File(filtered).toPath()), Files.readAllBytes(new File(row.getFilteredPath()).toPath()));
		Bitmap thumb = BitmapFactory.decodeFile(row.getThumbPath());
		assertEquals(480, thumb.getWidth());
		// The thumbnail must be more than twice as close to the filtered photo as to the raw one.
		// For example, distances of 10 and 25 pass, since 20 < 25, but 15 and 25 fail.
		assertTrue(distance(thumb, filtered) * 2 < distance(thumb, CameraActivity.getPicturePath(a)));

		File dcim = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM), "Camera");
		// The folder may not exist before the first public copy, so the count starts at 0.
		int before = dcim.isDirectory() ? dcim.list().length : 0;
		shadowOf(a).getDialogById(5).findViewById(R.id.shareActButtonPublic).performClick();
		// Dialog 12 shows once the public copy is written.
		waitFor(() -> showing(a, 12));
		File[] copies = dcim.listFiles();
		assertEquals(before + 1, copies.length);
		// The public copy matches the captured file, not the filtered one.
		assertTrue(Arrays.stream(copies).anyMatch(f -> same(f, CameraActivity.getCapturedPath(a))));
		// Dismissed so that a later wait for dialog 12 doesn't see this one still showing.
		shadowOf(a).getDialogById(12).dismiss();
	}

	/** The camera's photo: a face (astronaut.png, placed as the trimming screen leaves it) or none. */
	private void photo(boolean face) throws Exception {
		// Same 960x1280 size as the photos the tests save.
		Bitmap photo = Bitmap.createBitmap(960, 1280, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(photo);
		if (face) {
			assertTrue(FACE + " is missing: .ci/run fetches it", FACE.isFile());
			// Scales the face into a 960x960 square from y=160 to y=1120, which leaves 160 px
			// above and below.
			canvas.drawBitmap(BitmapFactory.decodeFile(FACE.getPath()), null, new Rect(0, 160, 960, 1120), null);
		} else {
			Paint paint = new Paint();
			// A diagonal blue-to-green gradient holds no face.
			paint.setShader(new LinearGradient(0, 0, 960, 1280, Color.rgb(40, 90, 200), Color.rgb(60, 160, 60), Shader.TileMode.CLAMP));
			canvas.drawRect(0, 0, 960, 1280, paint);
		}
		File file = new File(CameraActivity.getPicturePath(_c));
		// The picture folder may not exist yet in a fresh sandbox.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
	}

	private EffectActivity start(int effid, String time) {
		close();
		// The extras are the file name, place 0 and the launch effect id.
		Intent intent = new Intent(_c, EffectActivity.class).putExtra("filename", time).putExtra("place", 0).putExtra("effid", effid);
		// setup() drives the screen through create, start, resume and becoming visible.
		_screen = Robolectric.buildActivity(EffectActivity.class, intent).setup();
		return _screen.get();
	}

	private static EffectActivity ready(EffectActivity a) {
		waitFor(() -> idle(a));
		return a;
	}

	/** No download bar runs in the strip and no analysis dialog shows. */
	private static boolean idle(EffectActivity a) {
		// Any download progress layout still shown in the strip means a download is running.
		ViewGroup strip = a.findViewById(R.id.effectLinearLayoutItems);
		for (int i = 0; i < strip.getChildCount(); i++) {
			if (strip.getChildAt(i).findViewById(R.id.effectDownloadProgressLayout).isShown()) {
				return false;
			}
		}
		// Dialog 0 is the analysis dialog.
		return !showing(a, 0);
	}

	private static boolean showing(Activity a, int id) {
		Dialog d = shadowOf(a).getDialogById(id);
		// getDialogById gives null for a dialog never created, which counts as not showing.
		return d != null && d.isShowing();
	}

	private static void button(Activity a, int dialog, int which) {
		assertTrue(showing(a, dialog));
		((AlertDialog) shadowOf(a).getDialogById(dialog)).getButton(which).performClick();
		ShadowLooper.idleMainLooper();
	}

	private static View item(EffectActivity a, int type) {
		// The Integer argument is boxed and compared with equals, so only an Integer tag of the
		// same value matches.
		return ((ViewGroup) a.findViewById(R.id.effectLinearLayoutItems)).findViewWithTag(type);
	}

	private static String shown(EffectActivity a) {
		StringBuilder s = new StringBuilder();
		ViewGroup strip = a.findViewById(R.id.effectLinearLayoutItems);
		for (int i = 0; i < strip.getChildCount(); i++) {
			View v = strip.getChildAt(i);
			// Hidden items are left out, so the string lists only what the user sees, in strip
			// order.
			if (v.getVisibility() == View.VISIBLE) {
				s.append(s.length() > 0 ? " " : "").append(v.getTag());
			}
		}
		return s.toString();
	}

	private boolean playing(int raw) {
		// A player counts only while STARTED; a paused or stopped one holding the same resource
		// doesn't.
		return _players.stream().anyMatch(p -> p.getSourceResId() == raw && p.getState() == ShadowMediaPlayer.State.STARTED);
	}

	private static Intent next(Activity a) {
		// peek waits without consuming; get then removes the intent so the next call sees the
		// following one.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		return shadowOf(a).getNextStartedActivity();
	}

	private static String[] sorted(File dir) {
		// File.list gives null for a missing folder, and sorting then throws.
		String[] names = dir.list();
		Arrays.sort(names);
		return names;
	}

	private static boolean same(File f, String path) {
		try {
			return Arrays.equals(Files.readAllBytes(f.toPath()), Files.readAllBytes(new File(path).toPath()));
		} catch (Exception e) {
			// Wrapped as an AssertionError so that same() fits inside a stream predicate.
			throw new AssertionError(e);
		}
	}

	/** Mean difference per channel between bitmap and the image at path, both at 30x40. */
	private static double distance(Bitmap bitmap, String path) {
		// Shrinking both images to 30x40 compares their overall look rather than exact pixels.
		Bitmap a = Bitmap.createScaledBitmap(bitmap, 30, 40, true);
		Bitmap b = Bitmap.createScaledBitmap(BitmapFactory.decodeFile(path), 30, 40, true);
		long sum = 0;
		for (int x = 0; x < 30; x++) {
			for (int y = 0; y < 40; y++) {
				int p = a.getPixel(x, y), q = b.getPixel(x, y);
				sum += Math.abs(Color.red(p) - Color.red(q)) + Math.abs(Color.green(p) - Color.green(q)) + Math.abs(Color.blue(p) - Color.blue(q));
			}
		}
		// Divides by 3600 channel samples, so the result lies between 0 and 255. For example, pure
		// red against pure black gives 255/3 = 85.
		return sum / (30.0 * 40 * 3);
	}

	/** Runs the main looper (where GL frames are drawn) while background tasks work, until the condition holds. */
	private static void waitFor(BooleanSupplier condition) {
		// Start.await gives false after 30000 ms without the condition, and the test then fails
		// with "timed out".
		assertTrue("timed out", Start.await(condition, 30000));
	}
}
