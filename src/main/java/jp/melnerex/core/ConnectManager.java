/*
 * Wraps the app's HTTP calls to its server and parses the JSON replies into app objects. The
 * connect overloads all lead to one method that issues a GET, or a POST when a body is given, and
 * returns the raw bytes. The boot, news, user-id and social-graph methods build a URL from
 * Debug.DOMAIN, call connect, and hand the text to the static analyze methods. Parsed results are
 * written into PrefActivity, or into local files once parsing has succeeded. An instance holds one
 * connection in _connection, so it runs only one request at a time.
 */
package jp.melnerex.core;

import android.content.Context;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ConnectManager {

	/**
	 * Numeric service ids. They are sent as sg_type in the connect URL and used as PrefActivity
	 * keys.
	 */
	public final static int SNS_TYPE_TWITTER	= 1;
	public final static int SNS_TYPE_MIXI		= 2;
	public final static int SNS_TYPE_FACEBOOK	= 3;

	public final static int STATUS_OK = 0;

	public final static String LOCAL_FILENAME_CONFIG	= "config.json";
	public final static String LOCAL_FILENAME_NEWS		= "news_list.json";

	public final static String JSON_KEY_STATUS = "status";
	public final static String JSON_KEY_SNS_STATUS_FACEBOOK = "fb_status";
	public final static String JSON_KEY_SNS_STATUS_TWITTER = "tw_status";
	public final static String JSON_KEY_SNS_STATUS_MIXI = "mx_status";

	private final static String PATH_GET_USER_ID 	= "api/get_user_id.php";
	private final static String PATH_CONFIG 		= "share/config.json";
	private final static String PATH_NEWS_LIST 		= "share/news_list.json";
	private final static String PATH_SNS_CONNECT 	= "api/auth_connection.php";
	public final static String PATH_SNS_SEND 		= "api/sg_post.php";
	public final static String PATH_SNS_SEND_MULTI 	= "api/multi_sg_post.php";
	private final static String PATH_SNS_STATE 		= "api/verify_socialgraph_connection.php";

	private final static String JSON_KEY_USER_ID = "user_id";
	private final static String JSON_KEY_VERSION = "version_android";
	private final static String JSON_KEY_LATEST_NEWS_ID = "latest_news_id";
	private final static String JSON_KEY_LATEST_NEWS_TITLE = "latest_news_title";

	private final static String JSON_KEY_SPOT = "spots";
	private final static String JSON_KEY_SPOT_ID = "id";
	private final static String JSON_KEY_SPOT_STATU = "status";
	private final static String JSON_KEY_SPOT_SUPPORTEDVERSION = "supported_version_android";
	private final static String JSON_KEY_SPOT_MAP_X = "map_x";
	private final static String JSON_KEY_SPOT_MAP_Y = "map_y";
	private final static String JSON_KEY_SPOT_MAP_DX = "map_dx";
	private final static String JSON_KEY_SPOT_MAP_DY = "map_dy";
			
	private final static String JSON_KEY_LOCATIONS = "locs";
	private final static String JSON_KEY_LOCATION_LAT = "lat";
	private final static String JSON_KEY_LOCATION_LNG = "lon";
	private final static String JSON_KEY_LOCATION_DISTANCE = "distance";
	
	private final static String JSON_KEY_EFFECT_INFOS = "updatable_effect_versions";
	private final static String JSON_KEY_EFFECT_INFO_ID = "id";
	private final static String JSON_KEY_EFFECT_INFO_VERSION = "version";

	private final static String JSON_KEY_CAN_PARK_EFFECT = "can_park_effect";

	private final static String JSON_KEY_NEWS_STATUS = "status";
	private final static String JSON_KEY_NEWS_ID = "id";
	private final static String JSON_KEY_NEWS_TITLE = "title";
	private final static String JSON_KEY_NEWS_TYPE = "type";
	private final static String JSON_KEY_NEWS_TEXT = "text";
	private final static String JSON_KEY_NEWS_DATE = "date";
	private final static String JSON_KEY_NEWS_URL = "url";
	private final static String JSON_KEY_NEWS_IMAGE_URL = "image_url";

	private final static String JSON_KEY_SNS_DETAIL_ISCONNECT = "is_connect";
	private final static String JSON_KEY_SNS_DETAIL_NAME = "sg_name";
	
	private final static String JSON_KEY_SNS_TYPE_TWITTER   = "twitter";
	private final static String JSON_KEY_SNS_TYPE_FACEBOOK  = "facebook";
	private final static String JSON_KEY_SNS_TYPE_MIXI      = "mixi";
	
	/**
	 * Applies to both the read and connect timeouts of the boot-time requests, in milliseconds.
	 */
	private final static int TIMEOUT_FOR_BOOT = 3000;
	public final static int READ_TIMEOUT = 60000;
	public final static int CONNECT_TIMEOUT = 60000;

	private Context _context;
	/**
	 * The connection in flight. It is shared by every call on this instance, so a disconnect()
	 * from elsewhere aborts the current request.
	 */
	private HttpURLConnection _connection = null;
	
	public ConnectManager(Context context) {
		_context = context;
	}

	/**
	 * Uses the short boot timeout. Exceptions from the network or JSON parse reach the caller,
	 * while a non-OK status returns null and leaves the stored id untouched.
	 */
	public String connectGetUserId() throws Exception {

		String userId = null;
		try {
			String url = Debug.DOMAIN + PATH_GET_USER_ID;
			byte[] ret = connect(url, TIMEOUT_FOR_BOOT);
			JSONObject jsonObj = new JSONObject(new String(ret));

			if (jsonObj.getInt(JSON_KEY_STATUS) == STATUS_OK) {
				userId = jsonObj.getString(JSON_KEY_USER_ID);
				Debug.log("user id = " + userId);
                PrefActivity.setUserId(_context, userId);
			}
		} catch (Exception e) {
			throw e;
		}

		return userId;
	}

	public static String getSnsConnectUrl(String userId, int snsType) {
		// userId is appended without URL encoding, so it must already be URL-safe.
		return Debug.DOMAIN + PATH_SNS_CONNECT + "?id=" + userId + "&sg_type=" + snsType; 
	}
	
	/**
	 * 起動時Config.jsonの取得
	 * @param context
	 * @return
	 */
	public BootStatus connectConfig(Context context) {
		// Stays null when the download or parse fails; errors are only logged.
		BootStatus bootStatus = null;
		try {
			String url = Debug.DOMAIN + PATH_CONFIG;
			byte[] ret = connect(url, TIMEOUT_FOR_BOOT);
			String jsonStr = new String(ret);
			bootStatus = analyzeConfig(context, jsonStr);
			
			//　設定ファイルをローカルに保存
			Util.writeFile2Local(context, ret, LOCAL_FILENAME_CONFIG);
		} catch (Exception e) {
			Debug.error(e);
		}
		return bootStatus;
	}
	
	/**
	 * ニュースの取得
	 * @param context
	 * @return
	 */
	public ArrayList<NewsItem> connectNewsList(Context context) {
		// Null on any failure, but an empty list when every item was skipped or had status 0.
		ArrayList<NewsItem> newsList = null;
		try {
			String url = Debug.DOMAIN + PATH_NEWS_LIST;
			byte[] ret = connect(url, TIMEOUT_FOR_BOOT);
			String jsonStr = new String(ret);
			newsList = analyzeNewsList(_context, jsonStr);
			
			//　ニュースリストをローカルに保存
			Util.writeFile2Local(context, ret, LOCAL_FILENAME_NEWS);
		} catch (Exception e) {
			Debug.error(e);
		}
		return newsList;
	}

	/**
	 * ソーシャルグラフ　接続ステータス判定
	 * @param userId
	 */
	public void connectSnsStatus(String userId) {
		try {
			String url = Debug.DOMAIN  + PATH_SNS_STATE + "?id=" + userId;
			// Uses the default 60-second timeouts, not the boot timeout.
			byte[] ret = connect(url);
			JSONObject  json = new JSONObject(new String(ret));
			if ( json.getInt(JSON_KEY_STATUS) == STATUS_OK) {
				// All three service objects are read up front. If any is missing, a JSONException
				// is thrown before any preference changes.
				int isConnectTwitter = json.getJSONObject(JSON_KEY_SNS_TYPE_TWITTER).getInt(JSON_KEY_SNS_DETAIL_ISCONNECT);
				int isConnectMixi = json.getJSONObject(JSON_KEY_SNS_TYPE_MIXI).getInt(JSON_KEY_SNS_DETAIL_ISCONNECT);
				int isConnectFacebok = json.getJSONObject(JSON_KEY_SNS_TYPE_FACEBOOK).getInt(JSON_KEY_SNS_DETAIL_ISCONNECT);
				// These three arrays are parallel by index (Facebook, mixi, Twitter), so their
				// order must match.
				int[] socialGraphTypes = {SNS_TYPE_FACEBOOK, SNS_TYPE_MIXI, SNS_TYPE_TWITTER};
				String[] socialGraphKeys = {JSON_KEY_SNS_TYPE_FACEBOOK, JSON_KEY_SNS_TYPE_MIXI, JSON_KEY_SNS_TYPE_TWITTER};
				int[] connectStatus = {isConnectFacebok, isConnectMixi, isConnectTwitter};
				for (int i = 0; i < socialGraphTypes.length; i++) {
					// Only services the preferences already mark as connected (1) are rechecked;
					// others are never switched on here.
					if (PrefActivity.isConnectSns(_context, socialGraphTypes[i]) == 1) {
						if (connectStatus[i] == 1 && !json.getJSONObject(socialGraphKeys[i]).isNull(JSON_KEY_SNS_DETAIL_NAME)) {
							String snsUserName = json.getJSONObject(socialGraphKeys[i]).getString(JSON_KEY_SNS_DETAIL_NAME);
							//　接続先アカウント名を保持する
							PrefActivity.setSnsUserName(_context, socialGraphTypes[i], snsUserName);
							Debug.log("connectSnsStatus [" + socialGraphKeys[i] + "] connect " + snsUserName);
						} else {
							PrefActivity.setIsConnectSns(_context, socialGraphTypes[i], 0);
							PrefActivity.setSnsCheck(_context, socialGraphTypes[i], false);
							PrefActivity.setSnsUserName(_context, socialGraphTypes[i], "");
							Debug.log("connectSnsStatus [" + socialGraphKeys[i] + "] no connect");
						}
					}
				}
			}
			
		} catch (Exception e) {
			Debug.error(e);
		}
	}
      
	/**
	 * ニュースの解析
	 * @param json
	 * @return
	 * @throws Exception
	 */
	
	public static ArrayList<NewsItem> analyzeNewsList(Context context, String json) throws Exception {
		// The top-level object maps news ids to news objects. Any other key is skipped, not
		// failed.
		JSONObject allnews = new JSONObject(json);
		JSONArray newsNames = allnews.names();
		ArrayList<NewsItem> result = new ArrayList<NewsItem>();
		for (int index = 0, len = newsNames.length(); index < len; index++) {
			String key = newsNames.getString(index);
			try {
				// A NumberFormatException from either this key check or the id field skips that
				// entry. Any JSONException from missing fields aborts the whole parse.
				Integer.parseInt(key); // this line is just for checking key
										// type (may throw exception).
				JSONObject news = allnews.getJSONObject(key);
				int id = Integer.parseInt(news.getString(JSON_KEY_NEWS_ID));
				NewsItem item = analyzeNews(context, id, news);
				// Status 0 hides an item. A missing status defaults to 1 and is kept.
				if (item.getStatus() != 0) {
					result.add(item);
				}
			} catch (NumberFormatException e) {
				Debug.error(e);
			}
		}

		return result;
	}

	private static NewsItem analyzeNews(Context context, int id, JSONObject news) throws Exception {
		// Every field except status is required, and type must be a numeric string. Example:
		// "type":"2" gives 2, while "type":"x" throws NumberFormatException and the caller skips
		// the item.
		String title = news.getString(JSON_KEY_NEWS_TITLE);
		int type = Integer.parseInt(news.getString(JSON_KEY_NEWS_TYPE));
		String date = news.getString(JSON_KEY_NEWS_DATE);
		String text = news.getString(JSON_KEY_NEWS_TEXT);
		String url = news.getString(JSON_KEY_NEWS_URL);
		String urlImage = news.getString(JSON_KEY_NEWS_IMAGE_URL);

		int status = 1;
		if (!news.isNull(JSON_KEY_NEWS_STATUS)) {
			status = Integer.parseInt(news.getString(JSON_KEY_NEWS_STATUS));
		} 
		
		NewsItem item = new NewsItem(id, title, type, text, date, url, urlImage, status);
		return item;
	}

	/**
	 * 起動時設定情報の解析
	 * @param json
	 * @return
	 * @throws Exception
	 */
	public static BootStatus analyzeConfig(Context context, String json) throws Exception {
		// version, latest news id and latest title are required. The news id must be a numeric
		// string, and can_park_effect defaults to 0 when absent or null.
		JSONObject config = new JSONObject(json);
		
		BootStatus result = new BootStatus(
				config.getString(JSON_KEY_VERSION),
				Integer.parseInt(config.getString(JSON_KEY_LATEST_NEWS_ID)),
				config.getString(JSON_KEY_LATEST_NEWS_TITLE),
				config.isNull(JSON_KEY_CAN_PARK_EFFECT) ? 0 : config.getInt(JSON_KEY_CAN_PARK_EFFECT));
		
		if (!config.isNull(JSON_KEY_SPOT)) {
			JSONArray config_spots = config.getJSONArray(JSON_KEY_SPOT);
			int nSpot = config_spots.length();
			Debug.log("anly spot num = " + nSpot);
			for (int spotNum = 0; spotNum < nSpot; spotNum++) {
				JSONObject config_spot = config_spots.getJSONObject(spotNum);
				
				String id = config_spot.getString(JSON_KEY_SPOT_ID);
				
				int status = Integer.parseInt(config_spot.getString(JSON_KEY_SPOT_STATU));
				String supportVersion = config_spot.getString(JSON_KEY_SPOT_SUPPORTEDVERSION);
				
				// -10000 は座標未設定を表す
				float x = -10000.0F;
				float y = -10000.0F;
				if (!config_spot.isNull(JSON_KEY_SPOT_MAP_X)) {
					// Each map value must be a JSON string. A bare JSON number fails the cast with
					// a ClassCastException, which aborts the whole parse.
					x = Float.parseFloat((String)config_spot.get(JSON_KEY_SPOT_MAP_X));
				} 
				if (!config_spot.isNull(JSON_KEY_SPOT_MAP_Y)) {
					y = Float.parseFloat((String)config_spot.get(JSON_KEY_SPOT_MAP_Y));
				} 
				float directX = -10000.0F;
				float directY = -10000.0F;
				if (!config_spot.isNull(JSON_KEY_SPOT_MAP_DX)) {
					directX = Float.parseFloat((String)config_spot.get(JSON_KEY_SPOT_MAP_DX));
				} 
				if (!config_spot.isNull(JSON_KEY_SPOT_MAP_DY)) {
					directY = Float.parseFloat((String)config_spot.get(JSON_KEY_SPOT_MAP_DY));
				} 
				// The local effect check overrides the server: a spot whose effect type is
				// disabled gets status -1 whatever the config said.
				if (!checkSpotEnabled(id)) {
					status = -1;
				}
				Spot spot = new Spot(id, status, supportVersion);
				spot.setMapXY(x, y, directX, directY);
				Debug.log("anly spot[" + spotNum + "] id = " + id);
				Debug.log("anly spot[" + spotNum + "] status = " + status);
				Debug.log("anly spot[" + spotNum + "] map x = " + x);
				Debug.log("anly spot[" + spotNum + "] map y = " + y);

				if (!config_spot.isNull(JSON_KEY_LOCATIONS)) {
					JSONArray config_locations = config_spot.getJSONArray(JSON_KEY_LOCATIONS);
					for (int locNum = 0, lLen = config_locations.length(); locNum < lLen; ++locNum) {
						JSONObject config_loc = config_locations.getJSONObject(locNum);

						SpotLocation loc = analyzeSpotLocation(config_loc);
						spot.addSpotLocation(loc);
					}
				}
				result.addSpot(spot);
			}
		}
		
		// Each entry needs a string id and an integer version. setEffectVersion stores them on the
		// result by id.
		if (!config.isNull(JSON_KEY_EFFECT_INFOS)) {
			JSONArray config_effect_infos = config.getJSONArray(JSON_KEY_EFFECT_INFOS);
			for (int effectInfoNum = 0, elen = config_effect_infos.length(); effectInfoNum < elen; ++effectInfoNum) {
				JSONObject config_effect_info = (JSONObject)config_effect_infos.get(effectInfoNum);
				
				String effect_id = config_effect_info.getString(JSON_KEY_EFFECT_INFO_ID);
				int effect_version = config_effect_info.getInt(JSON_KEY_EFFECT_INFO_VERSION);
				result.setEffectVersion(effect_id, effect_version);
			}
		}

		return result;
	}
	
	/**
	 * Maps the spot id to an effect type through MapSpots, then asks EffectType whether that type
	 * is enabled.
	 */
	private static boolean checkSpotEnabled(String spotId) {
		int effectType = MapSpots.spotId2EffectType(spotId);
		return EffectType.checkSpotEnabled(effectType);
	}
	
	/**
	 * Returns def for a missing or null key. Otherwise it turns each literal two-character
	 * backslash-n into a real newline: "a\\nb" becomes "a", a line break, and "b".
	 */
	private static String getString(JSONObject json, String key, String def) throws JSONException {
		if (json.isNull(key)) {
			return def;
		} else {
			return json.getString(key).replace("\\n", "\n");
		}
	}
	
	private static SpotLocation analyzeSpotLocation(JSONObject json) throws Exception {
		// getString also accepts JSON numbers, so numeric or string lat, lon and distance both
		// parse. Values are narrowed to float.
		float loc_lat = Float.parseFloat(json.getString(JSON_KEY_LOCATION_LAT));
		float loc_lng = Float.parseFloat(json.getString(JSON_KEY_LOCATION_LNG));
		float loc_distance = Float.parseFloat(json.getString(JSON_KEY_LOCATION_DISTANCE));
		
		SpotLocation loc = new SpotLocation(loc_lat, loc_lng, loc_distance);
		return loc;
	}
	
	/**
	 * Safe to call repeatedly; it clears the field so the next connect opens a fresh connection.
	 */
	public void disconnect() {
		if (_connection != null) {
			_connection.disconnect();
			_connection = null;
		}
	}

	public byte[] connect(String url) throws Exception {
		return connect(url, null, null, READ_TIMEOUT, CONNECT_TIMEOUT);
	}
	
	/**
	 * One value is used for both the read and connect timeouts.
	 */
	public byte[] connect(String url, int timeout) throws Exception {
		return connect(url, null, null, timeout, timeout);
	}
	public byte[] connect(String url, byte[] postData, String contentType, int timeout) throws Exception {
		return connect(url, postData, contentType, timeout, timeout);
	}
	
	public byte[] connect(String url, byte[] postData, String contentType) throws Exception {
		return connect(url, postData, contentType, READ_TIMEOUT, CONNECT_TIMEOUT);
	}
	
	/**
	 * A null postData means GET, otherwise POST with contentType as the Content-Type header. Only
	 * 2xx responses return a body; any other code throws with the code and message.
	 */
	public byte[] connect(String url, byte[] postData, String contentType, int timeoutRead, int timeoutConnect) throws Exception {
		Debug.log("connect: " + url + ", timeout(read) = " + timeoutRead + ", timeout(connect) = " + timeoutConnect);
		
		byte[] result = null;

		InputStream in = null;
		OutputStream os = null;
		ByteArrayOutputStream bos = null;
		try {
			// Drops any connection left from a previous call before opening a new one.
			disconnect();

			_connection = (HttpURLConnection)(new URL(url)).openConnection();
			_connection.setReadTimeout(timeoutRead);
			_connection.setConnectTimeout(timeoutConnect);
			if (postData == null) {
				_connection.setRequestMethod("GET");
				_connection.connect();
			} else {
				_connection.setRequestMethod("POST");
				_connection.setDoOutput(true);
				_connection.setRequestProperty("Content-Type", contentType);

				os = new BufferedOutputStream(_connection.getOutputStream());
				os.write(postData);
				os.flush();
				// The body is closed before asking for the response code. Setting os to null keeps
				// the finally block from closing it a second time.
				os.close();
				os = null;
			}

			int response = _connection.getResponseCode();
			if (HttpURLConnection.HTTP_OK <= response && response < HttpURLConnection.HTTP_MULT_CHOICE) {
				in = _connection.getInputStream();
				bos = new ByteArrayOutputStream();
				// Reads in 10240-byte chunks until read returns -1 at end of stream, collecting
				// them into one array.
				byte[] data = new byte[10240];
				while (true) {
					int len = in.read(data);
					if (len == -1)
						break;
					bos.write(data, 0, len);
				}
				result = bos.toByteArray();
			} else {
				throw new Exception("respoinse code: " + response + ", " + _connection.getResponseMessage());
			}
		} catch (Exception e) {
			throw e;
		} finally {
			if (os != null)
				try {
					os.close();
				} catch (Exception e) {
				}
			if (bos != null)
				try {
					bos.close();
				} catch (Exception e) {
				}
			if (in != null)
				try {
					in.close();
				} catch (Exception e) {
				}
			// The connection is always released and the field cleared, even after an error, so a
			// later disconnect() is a no-op.
			if (_connection != null) {
				try {
					_connection.disconnect();
				} catch (Exception e) {
				}
				_connection = null;
			}
		}
		// result is non-null here, because every non-2xx path has already thrown.
		Debug.log("response: " + new String(result));
		return result;
	}

}
