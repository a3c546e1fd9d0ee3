/*
 * Holds the push configuration in one process-wide instance and exposes the calls an app makes:
 * starting and removing registration with the GCM registrar, reading the "cp_" extras that
 * CorePushIntentService puts on notification intents, and reporting location. The service reads
 * these fields when a token is registered and when a message arrives, so they must be set before
 * registToken, and the sender id before the service is first created. reportCurrentLocation asks
 * the best enabled provider for fixes, stores each one and re-posts the registration form to the
 * token endpoint with it.
 */
package com.prirerio;

import android.content.Context;
import android.content.Intent;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Bundle;

import com.google.android.gcm.GCMRegistrar;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.util.ArrayList;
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
 * CorePushの設定を行うためのクラス。
 */
public class CorePushManager {
	/**
	 * The single shared instance, created on the first getInstance call.
	 */
	static CorePushManager instance_;

	private String configKey = null;
	private String senderId = null;
	private Class<?> activity = null;
	private String appUserId = null;
	private List<String>categoryIds = null;
	private Map<String,List<String>>multiCategoryIds = null;

	/**
	 * Both flags default to false; the hashed flag is consulted only when isDeviceIdEnabled is
	 * true.
	 */
	private boolean isDeviceIdEnabled;
	private boolean isHashedDeviceIdEnabled;

	/**
	 * 0 means unset; the service then falls back to the icon id saved in preferences.
	 */
	private int iconResourceId;
	/**
	 * -1 means unset. It cannot be left at the int default 0, because 0 is
	 * NOTIFICATION_STYLE_STATUS_BAR.
	 */
	private int notificationStyle = -1;

	private LocationManager locationManager;
	/**
	 * The last fix stored by the listener in reportCurrentLocation; while it is null, registration
	 * sends lat and lon as "0".
	 */
	private Location currentLocation;

	/**
	 * The service's onMessage compares against these values; style 2 shows the dialog and then the
	 * status-bar notification.
	 */
	public final static int NOTIFICATION_STYLE_STATUS_BAR = 0;
	public final static int NOTIFICATION_STYLE_DIALOG = 1;
	public final static int NOTIFICATION_STYLE_DIALOG_AND_STATUS_BAR = 2;


	private CorePushManager() {
		//何もしない
	}

	/**
	 * @return CorePushManagerのインスタンスを返す。<br>
	 */
	public static CorePushManager getInstance() {
		if (instance_ == null) {
			instance_ = new CorePushManager();
		}
		return instance_;
	}

	/**
	 * @param configKey
	 *            ConfigKeyをセットする<br>
	 */
	public void setConfigKey(String configKey) {
		this.configKey = configKey;
	}

	/**
	 * @return ConfigKeyを取得する<br>
	 */
	public String getConfigKey() {
		return configKey;
	}

	/**
	 * @param senderId
	 *            senderId(GoogleProjectId)をセットする<br>
	 */
	public void setSenderId(String senderId) {
		this.senderId = senderId;
	}

	/**
	 * @return senderId(GoogleProjectId)を取得する<br>
	 */
	public String getSenderId() {
		return senderId;
	}

	/**
	 * @param appUserId
	 *            アプリ内ユーザIDをセットする<br>
	 */
	public void setAppUserId(String appUserId) {
		this.appUserId = appUserId;
	}

	/**
	 * @return アプリ内ユーザID取得する<br>
	 */
	public String getAppUserId() {
		return appUserId;
	}

	/**
	 * @return デバイスID取得する(true:取得まま/false:取得しない)<br>
	 */
	public boolean isDeviceIdEnabled() {
		return isDeviceIdEnabled;
	}

	/**
	 * @param isDeviceIdEnabled
	 *            デバイスIDをセットする(true:取得まま/false:取得しない)<br>
	 *            デフォルトfalse:<br>
	 */
	public void setDeviceIdEnabled(boolean isDeviceIdEnabled) {
		this.isDeviceIdEnabled = isDeviceIdEnabled;
	}

	/**
	 * @return ハッシュ化されたデバイスID取得する(true:取得まま/false:取得しない)<br>
	 */
	public boolean isHashedDeviceIdEnabled() {
		return isHashedDeviceIdEnabled;
	}

	/**
	 * @param isHashedDeviceIdEnabled
	 *            ハッシュ化されたのデバイスIDをセットする(true:取得まま/false:取得しない)<br>
	 *            デフォルトfalse:<br>
	 */
	public void setHashedDeviceIdEnabled(boolean isHashedDeviceIdEnabled) {
		this.isHashedDeviceIdEnabled = isHashedDeviceIdEnabled;
	}

	/**
	 * @param categoryIds
	 *            カテゴリーIDをセットする<br>
	 */
	public void setCategoryIds(List<String>categoryIds){
		this.categoryIds = categoryIds;
	}

	/**
	 * @return カテゴリーID取得する<br>
	 */
	public List<String> getCategoryIds() {
		return categoryIds;
	}

