// Stand-in for the Google Maps SDK renderer (com.google.android.gms.maps).
package com.google.android.gms.maps;

/**
 * Receives the panorama of a {@link SupportStreetViewPanoramaFragment} once its view exists.
 */
public interface OnStreetViewPanoramaReadyCallback {
	void onStreetViewPanoramaReady(StreetViewPanorama panorama);
}
