// Stand-in for the Google Maps SDK renderer (com.google.android.gms.maps): a marker kept as a
// plain object by its GoogleMap. Two markers are equal only when they are the same object.
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

/**
 * A marker on a map, made by {@link GoogleMap#addMarker(MarkerOptions)}.
 */
public final class Marker {

	private final GoogleMap map;
	private final LatLng position;
	private final String title;
	private final String snippet;

	/** Made by GoogleMap.addMarker only. */
	public Marker(GoogleMap map, MarkerOptions options) {
		this.map = map;
		this.position = options.getPosition();
		this.title = options.getTitle();
		this.snippet = options.getSnippet();
	}

	public LatLng getPosition() {
		return position;
	}

	public String getTitle() {
		return title;
	}

	public String getSnippet() {
		return snippet;
	}

	/** Opens this marker's info window, closing any other; the map's adapter renders it. */
	public void showInfoWindow() {
		map.showInfoWindow(this);
	}

	@Override
	public String toString() {
		return "Marker{" + title + " at " + position + "}";
	}
}
