package com.selretec.travelloadv3.menu.items;

/**
 * Menu entry with a check mark. It is no {@link SlidingMenuItem}, so a click reaches the callback
 * once, through the check branch.
 */
public class CheckItem extends Item {

	/**
	 * Drawable resource, 0 for none.
	 */
	public int icon;
	public String text;
	/**
	 * Hidden when null or empty.
	 */
	public String secondLine;
	public boolean checked;
	/**
	 * Key under which the map menu stores the check state.
	 */
	public String prefName;

	public CheckItem() {
		type = SlidingMenuItemType.CHECK;
	}
}
