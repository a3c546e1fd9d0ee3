// Stand-in for Google Analytics v2's EasyTracker (com.google.analytics.tracking.android,
// libGoogleAnalyticsV2.jar): one Tracker that keeps hits in memory; no network. As the real one,
// activityStart sends a view named by the activity's class when the app's bool resource
// ga_autoActivityTracking is true.
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;

public class EasyTracker {
	private static final EasyTracker INSTANCE = new EasyTracker();
	private static final Tracker TRACKER = new Tracker();
	private Context _context;

	public static EasyTracker getInstance() {
		return INSTANCE;
	}

	public static Tracker getTracker() {
		return TRACKER;
	}

	public void setContext(Context context) {
		_context = context.getApplicationContext();
	}

	public void activityStart(Activity activity) {
		Context context = _context != null ? _context : activity;
		int id = context.getResources().getIdentifier("ga_autoActivityTracking", "bool", context.getPackageName());
		if (id != 0 && context.getResources().getBoolean(id)) {
			TRACKER.sendView(activity.getClass().getCanonicalName());
		}
	}

	public void activityStop(Activity activity) {
	}
}
