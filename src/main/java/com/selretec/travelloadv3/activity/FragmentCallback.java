package com.selretec.travelloadv3.activity;

import com.selretec.travelloadv3.map.MapHelper;
import com.selretec.travelloadv3.model.TLEvent;

import java.util.Collection;

/**
 * Calls from the master fragments to their activity.
 */
public interface FragmentCallback {

	/**
	 * A master fragment has started; the sliding menu checks the given entry (0 for none).
	 */
	void onMasterFragmentStart(int slidingMenuItemId);

	/**
	 * The current itinerary should be reloaded, from the server when force is true.
	 */
	void onItineraryRequestUpdate(boolean force);

	/**
	 * Removes oldEvent, whose replacement has just been added.
	 */
	void replaceEvent(TLEvent oldEvent);

	/**
	 * Shows search results on the map.
	 */
	void showMarkersOnMap(Collection<? extends MapHelper.MapMarker> mapMarkers);
}
