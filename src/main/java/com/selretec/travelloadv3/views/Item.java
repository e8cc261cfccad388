package com.selretec.travelloadv3.views;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

/**
 * A row of a list with mixed row types. The adapters report getViewType as their view type, so
 * every row kind has its own ItemType.
 */
public interface Item {

	enum ItemType {
		SECTION, EVENT, BANNER, CITY, MESSAGE, REMINDER, CURRENCY, COUNTRY, MORE
	}

	View getView(LayoutInflater inflater, View convertView, ViewGroup parent);

	/**
	 * @return the ordinal of the row's ItemType
	 */
	int getViewType();

	boolean isEnabled();
}
