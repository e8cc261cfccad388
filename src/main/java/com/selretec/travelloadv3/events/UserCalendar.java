package com.selretec.travelloadv3.events;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * A calendar of the device (CalendarContract.Calendars row). Whether the user shows it in the app
 * is kept per calendar id in the shared preferences "user.calendars".
 */
public class UserCalendar {

	private static final String PREFS = "user.calendars";

	public long id;
	public String displayName;
	public String account;
	public String owner;
	/** ARGB colour of the calendar. */
	public int color;

	/** Unknown calendars count as not selected. */
	public static boolean isCalendarSelected(Context ctx, long id) {
		return getPrefs(ctx).getBoolean(String.valueOf(id), false);
	}

	/** True once a selection was stored for this calendar. */
	public static boolean isCalendarKnown(Context ctx, long id) {
		return getPrefs(ctx).contains(String.valueOf(id));
	}

	public static void setCalendarSelected(Context ctx, long id, boolean selected) {
		getPrefs(ctx).edit().putBoolean(String.valueOf(id), selected).apply();
	}

	private static SharedPreferences getPrefs(Context ctx) {
		return ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}
}
