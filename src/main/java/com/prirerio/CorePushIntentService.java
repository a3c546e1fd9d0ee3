/*
 * Turns push-service callbacks from the GCM base service into server calls and on-screen
 * notifications. On registration it saves the notification settings held by the CorePushManager
 * singleton into the "CORE_PUSH_PREFERENCE" shared preferences. It then posts the device token
 * with device, category, location and user fields as a form to the token endpoint with mode "1".
 * Unregistration posts to the same endpoint with mode "2". Each message's title, message, url and
 * push id extras are shown as a dialog activity, a status-bar notification or both, using the
 * manager's in-memory settings first and the saved preferences when those are unset, as in a fresh
 * process.
 */
package com.prirerio;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Location;
import android.util.Log;

import com.google.android.gcm.GCMBaseIntentService;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.http.HttpResponse;
import org.apache.http.NameValuePair;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Notificationを受け取るためのIntentService.(プログラマ向け)
 */
public class CorePushIntentService extends GCMBaseIntentService{
	/**
	 * One tag shared by every log call in this service.
	 */
	private static final String LOG_TAG = "COREPUSH";

	/**
	 * Extra keys read from the incoming message intent in onMessage.
	 */
	private static final String COREPUSH_DATA_TITLE = "title";
	private static final String COREPUSH_DATA_MESSAGE = "message";
	private static final String COREPUSH_DATA_URL = "url";
	private static final String COREPUSH_DATA_PUSH_ID = "push_id";

	public CorePushIntentService() {
		// The sender id is read from the singleton once, when the system creates this service, so
		// it must be set on the manager before registration starts.
		super(CorePushManager.getInstance().getSenderId());
	}

