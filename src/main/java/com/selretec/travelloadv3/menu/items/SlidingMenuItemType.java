package com.selretec.travelloadv3.menu.items;

/**
 * The row kinds of the sliding menus; each has its own row layout.
 */
public enum SlidingMenuItemType {
	ENTRY, HEADER, CHECK, CALENDAR
}
