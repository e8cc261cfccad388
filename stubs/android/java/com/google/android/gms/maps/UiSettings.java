// Stand-in for the Google Maps SDK renderer (com.google.android.gms.maps): the map takes no
// gestures, so there is nothing to switch.
package com.google.android.gms.maps;

/**
 * Which gestures the map takes.
 */
public final class UiSettings {

	UiSettings() {
	}

	public void setAllGesturesEnabled(boolean enabled) {
	}
}
