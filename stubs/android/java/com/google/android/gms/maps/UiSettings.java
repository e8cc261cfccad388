// Stand-in for the Google Maps SDK renderer (com.google.android.gms.maps): flags kept as plain
// fields.
package com.google.android.gms.maps;

/**
 * Which gestures the map takes.
 */
public final class UiSettings {

	private boolean scrollGestures = true;
	private boolean zoomGestures = true;

	UiSettings() {
	}

	public void setAllGesturesEnabled(boolean enabled) {
		scrollGestures = enabled;
		zoomGestures = enabled;
	}

	public boolean isScrollGesturesEnabled() {
		return scrollGestures;
	}

	public boolean isZoomGesturesEnabled() {
		return zoomGestures;
	}
}
