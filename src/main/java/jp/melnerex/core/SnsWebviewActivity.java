/*
 * Web view activity for SNS authentication that reports back which SNS type it handled. A canceled
 * result carrying the type is set up front, so backing out still returns the type. When a page
 * whose URL contains complete.php finishes loading, its username query parameter decides the
 * result. A non-empty name marks the type connected, stores the name and returns OK; otherwise the
 * result is canceled. Either way the activity finishes.
 */
package jp.melnerex.core;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

/**
 * SNS連携の認証ページを表示するアクティビティ
 */
public class SnsWebviewActivity extends WebviewActivity {
	public static final String KEY_TYPE   = "type";

	private int _type;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Intent intent = getIntent();
		_type = intent.getIntExtra(KEY_TYPE, -1);

		Intent data = new Intent();
		data.putExtra(KEY_TYPE, _type);
		// Preset so that leaving without completing gives RESULT_CANCELED with the type included.
		setResult(RESULT_CANCELED, data);
	}

	@Override
	protected void onPageFinished(WebView view, String url) {
		if (view.getUrl() != null && view.getUrl().indexOf("complete.php") != -1) {
			String name = null;
			try {
				Uri uri = Uri.parse(url);
				name = uri.getQueryParameter("username");
				name = encodeAuto(name);
			} catch (Exception e) {
				Debug.error(e);
			}
			Debug.log("username = " + name);

			Intent data = new Intent();
			data.putExtra(KEY_TYPE, _type);

			if (name != null && name.length() > 0) {
				PrefActivity.setIsConnectSns(this, _type, 1);
				PrefActivity.setSnsUserName(this, _type, name);

				setResult(RESULT_OK, data);
			} else {
				setResult(RESULT_CANCELED, data);
			}

			finish();
		}
	}

	/**
	 * Tries the charsets in order and rebuilds the string from its default-encoding bytes with the
	 * first one Util.checkCharacterCode accepts. It returns the input unchanged when none matches
	 * or an exception occurs, such as a null input.
	 */
	private String encodeAuto(String str) {
		String res = null;
		String[] encodes = {"UTF-8", "SJIS", "euc-jp"};

		try {
			byte[] data = str.getBytes();

			for (int i = 0; i < encodes.length; i++) {
				if (Util.checkCharacterCode(str, encodes[i])) {
					res = new String(data, encodes[i]);
					Debug.log("name encoding = " + encodes[i] + ", name = " + res);
					break;
				}
			}
		} catch (Exception e) {
			Debug.error(e);
		}

		return res != null ? res : str;
	}

    public static void start(Activity activity, int requestCode, String url, int type) {
		Intent intent = new Intent(activity, SnsWebviewActivity.class);
		intent.setAction(Intent.ACTION_VIEW);
		intent.putExtra("url", url);
		// The key "type" is the same as KEY_TYPE, which onCreate reads.
		intent.putExtra("type", type);
		activity.startActivityForResult(intent, requestCode);
    }
}
