/*
 * Hosts a sliding menu list whose rows are parsed from a menu resource into menuItems when the
 * view is created. onActivityCreated wraps a SlidingMenuAdapter in an animating adapter. A header
 * click expands its sub items by inserting them and animating them in, or collapses them by
 * animating them out and removing them in the dismiss callback. A check item click flips its flag,
 * saves every check flag through MapMenuPreferences and notifies the registered callback.
 * menuItems holds only the visible rows, while getAllItems also walks sub items so that lookups by
 * resid find hidden ones.
 */
package com.selretec.travelloadv3.menu;

import android.app.ListFragment;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.BaseAdapter;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.events.UserCalendar;
import com.selretec.travelloadv3.menu.items.CalendarItem;
import com.selretec.travelloadv3.menu.items.CheckItem;
import com.selretec.travelloadv3.menu.items.HeaderItem;
import com.selretec.travelloadv3.menu.items.Item;
import com.selretec.travelloadv3.menu.items.SlidingMenuItem;
import com.selretec.travelloadv3.views.animation.AnimateAdditionDismissAdapter;

import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;

public class SlidingMenuFragment extends ListFragment implements
		 AdapterView.OnItemClickListener {

	private static final String TAG = "travelloadV3.SlidingMenuFragment";
	public static final String ARG_MENU_ID = "menuID"; 

	/**
	 * The visible rows in display order. onCreateView replaces the list, so the adapter, which
	 * keeps a reference, must be built after it, as onActivityCreated does.
	 */
	protected  ArrayList<Item> menuItems = new ArrayList<Item>(0);

    private SlidingMenuCallback callback;
    private AnimateAdditionDismissAdapter<Item> animateDismissAdapter;
	private int menuId = R.menu.sliding_menu;

    /**
     * The application context, read when the fragment is constructed, so it can be used before the
     * fragment is attached.
     */
    private final Context ctx = TLApplication.getAppContext();

	public static SlidingMenuFragment newInstance(int menuId) {
		return newInstance(new SlidingMenuFragment(),menuId);
	}
	
	/**
	 * Generic so subclasses get their own type back. The menu id travels in the arguments Bundle,
	 * which survives fragment recreation.
	 */
	protected static <T extends SlidingMenuFragment> T newInstance(T fragment, int menuId) {
		Bundle args = new Bundle();
		args.putInt(ARG_MENU_ID, menuId);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		Bundle bundle = getArguments();
		if (bundle != null)
			menuId = bundle.getInt(ARG_MENU_ID, R.menu.sliding_menu);

		// A new mutable copy, because expanding, collapsing and setMenuItem all insert into and
		// remove from it.
		menuItems = new ArrayList<Item>(new TLSlidingMenuXMLParser().parseXml(menuId));
		return inflater.inflate(com.slidingmenu.lib.R.layout.list, null);
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
        final SlidingMenuAdapter adapter = new SlidingMenuAdapter(ctx, menuItems);
        animateDismissAdapter = new AnimateAdditionDismissAdapter<Item>(adapter,
                new AnimateAdditionDismissAdapter.OnAddRemoveCallback() {
                    @Override
                    public void onDismiss(AbsListView listView, int[] positions) {
                        // Positions outside the list are skipped rather than thrown.
                        for (int position : positions) {
                            if(position >=0 && position < menuItems.size()) {
                                menuItems.remove(position);
                            }
                        }
                        ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
                    }

                    @Override
                    public void onAddition(AbsListView listView, int[] positions) {
                        ((BaseAdapter) getListAdapter()).notifyDataSetChanged();
                    }
                });
        // The animator needs the list view to find the rows it animates, so it is set before the
        // adapter is installed.
        animateDismissAdapter.setAbsListView(getListView());
		setListAdapter(animateDismissAdapter);

		getListView().setDivider(null);
		getListView().setFooterDividersEnabled(false);
		getListView().setOnItemClickListener(this);

	}
	

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// The three instanceof checks are independent, so an item matching more than one type gets
		// every matching branch.
		if (menuItems.get(position) instanceof SlidingMenuItem) {
			SlidingMenuItem item = (SlidingMenuItem) menuItems.get(position);
			if (callback != null) {
				callback.onSlidingMenuItemClick(this, item);
			}
		}
		if (menuItems.get(position) instanceof CheckItem) {
			CheckItem item = (CheckItem) menuItems.get(position);
			// Found by resid among all items, hidden sub items included; afterwards every check
			// flag is saved, not only this one.
			toggleCheckItem(item.resid);
			SlidingMapMenuFragment.MapMenuPreferences.saveCheckedItems(ctx, menuItems);

			if(item instanceof CalendarItem)
			{
				// Calendar items also store the new selection for that calendar, then notify both
				// onCalendarItemClicked and onSlidingMenuItemClick.
				UserCalendar.setCalendarSelected(getActivity(), ((CalendarItem)item).calendarId, item.checked);

                if(callback != null)
                {
                    callback.onCalendarItemClicked((CalendarItem) item);
                }
			}

			if (callback != null)
				callback.onSlidingMenuItemClick(this, item);
		}
		if (menuItems.get(position) instanceof HeaderItem) {
			HeaderItem headerItem = (HeaderItem) menuItems.get(position);
			// Headers without sub items ignore clicks.
			if (headerItem.subItems.isEmpty())
				return;
			ArrayList<Integer> mSelectedPositions  = new ArrayList<Integer>();
			headerItem.expand = !headerItem.expand;
			// On collapse, positions are read while the sub items are still rows and the dismiss
			// callback removes them after the animation. On expand, the sub items go in right
			// after the header, then their new positions are animated in.
			if (!headerItem.expand) {
				for (Item item : headerItem.subItems) 
					mSelectedPositions.add(menuItems.indexOf(item));
				animateDismissAdapter.animateDismiss(mSelectedPositions);
			} else {
				menuItems.addAll(position + 1, headerItem.subItems);
				for (Item item : headerItem.subItems) 
					mSelectedPositions.add(menuItems.indexOf(item));
				animateDismissAdapter.animateAddition(mSelectedPositions);
			}
		}
	}

	public void notifyDataSetChanged() {
        if(animateDismissAdapter != null) {
            animateDismissAdapter.notifyDataSetChanged();
        }
	}
	

	
	/**
	 * Rebuilds the visible rows from each expand flag: a parent's sub items are removed, then
	 * reinserted after it if it is expanded. Parents are gathered first because menuItems changes
	 * inside the second loop.
	 */
	protected void updateMenuItemExpansions() {
		List<Item> candidates = new LinkedList<Item>();
		for (Item item: menuItems)
			if (!item.subItems.isEmpty()) 
				candidates.add(item);
		for (Item item: candidates) {
			menuItems.removeAll(item.subItems);
			if (item.expand)
				menuItems.addAll(menuItems.indexOf(item) + 1, item.subItems);
		}
	}

	public void setCallback(SlidingMenuCallback callback) {
		this.callback = callback;
	}


	public void setMenuItem(Item item, int position) {
		menuItems.remove(position);
		menuItems.add(position, item);
		((BaseAdapter) getListAdapter()).notifyDataSetChanged();
	}

	
	/**
	 * Returns null for positions at or past the end instead of throwing.
	 */
	public Item getMenuItem(int position) {
		if (menuItems==null || menuItems.size()<=position)
			return null;
		return menuItems.get(position);
	}

	
	/**
	 * Searches visible rows only and returns -1 if no row has that resid.
	 */
	public int getMenuItemPosition(int resid) {
		for (int i=0; i<menuItems.size(); i++) {
			if (menuItems.get(i).resid == resid) 
					return i;
		}
		return -1;
	}

	/**
	 * Returns the first match over rows and their sub items, or null.
	 */
	public Item getItem(int id) {
		for (Item item: getAllItems())
			if (item.resid==id)
				return item;
		return null;
	}

	
	public CheckItem getCheckItem(int itemId) {
		for (Item item : getAllItems()) {
			if (item instanceof CheckItem) {
				if (item.resid==itemId)
					return (CheckItem) item;
			}
		}
		return null;
	}
	
	public void toggleCheckItem(int itemId) {
		setItemChecked(itemId, !isItemChecked(itemId));
	}
	
	/**
	 * Unknown ids are ignored, and the notification is skipped until an adapter is set.
	 */
	public void setItemChecked(int itemId, boolean check) {
		CheckItem checkItem = getCheckItem(itemId);
		if (checkItem != null) {
			checkItem.checked = check;
			BaseAdapter adapter = ((BaseAdapter) getListAdapter());
			if (adapter != null)
				adapter.notifyDataSetChanged();
		}
	}
	
	public boolean isItemChecked(int itemId) {
		return getCheckItem(itemId).checked;
	}

	/**
	 * Also drops the item from each visible row's sub items, so it cannot come back when a header
	 * expands.
	 */
	public void removeItem(int id) {
		Item removeItem = getItem(id);
		menuItems.remove(removeItem);
		for (int i=0;i<menuItems.size();i++)
			menuItems.get(i).subItems.remove(removeItem);
	}
	
	/**
	 * Flattens one level, each row followed by its sub items; an expanded header's sub items
	 * therefore appear twice, as rows and as sub items, and lookups take the first.
	 */
	public List<Item> getAllItems() {
		List<Item> items = new ArrayList<Item>();
		for (Item item:this.menuItems) {
			items.add(item);
			items.addAll(item.subItems);
		}
		return items;
	}
	
	/**
	 * Radio-style: clears every non-calendar check item, then checks itemId; 0 leaves them all
	 * cleared. Calendar items keep their own state.
	 */
	public void updateCheckedItems(int itemId) {
		for (Item item: getAllItems()) {
			if (item instanceof CheckItem) {
				if (!(item instanceof CalendarItem))
					((CheckItem)item).checked = false;
			}
		}
		if (itemId!=0)
			this.setItemChecked(itemId, true);
	}
}
