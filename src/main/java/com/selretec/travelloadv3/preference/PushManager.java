/*
 * Keeps push-notification and reminder settings in the "push.preferences" SharedPreferences file,
 * and builds local Reminder records from them. Push flags are stored as one int bitmask, keyed by
 * enum ordinal, along with the build version at save time. Push counts as enabled only when
 * GCMRegistrar reports registration on the device and on the server, the registration id is
 * non-empty, and the mask is non-zero. Reminder settings are a string set per ReminderType name,
 * each entry written as "position$minutes". Saving a type rebuilds its reminders for future
 * itinerary events.
 */
package com.selretec.travelloadv3.preference;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.caldroid.R;
import com.google.android.gcm.GCMRegistrar;
import com.selretec.travelload.NotificationService;
import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.event.Reminder;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.utils.DateUtils;
import com.selretec.travelloadv3.utils.Utils;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Date;
import java.util.EnumSet;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

public class PushManager {
	/**
	 * Preference key under which the push flag bitmask is stored.
	 */
	private static final String PUSH_PREFIX = "PUSH";
	
	public static final String PUSH_PREFERENCES = "push.preferences";
	/**
	 * Separates position and minutes in reminder keys. Splitting escapes it because "$" is a regex
	 * anchor.
	 */
	public static final String KEY_DIVIDER = "$";
	private static final String TAG = PushManager.class.getName();

	// Reminder offsets in minutes before the event
	public static final int[] HOURS_ALL = {PushManager.HOURS_48, PushManager.HOURS_24, PushManager.HOURS_4, PushManager.HOURS_3, PushManager.HOURS_2, PushManager.HOURS_1, PushManager.HOURS_0};

	/**
	 * Each constant's ordinal is its bit position in the stored mask, so reordering the constants
	 * changes the meaning of masks already saved.
	 */
	public enum PushFlag {
		PUSH_TIME, PUSH_GATE, PUSH_DEPARTURE, PUSH_ARRIVAL, PUSH_TRIP_CHANGE;
		
		/**
		 * For example, {PUSH_GATE, PUSH_ARRIVAL} has ordinals 1 and 3, giving 2|8 = 10. An empty
		 * set gives 0.
		 */
		public static <E extends Enum<E>> int encode(EnumSet<E> set) {
			int ret = 0;
			
			for (E e : set ) {
				ret |= (1 << e.ordinal());
			}
			
			return ret;
		}
		
		/**
		 * Reads the constants through the reflective values() call and peels off the lowest set
		 * bit on each pass. For example, 10 gives position 1 (PUSH_GATE), leaves 8, then gives
		 * position 3 (PUSH_ARRIVAL), leaving 0. A bit with no matching constant throws, wrapped in
		 * RuntimeException.
		 */
		public static <E extends Enum<E>> EnumSet<E> decode(int code, Class<E> enumType) {
			try {
				Method m = enumType.getMethod("values");
				E[] values = (E[])m.invoke(null);
				EnumSet<E> result = EnumSet.noneOf(enumType);
				
				int c = code;
				
				while (c != 0) {
					int position = Integer.numberOfTrailingZeros(c);
					c = c ^ Integer.lowestOneBit(c);
					
					result.add(values[position]);				}
					
					return result;
			} catch (Exception ex) {
				throw new RuntimeException(ex);
			}

		}
		
		/**
		 * Returns the localized label through the application context. Later code lowercases its
		 * first character for the description text.
		 */
		public String getString() {
			Context ctx = TLApplication.getAppContext();
			if (this == PUSH_TIME) {
				return ctx.getString(com.selretec.travelload.R.string.push_time_change);
			} else if (this == PUSH_GATE) {
				return ctx.getString(com.selretec.travelload.R.string.push_gate_change);
			}  else if (this == PUSH_DEPARTURE) {
				return ctx.getString(com.selretec.travelload.R.string.push_departure);
			} else if (this == PUSH_ARRIVAL) {
				return ctx.getString(com.selretec.travelload.R.string.push_arrival);
			} else if (this == PUSH_TRIP_CHANGE) {
				return ctx.getString(com.selretec.travelload.R.string.push_trip_change);
			} else {
				Log.e(TAG, "", new RuntimeException("No string representation for "+this));
				return null;
			}
		}
	}
	
