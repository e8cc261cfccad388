package com.selretec.travelloadv3.model;

import android.provider.BaseColumns;

/**
 * An image (ticket, boarding card) attached to an event; path is the app's own copy, kept until
 * validTillDate ("yyyy-MM-dd", the event's day).
 */
public class EventImage {

	public String cid;
	public String name;
	public String path;
	public String validTillDate;

	/**
	 * Column names of the eventImages table.
	 */
	public static final class Columns implements BaseColumns {
		public static final String TABLE_NAME = "eventImages";
		public static final String CID = "cid";
		public static final String NAME = "name";
		public static final String PATH = "path";
		public static final String VALID_TILL = "validTill";
		public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ CID + " TEXT, " + NAME + " TEXT, " + PATH + " TEXT, " + VALID_TILL + " TEXT)";
	}
}
