package com.selretec.travelloadv3.model;

import android.provider.BaseColumns;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A "sta" element of the rail status feed: planned (target) and expected times "HH:mm", track
 * and delay in minutes. Times are empty at the first (no arrival) and last (no departure) station.
 */
@Root(name = "sta")
public class RailStation implements Serializable {

	private static final long serialVersionUID = -2516335409596117449L;

	@Attribute(name = "nam")
	public String name = "";

	@Attribute(name = "arr", required = false)
	public String arrivalTarget = "";

	@Attribute(name = "arx", required = false)
	public String arrival = "";

	@Attribute(name = "dep", required = false)
	public String departureTarget = "";

	@Attribute(name = "dpx", required = false)
	public String departure = "";

	@Attribute(name = "trk", required = false)
	public String track = "";

	@Attribute(name = "dly", required = false)
	public int delay;

	@Override
	public String toString() {
		return "RailStation [name=" + name + ", arr=" + arrivalTarget + "/" + arrival + ", dep=" + departureTarget + "/" + departure
				+ ", track=" + track + ", delay=" + delay + "]";
	}

	/**
	 * Column names of the railstations table; position keeps the running order within a cid.
	 */
	public static final class Columns implements BaseColumns {
		public static final String TABLE_NAME = "railstations";
		public static final String CID = "cid";
		public static final String POSITION = "position";
		public static final String NAME = "name";
		public static final String ARRIVAL_TARGET = "arrivalTarget";
		public static final String ARRIVAL = "arrival";
		public static final String DEPARTURE_TARGET = "departureTarget";
		public static final String DEPARTURE = "departure";
		public static final String TRACK = "track";
		public static final String DELAY = "delay";
		public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ CID + " TEXT, " + POSITION + " INTEGER, " + NAME + " TEXT, " + ARRIVAL_TARGET + " TEXT, " + ARRIVAL + " TEXT, "
				+ DEPARTURE_TARGET + " TEXT, " + DEPARTURE + " TEXT, " + TRACK + " TEXT, " + DELAY + " INTEGER)";
	}
}
