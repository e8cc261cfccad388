package com.selretec.travelloadv3.model;

import android.provider.BaseColumns;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Departure or arrival side of a {@link Flight} status. scheduled and actual hold the keys head,
 * hStyle, time, tStyle, dStyle and delay; terminal and gate hold head, hStyle, value and vStyle.
 * A head names a string flightstats_&lt;head&gt;, a style a colour flightstats_&lt;style&gt;.
 */
public class FlightPart implements Serializable {

	private static final long serialVersionUID = 8230517254040245087L;

	public String airportCode = "";
	public String airportName = "";
	public HashMap<String, String> scheduled = new HashMap<String, String>();
	public HashMap<String, String> actual = new HashMap<String, String>();
	public HashMap<String, String> terminal = new HashMap<String, String>();
	public HashMap<String, String> gate = new HashMap<String, String>();

	@Override
	public String toString() {
		return "FlightPart [airport=" + airportCode + " " + airportName + ", scheduled=" + scheduled + ", actual=" + actual
				+ ", terminal=" + terminal + ", gate=" + gate + "]";
	}

	/** A map as JSON object text, the form of the map columns. */
	public static String toJson(Map<String, String> map) {
		return new JSONObject(map).toString();
	}

	/** Inverse of {@link #toJson(Map)}; null or broken text gives an empty map. */
	public static HashMap<String, String> fromJson(String json) {
		HashMap<String, String> map = new HashMap<String, String>();
		try {
			JSONObject obj = new JSONObject(json);
			for (Iterator<String> it = obj.keys(); it.hasNext();) {
				String key = it.next();
				map.put(key, obj.getString(key));
			}
		} catch (JSONException | NullPointerException e) {
			// empty map
		}
		return map;
	}

	/**
	 * Column names of the flightparts table: two rows per flight (PART "departure" and "arrival"),
	 * linked by flightId and cid. The four map columns hold {@link #toJson(Map)} text.
	 */
	public static final class Columns implements BaseColumns {
		public static final String TABLE_NAME = "flightparts";
		public static final String FLIGHT_ID = "flightId";
		public static final String CID = "cid";
		public static final String PART = "part";
		public static final String AIRPORT_CODE = "airportCode";
		public static final String AIRPORT_NAME = "airportName";
		public static final String SCHEDULED = "scheduled";
		public static final String ACTUAL = "actual";
		public static final String TERMINAL = "terminal";
		public static final String GATE = "gate";
		public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ FLIGHT_ID + " TEXT, " + CID + " TEXT, " + PART + " TEXT, " + AIRPORT_CODE + " TEXT, " + AIRPORT_NAME + " TEXT, "
				+ SCHEDULED + " TEXT, " + ACTUAL + " TEXT, " + TERMINAL + " TEXT, " + GATE + " TEXT)";
	}
}
