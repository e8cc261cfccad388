/*
 * Builds and refreshes the app's sliding navigation menu on top of the item lists kept by
 * SlidingMenuFragment. When the view is created, it rebuilds the user-calendar entries from
 * TLEventManager and then calls onItineraryUpdated. That method refreshes, in order: the user
 * entry at position 0, the demo entry, the calendar submenu with an entry for the current named
 * range, the expansions, and the checked states. Entries created at runtime get negative resids so
 * they can be found with the same lookups as the resource-defined ones. In dual-pane layouts the
 * map entry is removed.
 */
package com.selretec.travelloadv3.menu;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.events.TLEventManager;
import com.selretec.travelloadv3.events.UserCalendar;
import com.selretec.travelloadv3.menu.items.CalendarItem;
import com.selretec.travelloadv3.menu.items.CheckItem;
import com.selretec.travelloadv3.menu.items.HeaderItem;
import com.selretec.travelloadv3.menu.items.Item;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.model.TLTripNamedRange;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.utils.Utils;

import java.text.DateFormat;
import java.util.ArrayList;

public class SlidingNavigationMenuFragment extends SlidingMenuFragment implements AdapterView.OnItemClickListener {

	@SuppressWarnings("unused")
	private static final String TAG = "travelloadV3.SlidingNavigationMenuFragment";

	/**
	 * Fixed resid of the only runtime named-range entry; updateCheckedItems looks the entry up by
	 * this value.
	 */
	private static final int NAMED_RANGE_RESID = -2000;
	/**
	 * Base of the calendar resids, which count down by index: the calendar at index 0 gets -1000,
	 * the one at index 2 gets -1002.
	 */
	private static final int CALENDAR_RESID = -1000;

	private TLItinerary futureItinerary;

