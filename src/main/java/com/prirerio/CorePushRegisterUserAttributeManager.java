/*
 * Sends a comma-joined list of user attribute ids and the app user id as a form POST to a given
 * URL on a background thread, then reports the outcome to a listener. Set the listener, progress
 * message and dialog flag before execute, since onPreExecute reads them. doInBackground posts and
 * parses the JSON reply, and onPostExecute closes the dialog and calls the listener. Cancelling
 * the dialog cancels the task, and then onCancelled runs instead, so no listener method is called.
 */
package com.prirerio;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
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

public class CorePushRegisterUserAttributeManager extends AsyncTask<Void, Integer, Boolean> implements DialogInterface.OnCancelListener{

	private static final String LOG_TAG = "COREPUSH";

	private Context mContext;
	private CorePushRegisterUserAttributeManagerListener listener;
	private boolean isProgressDialog = false;
	private String progressMessage = "読み込み中...";
	private ProgressDialog dialog;
	private String apiUr;

	//更新するユーザの属性名(idの配列で)
	private List attrs = new ArrayList();

	/**
	 * The list must hold only String ids, because getAttributes casts each element to String.
	 */
	public CorePushRegisterUserAttributeManager(Context context, List list, String url){
		mContext = context;
		attrs = list;
		this.apiUr = url;
	}

	public void setListener(CorePushRegisterUserAttributeManagerListener listener){
		this.listener = listener;
	}
	public void setProgressMessage(String message){
		this.progressMessage = message;
	}

	@Override
	protected void onPreExecute() {
		// The dialog exists only when setProgressDialog(true) came before execute; otherwise it
		// stays null and the dismiss checks skip it.
		if(this.isProgressDialog){
			dialog = new ProgressDialog(mContext);
			dialog.setMessage(progressMessage);
			dialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
			dialog.setCancelable(true);
			dialog.setOnCancelListener(this);
			dialog.show();
		}
	}

	/**
	 * ダイアログを表示するかの設定
	 * @return true: ダイアログを表示する
	 * 		   false: ダイアログを表示しない
	 */
	public boolean isProgressDialog() {
		return isProgressDialog;
	}
	/**
	 * ダイアログを表示するかの設定
	 * @param isProgressDialog true: ダイアログを表示する
	 * 						   false: ダイアログを表示しない
	 */
	public void setProgressDialog(boolean isProgressDialog) {
		this.isProgressDialog = isProgressDialog;
	}

	@Override
	protected Boolean doInBackground(Void... params) {
		List<NameValuePair> postParam = new ArrayList<NameValuePair>();

		postParam.add(new BasicNameValuePair("attributes", getAttributes(attrs)));

		CorePushManager manager = CorePushManager.getInstance();
		String appUserId = manager.getAppUserId();
		postParam.add(new BasicNameValuePair("app_user_id", appUserId));

		Boolean isSuccess;

		HttpPost post;
		String json = "";
		StringBuilder sb = new StringBuilder(json);

		DefaultHttpClient httpClient = new DefaultHttpClient();
		// A bad URI, encoding or network error is printed and leaves sb empty; the empty string
		// then fails JSON parsing below, so the task reports false.
		try {
			URI uri = new URI(apiUr);

			post = new HttpPost(uri);
			post.setEntity(new UrlEncodedFormEntity(postParam, "UTF-8"));
			HttpResponse response = httpClient.execute(post);

			int status = response.getStatusLine().getStatusCode();

			ByteArrayOutputStream out = new ByteArrayOutputStream();
			response.getEntity().writeTo(out);

			sb.append(out.toString());


		} catch (UnsupportedEncodingException e) {
			e.printStackTrace();
		} catch (ClientProtocolException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (URISyntaxException e) {
			e.printStackTrace();
		} finally {
			httpClient.getConnectionManager().shutdown();
		}

		try{
			// Success needs an object with both status and message keys, since a missing key
			// throws JSONException and gives false; {"status":"0","message":""} gives true, and
			// status "1" gives false.
			JSONObject jsonObject = new JSONObject(sb.toString());

			String res = jsonObject.getString("status");
			String err = jsonObject.getString("message");

			//成功
			if(res.equalsIgnoreCase("0")){
				isSuccess=true;
			}
			else{
				isSuccess=false;
			}
		}catch(JSONException e){
			isSuccess=false;
		}
		return isSuccess;
	}

    @Override
	protected void onPostExecute(Boolean result) {
		if(this.dialog!=null && this.dialog.isShowing()){
			try{this.dialog.dismiss();}catch(Exception e){}
		}

		// result is never null because doInBackground sets isSuccess on every path that returns,
		// so unboxing it here cannot throw.
		if(result){
			if(this.listener!=null){
				this.listener.registerUserAttributeManagerSuccess();
			}
		}
		else{
			if(this.listener!=null){
				this.listener.registerUserAttributeManagerFail();
			}
		}
    }

	@Override
	protected void onCancelled() {
		if(this.dialog!=null && this.dialog.isShowing()){
			try{this.dialog.dismiss();}catch(Exception e){}
		}
	}

	@Override
	public void onCancel(DialogInterface dialog) {
		// cancel(true) may interrupt doInBackground, and AsyncTask then calls onCancelled instead
		// of onPostExecute.
		cancel(true);
	}

	/**
	 * Joins ids with commas and drops the last one: ["3","7"] becomes "3,7", and an empty list
	 * gives an empty string.
	 */
	private String getAttributes(List list){
		StringBuffer sb = new StringBuffer();

		for(int i = 0; i < list.size(); i++){
			String atrId = (String)list.get(i);
			sb.append(atrId + ",");
		}
		String str ;
		if(sb.length() > 0){
			str = sb.substring(0, sb.length() - 1).toString();
		}else{
			str = sb.toString();
		}
		return str;
	}
}
