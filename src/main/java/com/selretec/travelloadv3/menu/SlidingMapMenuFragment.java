/*
 * Builds the map's sliding menu from R.menu.sliding_map_menu and keeps its check items in step
 * with settings stored in the private MENU_RIGHT SharedPreferences file. MapMenuPreferences owns
 * that file: per-type visibility booleans that default to true, an int map type that defaults to
 * normal, and a traffic flag that defaults to false. After the superclass parses the menu in
 * onCreateView, updateCheckedItems overwrites each check item's flag from these settings. Clicks
 * in the superclass write the flags back through saveCheckedItems.
 */
package com.selretec.travelloadv3.menu;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;

import com.google.android.gms.maps.GoogleMap;
import com.selretec.travelload.R;
import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.menu.items.CheckItem;
import com.selretec.travelloadv3.menu.items.Item;

import java.util.ArrayList;

public class SlidingMapMenuFragment extends SlidingMenuFragment implements
        AdapterView.OnItemClickListener {

	private static final String TAG = "travelloadV3.SlidingMapMenuFragment";


	/**
	 * Stores the favourite flag before the fragment exists, so the first preference sync in
	 * onCreateView already reads it for any check item keyed "favourite".
	 */
	public static SlidingMapMenuFragment newInstance(boolean showFavourite) {
        MapMenuPreferences.setTypeVisibility(TLApplication.getAppContext(), MapMenuPreferences.TYPE_FAVOURITE, showFavourite);
        return newInstance(new SlidingMapMenuFragment(), R.menu.sliding_map_menu);

	}

	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The superclass fills menuItems from the menu XML here, so the preference sync must come
		// after it; before that, menuItems is still the empty initial list.
		View view = super.onCreateView(inflater, container, savedInstanceState);
		updateCheckedItems();
		return view;
	}
	
	public void updateCheckedItems() {
		// notifyDataSetChanged does nothing until onActivityCreated builds the adapter; on the
		// first call the updated flags are picked up when the list first binds.
		MapMenuPreferences.updateCheckedItems(TLApplication.getAppContext(), menuItems);
		notifyDataSetChanged();
	}
	

	/**
	 * Handles preference loading and saving for checked items
	 *
	 */
	public static class MapMenuPreferences {
		
		private static final String MAP_TRAFFIC = "map_traffic";
		private static final String MAP_TYPE = "map_type";
		private static final String MAP_TYPE_NORMAL = "map_normal";
		private static final String MAP_TYPE_SATELLITE = "map_satellite";
		/**
		 * Name of the one preferences file holding all menu state: type flags, check item flags,
		 * map type and traffic.
		 */
		public static final String NAME = "MENU_RIGHT";

        public static final String TYPE_HOTEL = "hotel";
		public static final String TYPE_RESTAURANT = "restaurant";
		public static final String TYPE_GENERIC = "generic";
		public static final String TYPE_RAIL = "rail";
		public static final String TYPE_FLIGHT = "flight";
		public static final String TYPE_RENTAL_CAR = "car";
		public static final String TYPE_DRIVE = "drive";

        public static final String TYPE_FAVOURITE = "favourite";

        /**
         * The eight keys set by setAllTypesVisibility; they share one key space in MENU_RIGHT with
         * the check items' prefName values.
         */
        public static final String[] TYPES = { TYPE_HOTEL, TYPE_RESTAURANT, TYPE_GENERIC, TYPE_RAIL, TYPE_FLIGHT, TYPE_RENTAL_CAR, TYPE_DRIVE, TYPE_FAVOURITE };

		private static final String TAG = "travelloadV3.MapMenuPreferences";
		
		
		/**
		 * Missing keys count as checked, so a fresh install shows every type. Three keys are
		 * overridden from derived settings: map_normal and map_satellite reflect the stored map
		 * type, and map_traffic reflects isTrafficEnabled. Items with a null prefName keep their
		 * parsed state. Example: a stored MAP_TYPE_HYBRID yields map_normal false and
		 * map_satellite true.
		 */
		public static void updateCheckedItems(Context ctx, ArrayList<Item> mMenuItems) {
            if(mMenuItems != null)
            {
                SharedPreferences prefs = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
                for (Item item : mMenuItems) {
                    if (item instanceof CheckItem) {
                        CheckItem checkItem = (CheckItem) item;
                        if (checkItem.prefName != null) {
                            checkItem.checked = prefs.getBoolean(checkItem.prefName, true);
                            if (checkItem.prefName.equals(MAP_TYPE_NORMAL)) {
                                checkItem.checked = getMapType(ctx) == GoogleMap.MAP_TYPE_NORMAL;
                            }
                            // the satellite entry stands for the hybrid map type
                            if (checkItem.prefName.equals(MAP_TYPE_SATELLITE)) {
                                checkItem.checked = getMapType(ctx) == GoogleMap.MAP_TYPE_HYBRID;
                            }
                            if (checkItem.prefName.equals(MAP_TRAFFIC)) {
                                checkItem.checked = isTrafficEnabled(ctx);
                            }
                        }
                    }
                }
            }
		}
		
		/**
		 * Writes each check item's flag under its prefName in one batch; commit is synchronous, so
		 * the next updateCheckedItems reads the new values. The booleans stored for map_normal and
		 * map_satellite are not read back, because their state comes from MAP_TYPE, while
		 * map_traffic shares its key with isTrafficEnabled.
		 */
		public static void saveCheckedItems(Context ctx, ArrayList<Item> mMenuItems) {
			SharedPreferences prefs = ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE);
			SharedPreferences.Editor editor = prefs.edit();
			for (Item item : mMenuItems) {
				if (item instanceof CheckItem) {
					editor.putBoolean(((CheckItem) item).prefName, ((CheckItem) item).checked);
				}
			}
			editor.commit();
		}
		
		/**
		 * A type that was never written counts as visible.
		 */
		public static boolean isTypeVisible(Context ctx, String type) {
			return ctx.getSharedPreferences(MapMenuPreferences.NAME, Context.MODE_PRIVATE).getBoolean(type, true);
		}
		
		/**
		 * An unset type reads as true, so its first toggle stores false.
		 */
		public static void toggleType(Context ctx, String type) {
			setTypeVisibility(ctx, type, !isTypeVisible(ctx,type));
		}
		
		public static void setTypeVisibility(Context ctx, String type, boolean visible) {
			ctx.getSharedPreferences(MapMenuPreferences.NAME, Context.MODE_PRIVATE).edit().putBoolean(type,visible).commit();
		}
		
		/**
		 * Commits once for each entry in TYPES.
		 */
		public static void setAllTypesVisibility(Context ctx, boolean visible) {
			for (String type:TYPES)
				ctx.getSharedPreferences(MapMenuPreferences.NAME, Context.MODE_PRIVATE).edit().putBoolean(type,visible).commit();
		}

		/**
		 * Returns the GoogleMap MAP_TYPE_* constant last passed to setMapType, or MAP_TYPE_NORMAL
		 * if none was stored.
		 */
		public static int getMapType(Context ctx) {
			return ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getInt(MAP_TYPE, GoogleMap.MAP_TYPE_NORMAL);
		}
		
		public static void setMapType(Context ctx, int mapType) {
			ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putInt(MAP_TYPE, mapType).commit();
		}

		/**
		 * Traffic defaults to off, unlike the type flags, which default to on.
		 */
		public static boolean isTrafficEnabled(Context ctx) {
			return ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).getBoolean(MAP_TRAFFIC, false);
		}
		
		public static void setTrafficEnabled(Context ctx, boolean enabled) {
			ctx.getSharedPreferences(NAME, Context.MODE_PRIVATE).edit().putBoolean(MAP_TRAFFIC, enabled).commit();
		}
	}

}