	/**
	 * resid is the label resource. ctp is matched against TLEvent.ctp and passed to
	 * Reminder.deleteType.
	 */
	public enum ReminderType {
		FLIGHT(com.selretec.travelload.R.string.flight, "FLIGHT"), DRIVE(com.selretec.travelload.R.string.drive, "DRIVE"), RAIL(com.selretec.travelload.R.string.rail, "RAIL");
		
		public final int resid;
		public final String ctp;
		
		private ReminderType(int resid, String ctp) {
			this.resid = resid;
			this.ctp = ctp;
		}

	}
	
	public static final int TIME_INVALID 	= -1;
	public static final int HOURS_0  		= 30;			// 30 minutes
	public static final int HOURS_1 		= 1 * 60;  		// 1 hour
	public static final int HOURS_2 		= 2 * 60; 		// 2 hours
	public static final int HOURS_3 		= 3 * 60; 		// 3 hour
	public static final int HOURS_4 		= 4 * 60; 		// 4 hour
	public static final int HOURS_24 		= 24 * 60;		// 24 hour
	public static final int HOURS_48 		= 48 * 60;  	// 48 hour
	
	public static boolean isPushOrReminderEnabled(Context ctx) {
		return isReminderEnabled(ReminderType.FLIGHT) || 
				isReminderEnabled(ReminderType.RAIL) || 
				isReminderEnabled(ReminderType.DRIVE) || 
				isPushEnabled();
	}
	
	/**
	 * All four checks must pass, so clearing the stored flags alone is enough to report push as
	 * disabled.
	 */
	public static boolean isPushEnabled() {
		Context ctx = TLApplication.getAppContext();
		return GCMRegistrar.isRegistered(ctx) && GCMRegistrar.isRegisteredOnServer(ctx) &&
				!"".equals(GCMRegistrar.getRegistrationId(ctx)) &&
				getPushFlags() != 0;
	}
	
	/**
	 * A missing key falls back to an empty set, which counts as disabled.
	 */
	public static boolean isReminderEnabled(ReminderType type) {
		SharedPreferences prefs = TLApplication.getAppContext().getSharedPreferences(PUSH_PREFERENCES, 0);
		
		return prefs.getStringSet(type.name(), new HashSet<String>()).size()>0;
	}
	
	public static int getReminderEnabledCount(ReminderType type) {
		SharedPreferences prefs = TLApplication.getAppContext().getSharedPreferences(PUSH_PREFERENCES, 0);
		
		return prefs.getStringSet(type.name(), new HashSet<String>()).size();
	}
	
	/**
	 * Compares the minutes part of each stored key with time. For example, "1$240" matches 240
	 * (HOURS_4). A key without a "$" part, or with a non-numeric part, throws.
	 */
	public static boolean isReminderEnabled(ReminderType type, int time) {
		SharedPreferences prefs = TLApplication.getAppContext().getSharedPreferences(PUSH_PREFERENCES, 0);
		
		boolean found = false;
		Set<String> fromPrefs = prefs.getStringSet(type.name(), new HashSet<String>());
		Set<String> keys = new HashSet<String>(fromPrefs);
		for (String key : keys) {
			String[] splits = key.split("\\"+KEY_DIVIDER);
			
			int option = Integer.valueOf(splits[1]);
			if (option == time) {
				found = true;
				break;
			}
		}
		
		return found;
	}
	
	
	/**
	 * The index prefix keeps repeated minute values as separate set entries. For example, [1440,
	 * 60] is stored as {"0$1440", "1$60"}. commit() writes synchronously, so updateReminders sees
	 * the new set.
	 */
	public static void setReminderEnabled(ReminderType type, ArrayList<Integer> values) {
		Set<String> strings = new HashSet<String>();
		for (int i = 0; i < values.size(); i++) {
			int value = values.get(i);
			strings.add(composeKey(i, value));
		}
		Context ctx = TLApplication.getAppContext();
		SharedPreferences prefs = ctx.getSharedPreferences(PUSH_PREFERENCES, 0);
		prefs.edit().putStringSet(type.name(), strings).commit();
		PushManager.updateReminders(type);
	}
	
