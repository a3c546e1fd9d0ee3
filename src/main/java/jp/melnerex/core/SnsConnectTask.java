/*
 * Background task that turns an SNS type code into a connect URL. It uses the stored user id, or
 * fetches one from the server when none is stored, publishing 0 first. A failed fetch yields null,
 * and getType returns the type once doInBackground has started.
 */
package jp.melnerex.core;

import android.content.Context;
import android.os.AsyncTask;

public class SnsConnectTask extends AsyncTask<Integer, Integer, String> {
	private Context _context;
	private int _type = -1;

	public SnsConnectTask(Context context) {
		_context = context;
	}

	@Override
    protected String doInBackground(Integer... params) {
		_type = params[0];
		String userId = PrefActivity.getUserId(_context);

		Debug.log("user id = " + userId);
		if (userId == null) {
			publishProgress(0, 100);

			ConnectManager conMng = new ConnectManager(_context);
			try {
				// User IDを取得
				userId = conMng.connectGetUserId();
			} catch (Exception e) {
				Debug.error(e);
				return null;
			} finally {
				// Disconnects whether the fetch succeeds or throws.
				conMng.disconnect();
			}
		}

		return ConnectManager.getSnsConnectUrl(userId, _type);
    }

	protected int getType() {
		return _type;
	}
}
