package com.selretec.travelloadv3.menu.items;

/**
 * Plain menu entry with icon, text and an optional second line.
 */
public class SlidingMenuItem extends Item {

	/**
	 * Drawable resource, 0 for none.
	 */
	public int icon;
	public String text;
	/**
	 * Hidden when null or empty.
	 */
	public String secondLine;

	public SlidingMenuItem() {
		type = SlidingMenuItemType.ENTRY;
	}
}
