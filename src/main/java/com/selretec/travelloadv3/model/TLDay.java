/*
 * Represents one calendar day read from a "day" XML element: a yyyy-MM-dd string and its events.
 * After parsing, afterRead links each event to the day and drops the events the current user has
 * blacklisted as banners. getEvents always returns a new list, either all events or only
 * non-banner ones, and date checks compare Julian days.
 */
package com.selretec.travelloadv3.model;

import com.selretec.travelloadv3.utils.DateUtils;

import java.io.Serializable;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;

@Root(name = "day")
public class TLDay implements Comparable<TLDay>, Serializable {

	private static final long serialVersionUID = -4103915782401500061L;

	private static final String TAG = "TL.TLDay.java";

	public TLCalendar calendar;

	@Attribute
	public String ymd;

	@ElementList(inline = true, name = "evn")
	List<TLEvent> events;

	public TLDay() {
		events = new ArrayList<TLEvent>();
	}

	/**
	 * Copies only calendar and ymd; the events start empty so the caller can fill them.
	 */
	public TLDay(TLDay day) {
		events = new ArrayList<TLEvent>();
		this.calendar = day.calendar;
		this.ymd = day.ymd;
	}

	@Override
	public String toString() {
		return "TLDay [ymd=" + ymd + ", events=" + events + "]";
	}

	/**
	 * Plain string comparison matches date order only because ymd is zero-padded yyyy-MM-dd.
	 */
	@Override
	public int compareTo(TLDay another) {
		return ymd.compareTo(another.ymd);
	}

	@Commit
	public void afterRead() {
		for (TLEvent event : events) {
			event.day = this;
		}
		// Runs backward so each removal does not shift the indexes still to be visited; the filter
		// is skipped when no user is available.
		for (int i = events.size() - 1; i >= 0; i--) {
			TLEvent event = events.get(i);
			if (User.isAvailable() && User.getInstance().isBannerBlacklisted(event))
				events.remove(i);
		}
	}

	/**
	 * An unparsable ymd is thrown as a RuntimeException instead of being returned as null.
	 */
	public Date getDate() {
		try {
			return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(ymd);
		} catch (ParseException e) {
			throw new RuntimeException(e);
		}
	}

	public List<TLEvent> getEvents(boolean withBanner) {
		List<TLEvent> list;
		if (withBanner)
			list = new ArrayList<TLEvent>(events);
		else {
			list = new ArrayList<TLEvent>();
			for (TLEvent e : events)
				if (!e.isBanner())
					list.add(e);
		}
		return list;
	}

	public void setEvents(List<TLEvent> events) {
		this.events = events;
	}

	public boolean add(TLEvent event) {
		return this.events.add(event);
	}

	public boolean isSameDay(Date date) {
		return DateUtils.julianDay(date) == DateUtils.julianDay(getDate());
	}

	/**
	 * Both ends are inclusive and compared by Julian day, so time of day is ignored.
	 */
	public boolean intersects(Date start, Date end) {
		int startAge = DateUtils.julianDay(start);
		int endAge = DateUtils.julianDay(end);
		int myAge = DateUtils.julianDay(getDate());
		return myAge >= startAge && myAge <= endAge;
	}
}
