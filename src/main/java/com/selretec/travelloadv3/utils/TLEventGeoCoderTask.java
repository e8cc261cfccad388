/*
 * Geocodes a place name in the background and saves the coordinates as a TLLocation for the start
 * or end of an event. The first match is used. The cid is the event cid plus "@A" for the start or
 * "@B" for the end. Any exception is logged and swallowed, so the caller gets no error.
 */
package com.selretec.travelloadv3.utils;

import android.location.Address;
import android.os.AsyncTask;
import android.util.Log;

import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLLocation;

import java.util.List;

public class TLEventGeoCoderTask extends AsyncTask<Void, Void, Void> {

    private static final String TAG = "travelloadV3.TLEventGeoCoderTask";
    private final TLEvent event;
    private final String name;
    private final boolean isStartLocation;

    public TLEventGeoCoderTask(String name, TLEvent event, boolean isStartLocation) {
        super();
        this.event = event;
        this.name = name;
        this.isStartLocation = isStartLocation;
    }

    @Override
    protected Void doInBackground(Void... voids) {
        try {
            List<Address> lAdresses = GeocoderHelperTask.getFromLocationName(name, 1, true);

            double lat = 0;
            double lon = 0;
            // With no match, lat and lon stay 0 and the location is still saved.
            if (lAdresses.size() >0) {
                Address address = lAdresses.get(0);
                lat = address.getLatitude();
                lon = address.getLongitude();
            }

            TLLocation location = new TLLocation();
            location.lat = lat;
            location.lon = lon;

            if (isStartLocation) {
                location.cid = event.cid + '@' + 'A';
            } else {
                location.cid = event.cid + '@' + 'B';
            }

            Log.v(TAG, location.toString());

            TLApplication.getDB().saveLocation(location);

        } catch (Exception e) {
            Log.e(TAG, "GeoCodeTask", e);
            // ignore
        }
        return null;
    }
}
