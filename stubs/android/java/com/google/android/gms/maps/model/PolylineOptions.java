// Stand-in for the Google Maps SDK renderer (com.google.android.gms.maps): plain options; nothing
// is drawn, so the line's points and looks are not kept.
package com.google.android.gms.maps.model;

/**
 * What GoogleMap.addPolyline draws: points, colour (ARGB), width in pixels and z-index.
 */
public final class PolylineOptions {

	public PolylineOptions addAll(Iterable<LatLng> newPoints) {
		return this;
	}

	public PolylineOptions color(int color) {
		return this;
	}

	public PolylineOptions width(float width) {
		return this;
	}

	public PolylineOptions zIndex(float zIndex) {
		return this;
	}
}
