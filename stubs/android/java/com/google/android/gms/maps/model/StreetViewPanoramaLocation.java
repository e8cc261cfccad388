// Stand-in for the Google Maps SDK renderer (com.google.android.gms.maps): a plain value class.
package com.google.android.gms.maps.model;

/**
 * The panorama shown: its position and id.
 */
public final class StreetViewPanoramaLocation {

	public final LatLng position;
	public final String panoId;

	public StreetViewPanoramaLocation(LatLng position, String panoId) {
		this.position = position;
		this.panoId = panoId;
	}
}
