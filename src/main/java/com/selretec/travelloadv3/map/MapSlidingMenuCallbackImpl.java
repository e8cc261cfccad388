/*
 * Handles clicks from the map's sliding menu. Each itinerary category item refits the map to the
 * itinerary markers. The satellite item switches between normal and hybrid map types and stores
 * the result in the map menu preferences. The traffic item copies the item's checked state onto
 * the map's traffic layer, and calendar item clicks are ignored.
 */
package com.selretec.travelloadv3.map;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.selretec.travelload.R;
import com.selretec.travelloadv3.menu.SlidingMapMenuFragment;
import com.selretec.travelloadv3.menu.SlidingMenuCallback;
import com.selretec.travelloadv3.menu.SlidingMenuFragment;
import com.selretec.travelloadv3.menu.items.CalendarItem;
import com.selretec.travelloadv3.menu.items.Item;
import com.slidingmenu.lib.app.SlidingFragmentActivity;

public class MapSlidingMenuCallbackImpl implements SlidingMenuCallback {
	
    private static final String TAG = "travelloadV3." + MapSlidingMenuCallbackImpl.class.getSimpleName();

    private final Context context;
    private final GoogleMap map;
    private final MapHelper mapHelper;
    private final SlidingFragmentActivity activity;
    
    public MapSlidingMenuCallbackImpl(Context ctx,
    		GoogleMap map, MapHelper mapHelper,
    		SlidingFragmentActivity activity) {
        this.context = ctx;
        this.map = map;
        this.mapHelper = mapHelper;
        this.activity = activity;
    }

    @Override
    public void onSlidingMenuItemClick(SlidingMenuFragment menu, Item item) {
        switch (item.resid) {
        
        case R.id.menu_generic:
        case R.id.menu_drive:
        case R.id.menu_flight:
        case R.id.menu_hotel:
        case R.id.menu_car:
        case R.id.menu_restaurant:
        case R.id.menu_rail:
        case R.id.menu_favourite:
        	// center all markers
            mapHelper.showAllItineraryMarkers();
            break;
            
		case R.id.menu_map_satellite:
			// Any type other than normal, such as satellite or terrain, switches back to normal,
			// and the item's check mark follows the type that results.
			if (map.getMapType() == GoogleMap.MAP_TYPE_NORMAL) {
				map.setMapType(GoogleMap.MAP_TYPE_HYBRID);
				menu.setItemChecked(R.id.menu_map_satellite, true);
			} else {
				map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
				menu.setItemChecked(R.id.menu_map_satellite, false);
			}
			// Saves the type read back from the map after the switch, not a value assumed from the
			// branch taken.
			SlidingMapMenuFragment.MapMenuPreferences.setMapType(context, map.getMapType());
			break;
            
		case R.id.menu_map_traffic:
			// Takes the menu's checked state as given instead of toggling the map, so the layer
			// always matches what the menu shows.
			map.setTrafficEnabled(menu.isItemChecked(R.id.menu_map_traffic));
			break;

		default: break;
        }
    }

	@Override
	public void onCalendarItemClicked(CalendarItem item) {}
}