	/**
	 * A null type deletes every Reminder and rebuilds all types; otherwise only that type's ctp is
	 * cleared and rebuilt. For each future event that has a departure time, matches the type and
	 * has an enabled offset, it persists a reminder that fires that many minutes earlier. For
	 * example, an event at 10:00 with 240 fires at 06:00.
	 */
	public static void updateReminders(ReminderType type) {
		ReminderType[] types;
		if (type==null) {
			Reminder.deleteAll();
			types = ReminderType.values();
		} else {
			Reminder.deleteType(type.ctp);
			types = new ReminderType[] { type };
		}
		
		// Create reminders for all future events
		for (TLEvent e : TLItinerary.getFutureItinerary().cal.getAllEventsFuture()) {
			// Don't create reminders for events without departure time
			if (e.dti.isEmpty()) {
				continue;
			}
			
			for (ReminderType reminderType : types) {
				if (!e.ctp.equals(reminderType.ctp)) {
					continue;
				}
				for (int hours : HOURS_ALL) {
					if (!isReminderEnabled(reminderType, hours)) {
						continue;
					}
					Date eventDate = DateUtils.getDateTimeFromString(e.day.ymd+" "+e.dti);
					// Only events still ahead of now get reminders; the fire date itself may
					// already have passed.
					if (eventDate.after(new Date())) {
						Date fireDate = DateUtils.addMinutes(eventDate, -hours);
						String title = TLApplication.getAppContext().getString(R.string.app_name);
						String text = NotificationService.getNotificationText(TLApplication.getAppContext(), e, hours);
						Reminder r = new Reminder(e.cid, e.ctp, title, text, fireDate);
						Reminder.persist(r);
					}
				}
			}
		}
	}
	
	/**
	 * For example, position 2 and 180 minutes give "2$180".
	 */
	private static String composeKey(int position, int time) {
		return position + KEY_DIVIDER + time;
	}
	
	public static void log() {
		Context ctx = TLApplication.getAppContext();
		SharedPreferences prefs = ctx.getSharedPreferences(PUSH_PREFERENCES, 0);
		Utils.logSharedPrefs(prefs);
	}

	/**
	 * The current build version is saved with the mask so shouldUpdatePushRegistration can detect
	 * an app update.
	 */
	public static void setPushFlags(EnumSet<PushFlag> flags) {
		Context ctx = TLApplication.getAppContext();
		SharedPreferences prefs = ctx.getSharedPreferences(PUSH_PREFERENCES, 0);
		prefs.edit().putInt(PUSH_PREFIX, PushFlag.encode(flags)).putInt(APP_VERSION, TLApplication.getBuildVersion()).commit();
	}
	
	/**
	 * Returns false whenever push is disabled overall, whatever the mask holds.
	 */
	public static boolean isPushEnabled(PushFlag flag) {
		boolean result = false;
		
		if (isPushEnabled()) {
			int flags = getPushFlags();
			EnumSet<PushFlag> enumFlags = PushFlag.decode(flags, PushFlag.class);
			result = enumFlags.contains(flag);
		}
		
		return result;
	}
	
	public static int getPushFlags() {
		Context ctx = TLApplication.getAppContext();
		SharedPreferences prefs = ctx.getSharedPreferences(PUSH_PREFERENCES, 0);
		return prefs.getInt(PUSH_PREFIX, 0);
	}
	
	/**
	 * An empty mask gives "". Otherwise each flag adds a "\n- " line with its label's first
	 * character lowercased, in ordinal order.
	 */
	public static String getPushFlagsAsText() {
		EnumSet<PushFlag> flags = PushFlag.decode(getPushFlags(), PushFlag.class);
		String result = "";
		if (flags.isEmpty()) {
			return result;
		}
		
		for (PushFlag flag : flags) {
			String s = flag.getString();
			result += "\n- "+s.substring(0, 1).toLowerCase(Locale.getDefault())+s.substring(1);
		}
		
		return result;
	}
	
	/**
	 * Saving an empty set stores mask 0 and refreshes the saved version.
	 */
	public static void removePushFlags() {
		setPushFlags(EnumSet.noneOf(PushFlag.class));
	}
	
    private static final String APP_VERSION = "version";

	/**
	 * True only when flags are stored and either GCM reports no device or server registration, or
	 * the saved version differs from the current build. A version that was never saved reads as 0.
	 */
	public static boolean shouldUpdatePushRegistration() {
		Context ctx = TLApplication.getAppContext();

		return 	(getPushFlags() != 0 && (!GCMRegistrar.isRegistered(ctx) || !GCMRegistrar.isRegisteredOnServer(ctx))) ||
				(getPushFlags() != 0 && ctx.getSharedPreferences(PUSH_PREFERENCES, 0).getInt(APP_VERSION, 0) != TLApplication.getBuildVersion());
	}
}
