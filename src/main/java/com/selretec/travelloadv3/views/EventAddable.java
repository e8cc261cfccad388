package com.selretec.travelloadv3.views;

/**
 * A screen that adds events to the itinerary. Screens that show the user's own calendar next to
 * the results override the two methods; the others show no calendar events.
 */
public interface EventAddable {

	/**
	 * Shows the events of the selected user calendars.
	 */
	default void addCalendarEvents() {
	}

	/**
	 * Removes the calendar events shown by addCalendarEvents.
	 */
	default void clearCalendarEvents() {
	}
}
