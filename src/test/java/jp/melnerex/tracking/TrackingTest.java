package jp.melnerex.tracking;

import static org.junit.Assert.assertEquals;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.Server;

@RunWith(RobolectricTestRunner.class)
public class TrackingTest {

	@Test
	public void postsGoInOrderWithUserPropertiesAndAFailedPostStaysQueued() throws Exception {
		Server.ensureRunning();
		String user = "tracking-" + System.nanoTime();
		Tracking tracking = Tracking.getInstance(RuntimeEnvironment.getApplication());
		tracking.setUserId(user);
		tracking.setUserProperty("os", "android");
		new URL("http://127.0.0.1/_standin/fail?path=/api/log.php&code=500").openStream().close();
		tracking.post(Collections.singletonMap("action", "first"));
		Thread.sleep(2000);
		assertEquals(Collections.emptyList(), actions(user));

		tracking.post(Collections.singletonMap("action", "second"));
		for (int i = 0; i < 100 && actions(user).size() < 2; i++) Thread.sleep(50);
		assertEquals(List.of("first android", "second android"), actions(user));
	}

	/** The actions the server holds for this user, in order, each with its "os" property. */
	private static List<String> actions(String user) throws Exception {
		JSONArray posts = new JSONObject(new String(new URL("https://api.service.example/_standin/state").openStream().readAllBytes(), "UTF-8"))
				.getJSONArray("tracking");
		List<String> actions = new ArrayList<>();
		for (int i = 0; i < posts.length(); i++) {
			JSONObject post = posts.getJSONObject(i);
			if (user.equals(post.optString("token"))) actions.add(post.getString("action") + " " + post.getString("os"));
		}
		return actions;
	}
}
