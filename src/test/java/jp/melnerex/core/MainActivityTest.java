/*
 * Drives a first launch of MainActivity through its help pages and checks the flags and dialogs
 * left behind. It answers the push opt-in dialog, swipes the pages with touches from fling, and
 * taps each page's button. It then runs a second of looper time, so the help overlay is gone and
 * the popup is showing.
 */
package jp.melnerex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ViewFlipper;
import java.util.concurrent.TimeUnit;
import jp.melnerex.R;
import jp.melnerex.host.Start;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void firstStartShowsTheHelpPagesThenThePopup() {
		MainActivity activity = Start.launch(Robolectric.buildActivity(MainActivity.class)).get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.topHelp).getVisibility());
		ViewFlipper flipper = (ViewFlipper) activity.findViewById(R.id.helpFlipper);
		assertEquals(0, flipper.getDisplayedChild());
		AlertDialog push = (AlertDialog) ShadowDialog.getLatestDialog();
		assertEquals(activity.getString(R.string.dialog_push_init_text), shadowOf(push).getMessage().toString());
		// Accepting the dialog sets the push-init flag, once the main looper has run the queued
		// work.
		push.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertTrue(PrefActivity.isPushInit(activity));

		// A negative velocity swipes left and moves to the next page; a positive one goes back.
		fling(flipper, -3000);
		assertEquals(1, flipper.getDisplayedChild());
		fling(flipper, 3000);
		assertEquals(0, flipper.getDisplayedChild());
		activity.findViewById(R.id.help0ImageButton).performClick();
		activity.findViewById(R.id.help1ImageButton).performClick();
		fling(flipper, -3000);
		assertEquals(2, flipper.getDisplayedChild());
		// Reaching the last page does not set the first-help flag; only tapping its button does.
		assertFalse(PrefActivity.isFirstHelp(activity));

		activity.findViewById(R.id.help2ImageButton).performClick();
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertNull(activity.findViewById(R.id.topHelp));
		assertTrue(PrefActivity.isFirstHelp(activity));
		assertTrue(ShadowDialog.getLatestDialog() instanceof PopupWindow);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
	}

	/** A horizontal fling over the flipper at the given speed in pixels a second. */
	private static void fling(View view, float velocity) {
		long t = SystemClock.uptimeMillis();
		// The start point keeps the swipe on screen: at -3000 it runs from x 400 to 250 in steps
		// of 30 px per 10 ms, and at 3000 from 100 to 250.
		float x = velocity < 0 ? 400 : 100;
		for (int i = 0; i <= 5; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i == 5 ? MotionEvent.ACTION_UP : MotionEvent.ACTION_MOVE;
			view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, action, x + velocity * i / 100, 300, 0));
		}
	}
}
