// Stand-in for the Google Maps SDK renderer (com.google.android.gms.maps): a line kept as a
// plain object by its GoogleMap.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A line on a map, made by {@link GoogleMap#addPolyline(PolylineOptions)}.
 */
public final class Polyline {

	private final GoogleMap map;
	private final List<LatLng> points;
	private final int color;
	private final float width;
	private final float zIndex;

	/** Made by GoogleMap.addPolyline only. */
	public Polyline(GoogleMap map, PolylineOptions options) {
		this.map = map;
		this.points = Collections.unmodifiableList(new ArrayList<LatLng>(options.getPoints()));
		this.color = options.getColor();
		this.width = options.getWidth();
		this.zIndex = options.getZIndex();
	}

	public List<LatLng> getPoints() {
		return points;
	}

	public int getColor() {
		return color;
	}

	public float getWidth() {
		return width;
	}

	public float getZIndex() {
		return zIndex;
	}

	public void remove() {
		map.remove(this);
	}
}
