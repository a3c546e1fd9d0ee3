/*
 * POSTs a MultipartObject to a URL and returns the whole response body. connect() opens a new
 * HttpURLConnection, takes the Content-Type from the object, and lets the object write its parts
 * into the request stream. It then reads a 2xx response fully into memory and throws an Exception
 * carrying the code and message for any other status. disconnect() runs before and after every
 * attempt, so each call uses a fresh connection.
 */
package jp.melnerex.connector;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * MultipartObject専用Http処理
 */
public class HttpMultipartRequest {
	/*! タイムアウト時間 */
	private static final int CONNECT_TIMEOUT = 60000;
	/**
	 * Both timeouts are in milliseconds, so 60 seconds each.
	 */
	private static final int READ_TIMEOUT = 60000;
	
	/*! 接続情報 */
	private HttpURLConnection _connection = null;
	/*! URL */
	private String _url;
	/*! MultipartObject */
	private MultipartObject _multipartObject;
	
	
	/**
	 HttpMultipartRequest
	 @param url プロトコル込みURL
	 @param multipartObject 送信データ
	 */
	public HttpMultipartRequest(String url, MultipartObject multipartObject) {
		_url = url;
		_multipartObject = multipartObject;
	}
	
	/**
	 http接続
	 @return 取得したバイトデータ
	 */
	public byte[] connect() throws Exception {
		byte[] buff = null;
		try {
			// 予期せぬ接続状態であれば一度切断
			disconnect();
			
			// リクエスト
			_connection = (HttpURLConnection)new URL(_url).openConnection();
			// POST設定
			_connection.setDoOutput(true);
			// DoOutput must be enabled before getOutputStream can supply the request body.
			_connection.setDoInput(true);
			// キャッシュ無効
			_connection.setUseCaches(false);
			//タイムアウトの設定
			_connection.setReadTimeout(READ_TIMEOUT);
			_connection.setConnectTimeout(CONNECT_TIMEOUT);
			// 送信メソッドの指定
			_connection.setRequestMethod("POST");
			_connection.setRequestProperty("Connection", "Keep-Alive"); 
			// encodetypeをセット
			_connection.setRequestProperty("Content-Type", _multipartObject.getContentType());
			
			// データ送信
			BufferedOutputStream out = null;
			try {
				// The body must be fully written and closed before getResponseCode sends the
				// request. Nulling out keeps the finally block from closing it twice.
				out = new BufferedOutputStream(_connection.getOutputStream());
				_multipartObject.writeDatas(out);
				out.flush();
				out.close();
				out = null;
			} catch (Exception e) {
				throw e;
			} finally {
				if (out != null) {
					try {
						out.close();
					} catch (Exception ignore) { }
				}
			}
			
			// コネクト
			int code = _connection.getResponseCode();
			
			// データ読み込み処理
			if ((200 <= code) && (code < 300)) {
				// 取得されたデータ
				BufferedInputStream bufferdInputStream = null;
				ByteArrayOutputStream buffer = null;
				byte[] tmp;
				int length;
				try {
					bufferdInputStream = new BufferedInputStream(_connection.getInputStream());
					buffer = new ByteArrayOutputStream();
					// Reads 1024-byte chunks until read returns -1 at end of stream.
					tmp = new byte[1024];
					while (true) {
						length = bufferdInputStream.read(tmp);
						if (length == -1) {
							break;
						}
						buffer.write(tmp, 0, length);
					}
					buff = buffer.toByteArray();
				} catch (Exception e) {
					throw e;
				} finally {
					if (bufferdInputStream != null) {
						try {
							bufferdInputStream.close();
						} catch (Exception ignore) { }
					}
					if (buffer != null) {
						try {
							buffer.close();
						} catch (Exception ignore) { }
					}
				}
			} else {
				String msg = _connection.getResponseMessage();
				// Produces a message such as "404 Not Found".
				throw new Exception(code + " " + msg);
			}
		} catch (Exception e) {
			throw e;
		} finally {
			// Runs on success and failure alike.
			disconnect();
		}
		// Only reached on a 2xx status, so the result is non-null, though it is empty for an empty
		// body.
		return buff;
	}
	
	/**
	 切断
	 */
	public void disconnect() {
		if (_connection != null) {
			_connection.disconnect();
			// Nulling the field makes repeated disconnect calls harmless.
			_connection = null;
		}
	}
}
