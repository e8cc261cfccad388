/*
 * Serializable weather snapshot for one city: forecasts per day keyed by string, a timestamp,
 * current temperature and local minutes kept as strings, and an external city id. Columns holds
 * the names for a cityWeather table. Through BaseColumns it also carries _ID and _COUNT.
 */
package com.selretec.travelloadv3.model;

import android.provider.BaseColumns;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;

/**
 * Weather data for a city.
 */
public class CityWeather implements Serializable {

	private static final String TAG = "TL.CityWeather";

	private static final long serialVersionUID = 781653059680282229L;

	public int index;
	public String name; // city name
	/**
	 * The key format for each day is set by whoever fills the map.
	 */
	public HashMap<String, DayWeather> weatherData = new HashMap<String, DayWeather>(); // weather per day
	public Date timeStamp;
	/**
	 * Starts as an empty string, not null, so readers can use it before it is set.
	 */
	public String currentLocalMinutes = ""; // local time minutes
	public String currentTemperature = ""; // current temperature
	public String WetterComId; // id of the city at wetter.com

	@Override
	public String toString() {
		return "CityWeather [index=" + index + ", name=" + name + ", weatherData=" + weatherData + ", timeStamp=" + timeStamp + ", currTemp=" + currentTemperature + ", lMin="
				+ currentLocalMinutes + ", WetterComId=" + WetterComId + "]";
	}

	public static final class Columns implements BaseColumns {

		public static final String TABLE_NAME = "cityWeather";

		public static final String NAME = "name";
		public static final String TIME_STAMP = "timeStamp";
		public static final String CURRENT_TEMP = "currTemp";
		/**
		 * Column names stand as given; which fields they are filled from is decided by the code
		 * that reads or writes the table.
		 */
		public static final String DELTA = "minuteDelta";
		public static final String WEATHER_ID = "weatherId";

		private Columns() {
		}
	}

}
