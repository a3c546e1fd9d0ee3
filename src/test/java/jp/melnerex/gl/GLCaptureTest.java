package jp.melnerex.gl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.widget.FrameLayout;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.ByteBuffer;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;
import javax.microedition.khronos.opengles.GL10;
import jp.melnerex.animation.FrameAnimeObject;
import jp.melnerex.animation.FrameAnimeTexture;
import jp.melnerex.meshanimation.MeshAnimationView;
import jp.melnerex.motioneffect.EffectMotionView;
import jp.melnerex.host.Start;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

/** Effect views draw through the GL stand-in: capture hands back the photo, sprites land where they are placed and take touches there. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GLCaptureTest {
	private ActivityController<Activity> controller;

	@Before
	public void setUp() {
		// BootTask loads it in the app; Texture uploads premultiplied bitmaps through it.
		System.loadLibrary("melnerex");
		controller = Robolectric.buildActivity(Activity.class).setup();
	}

	@Test
	public void captureAfterBackgroundShowsThePhoto() throws Exception {
		// A 960x1280 photo as the camera path leaves it: red and green above, blue below.
		Bitmap photo = Bitmap.createBitmap(960, 1280, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(photo);
		Paint paint = new Paint();
		paint.setColor(Color.RED);
		canvas.drawRect(0, 0, 480, 640, paint);
		paint.setColor(Color.GREEN);
		canvas.drawRect(480, 0, 960, 640, paint);
		paint.setColor(Color.BLUE);
		canvas.drawRect(0, 640, 960, 1280, paint);
		Activity activity = controller.get();
		File file = new File(activity.getCacheDir(), "photo.png");
		try (FileOutputStream out = new FileOutputStream(file)) {
			photo.compress(Bitmap.CompressFormat.PNG, 100, out);
		}

		EffectMotionView view = new EffectMotionView(activity, 30.0f, 960, 1280);
		MeshAnimationView mesh = new MeshAnimationView(activity);
		mesh.setSceneSize(960, 1280);
		view.setMeshAnimationView(mesh);
		FrameLayout layout = new FrameLayout(activity);
		layout.addView(view, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		layout.addView(mesh, new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT));
		activity.setContentView(layout);
		view.setBackground(file.getPath());

		AtomicReference<Bitmap> captured = new AtomicReference<>();
		view.capture(captured::set);
		runUntil(() -> captured.get() != null);
		Bitmap bitmap = captured.get();

		assertEquals(mesh.getWidth(), bitmap.getWidth());
		assertEquals(mesh.getWidth() * 1280 / 960, bitmap.getHeight());
		int w = view.getWidth();
		int h = view.getHeight();
		assertColor(Color.RED, bitmap.getPixel(w / 4, h / 4));
		assertColor(Color.GREEN, bitmap.getPixel(w * 3 / 4, h / 4));
		assertColor(Color.BLUE, bitmap.getPixel(w / 2, h * 3 / 4));
		controller.destroy();
	}

	@Test
	public void frameAnimeSpriteIsDrawnAtItsPosition() {
		SpriteView view = new SpriteView(controller.get());
		// A quarter of the 960x1280 scene.
		controller.get().setContentView(view, new FrameLayout.LayoutParams(240, 320));
		runUntil(() -> view.pixels != null);

		// The sprite is centred on (480, 400) of the scene, y downwards: (120, 100) in the view.
		assertColor(Color.GREEN, view.pixel(120, 100));
		assertColor(Color.GREEN, view.pixel(120 + 14, 100 + 14));
		assertColor(Color.BLACK, view.pixel(120, 100 + 40));
		assertColor(Color.BLACK, view.pixel(120 + 40, 100));
		// A touch on the drawn frame hits it.
		assertTrue(view.sprite.isArea(480 + 50, 400 - 50));
		controller.destroy();
	}

	@Test
	public void fpsManagerStartedTwiceUpdatesAtItsRate() throws Exception {
		// GLView starts it from both surface callbacks. A late tick catches up, so load does not
		// change the count.
		AtomicInteger updates = new AtomicInteger();
		FpsManager fps = new FpsManager(30) {
			@Override
			public void update() {
				updates.incrementAndGet();
			}
		};
		fps.start();
		fps.start();
		Thread.sleep(1000);
		fps.stop();
		// Twice the rate would give about 60.
		assertTrue("updates in 1 s: " + updates, updates.get() >= 15 && updates.get() <= 45);
	}

	/** A GLView that plays one FrameAnimeObject with a 128x128 green frame and reads back what it drew. */
	static class SpriteView extends GLView {
		final FrameAnimeObject sprite = new FrameAnimeObject();
		volatile ByteBuffer pixels;

		SpriteView(Activity activity) {
			super(activity, 30.0f, 960, 1280);
		}

		@Override
		public void onLoadTexture(GL10 gl) {
			Bitmap frame = Bitmap.createBitmap(128, 128, Bitmap.Config.ARGB_8888);
			frame.eraseColor(Color.GREEN);
			FrameAnimeTexture texture = new FrameAnimeTexture();
			// Uploaded through GLUtils, as atlas textures that ask for no premultiplied alpha are.
			texture.addFrame(new Texture(gl, frame, true), 100);
			sprite.setFrameAnimeTexture(texture, -1, 1);
			sprite.setX(480);
			sprite.setY(400);
			sprite.startAnime();
		}

		@Override
		public void onUpdate() {
			sprite.update();
		}

		@Override
		public void onDraw(GL10 gl) {
			sprite.draw(gl);
			ByteBuffer read = ByteBuffer.allocate(getWidth() * getHeight() * 4);
			gl.glReadPixels(0, 0, getWidth(), getHeight(), GL10.GL_RGBA, GL10.GL_UNSIGNED_BYTE, read);
			pixels = read;
		}

		/** The colour at (x, y) of the view, y downwards; GL rows run upwards. */
		int pixel(int x, int y) {
			int i = ((getHeight() - 1 - y) * getWidth() + x) * 4;
			return Color.rgb(pixels.get(i) & 0xff, pixels.get(i + 1) & 0xff, pixels.get(i + 2) & 0xff);
		}
	}

	/** Runs the main looper, where the GL stand-in draws its frames, until the condition holds. */
	private static void runUntil(BooleanSupplier condition) {
		assertTrue("no frame drawn: robolectric.properties lists the GL stand-in's shadows?", Start.await(condition, 20000));
	}

	private static void assertColor(int expected, int actual) {
		String message = String.format("expected #%06x, got #%06x", expected & 0xffffff, actual & 0xffffff);
		assertTrue(message, Math.abs(Color.red(expected) - Color.red(actual)) < 16
				&& Math.abs(Color.green(expected) - Color.green(actual)) < 16
				&& Math.abs(Color.blue(expected) - Color.blue(actual)) < 16);
	}
}
