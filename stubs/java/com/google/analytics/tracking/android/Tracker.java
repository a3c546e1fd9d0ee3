// Stand-in for Google Analytics v2's Tracker (com.google.analytics.tracking.android,
// libGoogleAnalyticsV2.jar): keeps each hit in memory, in order, instead of sending it.
package com.google.analytics.tracking.android;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
	private final List<Map<String, String>> _hits = new ArrayList<Map<String, String>>();

	public void sendView(String appScreen) {
		Map<String, String> hit = new HashMap<String, String>();
		hit.put("type", "view");
		hit.put("screen", appScreen);
		add(hit);
	}

	public void sendEvent(String category, String action, String label, Long value) {
		Map<String, String> hit = new HashMap<String, String>();
		hit.put("type", "event");
		hit.put("category", category);
		hit.put("action", action);
		hit.put("label", label);
		hit.put("value", String.valueOf(value));
		add(hit);
	}

	private synchronized void add(Map<String, String> hit) {
		_hits.add(hit);
	}

	/**
	 * A copy of the hits so far, oldest first: each has "type" ("view" or "event") and its fields.
	 */
	public synchronized List<Map<String, String>> getHits() {
		return new ArrayList<Map<String, String>>(_hits);
	}
}
