/*
 * Holds an itinerary calendar read from XML as a list of days, each carrying events, and turns
 * them into ordered event and day lists for lookup and step-by-step navigation. After parsing,
 * afterRead links every day back to this calendar. The isFutureCalendar flag switches getDays and
 * getAllEvents(true) to only days whose Julian day is today or later. Day lists handed out are new
 * copies of each day with new event lists, so callers can change them without touching the parsed
 * days. The static addEmptyDayEvent inserts a placeholder day into such a list at its date
 * position.
 */
package com.selretec.travelloadv3.model;

import android.content.Context;
import android.util.Log;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.utils.DateUtils;
import com.selretec.travelloadv3.utils.ErrorUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.core.Commit;

public class TLCalendar implements Serializable {

	private static final long serialVersionUID = 5797810730242629180L;

	private static final String TAG = "TL.TLCalendar.java";

	public String iId;

	@Attribute(required = false)
	public String sta; // String with start date

	@Attribute(required = false)
	public String end; // String with end date

	public String thc;

	@ElementList(inline = true, name = "day", required = false)
	private List<TLDay> days;

	public String lastUpdate;

	public TLItinerary itinerary;

	/**
	 * Package-private and false by default, so a calendar covers all days until
	 * setIsFutureCalendar(true) is called.
	 */
	boolean isFutureCalendar;

	public TLCalendar() {
		days = new ArrayList<TLDay>();
	}

	/**
	 * Scans getAllEvents(false), so past days count even for a future calendar, but banners do
	 * not; the cid match ignores case and the first hit wins.
	 */
	public TLEvent getEvent(String cid) {
		if (cid == null || "".equals(cid))
			return null;

		for (TLEvent event : getAllEvents(false))
			if (event.cid.equalsIgnoreCase(cid))
				return event;
		return null;
	}

	@Override
	public String toString() {
		return "TLCalendar [iId=" + iId + ", sta=" + sta + ", end=" + end
				+ ", thc=" + thc + ", lastUpdate=" + lastUpdate + ", days="
				+ days + "]";
	}

	/**
	 * The position comes from indexOf on getAllEvents(), so for a future calendar only events from
	 * today on are counted; null means the reference is absent or already last.
	 */
	public TLEvent getNextEvent(TLEvent reference) {
		List<TLEvent> events = getAllEvents();
		int index = events.indexOf(reference);
		if (index != -1) {
			if (index + 1 < events.size())
				return events.get(index + 1);
		}

		return null;
	}

	public TLEvent getPreviousEvent(TLEvent reference) {
		List<TLEvent> events = getAllEvents();
		int index = events.indexOf(reference);
		if (index != -1) {
			if (index - 1 >= 0)
				return events.get(index - 1);
		}

		return null;
	}

	public List<TLEvent> getAllEvents() {
		return getAllEvents(true);
	}

	/**
	 * Banners are left out in both branches because each day is read with getEvents(false); only
	 * withNoContent together with the future flag narrows the result to days from today on.
	 */
	public List<TLEvent> getAllEvents(boolean withNoContent) {
		List<TLEvent> list;
		if (isFutureCalendar() && withNoContent) {
			list = getAllEventsFuture();
		} else {
			list = new ArrayList<TLEvent>();
			if (days != null)
				for (TLDay day : days) {
					list.addAll(day.getEvents(false));
				}
		}
		return list;
	}

	public List<TLEvent> getAllEventsFuture() {
		List<TLEvent> list = new ArrayList<TLEvent>();
		for (TLDay day : getDaysFuture(false)) {
			list.addAll(day.getEvents(false));
		}
		return list;
	}

