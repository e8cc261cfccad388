// Stand-in for the Google Maps SDK renderer (com.google.android.gms.maps): a camera move
// worked out against the map's size, with no tiles.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

/**
 * A camera move, made by {@link CameraUpdateFactory}.
 */
public final class CameraUpdate {

	static final float MIN_ZOOM = 2f;
	static final float MAX_ZOOM = 21f;
	/** Size of the world at zoom 0, in density-independent pixels. */
	private static final double WORLD_DP = 256.0;

	private final CameraPosition position;
	private final LatLng target;
	private final float zoom;
	private final LatLngBounds bounds;
	private final int padding;

	CameraUpdate(CameraPosition position, LatLng target, float zoom, LatLngBounds bounds, int padding) {
		this.position = position;
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}

	/**
	 * The camera after this move, from the current one on a map of the given size in pixels.
	 */
	CameraPosition apply(CameraPosition current, int widthPx, int heightPx, float density) {
		if (position != null) {
			return position;
		}
		if (bounds == null) {
			return new CameraPosition(target, Float.isNaN(zoom) ? current.zoom : clamp(zoom), 0f,
					current.bearing);
		}
		double north = mercator(bounds.northeast.latitude);
		double south = mercator(bounds.southwest.latitude);
		double xFraction = (bounds.northeast.longitude - bounds.southwest.longitude) / 360.0;
		double yFraction = (north - south) / (2 * Math.PI);
		double w = Math.max(1, widthPx - 2 * padding) / density / WORLD_DP;
		double h = Math.max(1, heightPx - 2 * padding) / density / WORLD_DP;
		double fit = Math.min(xFraction > 0 ? w / xFraction : Double.MAX_VALUE,
				yFraction > 0 ? h / yFraction : Double.MAX_VALUE);
		float fitZoom = clamp((float) (Math.log(fit) / Math.log(2)));
		double centerLat = Math.toDegrees(Math.atan(Math.sinh((north + south) / 2)));
		LatLng center = new LatLng(centerLat,
				(bounds.northeast.longitude + bounds.southwest.longitude) / 2);
		return new CameraPosition(center, fitZoom, 0f, 0f);
	}

	private static double mercator(double latitude) {
		double phi = Math.toRadians(Math.max(-85.05, Math.min(85.05, latitude)));
		return Math.log(Math.tan(Math.PI / 4 + phi / 2));
	}

	private static float clamp(float z) {
		return Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, z));
	}
}
