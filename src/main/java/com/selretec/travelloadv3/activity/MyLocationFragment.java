/*
 * Shows the device's location on a map, with a button that opens CrisisActivity. On a single pane
 * the fragment adds its own TLMapFragment and waits for the map callback; on a dual pane it uses
 * MainActivity's map at once. initMap and onStart switch the location layer on and onStop switches
 * it off, and the first location fix moves the camera once.
 */
package com.selretec.travelloadv3.activity;

import android.content.Intent;
import android.location.Location;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;
import com.selretec.travelload.R;
import com.selretec.travelloadv3.map.TLMapFragment;
import com.selretec.travelloadv3.utils.Utils;

/**
 * Fragment showing the user's location on a map, with an SOS button
 * 
 */
public class MyLocationFragment extends Fragment {
    @SuppressWarnings("unused")
    private static final String TAG = "CMTP.MyLocationFragment";
    
    private TLMapFragment mapFrag;
    private GoogleMap map;

	public static MyLocationFragment newInstance() {
        MyLocationFragment fragment = new MyLocationFragment();
        return fragment;
    }

    public MyLocationFragment() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        View rootView = inflater.inflate(R.layout.fragment_my_location, container, false);

        // In dual pane the activity already owns the map, so no child map fragment is made;
        // initMap needs getMap() to be non-null.
        if (!Utils.isDualPane()) {
            initMapFragment();
        } else {
            map = ((MainActivity)getActivity()).getMap();
            initMap();
        }
        
        View sosButton = rootView.findViewById(R.id.sosButton);
    	sosButton.setOnClickListener(new OnSosClickListener());
        
        return rootView;
    }

	/**
	 * The child fragment manager ties the map fragment to this fragment; map stays null until
	 * onMapReady runs.
	 */
	private void initMapFragment() {
		mapFrag = TLMapFragment.newInstance(new OnMapReadyCallback() {
		    @Override
		    public void onMapReady(GoogleMap googleMap) {
		        map = googleMap;
		        initMap();
		    }
		});
		FragmentManager fm = getChildFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		ft.replace(R.id.map_container, mapFrag);
		ft.commit();
	}

	private void initMap() {
		map.setMyLocationEnabled(true);
		// A new listener is attached on each call, so each call moves the camera again on its
		// first fix.
		map.setOnMyLocationChangeListener(new OnMyLocationChangeListener());
	}

	@Override
    public void onStart() {
        ((FragmentCallback)getActivity()).onMasterFragmentStart(R.id.menu_mylocation);
    	super.onStart();
		// Re-enable the location layer that onStop turned off; map is null until it is ready.
		if (map != null) {
			map.setMyLocationEnabled(true);
		}
    }
    
    @Override
    public void onStop() {
		if (map != null) {
			map.setMyLocationEnabled(false);
		}
		super.onStop();
    }

    @Override
    public void onDestroyView() {
		// The map goes with the view; the next view's map is enabled once it is ready.
		map = null;
		super.onDestroyView();
    }

    private final class OnSosClickListener implements View.OnClickListener {
    	@Override
    	public void onClick(View v) {
    		// Records the SOS tap before opening the crisis screen.
    		TLApplication.track("SOS_Send");
            Intent intent = new Intent(MyLocationFragment.this.getActivity(), CrisisActivity.class);
    		startActivity(intent); 
    	}
    }
    
    private final class OnMyLocationChangeListener implements GoogleMap.OnMyLocationChangeListener {
    	/**
    	 * Per listener: only the first fix animates the camera to zoom 14, and later fixes do not
    	 * move it.
    	 */
    	boolean changedAlready = false;
    	@Override
    	public void onMyLocationChange(Location loc) {
    		if (!changedAlready) {
    			changedAlready = true;
    			LatLng latLng = new LatLng(loc.getLatitude(), loc.getLongitude());
    			map.animateCamera(CameraUpdateFactory.newLatLngZoom(latLng, 14));
    		}
    	}
    }
}
