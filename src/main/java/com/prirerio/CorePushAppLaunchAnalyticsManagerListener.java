/*
 * Callbacks the launch analytics task makes on success and on failure.
 */
package com.prirerio;

public interface CorePushAppLaunchAnalyticsManagerListener {
	void appLaunchAnalyticsManagerSuccess();
	void appLaunchAnalyticsManagerFail();
}
