// The start: runs the app's launcher activity under Robolectric (its host here), lets it settle,
// with the stand-in server, prints the texts the screen shows and writes a screenshot to target/start/screen.png.
// Run it with the README's start command; it is not part of the test run.
package jp.melnerex.host;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.AsyncTask;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;
import java.io.File;
import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;
import jp.melnerex.core.MainActivity;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class Start {

	@Test
	public void start() throws Exception {
		if (!"false".equals(System.getProperty("start.server"))) {
			standin.Server.ensureRunning();
		}
		ActivityController<MainActivity> controller = launch(Robolectric.buildActivity(MainActivity.class));
		settle(Long.getLong("start.seconds", 15) * 1000);
		View root = controller.get().getWindow().getDecorView();
		System.out.println("== Texts on screen");
		printTexts(root);
		clearDisappearing(root);
		Bitmap bitmap = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
		root.draw(new Canvas(bitmap));
		File out = new File("target/start/screen.png");
		out.getParentFile().mkdirs();
		try (FileOutputStream os = new FileOutputStream(out)) {
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
		}
		System.out.println("== Screenshot: " + out.getAbsolutePath());
	}

	/**
	 * Sets the activity up as a device launches it. On a device, create, start and resume run in
	 * one main-thread message and the first layout follows, so no result of a task started in
	 * onCreate arrives before the first layout; Robolectric runs the looper between those steps,
	 * so the tasks are held until the activity is visible.
	 */
	public static <T extends Activity> ActivityController<T> launch(ActivityController<T> controller) {
		final List<Runnable> held = new ArrayList<Runnable>();
		ShadowPausedAsyncTask.overrideExecutor(new Executor() {
			@Override
			public void execute(Runnable task) {
				held.add(task);
			}
		});
		controller.setup();
		ShadowPausedAsyncTask.overrideExecutor(AsyncTask.SERIAL_EXECUTOR);
		for (Runnable task : held) {
			AsyncTask.SERIAL_EXECUTOR.execute(task);
		}
		return controller;
	}

	/** Runs the main looper while background tasks work, until done or the time is up; says whether done. */
	public static boolean await(BooleanSupplier done, long millis) {
		long end = System.currentTimeMillis() + millis;
		boolean isDone;
		// The condition is asked once a turn: it may take what it finds (a started activity).
		while (!(isDone = done.getAsBoolean()) && System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper();
			try {
				Thread.sleep(50);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
		return isDone;
	}

	/** Runs the main looper and its clock while background tasks finish, for about the given time. */
	public static void settle(long millis) throws InterruptedException {
		long end = System.currentTimeMillis() + millis;
		while (System.currentTimeMillis() < end) {
			ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS);
			Thread.sleep(50);
		}
	}

	/**
	 * Robolectric runs a view's animation to its end without drawing it, so a view removed at
	 * the end of its fade stays among its parent's disappearing children; a device drops it.
	 */
	private static void clearDisappearing(View view) {
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			group.clearDisappearingChildren();
			for (int i = 0; i < group.getChildCount(); i++) {
				clearDisappearing(group.getChildAt(i));
			}
		}
	}

	private static void printTexts(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println(((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = 0; i < group.getChildCount(); i++) {
				printTexts(group.getChildAt(i));
			}
		}
	}
}