	public static SlidingNavigationMenuFragment newInstance() {
		SlidingNavigationMenuFragment f = new SlidingNavigationMenuFragment();
		return newInstance(f, R.menu.sliding_menu);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The base view must exist first, because every call below reads or edits the menu items
		// held by the base class.
		View view = super.onCreateView(inflater, container, savedInstanceState);

		futureItinerary = TLItinerary.getFutureItinerary();
		// Calendar entries are built only here, while onItineraryUpdated runs both now and on
		// later itinerary changes.
		updateUserCalendarItems();

		onItineraryUpdated();

		if (Utils.isDualPane()) {
			removeItem(R.id.menu_map);
		}

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	/**
	 * Treats the item at position 0 as the user entry and changes it only if it is a CheckItem. A
	 * virtual user sees the login label with the second line left as it was; other users see their
	 * email or vuid with no second line. The adapter is then notified so the list redraws.
	 */
	private void updateUserMenuEntry() {
		Item menuItem = getMenuItem(0);
		if (menuItem != null && menuItem instanceof CheckItem) {
			CheckItem item = (CheckItem) menuItem;
			User user = User.getInstance();
			if (user.isVirtualUser()) {
				item.text = getString(R.string.login);
			} else {
				item.text = user.getEmailOrVuid();
				item.secondLine = null;
			}
			if (getListAdapter() != null) {
				((BaseAdapter) getListAdapter()).notifyDataSetChanged();
			}
		}
	}

	/**
	 * Rebuilds the calendar header's submenu: the two static calendar check items first, then,
	 * only when the current itinerary is named, one checked entry for its range. Nothing happens
	 * if the header is absent.
	 */
	private void updateNamedItineraries() {
		Item item = getItem(R.id.menu_calendar_header);
		if (item != null) {
			CheckItem calendarFutureCheckItem = getCheckItem(R.id.menu_calendar);
			CheckItem calendarAllCheckItem = getCheckItem(R.id.menu_calendar_all);

			// Named itineraries are fetched and added to the menu dynamically
			menuItems.removeAll(item.subItems);
			item.subItems.clear();

			// Add static entries
			item.subItems.add(calendarFutureCheckItem);
			item.subItems.add(calendarAllCheckItem);

			// Add current named range to the menu
			if (TLItinerary.getItinerary().isNamedItinerary()) {
				TLTripNamedRange trip = TLItinerary.getItinerary().refNamedRange;
				DateFormat df = android.text.format.DateFormat.getDateFormat(getActivity());
				CheckItem checkItem = new CheckItem();
				checkItem.resid = NAMED_RANGE_RESID;
				checkItem.text = trip.nam;
				checkItem.secondLine = df.format(trip.getStartDate());
				// The end date is appended only when sta and end differ, so a single-day range
				// shows one date instead of "d - d".
				if (!trip.sta.equals(trip.end)) {
					checkItem.secondLine += " - " + df.format(trip.getEndDate());
				}
				// The tag holds the range itself, which lets getNamedItineraryItem find this entry
				// by trip id.
				checkItem.tag = trip;
				checkItem.checked = true;
				item.subItems.add(checkItem);
			}
		}
	}

	/**
	 * Returns the resid of the named range item in the menu. If it is not found 0 is returned
	 * 
	 * @param tid
	 *            the trip id
	 * @return the resid of the named range item in the menu
	 */
	public int getNamedItineraryItem(String tid) {
		// Returns the resid of the first item in getAllItems whose tag is a TLTripNamedRange with
		// a matching tid.
		for (Item i : getAllItems()) {
			if (i.tag instanceof TLTripNamedRange) {
				if (((TLTripNamedRange) i.tag).tid.equals(tid)) {
					return i.resid;
				}
			}
		}
		return 0;
	}

	private void updateUserCalendarItems() {
		// Assumes the header item exists and is a HeaderItem; the cast fails otherwise.
		HeaderItem header = (HeaderItem) getItem(R.id.menu_user_calendars_header);
		Item empty = getItem(R.id.menu_user_calendars_empty);

		// UserCalendars are fetched and added to the menu dynamically
		menuItems.removeAll(header.subItems);
		header.subItems.clear();

		ArrayList<UserCalendar> cals = TLEventManager.getCalendars();
		// With no calendars, the header gets only the placeholder entry that getItem found.
		if (cals.isEmpty()) {
			// Add empty entry if there are no calendars
			header.subItems.add(empty);
		} else {
			for (int i = 0; i < cals.size(); i++) {
				UserCalendar userCalendar = cals.get(i);
				CalendarItem calendarItem = new CalendarItem();
				calendarItem.resid = CALENDAR_RESID - i;
				calendarItem.color = userCalendar.color;
				calendarItem.text = userCalendar.displayName;

				// Retrieve calendar state by ID if it exists
				if (UserCalendar.isCalendarKnown(getActivity(), userCalendar.id)) {
					// Restore the stored selection state
					calendarItem.checked = UserCalendar.isCalendarSelected(getActivity(), userCalendar.id);

				} else {
					// New calendar will be selected
					UserCalendar.setCalendarSelected(getActivity(), userCalendar.id, true);
					calendarItem.checked = true;
				}

				calendarItem.calendarId = userCalendar.id;

				header.subItems.add(calendarItem);
			}
		}
	}

	/**
	 * The order matters: the future itinerary and user state are read before the entries that
	 * depend on them, and checked states are set last with itemId 0, meaning no item was tapped.
	 */
	public void onItineraryUpdated() {
		futureItinerary = TLItinerary.getFutureItinerary();
		updateUserMenuEntry();
		updateDemoItinerary();
		updateNamedItineraries();
		updateMenuItemExpansions();
		updateCheckedItems(0);
	}

	private void updateDemoItinerary() {
		// Registered users lose the demo entry; virtual users keep it.
		if (!User.getInstance().isVirtualUser()) {
			removeItem(R.id.menu_demo);
		}
	}

	@Override
	public void updateCheckedItems(int itemId) {
		super.updateCheckedItems(itemId);

		TLItinerary itinerary = TLItinerary.getItinerary();

		// The calendar entry is checked when the current itinerary is the future one, unless "all"
		// was just tapped, or when it was itself tapped. For example, itemId menu_calendar_all
		// with a future itinerary yields false.
		setItemChecked(R.id.menu_calendar, ((itinerary.isFutureItinerary() && (itemId != R.id.menu_calendar_all)) || (itemId == R.id.menu_calendar)));
		// The named-range entry, when present, stays checked regardless of itemId.
		if (getItem(NAMED_RANGE_RESID) != null) {
			setItemChecked(NAMED_RANGE_RESID, true);
		}

		// Demo mode checkbox
		setItemChecked(R.id.menu_demo, User.getInstance().isDemoMode());
	}

}
