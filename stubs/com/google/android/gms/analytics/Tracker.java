// Stand-in for a Google Analytics tracker: every hit sent, with its tracking id under "&tid", is kept in
// Tracker.hits for a run to read.
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Tracker {
	public static final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	private final String trackingId;

	Tracker(String trackingId) {
		this.trackingId = trackingId;
	}

	public void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(params);
		hit.put("&tid", trackingId);
		synchronized (hits) {
			hits.add(hit);
		}
	}
}
