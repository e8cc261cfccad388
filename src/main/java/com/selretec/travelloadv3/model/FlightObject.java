/*
 * Holds one flight with Date values and flat airport fields, sorts by departure time, and converts
 * flights into TLEvent objects grouped by day. getEvent builds one event from the fields. getDays
 * runs it over a list and places each event in a TLDay found through a Julian-day map, so flights
 * on the same day share one TLDay whatever their order. The deprecated string fields default to
 * empty and are still copied by clone and printed by toString.
 */
package com.selretec.travelloadv3.model;

import android.util.SparseArray;

import com.selretec.travelloadv3.utils.DateUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class FlightObject implements Serializable, Cloneable,
		Comparable<FlightObject> {

	private static final String TAG = "travelloadV3.FlightObject";
	private static final long serialVersionUID = 6807519165454143037L;

	public Date arrivalDate;
	public Date departureDate;
	public String flightNumber;
	public String airlineCode;
	public String airlineName;
	public String departureAirportCode;
	public String departureAirportName;
	public String arrivalAirportCode;
	public String arrivalAirportName;

	/**
	 * The deprecated fields start as empty strings, not null, so getEvent passes "" for terminals
	 * unless they are set.
	 */
	@Deprecated
	public String arrivalTerminal = "";
	@Deprecated
	public String departureTerminal = "";
	@Deprecated
	public String aircraftType = "";
	@Deprecated
	public String departureTimeZone = "";
	@Deprecated
	public String arrivalTimeZone = "";
	@Deprecated
	public String aircraft = "";

	public String departureAirportCity;
	public String departureAirportCountryCode;
	public String departureAirportLat;
	public String departureAirportLon;
	public String arrivalAirportCity;
	public String arrivalAirportCountryCode;
	public String arrivalAirportLat;
	public String arrivalAirportLon;
	
	public String duration;
	public String miles;
	public String stops;
	public String lay;

	@Override
	public FlightObject clone() {
		// Copies field by field; the Date objects are shared, so mutating a Date through one copy
		// changes the other.
		FlightObject flight = new FlightObject();
		flight.aircraft = this.aircraft;
		flight.aircraftType = this.aircraftType;
		flight.airlineCode = this.airlineCode;
		flight.airlineName = this.airlineName;
		flight.arrivalAirportCode = this.arrivalAirportCode;
		flight.arrivalAirportName = this.arrivalAirportName;
		flight.arrivalDate = this.arrivalDate;
		flight.arrivalTerminal = this.arrivalTerminal;
		flight.arrivalTimeZone = this.arrivalTimeZone;
		flight.departureAirportCode = this.departureAirportCode;
		flight.departureAirportName = this.departureAirportName;
		flight.departureDate = this.departureDate;
		flight.departureTerminal = this.departureTerminal;
		flight.departureTimeZone = this.departureTimeZone;
		flight.flightNumber = this.flightNumber;
		flight.departureAirportCity = this.departureAirportCity;
		flight.departureAirportCountryCode = this.departureAirportCountryCode;
		flight.departureAirportLat = this.departureAirportLat;
		flight.departureAirportLon = this.departureAirportLon;
		flight.arrivalAirportCity = this.arrivalAirportCity;
		flight.arrivalAirportCountryCode = this.arrivalAirportCountryCode;
		flight.arrivalAirportLat = this.arrivalAirportLat;
		flight.arrivalAirportLon = this.arrivalAirportLon;
		flight.duration = this.duration;
		flight.miles = this.miles;
		flight.stops = this.stops;
		flight.lay = this.lay;
		return flight;
	}

	@Override
	public int compareTo(FlightObject another) {
		// Sorts chronologically by departure; both departureDate values must be set.
		return this.departureDate.compareTo(another.departureDate);
	}

	
	@Override
	public String toString() {
		return "FlightObject [arrivalDate=" + arrivalDate + ", departureDate="
				+ departureDate + ", flightNumber=" + flightNumber
				+ ", airlineCode=" + airlineCode + ", airlineName="
				+ airlineName + ", departureAirportCode="
				+ departureAirportCode + ", departureAirportName="
				+ departureAirportName + ", arrivalAirportCode="
				+ arrivalAirportCode + ", arrivalAirportName="
				+ arrivalAirportName + ", arrivalTerminal=" + arrivalTerminal
				+ ", departureTerminal=" + departureTerminal
				+ ", aircraftType=" + aircraftType + ", departureTimeZone="
				+ departureTimeZone + ", arrivalTimeZone=" + arrivalTimeZone
				+ ", aircraft=" + aircraft + ", departureAirportCity="
				+ departureAirportCity + ", departureAirportCountryCode="
				+ departureAirportCountryCode + ", departureAirportLat="
				+ departureAirportLat + ", departureAirportLon="
				+ departureAirportLon + ", arrivalAirportCity="
				+ arrivalAirportCity + ", arrivalAirportCountryCode="
				+ arrivalAirportCountryCode + ", arrivalAirportLat="
				+ arrivalAirportLat + ", arrivalAirportLon="
				+ arrivalAirportLon + ", duration=" + duration + ", miles="
				+ miles + ", stops=" + stops + ", lay=" + lay + "]";
	}

	/**
	 * Julian day numbers compare calendar days, so two flights on the same day give equal values
	 * whatever their times.
	 */
	public int getDepartureDay() {
		return DateUtils.julianDay(this.departureDate);
	}
	
	public int getArrivalDay() {
		return DateUtils.julianDay(this.arrivalDate);
	}

	/**
	 * Builds a plain TLEvent from copied values, with dti and ati as "HH:mm" in the default time
	 * zone and airport labels falling back to the raw code.
	 */
	public TLEvent getEvent() {
		TLEvent event = new TLEvent();
		event.sum = this.airlineCode + " " + this.flightNumber;
		event.ctp = "FLIGHT";

		Calendar c = Calendar.getInstance();
		c.setTime(this.departureDate);
		event.dti = String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
		c.setTime(this.arrivalDate);
		event.ati = String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
		
		Airport departureAirport = Airport.getAirportByIata(this.departureAirportCode);
		if (departureAirport != null) {
			event.dlo = departureAirport.city + ", " + departureAirport.name;
		} else {
			event.dlo = this.departureAirportCode;
		}
		Airport arrivalAirport = Airport.getAirportByIata(this.arrivalAirportCode);
		if (arrivalAirport != null) {
			event.alo = arrivalAirport.city + ", " + arrivalAirport.name;
		} else {
			event.alo = this.arrivalAirportCode;
		}
		event.dib = this.departureTerminal;
		event.aib = this.arrivalTerminal;
		return event;
	}

	public static ArrayList<TLDay> getDays(ArrayList<FlightObject> flights) {
		ArrayList<TLDay> days = new ArrayList<>();
		// Maps each Julian day to its TLDay so a calendar day gets only one TLDay even when the
		// flights are out of date order; days keeps first-seen order and is not sorted.
		SparseArray<TLDay> julian2tlDay = new SparseArray<>();
		
		for (FlightObject flight : flights) {
			// add dep event
			int julianDay = flight.getDepartureDay();
			TLDay day = julian2tlDay.get(julianDay);
			if (day == null) {
				day = new TLDay();
				day.ymd = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(flight.departureDate);
				days.add(day);
				julian2tlDay.put(julianDay, day);
			}
			TLEvent event = flight.getEvent();
			event.day = day;
			day.add(event);
			
			// Example: a flight leaving at 23:00 and arriving at 05:00 the next day puts an OPEN
			// event in the first day's TLDay and a CLOS event in the next day's TLDay, which is
			// created if missing. A later flight on either day then joins the same TLDay through
			// the map.
			if (flight.getDepartureDay() != flight.getArrivalDay()) { // arrival event
				julianDay = flight.getArrivalDay();
				event.etp = "OPEN";
				TLDay arrivalTlDay = julian2tlDay.get(julianDay);
				if (arrivalTlDay == null) {
					arrivalTlDay = new TLDay();
					arrivalTlDay.ymd = new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(flight.arrivalDate);
					days.add(arrivalTlDay);
					julian2tlDay.put(julianDay, arrivalTlDay);
				}
				// A second getEvent call gives the CLOS entry its own event, so changing etp here
				// leaves the OPEN event untouched.
				event = flight.getEvent();
				event.etp = "CLOS";
				event.day = arrivalTlDay;
				arrivalTlDay.add(event);
			}
		}
		return days;
	}
}
