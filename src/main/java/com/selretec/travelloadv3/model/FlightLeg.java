/*
 * Holds one flight leg whose dates are stored as "yyyy-MM-dd HH:mm" strings, and derives Date
 * values, Julian day numbers and float times from them on each call. getEvent turns the leg into a
 * TLEvent for the itinerary, filling in times, airport labels and terminals. Its overridden date
 * and address methods read back from this leg.
 */
package com.selretec.travelloadv3.model;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;

import com.selretec.travelloadv3.utils.DateUtils;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Flight Leg data class
 */

public class FlightLeg implements Serializable, Cloneable {

	private static final String TAG = "travelloadV3.FlightLeg";
	private static final long serialVersionUID = 889209587026800526L;

	public String flightNumber;
	public String airline;
	public String departureAirportIata;
	public String arrivalAirportIata;
	public String departureDate; // YYYY-MM-DD HH:MM
	public String arrivalDate; // YYYY-MM-DD HH:MM
	public String duration;
	public String departureTerminal;
	public String arrivalTerminal;
	public String aircraftCode;
	public String miles;
	public String stops;
	public String lay;

	@Override
	public FlightLeg clone() {
		FlightLeg clone = new FlightLeg();
		clone.flightNumber = flightNumber;
		clone.airline = airline;
		clone.departureAirportIata = departureAirportIata;
		clone.arrivalAirportIata = arrivalAirportIata;
		clone.departureDate = departureDate;
		clone.arrivalDate = arrivalDate;
		clone.duration = duration;
		clone.departureTerminal = departureTerminal;
		clone.arrivalTerminal = arrivalTerminal;
		clone.aircraftCode = aircraftCode;
		clone.miles = miles;
		clone.stops = stops;
		clone.lay = lay;
		return clone;
	}
	
	@Override
	public String toString() {
		return "FlightLeg [flightNumber=" + flightNumber + ", airline=" + airline + ", departureAirportIata="
				+ departureAirportIata + ", arrivalAirportIata=" + arrivalAirportIata + ", departureDate="
				+ departureDate + ", arrivalDate=" + arrivalDate + ", duration=" + duration + ", departureTerminal="
				+ departureTerminal + ", arrivalTerminal=" + arrivalTerminal + ", aircraftCode=" + aircraftCode
				+ ", miles=" + miles + ", stops=" + stops + ", lay=" + lay + "]";
	}

	public Date getDepartureDate() {
		return getDateFromString(this.departureDate);
	}
	public Date getArrivalDate() {
		return getDateFromString(this.arrivalDate);
	}

	/**
	 * Returns the current time when the string is null, empty or unparsable, so callers always get
	 * a Date; parse errors are only logged.
	 */
	private Date getDateFromString(String dateString) {
		Date date = new Date();
		if (dateString != null && dateString.length() != 0) {
			try {
				// Parses in the device's default time zone, and a new formatter per call means no
				// SimpleDateFormat instance is shared between threads.
				SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
				date = sdf.parse(dateString);
			} catch (Exception e) {
				Log.e(TAG, "getDateFromString: " + dateString, e);
			} 
		}
		return date;
	}

	// returns the day of this leg departure (in JULIAN DAY format)
	public int getDepartureDay() {
		return DateUtils.julianDay(getDepartureDate());
	}

	// returns the day of this leg arrival (in JULIAN DAY format)
	public int getArrivalDay() {
		return DateUtils.julianDay(getArrivalDate());
	}

	public float getDepartureFloatTime() {
		return DateUtils.getFloatTime(getDepartureDate());
	}

	public float getArrivalFloatTime() {
		return DateUtils.getFloatTime(getArrivalDate());
	}
	
	// returns departure time plus 24 hours per day since dayOffset
	public float getDepartureFloatTime(int dayOffset) {
		// Adds 24 for each day between dayOffset and the departure day, so a leg departing two
		// days after dayOffset gets its getFloatTime value plus 48, and times on different days
		// sit on one continuous scale.
		return DateUtils.getFloatTime(getDepartureDate()) + 24 * (getDepartureDay() - dayOffset);
	}
	
	// returns arrival time plus 24 hours per day since dayOffset
	public float getArrivalFloatTime(int dayOffset) {
		return DateUtils.getFloatTime(getArrivalDate()) + 24 * (getArrivalDay() - dayOffset);
	}

	
	public TLEvent getEvent(Context context) {
		// The anonymous subclass reads dates and IATA codes from this leg on each call instead of
		// copying them, so later edits to the leg show in the event, and the event holds a
		// reference to the leg.
		TLEvent event = new TLEvent() {
			
			private static final long serialVersionUID = -4396281789713890099L;

			@NonNull
			@Override
			public Date getDepartureDate() {
				return FlightLeg.this.getDepartureDate();
			}
			@NonNull
			@Override
			public Date getArrivalDate() {
				return FlightLeg.this.getArrivalDate();
			}
			@Override
			public String getDepartureAddressString() {
				return FlightLeg.this.departureAirportIata;
			}
			@Override
			public String getArrivalAddressString() {
				return FlightLeg.this.arrivalAirportIata;
			}
		};

		event.sum = this.airline + " " + this.flightNumber;
		event.ctp = "FLIGHT";

		// Calendar uses the default time zone, the same one used to parse, so dti and ati show the
		// hours and minutes of the stored strings as "HH:mm".
		Calendar c = Calendar.getInstance();
		c.setTime(this.getDepartureDate());
		event.dti = String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
		c.setTime(this.getArrivalDate());
		event.ati = String.format("%02d:%02d", c.get(Calendar.HOUR_OF_DAY), c.get(Calendar.MINUTE));
		
		// Airport labels read "city, name" when the IATA code is known and otherwise fall back to
		// the bare code.
		Airport departureAirport = Airport.getAirportByIata(this.departureAirportIata);
		if (departureAirport != null) {
			event.dlo = departureAirport.city + ", " + departureAirport.name;
		} else {
			event.dlo = this.departureAirportIata;
		}
		Airport arrivalAirport = Airport.getAirportByIata(this.arrivalAirportIata);
		if (arrivalAirport != null) {
			event.alo = arrivalAirport.city + ", " + arrivalAirport.name;
		} else {
			event.alo = this.arrivalAirportIata;
		}
		event.dib = this.departureTerminal;
		event.aib = this.arrivalTerminal;
		return event;
	}
}
