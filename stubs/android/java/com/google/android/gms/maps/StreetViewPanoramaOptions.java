// Stand-in for the Google Maps SDK renderer (com.google.android.gms.maps): plain options.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;

/**
 * Where a street view panorama opens.
 */
public final class StreetViewPanoramaOptions {

	private LatLng position;

	public StreetViewPanoramaOptions position(LatLng position) {
		this.position = position;
		return this;
	}

	public LatLng getPosition() {
		return position;
	}
}
