/*
 * Builds a form-encoded tracking payload, stores it in a SQLite queue, and sends the queue from a
 * background thread to the URL in the string resources. Each payload holds the user ID as token,
 * the stored user properties and the caller's parameters. connectStart starts a worker only when
 * _thread is null. The worker sends the oldest entry first and deletes it only after the server
 * reports status 0, so a failed send stays queued until the next post. The worker stops when the
 * queue is empty, when a send fails, or when destroy clears _thread.
 */
package jp.melnerex.tracking;

import android.content.Context;
import android.util.Log;

import java.net.URLEncoder;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import jp.melnerex.R;
import jp.melnerex.core.ConnectManager;
import jp.melnerex.core.Debug;

import org.json.JSONObject;

/**
 * とりあえず動的に追加された属性、値のペアを複数投げれるようにしとく。<br>
 * postが失敗した場合、データを保存しておき次回postする際に渡すようにする。<br><br>
 *
 */
public class Tracking {
	
	/**
	 * Passed as the timeout argument to every ConnectManager.connect call.
	 */
	private static final int TIMEOUT = 5000;
	/**
	 * While false, log writes nothing.
	 */
	private static final boolean DEBUG = false;
	
	/**
	 * Shared instance, created on the first getInstance call.
	 */
	private static Tracking _tracking = null;
	
	private final Context _context;
	
	private String _userId = null;
	
    private TrackingDataBase _db = null;
	
	/**
	 * The worker currently draining the queue, or null when none runs; volatile so the loop's
	 * identity checks see changes made by destroy or connectStart on other threads.
	 */
	private volatile Thread _thread = null;
	/**
	 * run holds this lock for the whole drain, so only one drain runs at a time even if an old
	 * worker is still finishing.
	 */
	private final Object _sendLock = new Object();
	private Runnable _run = new Runnable() {
		public void run() {
			synchronized (_sendLock) {
				connect();
			}
		}
	};
	
	private ConnectManager _connectManager = null;
	
	/**
	 * コンストラクタ
	 * @param context コンテキスト
	 */
	private Tracking(Context context) {
		_context = context;
		_db = new TrackingDataBase(context);
		_connectManager = new ConnectManager(context);
	}
	
	/**
	 * trackingインスタンス取得
	 * @param context コンテキスト
	 * @return trackingクラスのインスタンス
	 */
	public static Tracking getInstance(Context context) {
		// Only the first caller's context is kept; later contexts are ignored.
		if (_tracking == null) _tracking = new Tracking(context);
		return _tracking;
	}
	
	/**
	 * ユーザIDを設定します。
	 * <p>設定されたIDは、postメソッドを呼び出す際に利用されます。
	 * @param userId ユーザID
	 */
	public void setUserId(String userId) {
		_userId = userId;
	}
	
	/**
	 * ユーザIDを取得します。
	 * <p>設定されたIDは、postメソッドを呼び出す際に利用されます。
	 */
	public String getUserId() {
		return _userId;
	}
	
	/** trackingサーバに対し、データを送信します。<br>
	 * 
	 * @param param postデータ
	 */
	public void post(Map<String, String> param) {
		try {
			if (_userId == null) {
				// Throwing here lands in the catch below, so the event is only logged and never
				// queued.
				throw new Exception("tracking error. userid is null.");
			}
			
			StringBuilder s = new StringBuilder();
			StringBuilder debug = new StringBuilder();
			// Payload order is token, stored properties, then params, joined by "&"; e.g. userId
			// "u1", property os=a, param ev="x y" gives "token=u1&os=a&ev=x+y".
			s.append(getUserProperty());
		
			if (param != null) {
				Set<Entry<String, String>> set = param.entrySet();
				for (Entry<String, String> e : set) {
					s.append("&").append(urlencode(e.getKey(), e.getValue()));
					debug.append("&").append(urlencode(e.getKey(), e.getValue()));
				}
			}
			
			String post = s.toString();
			
			// Queued before sending so a failed send can be retried; enQue may drop the oldest
			// entries to keep ten.
			_db.enQue(post);
			
			connectStart();
			
	    } catch (Exception e) {
	    	Debug.error(e);
	    }
    }
	
	private String urlencode(String param, String value) throws Exception {
		// Only the value is UTF-8 encoded; the key is appended as given.
		return param + "=" + URLEncoder.encode(value, "UTF-8");
		
	}
	
    /**
     *　ユーザプロパティをセットします。
     *
     * @param param パラメータ
     * @param value 値
     */
	public void setUserProperty(String param, String value) {
		_db.setUserProperty(param, value);
    }
	
	/**
	 * ユーザプロパティを取得します。
	 * @param param パラメータ
	 * @return ユーザプロパティに設定した値
	 */
	public String getUserProperty(String param) {
		return _db.getUserProperty(param);
    }
	
	/**
	 * ログを出力します。
	 *
	 * @param message ログに出力するメッセージを渡します。
	 */
	public static void log(String message) {
		if (DEBUG) Log.i(Tracking.class.getSimpleName(), message);
	}
	
	private String getUserProperty() throws Exception {
		StringBuilder s = new StringBuilder();
		s.append(urlencode("token", _userId));
		Map<String, String> userPorperties = _db.getUserProperties();
		Set<Entry<String, String>> upSet = userPorperties.entrySet();
		for (Entry<String, String> e : upSet) {
			s.append("&").append(urlencode(e.getKey(), e.getValue()));
		}
		return s.toString();
	}
	
	/**
	 * Shares its monitor with connect's empty-queue check, so a new worker can't start while the
	 * old one is deciding to exit.
	 */
	private synchronized void connectStart() {
		if (_thread == null) {
			_thread = new Thread(_run);
			_thread.start();
		}
	}

	/**
	 * インスタンスを解放します。
	 */
	public synchronized void destroy() {
		// A running worker sees it is no longer _thread at its next check and stops; a later post
		// starts a new worker.
		_thread = null;
		_connectManager.disconnect();
	}
	
	private void connect() {
		log("connect start");
		
		String url = _context.getString(R.string.url_log);
		
		while (true) {
			
			// Always the row with the smallest _id, i.e. the oldest.
			TrackingData data = _db.getQue();
			
			if (data == null) {
				// A post can enqueue after the first read; rechecking under the lock means the
				// entry is either sent by this worker or picked up by the worker that connectStart
				// starts after _thread is cleared.
				synchronized (this) {
					data = _db.getQue();
					if (data == null) {
						if (_thread == Thread.currentThread()) _thread = null;
						return;
					}
				}
			}
			// Stops if destroy cleared _thread or another worker replaced this one.
			if (_thread != Thread.currentThread()) break;
			
			boolean isSuccess = false;
			_connectManager.disconnect();
			try {
				byte[] res = _connectManager.connect(url, 
						data.getString().getBytes(), 
						"application/x-www-form-urlencoded", 
						TIMEOUT);

				// Success needs a non-null JSON response with status 0; a null response, a parse
				// error or any other status breaks the loop and leaves the entry queued.
				if (res != null) {
					JSONObject json = new JSONObject(new String(res));
					int status = json.getInt("status");
					if (status == 0) isSuccess = true;
				}
				
			} catch (Exception e) {
				Debug.error(e);
			}
			
			if (!isSuccess) break;
			
			_db.deleteQue(data.getID());
		}
		
		// Clears _thread only if it still points at this worker, so a newer worker is left in
		// place.
		synchronized (this) {
			if (_thread == Thread.currentThread()) _thread = null;
		}
	}

}
