package com.prirerio;

/***
 * ユーザプロパティ更新に関するコールバックメソッドのinterface<br>
 */
public interface CorePushRegisterUserAttributeManagerListener {
	/***
	 * ユーザー属性登録処理で失敗した時のCallback<br>
	 */
	public void registerUserAttributeManagerFail();

	/***
	 * ユーザー属性登録処理で成功した時のCallback<br>
	 */
	public void registerUserAttributeManagerSuccess();
}
