package com.selretec.travelloadv3.model;

import android.provider.BaseColumns;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.ElementList;
import org.simpleframework.xml.Root;

/**
 * Status of a train: its stations in running order. cid is the rail event, dlo and alo are the
 * stations where the user gets on and off.
 */
@Root(name = "rail")
public class RailStats implements Serializable {

	private static final long serialVersionUID = 1838461907318036446L;

	@Attribute(name = "nam", required = false)
	public String trainName = "";

	@ElementList(inline = true, required = false)
	public List<RailStation> stations = new ArrayList<RailStation>();

	public String cid;
	public String dlo;
	public String alo;
	public Date timeStamp;

	/**
	 * Column names of the railstats table, one row per cid; the stations are in {@link RailStation.Columns}.
	 * The time stamp is stored in milliseconds.
	 */
	public static final class Columns implements BaseColumns {
		public static final String TABLE_NAME = "railstats";
		public static final String CID = "cid";
		public static final String TRAIN_NAME = "trainName";
		public static final String DLO = "dlo";
		public static final String ALO = "alo";
		public static final String TIME_STAMP = "timeStamp";
		public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ CID + " TEXT, " + TRAIN_NAME + " TEXT, " + DLO + " TEXT, " + ALO + " TEXT, " + TIME_STAMP + " INTEGER)";
	}
}
