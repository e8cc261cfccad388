package com.selretec.travelloadv3.map;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.selretec.travelloadv3.model.Airport;
import com.selretec.travelloadv3.model.TLData;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;

import java.util.ArrayList;
import java.util.List;

/**
 * Finds where a flight or rail event departs and arrives, off the UI thread, and draws both ends
 * joined by a line (an arc for flights) with the camera fitted to them.
 */
public class LineTask extends SimpleAsyncTask<Void, Void, ArrayList<LatLng>> {

	private static final String TAG = LineTask.class.getSimpleName();
	/** Flights are drawn as arcs bent as much as the flight screens bend theirs. */
	private static final float FLIGHT_CURVATURE = -0.3f;

	private final GoogleMap map;
	private final MapHelper mapHelper;
	private final TLEvent event;

	public LineTask(Fragment fragment, GoogleMap map, MapHelper mapHelper, TLEvent event,
			boolean showProgressDialog) {
		super(fragment, showProgressDialog);
		this.map = map;
		this.mapHelper = mapHelper;
		this.event = event;
	}

	/**
	 * @return departure and arrival position, each null when not found
	 */
	@Override
	protected ArrayList<LatLng> doInBackground() throws Exception {
		ArrayList<LatLng> ends = new ArrayList<LatLng>(2);
		ends.add(locate(true));
		ends.add(locate(false));
		return ends;
	}

	@Override
	protected void onPostExecute(ArrayList<LatLng> result, Fragment fragment, Activity activity) {
		if (map == null || mapHelper == null || result == null) {
			return;
		}
		List<MapHelper.MapMarker> markers = new ArrayList<MapHelper.MapMarker>(2);
		if (result.get(0) != null) {
			markers.add(MapHelper.newEventMapMarker(event, event.getDepartureAddressString(), result.get(0)));
		}
		if (result.get(1) != null) {
			markers.add(MapHelper.newEventMapMarker(event, event.getArrivalAddressString(), result.get(1)));
		}
		if (markers.isEmpty()) {
			Log.w(TAG, "no location for " + event.cid);
		}
		boolean flight = TLEvent.CTP_FLIGHT.equals(event.ctp) || TLEvent.CTP_RAILANDFLY.equals(event.ctp);
		mapHelper.showPolyline(markers, flight ? FLIGHT_CURVATURE : 0f);
	}

	/**
	 * The stored location of one end, else the coordinates or airport of its address data, else
	 * the geocoded address.
	 */
	private LatLng locate(boolean departure) {
		LatLng position = departure ? event.getDepartureLocation() : event.getArrivalLocation();
		if (position != null) {
			return position;
		}
		TLData data = departure ? event.getDepartureAddressData() : event.getArrivalAddressData();
		if (data != null) {
			try {
				return new LatLng(Double.parseDouble(data.lat), Double.parseDouble(data.lon));
			} catch (RuntimeException e) {
				// no coordinates given
			}
			// an airport's data names it by its IATA code
			Airport airport = data.aid == null || data.aid.isEmpty() ? null : Airport.getAirportByIata(data.aid);
			if (airport != null && airport.isLocationValid()) {
				return new LatLng(airport.lat, airport.lon);
			}
		}
		String address = departure ? event.getDepartureAddressString() : event.getArrivalAddressString();
		return address == null || address.isEmpty() ? null : MapHelper.getGeopointFromAdress(address, event);
	}
}
