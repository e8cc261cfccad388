/*
 * Holds one flight segment with its departure and arrival parts, airline, number, date and
 * code-share ids, plus the table and column names used to store it. flightId packs airline, number
 * and segment index into one string: getFlightId builds it and splitFlightId unpacks it back into
 * the fields.
 */
package com.selretec.travelloadv3.model;

import android.provider.BaseColumns;
import android.util.Log;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Flight data class
 */

public class Flight implements Cloneable, Serializable {

	private static final String TAG = "TL.Flight";
	private static final long serialVersionUID = -4909360142683117607L;

	public FlightPart departure;	// departure leg
	public FlightPart arrival;		// arrival leg
	public String cid;
	public Date timeStamp;
	public String airline;
	public String flightNumber;
	public String flightDate;
	public String flightId;			// unique id of this flight, including segment index
	public int segmentIndex;		// index of this segment within flight
	public List<String> codeShares = new ArrayList<String>(); // codeshare id list

	public String getFlightName() {
		return airline + " " + flightNumber;
	}
	
	@Override
	public Flight clone() {
		// Copies references only, so the clone shares departure, arrival, timeStamp and the same
		// codeShares list, and changes to those objects show in both.
		Flight clone = new Flight();
		clone.airline = airline;
		clone.arrival = arrival;
		clone.cid = cid;
		clone.departure = departure;
		clone.flightDate = flightDate;
		clone.flightId = flightId;
		clone.flightNumber = flightNumber;
		clone.segmentIndex = segmentIndex;
		clone.timeStamp = timeStamp;
		clone.codeShares = codeShares;
		return clone;
	}

	public static String getFlightId(String airline, String flightNumber, int segmentIndex) {
		// Joins the parts with '|' separators, so ("LH", "400", 1) gives "LH|400|1".
		return airline + '|' + flightNumber + '|' + segmentIndex;
	}

	public void splitFlightId() {
		// The pipe is escaped because split takes a regular expression.
		String[] flightIds = flightId.split("\\|");
		// Only a three-part id updates the fields; any other count leaves them unchanged and logs
		// a warning. A non-numeric third part makes parseInt throw NumberFormatException.
		if (flightIds.length == 3) {
			this.airline = flightIds[0];
			this.flightNumber = flightIds[1];
			this.segmentIndex = Integer.parseInt(flightIds[2]);
		} else {
			Log.w(TAG, "Incorrect flightId detected: " + flightId + " count: " + flightIds.length);
		}
	}
	
	@Override
	public String toString() {
		return "Flight [departure=" + departure + ", arrival=" + arrival + ", cid=" + cid + ", timeStamp=" + timeStamp
				+ ", airline=" + airline + ", flightNumber=" + flightNumber + ", flightDate=" + flightDate + ", flightId="
				+ flightId + ", segmentIndex=" + segmentIndex + ", codeShares=" + codeShares + "]";
	}



	/**
	 * Holds the table and column names for stored flights; BaseColumns adds the standard _ID and
	 * _COUNT names, and the private constructor blocks instances.
	 */
	public static final class Columns implements BaseColumns {
		public static final String TABLE_NAME = "flightstats";
		public static final String CID = "cid";
		public static final String DATE = "flightDate";
		public static final String FLIGHT_ID = "flightId";
		public static final String TIME_STAMP = "timeStamp";

		private Columns() { }
	}

	/**
	 * Links code-share ids to a flight through flightId, with one row per code share.
	 */
	public static final class CodeShares implements BaseColumns {
		public static final String TABLE_NAME = "codeshares";
		public static final String FLIGHT_ID = "flightId";
		public static final String CODESHARE = "codeshare";

		private CodeShares() { }
	}

}
