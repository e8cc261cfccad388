package com.selretec.travelloadv3.model;

import android.provider.BaseColumns;

import java.util.Date;

/**
 * Exchange rate between the home currency (codeFrom) and the currency of a country (codeTo).
 */
public class CurrencyExchange {

	public String countryIsoCode = "";
	public String codeFrom = "";
	public String codeTo = "";
	public float rateFrom;
	public float rateTo;
	public Date timeStamp;
	/** True when the country is one of the itinerary's countries. */
	public boolean isFromItinerary;
	/** Looked up for display only, not stored. */
	public Country country;

	/**
	 * Column names of the currency table. The time stamp is stored in milliseconds, the flag as 0/1.
	 */
	public static final class Columns implements BaseColumns {
		public static final String TABLE_NAME = "currency";
		public static final String COUNTRY = "country";
		public static final String CODE_FROM = "codeFrom";
		public static final String CODE_TO = "codeTo";
		public static final String RATE_FROM = "rateFrom";
		public static final String RATE_TO = "rateTo";
		public static final String TIME_STAMP = "timeStamp";
		public static final String FROM_ITINERARY = "fromItinerary";
		public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ COUNTRY + " TEXT, " + CODE_FROM + " TEXT, " + CODE_TO + " TEXT, " + RATE_FROM + " REAL, " + RATE_TO + " REAL, "
				+ TIME_STAMP + " INTEGER, " + FROM_ITINERARY + " INTEGER)";
	}
}
