package jp.melnerex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.PixelFormat;
import android.hardware.Camera;
import android.location.Location;
import android.location.LocationManager;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ToggleButton;

import java.awt.image.BufferedImage;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import javax.imageio.ImageIO;

import jp.melnerex.R;
import jp.melnerex.host.ShadowPhotoCamera;
import jp.melnerex.host.Start;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowSurfaceView;

@RunWith(RobolectricTestRunner.class)
public class CameraActivityTest {
	private static final int RED = 0xffff0000, BLUE = 0xff0000ff;

	@Rule
	public TemporaryFolder _dir = new TemporaryFolder();

	@Before
	public void setUp() {
		System.loadLibrary("melnerex");
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	@Test
	public void takenPhotoGoesToEffectWithTheSpotOfTheFix() throws Exception {
		ShadowPhotoCamera.setPhoto(Files.readAllBytes(new File(image(1280, 960)).toPath()));
		CameraActivity a = camera(1);
		assertEquals(View.GONE, a.findViewById(R.id.camImageButtonChange).getVisibility());
		assertEquals(View.GONE, a.findViewById(R.id.camViewSpot).getVisibility());

		Location fix = new Location(LocationManager.GPS_PROVIDER);
		fix.setLatitude(35.6325);
		fix.setLongitude(139.8810);
		fix.setAccuracy(10);
		shadowOf(a.getSystemService(LocationManager.class)).simulateLocation(fix);
		ShadowLooper.idleMainLooper();
		assertEquals(View.VISIBLE, a.findViewById(R.id.camViewSpot).getVisibility());
		assertTrue(((ToggleButton) a.findViewById(R.id.toggleButtonGps)).isEnabled());

		a.findViewById(4097).performClick(); // tap to focus
		ShadowLooper.idleMainLooper();
		a.findViewById(R.id.camImageButtonTake).performClick();
		Intent effect = next(a);
		assertEquals(EffectActivity.class.getName(), effect.getComponent().getClassName());
		assertEquals(MapSpots.spotId2EffectType(MapSpots.ID_CASTLE), effect.getIntExtra("effid", 0));
		assertSize(CameraActivity.getPicturePath(a), 960, 1280);
		assertNotNull(new ExifInterface(CameraActivity.getPicturePath(a)).getAttribute(ExifInterface.TAG_DATETIME));
	}

	@Test
	public void shutterWorksAgainAfterAFailedSave() throws Exception {
		CameraActivity a = camera(1);
		a.findViewById(R.id.camImageButtonTake).performClick();
		until(() -> shadowOf(a).getDialogById(2) != null);
		ShadowPhotoCamera.setPhoto(Files.readAllBytes(new File(image(1280, 960)).toPath()));
		a.findViewById(R.id.camImageButtonTake).performClick();
		assertEquals(EffectActivity.class.getName(), next(a).getComponent().getClassName());
	}

	@Test
	public void pickedPhotoIsTrimmedThenGoesToEffect() throws Exception {
		CameraActivity a = camera(2);
		assertEquals(View.VISIBLE, a.findViewById(R.id.camImageButtonChange).getVisibility());
		Intent trimIntent = pick(a, image(4200, 3000));
		TrimActivity t = Robolectric.buildActivity(TrimActivity.class, trimIntent).setup().get();
		TrimSurfaceView view = (TrimSurfaceView) ((ViewGroup) t.findViewById(R.id.trimLinearLayout)).getChildAt(0);
		surface(view, true);
		until(() -> view.getBitmap() != null);
		Thread.sleep(200); // a frame of the view's loop fits the picture to the frame

		t.findViewById(R.id.buttonOk).performClick();
		until(t::isFinishing);
		surface(view, false);
		assertEquals(Activity.RESULT_OK, shadowOf(t).getResultCode());
		// The whole picture, 960 wide, centred in the 960x1280 frame with bands above and below.
		BufferedImage org = assertSize(CameraActivity.getPicturePath(a), 960, 1280);
		assertTrue(near(RED, org.getRGB(240, 640)) && near(BLUE, org.getRGB(720, 640)) && near(0xff000000, org.getRGB(480, 200)));

		shadowOf(a).receiveResult(trimIntent, Activity.RESULT_OK, shadowOf(t).getResultIntent());
		assertEquals(EffectActivity.class.getName(), next(a).getComponent().getClassName());
	}

	@Test
	public void tooSmallPickShowsDialog19() throws Exception {
		Intent trimIntent = pick(camera(1), image(1280, 900));
		TrimActivity t = Robolectric.buildActivity(TrimActivity.class, trimIntent).setup().get();
		assertTrue(shadowOf(t).getDialogById(DialogManager.DIALOG_ERROR_PHOTOLIB_LOAD).isShowing());
	}

	private CameraActivity camera(int cameras) {
		for (int i = 0; i < cameras; i++) {
			Camera.CameraInfo info = new Camera.CameraInfo();
			info.facing = i;
			ShadowCamera.addCameraInfo(i, info);
		}
		Intent intent = new Intent(Intent.ACTION_VIEW).putExtra("land", true).putExtra("acc", 50.0);
		CameraActivity a = Robolectric.buildActivity(CameraActivity.class, intent).setup().get();
		surface((SurfaceView) a.findViewById(4097), true);
		return a;
	}

	/** The gallery answers the camera's pick with path; returns the trimming screen it starts. */
	private Intent pick(CameraActivity a, String path) throws Exception {
		a.findViewById(R.id.camImageButtonLib).performClick();
		ShadowActivity s = shadowOf(a);
		s.receiveResult(s.getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.parse(path)));
		Intent trim = next(a);
		assertEquals(TrimActivity.class.getName(), trim.getComponent().getClassName());
		return trim;
	}

	/** The window creates (or destroys) the view's surface at its laid-out size. */
	private static void surface(SurfaceView view, boolean create) {
		ShadowSurfaceView.FakeSurfaceHolder holder = shadowOf(view).getFakeSurfaceHolder();
		for (SurfaceHolder.Callback c : new ArrayList<>(holder.getCallbacks())) {
			if (create) {
				c.surfaceCreated(holder);
			} else {
				c.surfaceDestroyed(holder);
			}
		}
		if (create) {
			holder.emitSurfaceChanged(PixelFormat.RGB_565, view.getWidth(), view.getHeight());
		}
	}

	/** Runs the main looper while background tasks work, until done or 10 s have passed. */
	private static void until(BooleanSupplier done) throws InterruptedException {
		Start.await(done, 10000);
	}

	/** The next activity a starts, once its background work is done. */
	private static Intent next(Activity a) throws InterruptedException {
		Intent[] next = new Intent[1];
		until(() -> (next[0] = shadowOf(a).getNextStartedActivity()) != null);
		return next[0];
	}

	/** A JPEG whose left half is red and right half blue. */
	private String image(int w, int h) throws Exception {
		BufferedImage b = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				b.setRGB(x, y, x < w / 2 ? RED : BLUE);
			}
		}
		File f = _dir.newFile();
		ImageIO.write(b, "jpg", f);
		return f.getPath();
	}

	private static BufferedImage assertSize(String path, int w, int h) throws Exception {
		BufferedImage b = ImageIO.read(new File(path));
		assertEquals(w + "x" + h, b.getWidth() + "x" + b.getHeight());
		return b;
	}

	private static boolean near(int expected, int actual) {
		for (int shift = 0; shift < 24; shift += 8) {
			if (Math.abs((expected >> shift & 0xff) - (actual >> shift & 0xff)) > 40) {
				return false;
			}
		}
		return true;
	}
}
