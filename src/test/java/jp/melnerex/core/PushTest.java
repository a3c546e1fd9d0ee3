/*
 * Checks the push flow end to end against the test server. Opting in registers a GCM token that
 * the server records, and the settings box removes it. A tapped notification opens MainActivity
 * with that push's own message and link. The SDK's analytics, user-attribute and location calls
 * reach the server and call their listeners. runServices plays the system's part by running each
 * started CorePushIntentService on the test thread. state reads what the server recorded as JSON.
 * The listener counters are shared by the asynchronous SDK calls and polled by waitFor.
 */
package jp.melnerex.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.preference.CheckBoxPreference;
import android.widget.TextView;

import com.google.android.gcm.GCMRegistrar;
import com.prirerio.CorePushAppLaunchAnalyticsManager;
import com.prirerio.CorePushAppLaunchAnalyticsManagerListener;
import com.prirerio.CorePushIntentService;
import com.prirerio.CorePushManager;
import com.prirerio.CorePushRegisterUserAttributeManager;
import com.prirerio.CorePushRegisterUserAttributeManagerListener;

import java.net.URL;
import java.util.Arrays;

import jp.melnerex.R;

import org.json.JSONArray;
import org.json.JSONObject;
import jp.melnerex.host.Start;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import standin.Server;

@RunWith(RobolectricTestRunner.class)
public class PushTest {
	private Application _app;
	/**
	 * Running totals of listener callbacks over the whole test, so waitFor targets are cumulative.
	 */
	private int _successes, _fails;

	@Before
	public void setUp() throws Exception {
		Server.ensureRunning();
		_app = RuntimeEnvironment.getApplication();
	}

	@Test
	public void optInRegistersTokenAndSettingsBoxRemovesIt() throws Exception {
		Start.launch(Robolectric.buildActivity(MainActivity.class));
		// Accepting the opt-in dialog starts registration, and runServices runs the intent service
		// that it starts.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		runServices();
		String token = GCMRegistrar.getRegistrationId(_app);
		assertTrue(state().getJSONObject("tokens").has(token));

		PrefActivity pref = Robolectric.buildActivity(PrefActivity.class).setup().get();
		CheckBoxPreference box = (CheckBoxPreference) pref.findPreference(pref.getString(R.string.pref_key_corepush_registed));
		// Unchecking the box unregisters: after the services run, the server no longer lists the
		// token and the box stays cleared.
		box.performClick(pref.getPreferenceScreen());
		runServices();
		assertFalse(state().getJSONObject("tokens").has(token));
		assertFalse(box.isChecked());
	}

