/*
 * Downloads the bytes for params[0] off the main thread and returns null on any exception.
 * cancel() disconnects only once doInBackground has created the connection; before that it does
 * nothing.
 */
package jp.melnerex.core;

import android.content.Context;
import android.os.AsyncTask;

public class NewsImageTask extends AsyncTask<String, Integer, byte[]> {
	private Context _context;
	private ConnectManager _connectManager = null;
	
	public NewsImageTask(Context context) {
		_context = context;
	}
	
	@Override
	protected byte[] doInBackground(String... params) {
		_connectManager = new ConnectManager(_context);
		byte [] bytes = null;
		try {
			bytes = _connectManager.connect(params[0]);
		} catch (Exception e) {
			Debug.error(e);
			bytes = null;
		}
		return bytes;
	}
	
	public void cancel() {
		if (_connectManager != null) {
			_connectManager.disconnect();
		}
	}
}
