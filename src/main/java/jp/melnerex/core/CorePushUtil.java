/*
 * Sets up push notifications through the push library's singleton manager, choosing development or
 * production keys by Debug.DEBUG_PUSH_DEV when the class loads. It then registers or removes the
 * device token, and records the result in PrefActivity.
 */
package jp.melnerex.core;

import android.content.Context;

import com.prirerio.CorePushManager;

import jp.melnerex.R;

public class CorePushUtil {
	
	private static String COREPUSH_CONFIG_KEY;
	private static String SENDER_ID;
	
	static {
		if (Debug.DEBUG_PUSH_DEV) {
			// dev
			COREPUSH_CONFIG_KEY = "YOUR_COREPUSH_CONFIG_KEY_DEV";
			SENDER_ID = "YOUR_SENDER_ID_DEV";
		} else {
			// com
			COREPUSH_CONFIG_KEY = "YOUR_COREPUSH_CONFIG_KEY";
			SENDER_ID = "YOUR_SENDER_ID";
		}
	}

	public static void ready(Context context, boolean isValid) {
		
		// Config key, sender id, target activity and icon are set before regist is called, so the
		// token is registered with this setup.
		CorePushManager corePushManager = CorePushManager.getInstance();
		corePushManager.setConfigKey(COREPUSH_CONFIG_KEY);
		corePushManager.setSenderId(SENDER_ID);	
		
		//　プッシュ通知が着信した際の遷移先を指定する
		corePushManager.setActivity(CorePushActivity.class);
		
		// プッシュ通知の左側に出るアイコンを指定
		corePushManager.setIconResourceId(R.drawable.ic_stat_notify);
		
		corePushManager.setNotificationStyle(0);

		if (isValid) {
			regist(context);
		} else {
			unregist(context);
		}
	}
	
	public static void regist(Context context) {
		CorePushManager corePushManager = CorePushManager.getInstance();
		corePushManager.registToken(context);
		// The preference is set right after the request is issued, not after it is confirmed.
		PrefActivity.setRegistedCorePushToken(context, true);
	}
	
	public static void unregist(Context context) {
		CorePushManager corePushManager = CorePushManager.getInstance();
		corePushManager.removeToken(context);
		PrefActivity.setRegistedCorePushToken(context, false);
	}
}
