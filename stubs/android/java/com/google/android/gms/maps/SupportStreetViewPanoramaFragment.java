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
 * A support fragment holding a street view panorama. Its options are kept in the arguments under
 * {@link #ARG_OPTIONS}; the panorama opens at their position.
 */
public class SupportStreetViewPanoramaFragment extends Fragment {

	public static final String ARG_OPTIONS = "StreetViewPanoramaOptions";

	private StreetViewPanorama panorama;
	private final List<OnStreetViewPanoramaReadyCallback> pending =
			new ArrayList<OnStreetViewPanoramaReadyCallback>();

	public static SupportStreetViewPanoramaFragment newInstance(StreetViewPanoramaOptions options) {
		SupportStreetViewPanoramaFragment fragment = new SupportStreetViewPanoramaFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_OPTIONS, options);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		panorama = new StreetViewPanorama();
		StreetViewPanoramaOptions options = getArguments() == null ? null
				: (StreetViewPanoramaOptions) getArguments().getParcelable(ARG_OPTIONS);
		if (options != null && options.getPosition() != null) {
			panorama.setPosition(options.getPosition());
		}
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
