/*
 * Stands for Tracker of Google Analytics for Android (com.google.android.gms.analytics), an outside
 * library no registry serves. Plain stand-in: hits are recorded in memory only.
 */
package com.google.android.gms.analytics;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Sends hits; here each hit is recorded with the screen name set at the time.
 */
public class Tracker {

	/** Hit field holding the screen name. */
	public static final String SCREEN_NAME = "&cd";

	private String screenName;
	private final List<Map<String, String>> hits = new ArrayList<Map<String, String>>();

	Tracker() {
	}

	/** The screen name sent with the following hits. */
	public void setScreenName(String screenName) {
		this.screenName = screenName;
	}

	/** Records the hit (a map built by HitBuilders) with the current screen name. */
	public synchronized void send(Map<String, String> params) {
		Map<String, String> hit = new HashMap<String, String>(params);
		if (screenName != null && !hit.containsKey(SCREEN_NAME)) {
			hit.put(SCREEN_NAME, screenName);
		}
		hits.add(hit);
	}

	/** The hits sent so far, oldest first. */
	public synchronized List<Map<String, String>> getHits() {
		return Collections.unmodifiableList(new ArrayList<Map<String, String>>(hits));
	}
}
