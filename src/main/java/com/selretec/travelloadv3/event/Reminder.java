package com.selretec.travelloadv3.event;

import android.content.Context;
import android.content.SharedPreferences;
import android.util.Log;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLItinerary;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * A local reminder before an event (FLIGHT, DRIVE or RAIL), shown as a notification at its fire
 * date by NotificationService. Reminders are stored in the shared preferences "reminders", one
 * JSON entry each.
 */
public class Reminder {

	private static final String TAG = Reminder.class.getSimpleName();
	private static final String PREFS = "reminders";

	private final String cid;
	private final String ctp;
	private final String title;
	private final String text;
	private final Date fireDate;

	public Reminder(String cid, String ctp, String title, String text, Date fireDate) {
		this.cid = cid;
		this.ctp = ctp;
		this.title = title;
		this.text = text;
		this.fireDate = fireDate;
	}

	public String getCid() {
		return cid;
	}

	public String getCtp() {
		return ctp;
	}

	public String getTitle() {
		return title;
	}

	public String getText() {
		return text;
	}

	public Date getFireDate() {
		return fireDate;
	}

	/** The event of the future itinerary this reminder is for, or null. */
	public TLEvent getEvent() {
		return cid.isEmpty() ? null : TLItinerary.getFutureItinerary().getEvent(cid);
	}

	/** The placeholder entry shown when there are no reminders. */
	public static Reminder getNoReminder() {
		return new Reminder("", "", "", TLApplication.getAppContext().getString(R.string.reminder_no_msg), null);
	}

	/** Stores the reminder; one for the same event, type and fire date is replaced. */
	public static void persist(Reminder r) {
		try {
			JSONObject json = new JSONObject().put("cid", r.cid).put("ctp", r.ctp).put("title", r.title).put("text", r.text)
					.put("fire", r.fireDate.getTime());
			getPrefs().edit().putString(r.key(), json.toString()).apply();
		} catch (JSONException e) {
			Log.e(TAG, "persist " + r, e);
		}
	}

	/** All stored reminders, the earliest first. */
	public static List<Reminder> getAllReminders() {
		List<Reminder> reminders = new ArrayList<Reminder>();
		for (Object value : getPrefs().getAll().values()) {
			try {
				JSONObject json = new JSONObject((String) value);
				reminders.add(new Reminder(json.getString("cid"), json.getString("ctp"), json.getString("title"), json.getString("text"),
						new Date(json.getLong("fire"))));
			} catch (JSONException e) {
				Log.e(TAG, "Broken reminder " + value, e);
			}
		}
		Collections.sort(reminders, new Comparator<Reminder>() {
			@Override
			public int compare(Reminder r1, Reminder r2) {
				return r1.fireDate.compareTo(r2.fireDate);
			}
		});
		return reminders;
	}

	public static void deleteAll() {
		getPrefs().edit().clear().apply();
	}

	/** Deletes the reminders of one event type, e.g. "FLIGHT". */
	public static void deleteType(String ctp) {
		delete(null, ctp);
	}

	/** Deletes the reminders of an event of type ctp; a null cid matches every event. */
	public static void delete(String cid, String ctp) {
		SharedPreferences.Editor editor = getPrefs().edit();
		for (Reminder r : getAllReminders()) {
			if ((cid == null || cid.equals(r.cid)) && ctp.equals(r.ctp)) {
				editor.remove(r.key());
			}
		}
		editor.apply();
	}

	private String key() {
		return cid + "|" + ctp + "|" + fireDate.getTime();
	}

	private static SharedPreferences getPrefs() {
		return TLApplication.getAppContext().getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	@Override
	public String toString() {
		return "Reminder [cid=" + cid + ", ctp=" + ctp + ", title=" + title + ", text=" + text + ", fireDate=" + fireDate + "]";
	}
}
