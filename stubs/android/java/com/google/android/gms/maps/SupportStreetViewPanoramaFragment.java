// Stand-in for the Google Maps SDK renderer (com.google.android.gms.maps): the fragment shows a
// plain empty view and keeps its panorama as a plain object (see StreetViewPanorama).
package com.google.android.gms.maps;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

/**
 * A support fragment holding a street view panorama.
 */
public class SupportStreetViewPanoramaFragment extends Fragment {

	private StreetViewPanorama panorama;
	private final List<OnStreetViewPanoramaReadyCallback> pending =
			new ArrayList<OnStreetViewPanoramaReadyCallback>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		panorama = new StreetViewPanorama();
		List<OnStreetViewPanoramaReadyCallback> ready =
				new ArrayList<OnStreetViewPanoramaReadyCallback>(pending);
		pending.clear();
		for (OnStreetViewPanoramaReadyCallback callback : ready) {
			callback.onStreetViewPanoramaReady(panorama);
		}
	}

	@Override
	public void onDestroyView() {
		panorama = null;
		super.onDestroyView();
	}

	/** Hands the panorama to callback: at once when it exists, otherwise once the view does. */
	public void getStreetViewPanoramaAsync(OnStreetViewPanoramaReadyCallback callback) {
		if (panorama != null) {
			callback.onStreetViewPanoramaReady(panorama);
		} else {
			pending.add(callback);
		}
	}
}
