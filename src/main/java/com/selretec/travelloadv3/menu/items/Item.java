/*
 * Generic menu entry: a type, a resid, nested subitems, expand and enabled flags, and a free tag
 * object. type has no setter here, so it stays null unless set by a subclass or package code.
 */
package com.selretec.travelloadv3.menu.items;

import java.util.LinkedList;
import java.util.List;

public class Item {

	@SuppressWarnings("unused")
	private static final String TAG = "SlidingMenu.Item";

	protected SlidingMenuItemType type;

	/**
	 * -1 marks an entry with no assigned resid.
	 */
	public int resid = -1;
	public List<Item> subItems = new LinkedList<Item>();
	public boolean expand = false;
	public boolean enabled = true;
	public Object tag;

	public SlidingMenuItemType getType() {
		return type;
	}

	@Override
	public String toString() {
		return "Item{type=" + type + ", resid=" + resid + ", subItems=" + subItems + ", expand=" + expand + ", enabled=" + enabled + ", tag=" + tag + "}";
	}

}
