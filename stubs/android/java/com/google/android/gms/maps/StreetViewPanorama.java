// Stand-in for the Google Maps SDK renderer (com.google.android.gms.maps): no imagery is shown;
// the stand-in finds a panorama at every position it is given (the app checks for imagery
// itself before it opens one).
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;

/**
 * A street view panorama, handed out through {@link OnStreetViewPanoramaReadyCallback}.
 */
public final class StreetViewPanorama {

	/** Told of each new location; null means no panorama was found. */
	public interface OnStreetViewPanoramaChangeListener {
		void onStreetViewPanoramaChange(StreetViewPanoramaLocation location);
	}

	private OnStreetViewPanoramaChangeListener listener;

	StreetViewPanorama() {
	}

	public void setPosition(LatLng position) {
		if (listener != null) {
			listener.onStreetViewPanoramaChange(position == null ? null : new StreetViewPanoramaLocation());
		}
	}

	public void setOnStreetViewPanoramaChangeListener(OnStreetViewPanoramaChangeListener listener) {
		this.listener = listener;
	}
}
