package com.selretec.travelloadv3.model;

import android.provider.BaseColumns;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * Forecast of one day, a "day" element of the weather feed: date "yyyy-MM-dd", state the weather
 * code "0" to "10", temperatures and the rain risk in percent.
 */
@Root(name = "day")
public class DayWeather implements Serializable {

	private static final long serialVersionUID = -3581003404664640557L;

	@Attribute(name = "dat")
	public String date = "";

	@Attribute(name = "sta", required = false)
	public String state = "0";

	@Attribute(name = "min", required = false)
	public String tMin = "";

	@Attribute(name = "max", required = false)
	public String tMax = "";

	@Attribute(name = "rsk", required = false)
	public String risk = "";

	@Override
	public String toString() {
		return "DayWeather [date=" + date + ", state=" + state + ", tMin=" + tMin + ", tMax=" + tMax + ", risk=" + risk + "]";
	}

	/**
	 * Column names of the dayWeather table; cityId is the {@link CityWeather#index} of the city.
	 */
	public static final class Columns implements BaseColumns {
		public static final String TABLE_NAME = "dayWeather";
		public static final String CITY_ID = "cityId";
		public static final String DATE = "date";
		public static final String STATE = "state";
		public static final String T_MIN = "tMin";
		public static final String T_MAX = "tMax";
		public static final String RISK = "risk";
		public static final String CREATE_TABLE = "CREATE TABLE " + TABLE_NAME + " (" + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
				+ CITY_ID + " INTEGER, " + DATE + " TEXT, " + STATE + " TEXT, " + T_MIN + " TEXT, " + T_MAX + " TEXT, " + RISK + " TEXT)";
	}
}