	/**
	 * @param multiCategoryIds
	 *            複数カテゴリーIDをセットする<br>
	 */
	public void setMultiCategoryIds(Map<String, List<String>> multiCategoryIds) {
		this.multiCategoryIds = multiCategoryIds;
	}

	/**
	 * @return 複数カテゴリーID取得する<br>
	 */
	public Map<String, List<String>> getMultiCategoryIds() {
		return multiCategoryIds;
	}

	/**
	 * @param activity
	 *            通知から起動するActivityのクラスをセットする<br>
	 */
	public void setActivity(Class<?> activity) {
		this.activity = activity;
	}

	/**
	 * @return 通知から起動するActivityのクラスを取得する<br>
	 */
	public Class<?> getActivity() {
		return activity;
	}

	/**
	 * @param iconResourceId
	 *            タスクバーに挿すアイコンをセットする<br>
	 */
	public void setIconResourceId(int iconResourceId) {
		this.iconResourceId = iconResourceId;
	}

	/**
	 * @return タスクバーに挿すアイコンを取得する<br>
	 */
	public int getIconResourceId() {
		return iconResourceId;
	}

	/**
	 * @param notificationStyle
	 *            Notificationの表示方法をセットする<br>
	 */
	public void setNotificationStyle(int notificationStyle) {
		this.notificationStyle = notificationStyle;
	}

	/**
	 * @return Notificationの表示方法を取得する<br>
	 */
	public int getNotificationStyle() {
		return notificationStyle;
	}

	/**
	 * Tokenを登録する<br>
	 *
	 * @param androidContext currentActivity
	 *            <br>
	 */
	public void registToken(Context androidContext){
		// The code treats an empty id as "not registered", so register is called only in that
		// case. The token reaches the server later, in the service's onRegistered. An existing id
		// is not re-sent by this method.
		String registrationId = GCMRegistrar.getRegistrationId(androidContext);

		if (registrationId.equals("")) {
			GCMRegistrar.register(androidContext, senderId);
		}
	}


    /**
     * Tokenを削除する<br>
     * @param androidContext currentActivity<br>
     */
    public void removeToken(Context androidContext){
    	// Unregisters only when an id is stored; the server-side delete happens in the service's
    	// onUnregistered.
    	if (GCMRegistrar.isRegistered(androidContext)){
    		GCMRegistrar.unregister(androidContext);
    	}
    }


	/**
	 * 通知の日付を取得する<br>
	 */
   	public String getDate(Intent notificationIntent){
   		// Each getter reads one of the "cp_" extras set by the service on both the dialog and the
   		// status-bar intents. It returns null when the intent lacks that extra.
   		String  date= notificationIntent.getStringExtra("cp_date");
   		return date;
   	}

	/**
	 * 通知のtitleを取得する<br>
	 */
   	public String getTitle(Intent notificationIntent){
   		String  title= notificationIntent.getStringExtra("cp_title");
   		return title;
   	}

	/**
	 * 通知のmessageを取得する<br>
	 */
   	public String getMessage(Intent notificationIntent){
   		String  message = notificationIntent.getStringExtra("cp_message");
   		return message ;
   	}

	/**
	 * 通知のURLを取得する<br>
	 */
   	public String getUrl(Intent notificationIntent){
   		String  url = notificationIntent.getStringExtra("cp_url");
   		return url;
   	}

	/**
	 * 通知のpushIdを取得する<br>
	 */
   	public String getPushId(Intent notificationIntent){
   		String  pushId = notificationIntent.getStringExtra("cp_push_id");
   		return pushId;
   	}

   	/**
   	 * TokenIdを取得する<br>
   	 */
	public String getToken(Context androidContext) {
		// An empty string here means no registration id is stored yet.
		String registrationId = GCMRegistrar.getRegistrationId(androidContext);
		return registrationId;
	}

