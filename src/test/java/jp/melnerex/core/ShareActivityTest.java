/*
 * Tests ShareActivity sending a photo and text to SNS accounts through the test server, and
 * provides signIn, shown and get to PrefActivityTest. setUp writes a blue 960x1280 JPEG at the
 * share photo path and keeps its bytes to compare with what the server receives. signIn plays the
 * sign-in WebView: it reads the served form, submits it and returns the result to the activity, so
 * it must follow a click that started the sign-in screen. Dialog ids 13, 14, 15 and 9000 are the
 * outcomes the tests wait for.
 */
package jp.melnerex.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static jp.melnerex.host.Start.await;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.util.DisplayMetrics;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ToggleButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.file.Files;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import jp.melnerex.R;
import jp.melnerex.host.Start;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import standin.Server;

@RunWith(RobolectricTestRunner.class)
public class ShareActivityTest {
	/**
	 * The JPEG bytes exactly as written, compared later with the photo file recorded for the post.
	 */
	private byte[] _photo;

	@Before
	public void setUp() throws Exception {
		Server.ensureRunning();
		get(Debug.DOMAIN + "_standin/state"); // the first TLS handshake of a fresh run can outlast the app's 3 s user id timeout
		Context context = RuntimeEnvironment.getApplication();
		File file = new File(CameraActivity.getSnsSendPath(context));
		file.getParentFile().mkdirs();
		Bitmap bitmap = Bitmap.createBitmap(960, 1280, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.BLUE);
		try (FileOutputStream out = new FileOutputStream(file)) {
			bitmap.compress(Bitmap.CompressFormat.JPEG, 90, out);
		}
		_photo = Files.readAllBytes(file.toPath());
	}

	@Test
	public void shareToTwoSnsAfterSigningInToOne() throws Exception {
		ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class, new Intent().putExtra("share_text", "Hello パーク")).setup();
		ShareActivity share = controller.get();
		// The photo is shown scaled down to fit the display.
		Bitmap photo = ((BitmapDrawable) ((ImageView) share.findViewById(R.id.shareImageViewThumb)).getDrawable()).getBitmap();
		DisplayMetrics display = share.getResources().getDisplayMetrics();
		// The source is 960x1280, which is 3:4, so the thumb must keep width*4 equal to height*3
		// and also fit the display.
		assertTrue(photo.getWidth() <= display.widthPixels && photo.getHeight() <= display.heightPixels && photo.getWidth() * 4 == photo.getHeight() * 3);
		assertEquals("Hello パーク", ((EditText) share.findViewById(R.id.shareEditText)).getText().toString());

		// Facebook is not connected: the toggle opens the server's sign-in page.
		((ToggleButton) share.findViewById(R.id.shareBtnFacebook)).performClick();
		// Signing in as "Taro" stores that name under type 3.
		assertEquals(ShareActivity.RESULT_OK, signIn(controller, "Taro"));
		String id = PrefActivity.getUserId(share);
		assertEquals("Taro", PrefActivity.getSnsUserName(share, 3));

		// mixi was connected earlier: its toggle opens nothing.
		get(Debug.DOMAIN + "api/complete.php?id=" + id + "&sg_type=2&username=Hanako");
		PrefActivity.setSnsCheck(share, 2, true);
		((ToggleButton) share.findViewById(R.id.shareBtnMixi)).performClick();
		Start.settle(300);
		assertNull(shadowOf(share).getNextStartedActivityForResult());

		share.findViewById(R.id.shareImageButtonSend).performClick();
		// Dialog 14 follows a successful send. The last stored post must carry this user id, types
		// 2 and 3, the text and byte-identical photo data.
		assertTrue(await(() -> shown(share, 14), 10000));

