package jp.melnerex.core;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.ViewFlipper;
import jp.melnerex.R;
import jp.melnerex.host.Start;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

	@Test
	public void firstStartShowsTheFirstHelpPage() {
		MainActivity activity = Start.launch(Robolectric.buildActivity(MainActivity.class)).get();
		assertEquals(View.VISIBLE, activity.findViewById(R.id.topHelp).getVisibility());
		assertEquals(0, ((ViewFlipper) activity.findViewById(R.id.helpFlipper)).getDisplayedChild());
	}
}
