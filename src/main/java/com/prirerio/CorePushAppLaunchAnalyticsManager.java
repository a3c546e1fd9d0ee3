/*
 * Sends an app-launch analytics report for a push notification on a background thread and reports
 * the outcome to an optional listener. execute must be given token, config key, push id, latitude
 * and longitude in that order. doInBackground posts them, with device details, as a form to a
 * fixed endpoint and reads a JSON status. onPostExecute runs on the UI thread and, once a send
 * succeeds, records the push id in private shared preferences so later runs for the same id skip
 * the request. A spinner dialog appears only if enabled before execute, and cancelling it cancels
 * the task.
 */
package com.prirerio;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnCancelListener;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

public class CorePushAppLaunchAnalyticsManager extends AsyncTask<String, Integer, Boolean> implements OnCancelListener {

	private static final String LOG_TAG = "COREPUSH";
	/**
	 * Read only in onPreExecute, so it must be set before execute to have any effect.
	 */
	private boolean isProgressDialog = false;
	private ProgressDialog dialog;
    private Context mContext;
    private CorePushAppLaunchAnalyticsManagerListener listener;
    private String progressMessage = "読み込み中...";
    /**
     * Written in doInBackground and read in onPostExecute to key the sent flag for this push.
     */
    private String mPushId;
    
	public CorePushAppLaunchAnalyticsManager(Context context) {
		this.mContext = context;
	}
	
	public void setListener(CorePushAppLaunchAnalyticsManagerListener listener) {
		this.listener = listener;
	}
	
	public void setProgressMessage(String msg) {
		progressMessage = msg;
	}
	
	@Override
	protected void onPreExecute() {
		if (isProgressDialog) {
			dialog = new ProgressDialog(mContext);
			dialog.setMessage(progressMessage);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(true);
			// Cancelling the dialog goes to onCancel, which cancels this task, so onCancelled
			// tidies the dialog instead of onPostExecute.
			dialog.setOnCancelListener(this);
			dialog.show();
		}
	}
	
	public boolean isProgressDialog() {
		return isProgressDialog;
	}

	public void setProgressDialog(boolean isProgressDialog) {
		this.isProgressDialog = isProgressDialog;
	}

	@Override
	protected Boolean doInBackground(String... params) {
		String COREPUSH_URL = "https://api.push-analytics.example/push_analytics.php";
		// Indexes 0 through 4 must all exist; fewer arguments throw before anything is sent.
		String token = params[0];
		String config_key = params[1];
		String push_id = params[2];
		String lat = params[3];
		String lon = params[4];
		
		this.mPushId = push_id;
		
		SharedPreferences preferences = mContext.getSharedPreferences("CORE_PUSH_PREFERENCE", Context.MODE_PRIVATE);
		
		// A null or empty push id skips this check, so such launches are sent every time.
		if (push_id != null && !push_id.equals("")) {
			boolean isSend = preferences.getBoolean("COREPUSH_SEND_ID_" + this.mPushId, false);
			// Returning true here still reaches onPostExecute as success, so the listener hears
			// success without a new request.
			if (isSend) {
				return true;
			}
		}
		
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		nameValuePair.add(new BasicNameValuePair("config_type", "2"));
		if (config_key != null) nameValuePair.add(new BasicNameValuePair("config_key", config_key));
		if (token != null) nameValuePair.add(new BasicNameValuePair("device_token", token));
		if (push_id != null) nameValuePair.add(new BasicNameValuePair("push_id", push_id));
		nameValuePair.add(new BasicNameValuePair("action_key", "001"));
		// Missing coordinates are sent as "0", so lat and lon are always present.
		if (lat != null) {
			nameValuePair.add(new BasicNameValuePair("lat", lat));
		} else {
			nameValuePair.add(new BasicNameValuePair("lat", "0"));
		}
		if (lon != null) {
			nameValuePair.add(new BasicNameValuePair("lon", lon));
		} else {
			nameValuePair.add(new BasicNameValuePair("lon", "0"));
		}
		// device_id is always sent: hashed or raw when enabled, otherwise the fixed value.
		if (CorePushManager.getInstance().isDeviceIdEnabled()) {
			if (CorePushManager.getInstance().isHashedDeviceIdEnabled()) {
				String deviceId = CorePushDeviceInfoManager.getHashedDeviceId(mContext);
				nameValuePair.add(new BasicNameValuePair("device_id", deviceId));
			} else {
				String deviceId = CorePushDeviceInfoManager.getDeviceId(mContext);
				nameValuePair.add(new BasicNameValuePair("device_id", deviceId));
			}
		} else {
			nameValuePair.add(new BasicNameValuePair("device_id", "1"));
		}
		nameValuePair.add(new BasicNameValuePair("device_name", CorePushDeviceInfoManager.getDeviceName()));
		nameValuePair.add(new BasicNameValuePair("os_version", CorePushDeviceInfoManager.getOSVersion()));
		
		String jsonText = "";
		
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			URI uri = new URI(COREPUSH_URL);
			
			HttpPost httpPost = new HttpPost(uri);
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair));
			HttpResponse response = httpclient.execute(httpPost);
			response.getStatusLine().getStatusCode();
			
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			response.getEntity().writeTo(baos);
			jsonText += baos.toString();
		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} finally {
			// Runs on success and on failure, so the client's connections are always released.
			httpclient.getConnectionManager().shutdown();
		}

		try {
			JSONObject obj = new JSONObject(jsonText);
			// A missing status key also throws JSONException and counts as failure; only a status
			// equal to "0", ignoring case, is success.
			String status = obj.getString("status");
			
			if (status.equalsIgnoreCase("0")) {
				return true;
			} else {
				return false;
			}
		} catch (JSONException e) {
			return false;
		}
	}
	
	@Override
	protected void onPostExecute(Boolean status) {
		if (this.dialog != null && this.dialog.isShowing()) {
			// Dismissing can throw if the dialog's window is gone; the error is ignored so the
			// listener is still called.
			try {
				this.dialog.dismiss();
			} catch (Exception e) {
			
			}
		}
		if (status) {
			SharedPreferences preferences = mContext.getSharedPreferences("CORE_PUSH_PREFERENCE", Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = preferences.edit();
			
			// The flag is written only after a success, so a failed send is retried on the next
			// run with the same id.
			if (this.mPushId != null && !this.mPushId.equals("")) {
				boolean isSend = preferences.getBoolean("COREPUSH_SEND_ID_" + this.mPushId, false);
				if (!isSend) {
					editor.putBoolean("COREPUSH_SEND_ID_" + this.mPushId, true);
					editor.commit();
				}
			}
			
			if (this.listener != null) this.listener.appLaunchAnalyticsManagerSuccess();
		} else {
			if (this.listener != null) this.listener.appLaunchAnalyticsManagerFail();
		}
	}
	
	@Override
	protected void onCancelled() {
		// Runs instead of onPostExecute after cancel, so no listener callback fires on
		// cancellation.
		if (this.dialog != null && this.dialog.isShowing()) {
			try {
				this.dialog.dismiss();
			} catch (Exception e) {
			
			}
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		cancel(true);
	}

}
