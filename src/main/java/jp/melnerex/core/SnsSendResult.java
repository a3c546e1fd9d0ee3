/*
 * Holder for a send outcome: the server status, -1 until set, and the parsed JSON response, null
 * until set.
 */
package jp.melnerex.core;

import org.json.JSONObject;

public class SnsSendResult {
	private int _status = -1;
	private JSONObject _json = null;

	public void setStatus(int status) {
		_status = status;
	}

	public int getStatus() {
		return _status;
	}

	public void setJson(JSONObject json) {
		_json = json;
	}

	public JSONObject getJson() {
		return _json;
	}
}
