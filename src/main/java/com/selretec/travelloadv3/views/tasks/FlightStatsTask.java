/*
 * Fetches flight status for a calendar event in the background and passes the parsed flights to a
 * callback. doInBackground pulls the departure and arrival airport codes out of the event
 * component's data and builds the request URL from them, the event summary and the component ddt.
 * It then parses the response and tags each flight with the event's cid before onPostExecute hands
 * the list over.
 */
package com.selretec.travelloadv3.views.tasks;

import android.app.Activity;
import android.support.v4.app.Fragment;

import com.selretec.travelloadv3.model.Flight;
import com.selretec.travelloadv3.model.TLComponent;
import com.selretec.travelloadv3.model.TLData;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLFields;
import com.selretec.travelloadv3.parser.FlightStatsParser;
import com.selretec.travelloadv3.utils.SimpleAsyncTask;
import com.selretec.travelloadv3.utils.URLUtils;

import java.util.ArrayList;

public class FlightStatsTask extends SimpleAsyncTask<TLEvent, Void, ArrayList<Flight>> {



	public interface FlightStatsCallback {
		public void onFlightStatsReceived(ArrayList<Flight> flights);
	}
	private final FlightStatsCallback callback;

	public FlightStatsTask(Activity activity, FlightStatsCallback callback) {
		super(activity, true);
		this.callback = callback;
	}

	@Override
	protected ArrayList<Flight> doInBackground() throws Exception {
		final TLEvent event = getParams()[0];
		final TLComponent comp = event.getComponent();
		final TLFields field = comp.fields;

		String departureAirportIATA = null;
		String arrivalAirportIATA = null;
		// Keys are matched ignoring case; a later entry overrides an earlier one, and a missing
		// key leaves its code null when the URL is built.
		for (TLData data : field.datas) {
			if (data.key.equalsIgnoreCase("departure.airport")) {
				departureAirportIATA = data.aid;
			}
			if (data.key.equalsIgnoreCase("arrival.airport")) {
				arrivalAirportIATA = data.aid;
			}
		}

		String url = URLUtils.getFlightState(event.sum, comp.ddt, departureAirportIATA, arrivalAirportIATA);

		FlightStatsParser parser = new FlightStatsParser(url);
		ArrayList<Flight> flights = new ArrayList<Flight>(parser.parseFlight());
		if (flights.size() > 0) {
			for (Flight f : flights) {
				f.cid = event.cid;
			}
		}
		return flights;
	}

	@Override
	protected void onPostExecute(ArrayList<Flight> result, Fragment fragment, Activity activity) {
		// The callback is skipped when it is unset or when the result is null.
		if (callback != null && result != null) {
			callback.onFlightStatsReceived(result);
		}
	}

}
