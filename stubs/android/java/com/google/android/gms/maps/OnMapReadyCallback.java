// Stand-in for the Google Maps SDK renderer (com.google.android.gms.maps).
package com.google.android.gms.maps;

/**
 * Receives the map of a {@link SupportMapFragment} once its view exists.
 */
public interface OnMapReadyCallback {
	void onMapReady(GoogleMap googleMap);
}
