// Stand-in for the Google Maps SDK renderer (com.google.android.gms.maps): the fragment shows a
// plain empty view and keeps its map as plain objects (see GoogleMap).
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
 * A support fragment holding a map. Each view it creates gets a new GoogleMap.
 */
public class SupportMapFragment extends Fragment {

	private GoogleMap map;
	private final List<OnMapReadyCallback> pending = new ArrayList<OnMapReadyCallback>();

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return new FrameLayout(inflater.getContext());
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		map = new GoogleMap(getView());
		List<OnMapReadyCallback> ready = new ArrayList<OnMapReadyCallback>(pending);
		pending.clear();
		for (OnMapReadyCallback callback : ready) {
			callback.onMapReady(map);
		}
	}

	@Override
	public void onDestroyView() {
		if (map != null) {
			map.setMyLocationEnabled(false);
			map = null;
		}
		super.onDestroyView();
	}

	/**
	 * Hands the map to callback: at once when the view and map exist, otherwise once they do
	 * (the fragment may not be attached yet).
	 */
	public void getMapAsync(OnMapReadyCallback callback) {
		if (map != null) {
			callback.onMapReady(map);
		} else {
			pending.add(callback);
		}
	}
}
