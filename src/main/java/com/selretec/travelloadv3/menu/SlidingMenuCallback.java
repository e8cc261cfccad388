package com.selretec.travelloadv3.menu;

import com.selretec.travelloadv3.menu.items.CalendarItem;
import com.selretec.travelloadv3.menu.items.Item;

/**
 * Receives the clicks of a {@link SlidingMenuFragment}.
 */
public interface SlidingMenuCallback {

	/**
	 * An entry or a check entry was clicked. Check entries are already toggled.
	 */
	void onSlidingMenuItemClick(SlidingMenuFragment menu, Item item);

	/**
	 * A user calendar was checked or unchecked.
	 */
	void onCalendarItemClicked(CalendarItem item);
}
