/*
 * Stands for GoogleAnalytics of Google Analytics for Android (com.google.android.gms.analytics), an
 * outside library no registry serves. Plain stand-in: nothing leaves the device, hits stay in memory.
 */
package com.google.android.gms.analytics;

import android.content.Context;

/**
 * Hands out trackers.
 */
public final class GoogleAnalytics {

	private static GoogleAnalytics instance;

	private GoogleAnalytics() {
	}

	public static synchronized GoogleAnalytics getInstance(Context context) {
		if (instance == null) {
			instance = new GoogleAnalytics();
		}
		return instance;
	}

	/** A new tracker; the stand-in reads no configuration from the given XML resource. */
	public Tracker newTracker(int configResId) {
		return new Tracker();
	}
}
