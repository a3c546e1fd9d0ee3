package com.prirerio;

/**
 * CoreNotificationHistoryManagerの通信結果を受け取る<br/>
 */
public interface CorePushNotificationHistoryManagerListener{
	/**
	 * 登録成功<br/>
	 */
	void notificationHistoryManagerSuccess();

	/**
	 * 登録失敗<br/>
	 */
	void notificationHistoryManagerFail();
}
