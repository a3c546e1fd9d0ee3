/*
 * Uploads an image file and text in the background for the SNS type codes passed to execute.
 * connectSendSns builds a URL whose query carries the user id, the URL-encoded text and one flag
 * per type. It then sends the file as a multipart part named post_photo and parses the response as
 * JSON that must contain a status field. doInBackground returns null whenever anything throws, so
 * callers treat null as failure.
 */
package jp.melnerex.core;

import android.content.Context;
import android.os.AsyncTask;

import java.net.URLEncoder;

import jp.melnerex.connector.HttpMultipartRequest;
import jp.melnerex.connector.MultipartObject;

import org.json.JSONObject;

public class SnsSendTask extends AsyncTask<Integer, Integer, SnsSendResult> {
	private final String _filePath;
	private final String _text;
	private final Context _context;

	public SnsSendTask(Context context, String filePath, String text) {
		_context = context;
		_filePath = filePath;
		_text = text;
	}

	@Override
    protected SnsSendResult doInBackground(Integer... params) {
		SnsSendResult res = null;

		try {
			String userId = PrefActivity.getUserId(_context);
			res = connectSendSns(userId, params);
		} catch (Exception e) {
			Debug.error(e);
		}

		return res;
    }

	/**
	 * サーバと接続しSNSへ画像を投稿する
	 *
	 * @param id user id
	 * @param types SNSタイプ
	 * @return 送信結果
	 */
	public SnsSendResult connectSendSns(String id, Integer... types) throws Exception {
		// Progress 0 before any network work lets the caller open its progress dialog.
		publishProgress(0, 100);

		SnsSendResult result = new SnsSendResult();

		try {
			String url = Debug.DOMAIN + "api/multi_sg_post.php";
			url += "?id=" + id;
			url += "&post_text=" + URLEncoder.encode(_text, "UTF-8");

			for (int i = 0; i < types.length; i++) {
				String param = "";
				switch (types[i]) {
				// Unknown codes add nothing, and a duplicate code adds its flag twice.
				case 3: param = "&fb=1"; break;
				case 2: param = "&mx=1"; break;
				case 1: param = "&tw=1"; break;
				}

				url += param;
			}

			MultipartObject requestParams = new MultipartObject();
			requestParams.add("post_photo", "image.jpg", _filePath, "image/jpeg");
			HttpMultipartRequest request = new HttpMultipartRequest(url, requestParams);

			// 接続
			byte[] res = request.connect();

			// JSON変換
			JSONObject json = new JSONObject(new String(res));
			// getInt throws when status is missing, and doInBackground turns that into a null
			// result.
			int status = json.getInt("status");

			result.setStatus(status);
			result.setJson(json);

			return result;
		} catch (Exception e) {
			throw e;
		}
	}
}
