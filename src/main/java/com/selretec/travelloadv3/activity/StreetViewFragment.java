package com.selretec.travelloadv3.activity;

import android.os.Bundle;
import android.widget.Toast;

import com.google.android.gms.maps.OnStreetViewPanoramaReadyCallback;
import com.google.android.gms.maps.StreetViewPanorama;
import com.google.android.gms.maps.StreetViewPanoramaOptions;
import com.google.android.gms.maps.SupportStreetViewPanoramaFragment;
import com.google.android.gms.maps.model.StreetViewPanoramaLocation;
import com.selretec.travelload.R;

/**
 * Street View panorama at the position of the given options. If there is no panorama near that
 * position, a toast says so and the screen is closed again.
 */
public class StreetViewFragment extends SupportStreetViewPanoramaFragment implements OnStreetViewPanoramaReadyCallback {

	private static final String ARG_POSITION = "position";

	public static StreetViewFragment newInstance(StreetViewPanoramaOptions options) {
		StreetViewFragment fragment = new StreetViewFragment();
		Bundle args = new Bundle();
		args.putParcelable(ARG_POSITION, options.getPosition());
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getStreetViewPanoramaAsync(this);
	}

	@Override
	public void onStreetViewPanoramaReady(StreetViewPanorama panorama) {
		panorama.setOnStreetViewPanoramaChangeListener(new StreetViewPanorama.OnStreetViewPanoramaChangeListener() {
			@Override
			public void onStreetViewPanoramaChange(StreetViewPanoramaLocation location) {
				// A null location means no panorama was found for the position.
				if (location == null && isAdded()) {
					Toast.makeText(getActivity(), R.string.streetview_not_available, Toast.LENGTH_SHORT).show();
					getFragmentManager().popBackStack();
				}
			}
		});
		panorama.setPosition(getArguments().getParcelable(ARG_POSITION));
	}
}
