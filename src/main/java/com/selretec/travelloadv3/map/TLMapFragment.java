/*
 * Creates a map fragment that, once the Google map is ready, moves the camera to a fixed starting
 * view and then passes the map to the caller's callback. newInstance registers the fragment itself
 * with getMapAsync, so initMap always runs before the caller's onMapReady sees the map.
 */
package com.selretec.travelloadv3.map;

import android.util.Log;

import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;

public class TLMapFragment extends SupportMapFragment implements OnMapReadyCallback
{
    static final String TAG = TLMapFragment.class.getName();

    private OnMapReadyCallback callback = null;
    private final LatLng centerOfEU = new LatLng(50.1725,9.1500);

    public static TLMapFragment newInstance(OnMapReadyCallback callback)
    {
        Log.d(TAG, "Creating TLMapFragment with callback: "+callback);
        TLMapFragment fragment = new TLMapFragment();
        fragment.callback = callback;
        fragment.getMapAsync(fragment);
        return fragment;
    }

    @Override
    public void onMapReady( GoogleMap map)
    {
        initMap(map);
        callback.onMapReady(map);
    }

    private void initMap( GoogleMap map)
    {
        // The CameraPosition arguments are target, zoom 5, tilt 0 and bearing 0, giving a flat,
        // north-up view; moveCamera jumps there without animation.
        map.moveCamera(CameraUpdateFactory.newCameraPosition(new CameraPosition(centerOfEU, 5f, 0f, 0f)));
    }
}
