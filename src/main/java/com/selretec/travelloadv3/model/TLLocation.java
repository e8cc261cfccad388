package com.selretec.travelloadv3.model;

import android.provider.BaseColumns;

/**
 * Geocoded coordinates of an event's start or end. cid is the event cid plus "@A" for the start
 * or "@B" for the end.
 */
public class TLLocation {

	public String cid;
	public double lat;
	public double lon;

	@Override
	public String toString() {
		return "TLLocation [cid=" + cid + ", lat=" + lat + ", lon=" + lon + "]";
	}

	/**
	 * Column names of the locations table, one row per cid.
	 */
	public static final class Columns implements BaseColumns {
		public static final String TABLE_NAME = "locations";
		public static final String CID = "cid";
		public static final String LAT = "lat";
		public static final String LON = "lon";
		public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ CID + " TEXT UNIQUE, " + LAT + " REAL, " + LON + " REAL)";
	}
}