	/**
	 * A parse failure is passed to ErrorUtils and null is returned, the same as when no update
	 * string is set.
	 */
	public Date getLastUpdate() {
		if (lastUpdate == null) {
			return null;
		}

		Date date = null;
		try {
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss",
					Locale.US);
			date = sdf.parse(lastUpdate);
		} catch (ParseException e) {
			ErrorUtils.handleExceptions(null, e);
		}
		return date;
	}

	/**
	 * Runs after the XML reader fills days; without it, parsed days keep a null calendar
	 * reference.
	 */
	@Commit
	public void afterRead() {
		for (TLDay day : days) {
			day.calendar = this;
		}
	}

	public List<TLDay> getDays(boolean addBanner) {
		if (isFutureCalendar()) {
			return getDaysFuture(addBanner);
		}
		return getDaysAllTime(addBanner);
	}

	/**
	 * Comparing Julian days rather than full timestamps keeps today's day in the list whatever the
	 * current time is.
	 */
	public List<TLDay> getDaysFuture(boolean addBanner) {
		List<TLDay> list = new ArrayList<TLDay>();
		Date today = new Date();
		List<TLDay> tlDays = getDaysAllTime(addBanner);
		for (TLDay tlDay : tlDays)
			if (DateUtils.julianDay(tlDay.getDate()) >= DateUtils
					.julianDay(today))
				list.add(tlDay);
		return list;
	}

	/**
	 * Expects days in ascending date order and walks it until it finds the same day, which returns
	 * the list unchanged, or the first later day. Example: days at Julian 10 and 12 with date 11
	 * give index 0 (10 < 11), then index 1 (12 > 11, break), so the new day lands at 1. If every
	 * day is earlier, index equals the size and the day is appended. The passed list itself is
	 * modified and returned.
	 */
	public static List<TLDay> addEmptyDayEvent(Context context,
			List<TLDay> days, Date date) {
		int index = 0;
		while (index < days.size()) {
			TLDay itinDay = days.get(index);
			if (DateUtils.julianDay(itinDay.getDate()) == DateUtils
					.julianDay(date)) {
				return days;
			}

			if (DateUtils.julianDay(itinDay.getDate()) > DateUtils
					.julianDay(date)) {
				break;
			}
			index++;
		}
		Log.v(TAG, "Add empty event for new day");
		TLDay day = new TLDay();
		day.ymd = DateUtils.getStringFromDate(date);
		TLEvent noContentEvent = getNoContentEvent(context);
		day.add(noContentEvent);
		noContentEvent.day = day;
		days.add(index, day);

		return days;
	}

	/**
	 * dti is the current time zero-padded, for example 9:05 becomes "09:05".
	 */
	private static TLEvent getNoContentEvent(Context context) {
		TLEvent event = new TLEvent();
		event.cid = "noContent";
		event.ctp = "EMPTY";
		event.etp = "JOIN";
		event.sum = context.getString(R.string.itin_hint);
		event.dlo = context.getString(R.string.itin_empty);
		Calendar cal = Calendar.getInstance();
		event.dti = String.format("%02d:%02d", cal.get(Calendar.HOUR_OF_DAY),
				cal.get(Calendar.MINUTE));
		event.index = 0;
		return event;
	}

	public void setDays(List<TLDay> days) {
		this.days = days;
	}

	/**
	 * The copy constructor keeps calendar and ymd but starts with no events, so each copy then
	 * gets its own new event list, with or without banners.
	 */
	public List<TLDay> getDaysAllTime(boolean addBanner) {
		ArrayList<TLDay> list = new ArrayList<TLDay>(days.size());
		for (TLDay day : days) {
			TLDay daycopy = new TLDay(day);
			daycopy.events = day.getEvents(addBanner);
			list.add(daycopy);
		}
		return list;
	}

	public boolean isEmpty() {
		return days.isEmpty();
	}

	/**
	 * Goes through getDays(false), so for a future calendar only days from today on are used, and
	 * banners are never returned.
	 */
	public TLEvent getLastEvent() {
		List<TLDay> days = getDays(false);
		if (days.isEmpty())
			return null;

		TLDay lastDay = days.get(days.size() - 1);
		List<TLEvent> events = lastDay.getEvents(false);
		return events.get(events.size() - 1);
	}

	public TLEvent getFirstEvent() {
		List<TLDay> days = getDays(false);
		if (days.isEmpty())
			return null;

		TLDay lastDay = days.get(0);
		List<TLEvent> events = lastDay.getEvents(false);
		return events.get(0);
	}

	public boolean isFutureCalendar() {
		return isFutureCalendar;
	}

	public void setIsFutureCalendar(boolean isFutureCalendar) {
		this.isFutureCalendar = isFutureCalendar;
	}

}
