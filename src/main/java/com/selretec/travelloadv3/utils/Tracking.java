/*
 * Counts feature use in a private preferences file, with one integer stored under each enum
 * constant's name. track adds one to a counter and records a breadcrumb through TLApplication.
 * clear sets every counter to zero, and getStats lists the nonzero counts as code:count pairs.
 */
package com.selretec.travelloadv3.utils;

import android.content.Context;
import android.content.SharedPreferences;

import com.selretec.travelloadv3.activity.TLApplication;

import java.util.Arrays;
import java.util.Iterator;

public class Tracking {
	private static final String TAG = "TL." + Tracking.class.getSimpleName();
	private static final String TRACKING = "track";

	/**
	 * Each constant carries the numeric code shown in getStats. Counters are stored under the
	 * constant's name, not its code, so renaming a constant starts its count again.
	 */
	public enum TRACK_KEYS {
		APP_START(1),
		TRIPS(2),
		MAP(3),
		WEATHER(4),
		CURRENCY(5),

		HOTLINE(8),
		FLIGHTSTATS(9),
		RAILSTATS(10),

		CAL_SYNC(15),

		DRIVE_OR_WALK_SEARCH(50),
		TRANSIT_SEARCH(52),
		HOTEL_SEARCH(53),
		CAR_RENTAL_SEARCH(54),
		RESTAURANT_SEARCH(55),
		;

		private int value = 0;

		private TRACK_KEYS(int value) {
			this.value = value;
		}

		public int getValue() {
			return this.value;
		}
	}

	public static void track(TRACK_KEYS key) {
		SharedPreferences prefs = TLApplication.getAppContext().getSharedPreferences(TRACKING, Context.MODE_PRIVATE);
		// A missing key reads as 0, so the first track stores 1. commit writes synchronously
		// before returning.
		int val = prefs.getInt(key.toString(), 0);

		SharedPreferences.Editor editor = prefs.edit();
		editor.putInt(key.toString(), val + 1);
		editor.commit();

		TLApplication.acraTrackBreadcrumb("tracked: " + key);
	}
	
	public static void clear() {
		SharedPreferences prefs = TLApplication.getAppContext().getSharedPreferences(TRACKING, Context.MODE_PRIVATE);
		SharedPreferences.Editor editor = prefs.edit();		
		for (TRACK_KEYS key : Arrays.asList(TRACK_KEYS.values())) {
			// Zeros are written rather than keys removed; getStats skips both alike.
			editor.putInt(key.toString(), 0);
		}
		editor.commit();
	}
	
	public static String getStats() {
		SharedPreferences prefs = TLApplication.getAppContext().getSharedPreferences(TRACKING, Context.MODE_PRIVATE);
		StringBuffer b = new StringBuffer();
		for (Iterator<TRACK_KEYS> it = Arrays.asList(TRACK_KEYS.values()).iterator(); it.hasNext();) {
			TRACK_KEYS key = it.next();
			if (prefs.getInt(key.toString(), 0) > 0) {
				if(b.length() > 0){
					b.append(",");
				}
				// Entries follow enum declaration order. For example, APP_START tracked three
				// times and MAP once give "1:3,3:1".
				b.append(key.getValue()).append(":").append(prefs.getInt(key.toString(), 0));
			}
		}
		return b.toString();
	}
}
