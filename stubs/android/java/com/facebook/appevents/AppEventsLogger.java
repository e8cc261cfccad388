/*
 * Stands for AppEventsLogger of the Facebook Android SDK (com.facebook.appevents), an outside library
 * no registry serves as a jar. Plain stand-in: app events are recorded in memory only.
 */
package com.facebook.appevents;

import android.content.Context;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Logs app events; here every event name is recorded in one list shared by all loggers.
 */
public class AppEventsLogger {

	/** Event recorded by activateApp. */
	public static final String EVENT_NAME_ACTIVATED_APP = "fb_mobile_activate_app";
	/** Event recorded by deactivateApp. */
	public static final String EVENT_NAME_DEACTIVATED_APP = "fb_mobile_deactivate_app";

	private static final List<String> events = new ArrayList<String>();

	private AppEventsLogger() {
	}

	public static AppEventsLogger newLogger(Context context) {
		return new AppEventsLogger();
	}

	public void logEvent(String eventName) {
		record(eventName);
	}

	/** Marks the app as in the foreground (called from onResume). */
	public static void activateApp(Context context) {
		record(EVENT_NAME_ACTIVATED_APP);
	}

	/** Marks the app as in the background (called from onPause). */
	public static void deactivateApp(Context context) {
		record(EVENT_NAME_DEACTIVATED_APP);
	}

	private static void record(String eventName) {
		synchronized (events) {
			events.add(eventName);
		}
	}

	/** The event names logged so far, oldest first. */
	public static List<String> getLoggedEvents() {
		synchronized (events) {
			return Collections.unmodifiableList(new ArrayList<String>(events));
		}
	}
}
