package com.selretec.travelloadv3.events;

import com.selretec.travelloadv3.utils.DateUtils;

import java.util.Arrays;
import java.util.Date;

/**
 * An event or event instance of a device calendar. Equality and hash are by content (calendar,
 * title, location, start, end), not by id, so an event and its instance row count as one.
 */
public class UserEvent {

	public long id;
	public long calendarId;
	public String title;
	public String description;
	public String location;
	public Date start;
	public Date end;
	public boolean allDay;
	/** ARGB colour, that of the calendar. */
	public int color;

	/** The start as hour of day, e.g. 14.5 for 14:30. */
	public float getStartDateAsFloat() {
		return DateUtils.getFloatTime(start);
	}

	/** The end as hour of day; 24 when the event ends on a later day than it starts. */
	public float getEndDateAsFloat() {
		return DateUtils.isSameDay(start, end) ? DateUtils.getFloatTime(end) : 24f;
	}

	private Object[] content() {
		return new Object[] { calendarId, title, location, start, end };
	}

	@Override
	public int hashCode() {
		return Arrays.hashCode(content());
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof UserEvent && Arrays.equals(content(), ((UserEvent) o).content());
	}

	@Override
	public String toString() {
		return "UserEvent [id=" + id + ", calendarId=" + calendarId + ", title=" + title + ", start=" + start + ", end=" + end + "]";
	}
}