		JSONArray posts = new JSONObject(get(Debug.DOMAIN + "_standin/state")).getJSONArray("posts");
		JSONObject post = posts.getJSONObject(posts.length() - 1);
		assertEquals(id, post.getString("id"));
		assertEquals("2,3", post.getString("sns"));
		assertEquals("Hello パーク", post.getString("text"));
		assertArrayEquals(_photo, Files.readAllBytes(new File(post.getString("photo")).toPath()));
	}

	@Test
	public void declinedSignInNoSelectionAndSendError() throws Exception {
		ActivityController<ShareActivity> controller = Robolectric.buildActivity(ShareActivity.class, new Intent().putExtra("share_text", "x")).setup();
		ShareActivity share = controller.get();
		ToggleButton twitter = (ToggleButton) share.findViewById(R.id.shareBtnTwitter);
		twitter.performClick();
		// With an empty name, the sign-in screen returns RESULT_CANCELED and the toggle ends
		// cleared.
		assertEquals(ShareActivity.RESULT_CANCELED, signIn(controller, ""));
		assertFalse(twitter.isChecked());

		share.findViewById(R.id.shareImageButtonSend).performClick();
		// Sending with nothing selected shows dialog 13 at once, with no server wait.
		assertTrue(shown(share, 13));
		shadowOf(share).getDialogById(13).dismiss();
		ShadowLooper.idleMainLooper();

		// Setting type 1's check flag lets the twitter toggle turn on without signing in. The
		// server is then made to answer the post path with 500, so the send ends in dialog 15.
		PrefActivity.setSnsCheck(share, 1, true);
		twitter.performClick();
		get(Debug.DOMAIN + "_standin/fail?path=/api/multi_sg_post.php&code=500");
		share.findViewById(R.id.shareImageButtonSend).performClick();
		assertTrue(await(() -> shown(share, 15), 10000));
	}

	@Test
	public void failedUserIdFetchUnchecksTheToggle() throws Exception {
		ShareActivity share = Robolectric.buildActivity(ShareActivity.class, new Intent().putExtra("share_text", "x")).setup().get();
		get(Debug.DOMAIN + "_standin/fail?path=/api/get_user_id.php&code=500");
		ToggleButton twitter = (ToggleButton) share.findViewById(R.id.shareBtnTwitter);
		twitter.performClick();
		assertTrue(await(() -> shown(share, 9000), 10000));
		assertFalse(twitter.isChecked());
	}

	/**
	 * Plays the WebView for the sign-in page the activity opened: submits the page's form with the
	 * user name, hands the resulting page to the WebView client and returns the result to
	 * the activity as it comes back. Gives the sign-in screen's result code.
	 */
	static int signIn(ActivityController<? extends Activity> controller, String name) throws Exception {
		Activity from = controller.get();
		// The sign-in screen can be started asynchronously, so this polls before taking the
		// intent.
		assertTrue(await(() -> shadowOf(from).peekNextStartedActivityForResult() != null, 10000));
		ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
		// The caller is paused and stopped while the sign-in screen is up. It is then restarted
		// and resumed around receiving the result, as behind a real screen.
		controller.pause().stop();
		SnsWebviewActivity sns = Robolectric.buildActivity(SnsWebviewActivity.class, started.intent).setup().get();
		WebView webView = (WebView) sns.findViewById(R.id.snsWebView);
		String pageUrl = shadowOf(webView).getLastLoadedUrl();
		String page = get(pageUrl);
		// Each input of the one GET form becomes a parameter in page order. Text inputs take the
		// given name and others take their value attribute, URL-encoded. For example, a text input
		// "n" and a hidden "id" with value "7" give n=Taro&id=7.
		Matcher form = Pattern.compile("<form action=\"([^\"]+)\" method=\"get\">").matcher(page);
		assertTrue(form.find());
		StringBuilder query = new StringBuilder();
		Matcher input = Pattern.compile("<input type=\"(\\w+)\" name=\"(\\w+)\"(?: value=\"([^\"]*)\")?>").matcher(page);
		while (input.find()) {
			String value = input.group(1).equals("text") ? name : input.group(3);
			query.append(query.length() == 0 ? "" : "&").append(input.group(2)).append('=').append(URLEncoder.encode(value, "UTF-8"));
		}
		// The action is resolved against the page URL, so a relative action keeps the page's host.
		String completeUrl = new URL(new URL(pageUrl), form.group(1) + "?" + query).toString();
		get(completeUrl);
		// The shadowed WebView fetches nothing, so the URL is requested directly above. loadUrl
		// and onPageFinished then drive the activity's client as a finished load would.
		webView.loadUrl(completeUrl);
		shadowOf(webView).getWebViewClient().onPageFinished(webView, completeUrl);
		// The client must finish the sign-in screen on that page, leaving a result code and intent
		// to pass back.
		assertTrue(sns.isFinishing());
		Intent result = shadowOf(sns).getResultIntent();
		controller.restart();
		shadowOf(from).receiveResult(started.intent, shadowOf(sns).getResultCode(), result);
		controller.resume();
		return shadowOf(sns).getResultCode();
	}

	/**
	 * True only if the activity has created the dialog with that id and it is showing.
	 */
	static boolean shown(Activity activity, int dialogId) {
		Dialog dialog = shadowOf(activity).getDialogById(dialogId);
		return dialog != null && dialog.isShowing();
	}

	/**
	 * Reads the whole response as UTF-8. An HTTP error status makes openStream throw, which fails
	 * the caller.
	 */
	static String get(String url) throws Exception {
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), "UTF-8");
		}
	}
}