	@Test
	public void tappedPushShowsItsOwnMessageAndLink() throws Exception {
		CorePushUtil.ready(_app, true);
		runServices();
		ActivityController<MainActivity> main = null;
		// Two pushes in turn show that the second push shows its own message rather than the
		// first's. That push is delivered to the already open MainActivity through newIntent.
		for (String n : new String[] {"1", "2"}) {
			Intent push = new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory("jp.melnerex")
					.putExtra("title", "News " + n).putExtra("message", "Message " + n)
					.putExtra("url", "http://static.service.example/web/news" + n + ".html").putExtra("push_id", n);
			_app.sendBroadcast(push);
			runServices();
			NotificationManager nm = (NotificationManager) _app.getSystemService(Context.NOTIFICATION_SERVICE);
			// Sending the content intent acts as the tap. It opens CorePushActivity, whose
			// forwarded intent then reaches MainActivity.
			shadowOf(nm).getNotification(0).contentIntent.send();
			Intent opened = shadowOf(_app).getNextStartedActivity();
			Robolectric.buildActivity(CorePushActivity.class, opened).setup();
			Intent forwarded = shadowOf(_app).getNextStartedActivity();
			main = main == null ? Start.launch(Robolectric.buildActivity(MainActivity.class, forwarded)) : main.newIntent(forwarded);
			AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
			assertEquals("Message " + n, ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
			// The negative button opens the link, with an rurl parameter appended that holds the
			// encoded app scheme.
			dialog.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
			ShadowLooper.idleMainLooper();
			assertEquals("http://static.service.example/web/news" + n + ".html?rurl=melnerex%3A%2F%2F",
					shadowOf(_app).getNextStartedActivity().getDataString());
		}
	}

	@Test
	public void sdkCallsReachTheServerAndTheirListeners() throws Exception {
		CorePushManager manager = CorePushManager.getInstance();
		// A fresh user id per run keeps this run's attributes apart from earlier ones on the
		// server.
		manager.setAppUserId("user-" + System.nanoTime());
		manager.registToken(_app);
		runServices();
		String token = manager.getToken(_app);
		// A unique push id lets the count below see only this run's analytics entries.
		String pushId = "launch-" + System.nanoTime();
		// The same launch is reported twice and both calls succeed, yet the server keeps one
		// entry, as the count of 1 shows.
		for (int i = 1; i <= 2; i++) {
			CorePushAppLaunchAnalyticsManager launch = new CorePushAppLaunchAnalyticsManager(_app);
			launch.setListener(new Listener());
			launch.execute(token, "key", pushId, "35.6", "139.8");
			waitFor(i);
		}
		int launches = 0;
		JSONArray analytics = state().getJSONArray("analytics");
		for (int i = 0; i < analytics.length(); i++) {
			if (pushId.equals(analytics.getJSONObject(i).optString("push_id"))) launches++;
		}
		assertEquals(1, launches);

		// Registers attributes 3 and 7 for the current user id; the server stores them joined as
		// "3,7".
		CorePushRegisterUserAttributeManager attrs = new CorePushRegisterUserAttributeManager(_app, Arrays.asList("3", "7"),
				"https://api.pushservice.example/user_attribute_regist.php");
		attrs.setListener(new Listener());
		attrs.execute();
		waitFor(3);
		assertEquals("3,7", state().getJSONObject("attributes").getString(manager.getAppUserId()));

		// With GPS enabled, reportCurrentLocation requests an update. The simulated fix at 35.25,
		// 139.5 is then sent with the token, and the server records its latitude as "35.25".
		LocationManager lm = (LocationManager) _app.getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		manager.reportCurrentLocation(_app);
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(35.25);
		here.setLongitude(139.5);
		shadowOf(lm).simulateLocation(here);
		ShadowLooper.idleMainLooper();
		assertEquals("35.25", state().getJSONObject("tokens").getJSONObject(token).getString("lat"));
		// None of the three listener calls above reported failure.
		assertEquals(0, _fails);
	}

	/** Runs the services the app started, as the system would. */
	private void runServices() {
		// Idling first lets queued work start its services. Each service then runs synchronously
		// and the looper is idled again, because it may start further services; the loop continues
		// until none remain.
		ShadowLooper.idleMainLooper();
		for (Intent s; (s = shadowOf(_app).getNextStartedService()) != null; ) {
			// Any started service other than the push SDK's intent service fails the test.
			assertEquals(CorePushIntentService.class.getName(), s.getComponent().getClassName());
			Robolectric.buildIntentService(CorePushIntentService.class, s).create().handleIntent();
			ShadowLooper.idleMainLooper();
		}
	}

	/**
	 * Waits up to 10 s for the callback total to reach the target, then requires every callback to
	 * be a success. For example, waitFor(3) after the two launches expects the attribute call to
	 * add the third success.
	 */
	private void waitFor(int successes) throws InterruptedException {
		Start.await(() -> _successes + _fails >= successes, 10000);
		assertEquals(successes, _successes);
	}

	private static JSONObject state() throws Exception {
		// Each call fetches a fresh snapshot of the server's recorded state.
		return new JSONObject(new String(new URL("https://api.service.example/_standin/state").openStream().readAllBytes(), "UTF-8"));
	}

	/**
	 * One listener class serves both SDK managers and feeds the shared counters.
	 */
	private class Listener implements CorePushAppLaunchAnalyticsManagerListener, CorePushRegisterUserAttributeManagerListener {
		public void appLaunchAnalyticsManagerSuccess() { _successes++; }
		public void appLaunchAnalyticsManagerFail() { _fails++; }
		public void registerUserAttributeManagerSuccess() { _successes++; }
		public void registerUserAttributeManagerFail() { _fails++; }
	}
}
