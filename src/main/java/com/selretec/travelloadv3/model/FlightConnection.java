/*
 * Holds a flight connection made of ordered legs and turns it into map airports and itinerary
 * days. getAirports walks the legs to build the airport path. getDays turns each leg into TLEvent
 * objects grouped into TLDay objects by the calendar day of departure and arrival.
 */
package com.selretec.travelloadv3.model;

import android.content.Context;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Flight Connection data class
 */

public class FlightConnection implements Serializable, Cloneable {

	private static final String TAG = "travelloadV3.FlightConnection";
	private static final long serialVersionUID = -9128641696925651659L;
	
	public ArrayList<FlightLeg> legs = new ArrayList<FlightLeg>();
	public String duration;
	public String miles;
	public String type;
	public String waitTime;

	@Override
	public FlightConnection clone() {
		FlightConnection clone = new FlightConnection();
		clone.duration = duration;
		clone.miles = miles;
		clone.type = type;
		clone.waitTime = waitTime;
		// The list is new but holds the same FlightLeg objects, so adding or removing legs leaves
		// the original unchanged, while editing a leg affects both.
		clone.legs = new ArrayList<FlightLeg>(legs);
		return clone;
	}

	@Override
	public String toString() {
		return "FlightConnection [duration=" + duration + ", miles=" + miles + ", type=" + type + ", time=" + waitTime
				+ ", legs=" + legs + "]";
	}

	public List<Airport> getAirports(Context context) {
		// Collects each leg's departure airport, its stop airport when stops is non-empty, and
		// then the last leg's arrival; it drops airports that are not found or have an invalid
		// location. Needs at least one leg, because an empty list makes legs.get(-1) throw.
		List<Airport> airports = new ArrayList<Airport>();
		for (FlightLeg leg : legs) {
			Airport airport = Airport.getAirportByIata(leg.departureAirportIata);
			if (airport != null && airport.isLocationValid()) {
				airports.add(airport);
			}
			if (!"".equals(leg.stops)) {
				airport = Airport.getAirportByIata(leg.stops);
				if (airport != null && airport.isLocationValid()) {
					airports.add(airport);
				}
			}
		}
		Airport airport = Airport.getAirportByIata(legs.get(legs.size() - 1).arrivalAirportIata);
		if (airport != null && airport.isLocationValid()) {
			airports.add(airport);
		}
		return airports;
	}
	
	public ArrayList<TLDay> getDays(Context context) {
		ArrayList<TLDay> days = new ArrayList<>();
		
		// Starts at 0 so the first leg opens a new day. After that a new TLDay starts only when a
		// day differs from the one just used, so days follow leg order.
		int julianDay = 0;
		TLDay day = new TLDay();
		SimpleDateFormat ymd = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
		
		for (FlightLeg leg : legs) {
			// add dep event
			if (julianDay != leg.getDepartureDay()) {
				julianDay = leg.getDepartureDay();
				day = new TLDay();
				day.ymd = ymd.format(leg.getDepartureDate());
				days.add(day);
			}
			
			TLEvent event = leg.getEvent(context);
			event.day = day;
			day.add(event);
			
			// add arr event
			if (julianDay != leg.getArrivalDay()) {
				julianDay = leg.getArrivalDay();
				event.etp = "OPEN";
				day = new TLDay();
				day.ymd = ymd.format(leg.getArrivalDate());
				days.add(day);

				event = leg.getEvent(context);
				event.etp = "CLOS";
				event.day = day;
				day.add(event);
			}
		}
		return days;
	}
}
