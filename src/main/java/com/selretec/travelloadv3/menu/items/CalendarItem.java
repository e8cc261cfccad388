package com.selretec.travelloadv3.menu.items;

/**
 * Check entry for one of the user's calendars, shown with the calendar's colour.
 */
public class CalendarItem extends CheckItem {

	/**
	 * ARGB colour of the calendar.
	 */
	public int color;
	/**
	 * The calendar's id in the calendar provider.
	 */
	public long calendarId;

	public CalendarItem() {
		type = SlidingMenuItemType.CALENDAR;
	}
}
