package com.selretec.travelloadv3.menu.items;

/**
 * Section title; a click shows or hides its subItems.
 */
public class HeaderItem extends Item {

	public String text;

	public HeaderItem() {
		type = SlidingMenuItemType.HEADER;
	}
}
