// Stand-in for the Google Maps SDK renderer (com.google.android.gms.maps): a plain value class.
package com.google.android.gms.maps.model;

/**
 * Where the camera looks: target, zoom level and bearing in degrees (the tilt is not kept).
 */
public final class CameraPosition {

	public final LatLng target;
	public final float zoom;
	public final float bearing;

	public CameraPosition(LatLng target, float zoom, float tilt, float bearing) {
		this.target = target;
		this.zoom = zoom;
		this.bearing = bearing;
	}
}
