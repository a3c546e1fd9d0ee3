/*
 * Exercises PrefActivity against the test server: screen tracking and the about links, SNS names
 * fetched when the screen opens, the SNS boxes through sign-in, toggling and delete-all, and the
 * sound and push boxes. Each test builds the activity with setup and presses preferences through
 * click, which idles the main looper so started activities, dialogs and stored flags can be
 * asserted. signIn, shown and get come from ShareActivityTest. SNS types 1, 2 and 3 are checked
 * against the twitter, mixi and facebook boxes respectively.
 */
package jp.melnerex.core;

import static jp.melnerex.host.Start.await;
import static jp.melnerex.core.ShareActivityTest.get;
import static jp.melnerex.core.ShareActivityTest.shown;
import static jp.melnerex.core.ShareActivityTest.signIn;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.preference.CheckBoxPreference;
import android.preference.Preference;
import android.webkit.WebView;

import com.google.analytics.tracking.android.EasyTracker;

import java.util.Map;

import jp.melnerex.R;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import standin.Server;

@RunWith(RobolectricTestRunner.class)
public class PrefActivityTest {
	/**
	 * Application context, used for the static PrefActivity settings and for ConnectManager.
	 */
	private Context _context;

	@Before
	public void setUp() throws Exception {
		Server.ensureRunning();
		_context = RuntimeEnvironment.getApplication();
	}

	@Test
	public void versionAndPagesOpenInWebview() throws Exception {
		// Hits are counted first so the search below covers only those added while this test
		// builds the activity.
		int hits = EasyTracker.getTracker().getHits().size();
		PrefActivity pref = Robolectric.buildActivity(PrefActivity.class).setup().get();
		// activityStart records the screen's view while ga_autoActivityTracking is on
		assertTrue(EasyTracker.getTracker().getHits().subList(hits, EasyTracker.getTracker().getHits().size())
				.contains(Map.of("type", "view", "screen", PrefActivity.class.getCanonicalName())));
		assertEquals("MelneRex ver.1.0", find(pref, R.string.pref_key_about_version).getTitle().toString());

		// Each pair links a preference key to the URL string it should open. The loop checks the
		// intent's url extra and the URL the WebviewActivity's WebView loads, and fetches the URL
		// so that a server error fails the test.
		int[][] pages = {{R.string.pref_key_support, R.string.pref_about_support_url}, {R.string.pref_key_kiyaku, R.string.pref_kiyaku_url},
				{R.string.pref_key_disney_site, R.string.pref_about_disney_url}, {R.string.pref_key_disneynews_site, R.string.pref_about_disneynews_url},
				{R.string.pref_key_policy, R.string.pref_about_policy_url}};
		for (int[] page : pages) {
			click(pref, page[0]);
			Intent started = shadowOf(pref).getNextStartedActivity();
			assertEquals(WebviewActivity.class.getName(), started.getComponent().getClassName());
			assertEquals(pref.getString(page[1]), started.getStringExtra("url"));
			WebviewActivity web = Robolectric.buildActivity(WebviewActivity.class, started).setup().get();
			assertEquals(pref.getString(page[1]), shadowOf((WebView) web.findViewById(R.id.snsWebView)).getLastLoadedUrl());
			get(pref.getString(page[1]));
		}
	}

	@Test
	public void openingShowsTheServersSnsNames() throws Exception {
		// complete.php with sg_type=3 marks only facebook as connected on the server for this user
		// id.
		String id = new ConnectManager(_context).connectGetUserId();
		get(Debug.DOMAIN + "api/complete.php?id=" + id + "&sg_type=3&username=ServerName");
		// Stepping by 2 visits types 1 and 3 only. Both are preset as connected, checked and named
		// "old", so the server's answer is seen replacing them.
		for (int type = 1; type <= 3; type += 2) {
			PrefActivity.setIsConnectSns(_context, type, 1);
			PrefActivity.setSnsCheck(_context, type, true);
			PrefActivity.setSnsUserName(_context, type, "old");
		}

		PrefActivity pref = Robolectric.buildActivity(PrefActivity.class).setup().get();
		CheckBoxPreference facebook = (CheckBoxPreference) find(pref, R.string.pref_key_sns_facebook_check);
		CheckBoxPreference twitter = (CheckBoxPreference) find(pref, R.string.pref_key_sns_twitter_check);
		// The summary is filled in asynchronously, so this polls for up to 10 s.
		assertTrue(await(() -> "ServerName".equals(String.valueOf(facebook.getSummary())), 10000));
		assertTrue(facebook.isChecked());
		// Twitter is not connected on the server: the box is cleared.
		assertFalse(twitter.isChecked());
		assertEquals("", twitter.getSummary());
	}

	@Test
	public void snsBoxesConnectDisconnectAndDeleteAll() throws Exception {
		ActivityController<PrefActivity> controller = Robolectric.buildActivity(PrefActivity.class).setup();
		PrefActivity pref = controller.get();
		CheckBoxPreference mixi = (CheckBoxPreference) find(pref, R.string.pref_key_sns_mixi_check);
		// Checking a box that is not connected leaves it cleared and opens the sign-in screen.
		// signIn completes it as "Jiro", and then the box is checked and shows that name.
		click(pref, R.string.pref_key_sns_mixi_check);
		assertFalse(mixi.isChecked());
		assertEquals(PrefActivity.RESULT_OK, signIn(controller, "Jiro"));
		assertTrue(mixi.isChecked());
		assertEquals("Jiro", mixi.getSummary());

		// With the account connected, each click only flips type 2's stored check flag.
		click(pref, R.string.pref_key_sns_mixi_check);
		assertFalse(PrefActivity.isSnsCheck(pref, 2));
		click(pref, R.string.pref_key_sns_mixi_check);
		assertTrue(PrefActivity.isSnsCheck(pref, 2));

		// Delete-all asks first through dialog 17. Accepting it clears the box, its summary and
		// type 2's connection state.
		click(pref, R.string.pref_key_sns_delete);
		assertTrue(shown(pref, 17));
		((AlertDialog) shadowOf(pref).getDialogById(17)).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
		assertFalse(mixi.isChecked());
		assertNull(mixi.getSummary());
		assertEquals(PrefActivity.SNS_NODATA, PrefActivity.isConnectSns(pref, 2));
	}

	@Test
	public void soundAndPushBoxes() throws Exception {
		PrefActivity pref = Robolectric.buildActivity(PrefActivity.class).setup().get();
		assertTrue(PrefActivity.isSoundAuto(pref));
		click(pref, R.string.pref_key_sound_auto);
		assertFalse(PrefActivity.isSoundAuto(pref));

		// Pressing the push box sends the C2DM registration broadcast.
		click(pref, R.string.pref_key_corepush_registed);
		assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
				.anyMatch(i -> "com.google.android.c2dm.intent.REGISTRATION".equals(i.getAction())));
	}

	private static Preference find(PrefActivity pref, int keyId) {
		return pref.findPreference(pref.getString(keyId));
	}

	/**
	 * performClick takes the preference screen. Idling afterwards lets posted work finish before
	 * the caller asserts.
	 */
	private static void click(PrefActivity pref, int keyId) {
		find(pref, keyId).performClick(pref.getPreferenceScreen());
		ShadowLooper.idleMainLooper();
	}
}