	/**
	 * 現在の位置情報を取得します<br>
	 */
	public void reportCurrentLocation(Context context){
		Criteria cri = new Criteria();
		locationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
		// Default Criteria with enabledOnly set to true choose among the providers that are
		// currently enabled.
		final String bestProvider = locationManager.getBestProvider(cri, true);
		// A final copy, so the anonymous listener can read the context when a fix arrives.
		final Context curcontext = context;

		LocationListener locationListener = new LocationListener() {
			public void onLocationChanged(Location location) {
				// Each fix is stored first, then sent with the same fields and mode "1" as
				// registration, using the currently stored token.
				currentLocation= location;

				List<NameValuePair> nameValuePair = new ArrayList<NameValuePair>();
				nameValuePair.add(new BasicNameValuePair("config_key", CorePushManager.getInstance().getConfigKey()));
				nameValuePair.add(new BasicNameValuePair("device_token", CorePushManager.getInstance().getToken(curcontext)));
				if(CorePushManager.getInstance().isDeviceIdEnabled()){
					if(CorePushManager.getInstance().isHashedDeviceIdEnabled()){
						String deviceId = CorePushDeviceInfoManager.getHashedDeviceId(curcontext);
						nameValuePair.add(new BasicNameValuePair("device_id",deviceId));
					}else{
						String deviceId = CorePushDeviceInfoManager.getDeviceId(curcontext);
						nameValuePair.add(new BasicNameValuePair("device_id",deviceId));
					}
				}else{
					nameValuePair.add(new BasicNameValuePair("device_id","1"));
				}
				String categoryId = null;
				// Only the flat category list is sent from here; grouped categories from
				// getMultiCategoryIds are not consulted.
				List<String> categoryIds = CorePushManager.getInstance().getCategoryIds();
				if(categoryIds == null || categoryIds.size() == 0){
					categoryId = "1";
				}else{
					categoryId = getCategoryIds(categoryIds);
				}
				nameValuePair.add(new BasicNameValuePair("category_id",categoryId));
				nameValuePair.add(new BasicNameValuePair("mode", "1"));
				nameValuePair.add(new BasicNameValuePair("last_use", CorePushDeviceInfoManager.getLastUpdatedDate()));
				nameValuePair.add(new BasicNameValuePair("device_name", CorePushDeviceInfoManager.getDeviceName()));
				nameValuePair.add(new BasicNameValuePair("os_version", CorePushDeviceInfoManager.getOSVersion()));
				// currentLocation was just set from the callback's argument, so "0" is sent only
				// if that argument was null.
				if(currentLocation == null){
					nameValuePair.add(new BasicNameValuePair("lat", "0"));
					nameValuePair.add(new BasicNameValuePair("lon", "0"));
				}else{
					double lat = CorePushManager.getInstance().getCurrentLocation().getLatitude();
					double lng = CorePushManager.getInstance().getCurrentLocation().getLongitude();

					nameValuePair.add(new BasicNameValuePair("lat", String.valueOf(lat)));
					nameValuePair.add(new BasicNameValuePair("lon", String.valueOf(lng)));
				}
				String appUserId = CorePushManager.getInstance().getAppUserId();
				if(appUserId != null&&!appUserId.trim().equals("")){
					nameValuePair.add(new BasicNameValuePair("app_user_id", appUserId));
				}
				// A new client per post; finally shuts it down on every path.
				DefaultHttpClient httpclient = new DefaultHttpClient();
				try {
					String data="";
					String uriAPI = "https://api.pushservice.example/android_token_regist.php";
					URI apiUri = new URI(uriAPI);
					HttpPost httpPost = new HttpPost(apiUri);

					// The form body is encoded as UTF-8, as in registration.
					httpPost.setEntity(new UrlEncodedFormEntity(nameValuePair,"UTF-8"));

					HttpResponse response = httpclient.execute(httpPost);
					ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
		            response.getEntity().writeTo(byteArrayOutputStream);
		            data += byteArrayOutputStream.toString();

		            JSONObject jobject = new JSONObject(data);
					try{
						// A missing or non-integer "status" returns before updates are removed.
						// Other exceptions from this read are swallowed and fall through to the
						// removal.
						jobject.getInt("status");
					}catch(JSONException jsone){
						return;
					}catch(Exception e){
					}
				} catch (Exception e) {
					return;
				} finally {
					httpclient.getConnectionManager().shutdown();
				}
				// Updates are removed only when the post completes. The earlier returns leave the
				// listener registered, so a later fix triggers another post.
				if(locationManager != null){
					locationManager.removeUpdates(this);
				}

			}
			public void onProviderDisabled(String provider) {}
			public void onProviderEnabled(String provider) {}
			public void onStatusChanged(String provider,
					int status, Bundle extras) {
			}
		};
		// With no enabled provider, nothing is requested and currentLocation keeps its previous
		// value.
		if (bestProvider == null) {
			return;
		}
		// Per the platform API, these arguments ask for updates at most every 5000 ms and after at
		// least 10 metres of movement.
		locationManager.requestLocationUpdates(bestProvider, 5000, 10, locationListener);
	}

	public Location getCurrentLocation(){
		return currentLocation;
	}

	/**
	 * カテゴリID取得
	 *
	 * @param categoryIds
	 *            カテゴリID配列<br/>
	 * @return カテゴリID文字列<br/>
	 */
	private String getCategoryIds(List<String> categoryIds) {
		// Joins the ids the same way as the service, so ["3","4"] becomes "3,4" and an empty list
		// gives "".
		StringBuffer sb = new StringBuffer();
		for (int i = 0; i < categoryIds.size(); i++) {
			String categoryId = categoryIds.get(i);
			sb.append(categoryId + ",");
		}
		String result = null;
		if (sb.length() > 0) {
			result = sb.substring(0, sb.length() - 1).toString();
		} else {
			result = sb.toString();
		}
		return result;
	}
}