	@Override
	protected void onRegistered(Context androidContext, String registrationId) {
		Log.d(LOG_TAG, "device token (onRegistered): " + registrationId);
		//アクティビティクラス、アイコンID、表示方法を保存
		SharedPreferences s = androidContext.getSharedPreferences("CORE_PUSH_PREFERENCE",
				androidContext.MODE_PRIVATE);
		SharedPreferences.Editor e = s.edit();

		// Only values that were actually set are written. A null activity, icon 0 and style -1 are
		// the manager's unset defaults, so in those cases an earlier saved value is kept rather
		// than overwritten.
		Class<?> activity = CorePushManager.getInstance().getActivity();
		int iconResourceId = CorePushManager.getInstance().getIconResourceId();
		int notificationStyle = CorePushManager.getInstance().getNotificationStyle();
		if(activity!=null){
			e.putString("CORE_PUSH_ACTIVITY_CLASS", activity.getName());
		}
		if(iconResourceId != 0){
			e.putInt("CORE_PUSH_ICON_RESOURCE_ID", iconResourceId);
		}
		if(notificationStyle != -1){
			e.putInt("CORE_PUSH_NOTIFICATION_STYLE", notificationStyle);
		}
		// commit writes synchronously, so a message handled right after registration can already
		// read these values in onMessage.
		e.commit();
		//Tokenをサーバに登録
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		nameValuePair.add(new BasicNameValuePair("config_key", CorePushManager.getInstance().getConfigKey()));
		nameValuePair.add(new BasicNameValuePair("device_token", registrationId));
		// The device_id field is the hashed id, the raw id, or the fixed value "1" when device ids
		// are turned off; the hashed flag only matters when ids are enabled.
		if(CorePushManager.getInstance().isDeviceIdEnabled()){
			if(CorePushManager.getInstance().isHashedDeviceIdEnabled()){
				String deviceId = CorePushDeviceInfoManager.getHashedDeviceId(androidContext);
				nameValuePair.add(new BasicNameValuePair("device_id",deviceId));
			}else{
				String deviceId = CorePushDeviceInfoManager.getDeviceId(androidContext);
				nameValuePair.add(new BasicNameValuePair("device_id",deviceId));
			}
		}else{
			nameValuePair.add(new BasicNameValuePair("device_id","1"));
		}
		String categoryId = null;
		Map<String, List<String>> multiCategorytIds = CorePushManager.getInstance().getMultiCategoryIds();
		// Grouped categories take precedence over the flat list. For example {"g1": ["a","b"]} is
		// sent as the JSON text {"g1":"a,b"}.
		if(multiCategorytIds!=null && !multiCategorytIds.isEmpty()){
			categoryId = getMultiCategoryIds(multiCategorytIds);
			if(categoryId == null || categoryId.equals("")){
				categoryId = "1";
			}
		}else{
			// The flat list is comma-joined, so ["a","b","c"] is sent as "a,b,c"; a null or empty
			// list sends "1".
			List<String> categoryIds = CorePushManager.getInstance().getCategoryIds();
			if(categoryIds == null || categoryIds.size() == 0){
				categoryId = "1";
			}else{
				categoryId = getCategoryIds(categoryIds);
			}
		}
		nameValuePair.add(new BasicNameValuePair("category_id", categoryId));
		// Mode "1" marks a registration or refresh; onUnregistered sends "2" to the same endpoint.
		nameValuePair.add(new BasicNameValuePair("mode", "1"));
		nameValuePair.add(new BasicNameValuePair("last_use", CorePushDeviceInfoManager.getLastUpdatedDate()));
		nameValuePair.add(new BasicNameValuePair("device_name", CorePushDeviceInfoManager.getDeviceName()));
		nameValuePair.add(new BasicNameValuePair("os_version", CorePushDeviceInfoManager.getOSVersion()));
		// The location comes from CorePushManager.reportCurrentLocation; until a fix has arrived,
		// lat and lon are sent as "0".
		Location location = CorePushManager.getInstance().getCurrentLocation();
		if(location == null){
			nameValuePair.add(new BasicNameValuePair("lat", "0"));
			nameValuePair.add(new BasicNameValuePair("lon", "0"));
		}else{
			double lat = CorePushManager.getInstance().getCurrentLocation().getLatitude();
			double lng = CorePushManager.getInstance().getCurrentLocation().getLongitude();
			nameValuePair.add(new BasicNameValuePair("lat", String.valueOf(lat)));
			nameValuePair.add(new BasicNameValuePair("lon", String.valueOf(lng)));
		}
		String appUserId = CorePushManager.getInstance().getAppUserId();
		// A null, empty or whitespace-only user id leaves the app_user_id field out of the form
		// entirely.
		if(appUserId != null&&!appUserId.trim().equals("")){
			nameValuePair.add(new BasicNameValuePair("app_user_id", appUserId));
		}
		// A new client is made for each call, and the finally block shuts its connection manager
		// down on every exit path, including the early returns.
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			String data="";
			String uriAPI = "https://api.pushservice.example/android_token_regist.php";
			URI apiUri = new URI(uriAPI);
			HttpPost httpPost = new HttpPost(apiUri);

			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair,"UTF-8"));

			// The whole response body is buffered in memory and turned into a string with the
			// platform default charset before JSON parsing.
			HttpResponse response = httpclient.execute(httpPost);
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            response.getEntity().writeTo(byteArrayOutputStream);
            data += byteArrayOutputStream.toString();

			// A body that is not a JSON object throws here and is handled by the outer catch; a
			// missing or non-integer "status" ends the method through the inner catches.
			JSONObject jobject = new JSONObject(data);
			try{
				jobject.getInt("status");
			}catch(JSONException jsone){
				return;
			}catch(Exception etc){
				return;
			}

		} catch (Exception ex) {
			// Network, URI and parse failures are logged and not rethrown, so the registrar
			// callback always returns normally.
			Log.e(LOG_TAG, "device token registration failed", ex);
			return;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}
	}

	@Override
	protected void onUnregistered(Context androidContext, String registrationId) {
		Log.d(LOG_TAG, "device token (onUnregistered): " + registrationId);
		//Tokenをサーバから削除
		List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
		nameValuePair.add(new BasicNameValuePair("config_key", CorePushManager.getInstance().getConfigKey()));
		nameValuePair.add(new BasicNameValuePair("device_token", registrationId));
		// Unregistration sends fixed device_id and category_id values and no device, location or
		// category details; only the key, the token, mode "2" and the optional user id vary.
		nameValuePair.add(new BasicNameValuePair("device_id","1"));
		nameValuePair.add(new BasicNameValuePair("category_id","1"));
		nameValuePair.add(new BasicNameValuePair("mode","2"));
		String appUserId = CorePushManager.getInstance().getAppUserId();
		if(appUserId != null&&!appUserId.trim().equals("")){
			nameValuePair.add(new BasicNameValuePair("app_user_id", appUserId));
		}
		DefaultHttpClient httpclient = new DefaultHttpClient();
		try {
			String data="";
			String uriAPI = "https://api.pushservice.example/android_token_regist.php";
			URI apiUri = new URI(uriAPI);
			HttpPost httpPost = new HttpPost(apiUri);

			// The form body is encoded as UTF-8, as in registration.
			httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair,"UTF-8"));

			// Same post, buffer and parse sequence as in onRegistered.
			HttpResponse response = httpclient.execute(httpPost);
			ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            response.getEntity().writeTo(byteArrayOutputStream);
            data += byteArrayOutputStream.toString();

			JSONObject jobject = new JSONObject(data);
			try{
				jobject.getInt("status");
			}catch(JSONException jsone){
				return;
			}catch(Exception etc){
				return;
			}
		} catch (Exception e) {
			// Failures here end the method without a log entry.
			return;
		} finally {
			httpclient.getConnectionManager().shutdown();
		}

	}

	@Override
	protected void onMessage(Context androidContext, Intent intent) {
		// Any exception while reading settings or showing the notification is logged by the outer
		// catch and not rethrown.
		try {
			//各種データ受け取る
			String title = intent.getStringExtra(COREPUSH_DATA_TITLE);
			String message =  intent.getStringExtra(COREPUSH_DATA_MESSAGE);
			String url = intent.getStringExtra(COREPUSH_DATA_URL);
			String pushId = intent.getStringExtra(COREPUSH_DATA_PUSH_ID);

			final NotificationManager notificationManager = (NotificationManager) androidContext
					.getSystemService(Context.NOTIFICATION_SERVICE);
			//SharedPreferenceからアクティビティクラス、アイコンIDを取得
			SharedPreferences s = androidContext.getSharedPreferences("CORE_PUSH_PREFERENCE",
					androidContext.MODE_PRIVATE);
			int iconId;
			// A value set on the manager in this process wins; otherwise the one saved at
			// registration is used. The style falls back to 0, which is
			// NOTIFICATION_STYLE_STATUS_BAR.
			if(CorePushManager.getInstance().getIconResourceId() != 0){
				iconId= CorePushManager.getInstance().getIconResourceId();
			}else{
				iconId = s.getInt("CORE_PUSH_ICON_RESOURCE_ID", 0);
			}

			int notificationstyle;
			if(CorePushManager.getInstance().getNotificationStyle() != -1){
				notificationstyle= CorePushManager.getInstance().getNotificationStyle();
			}else{
				notificationstyle = s.getInt("CORE_PUSH_NOTIFICATION_STYLE", 0);
			}

			String activityName = s.getString("CORE_PUSH_ACTIVITY_CLASS", null);

			Class<?> activity = null;
			// When the manager has no activity, the saved class name is loaded by reflection. If
			// the name is missing or cannot be loaded, the exception is swallowed and activity
			// stays null.
			if(CorePushManager.getInstance().getActivity() == null){
				try {
					activity = Class.forName(activityName);
				} catch (ClassNotFoundException e) {
				} catch (Exception e){

				}
			}else{
				activity = CorePushManager.getInstance().getActivity();
			}


			//日付のデータを作る
			Date date = new Date();
			// The time of receipt in the device's default time zone, giving strings of the form
			// year-month-day hours:minutes:seconds.
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
			String dateStr = sdf.format(date);


			// Style 0 shows the status bar, 1 the dialog, and 2 both, dialog first. Any other
			// value shows nothing, but the message is still logged.
			if(notificationstyle == CorePushManager.NOTIFICATION_STYLE_STATUS_BAR){
				notificationStatusBar(androidContext,dateStr,title,message,url,pushId,notificationManager,iconId,activity);
			}else if(notificationstyle == CorePushManager.NOTIFICATION_STYLE_DIALOG){
				notificationDialog(androidContext,dateStr,title,message,url,pushId);
			}else if(notificationstyle == CorePushManager.NOTIFICATION_STYLE_DIALOG_AND_STATUS_BAR){
				notificationDialog(androidContext,dateStr,title,message,url,pushId);
				notificationStatusBar(androidContext,dateStr,title,message,url,pushId,notificationManager,iconId,activity);
			}


			Log.i(LOG_TAG,title+":"+message+":"+url);
		} catch (Exception e) {
			//ここに来るときはログのみ出力する
			Log.e(LOG_TAG, "failed to show notification", e);
		}
	}

	/**
	 * Opens CorePushDialog directly with the payload under the "cp_" keys that CorePushManager's
	 * getters read. NEW_TASK is needed to start an activity from a service context.
	 */
	private void notificationDialog(Context androidContext,String dateStr, String title, String message, String url,String pushId){
		Intent notificationIntent = new Intent(androidContext, CorePushDialog.class);
		notificationIntent.putExtra("cp_date", dateStr);
		notificationIntent.putExtra("cp_title", title);
		notificationIntent.putExtra("cp_message",message);
		notificationIntent.putExtra("cp_url", url);
		notificationIntent.putExtra("cp_push_id", pushId);
		notificationIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
		//Activity起動
		androidContext.startActivity(notificationIntent);
	}

	/**
	 * Builds a status-bar notification that opens the chosen activity with the same "cp_" extras
	 * as the dialog.
	 */
	private void notificationStatusBar(Context androidContext,String dateStr, String title, String message, String url,String pushId,NotificationManager notificationManager,int iconId,Class<?> activity){
		final Notification notification = new Notification(iconId, message, System.currentTimeMillis());
		Intent notificationIntent = new Intent(androidContext, activity);
		notificationIntent.putExtra("cp_date", dateStr);
		notificationIntent.putExtra("cp_title", title);
		notificationIntent.putExtra("cp_message",message);
		notificationIntent.putExtra("cp_url", url);
		notificationIntent.putExtra("cp_push_id", pushId);
		// With request code 0 and FLAG_UPDATE_CURRENT, a newer message rewrites the extras of the
		// single pending intent this service uses, so a tap always delivers the latest payload.
		final PendingIntent pi = PendingIntent.getActivity(androidContext, 0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT);
		notification.setLatestEventInfo(androidContext, title, message, pi);
		// The notification is removed from the status bar when tapped.
		notification.flags = Notification.FLAG_AUTO_CANCEL;
		// The fixed id 0 makes each new push replace the previous notification instead of adding
		// another.
		notificationManager.notify(0, notification);
    }

	@Override
	protected void onDeletedMessages(Context androidContext, int total) {
	}

	@Override
	public void onError(Context androidContext, String errorId) {
		// Registration errors are only logged at debug level.
		Log.d(LOG_TAG, "errorId:"+errorId);
	}

	@Override
	protected boolean onRecoverableError(Context androidContext, String errorId) {
		// The decision is left to the base class unchanged.
		return super.onRecoverableError(androidContext, errorId);
	}

	/**
	 * カテゴリID取得
	 * @param categoryIds カテゴリID配列<br/>
	 * @return カテゴリID文字列<br/>
	 */
	private String getCategoryIds(List<String>categoryIds){
		// Appends "," after each id and then drops the last character, so ["7","9"] becomes "7,9,"
		// and then "7,9". An empty list returns "", and a null entry is written as "null".
		StringBuffer sb = new StringBuffer();
		for(int i=0;i<categoryIds.size();i++){
			String categoryId = categoryIds.get(i);
			sb.append(categoryId+",");
		}
		String result = null;
		if(sb.length()>0){
			result = sb.substring(0,sb.length()-1).toString();
		}else{
			result = sb.toString();
		}
		return result;
	}

	/**
	 * 複数カテゴリID取得
	 * 
	 * @param categoryIds
	 *            カテゴリID配列<br/>
	 * @return カテゴリID文字列(JSON形式)<br/>
	 */
	private String getMultiCategoryIds(Map<String, List<String>> categoryIds) {
		// Maps each group id to its comma-joined ids, so {"area":["1","2"],"genre":["5"]} becomes
		// {"area":"1,2","genre":"5"}. An empty map gives "{}".
		Iterator<String> it = categoryIds.keySet().iterator();

		JSONObject obj = new JSONObject();
		while (it.hasNext()) {
			String categoryGroupId = it.next();
			List<String> categoryIdsList = categoryIds.get(categoryGroupId);
			String ids = getCategoryIds(categoryIdsList);
			if (ids != null) {
				try {
					obj.put(categoryGroupId, ids);
				} catch (JSONException e) {

				}
			}
		}
		return obj.toString();
	}

}
