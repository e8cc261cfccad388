/*
 * Holds one SQLiteOpenHelper and opens the writable database lazily: getDB opens it on first use,
 * and every load, persist and delete method goes through it. Data is keyed by event cid or city
 * index. Child rows such as code shares, flight parts, stations and day forecasts live in their
 * own tables and are joined back by separate queries, and writes that span several tables run in
 * one transaction. getLocation can also start a background geocoder task per place, and a static
 * set keeps any place from being started twice. Helper builds the schema and, on a version change,
 * drops its tables and recreates them.
 */
package com.selretec.travelloadv3.db;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.os.AsyncTask;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.selretec.travelloadv3.events.TLEventManager;
import com.selretec.travelloadv3.map.JSONRoute;
import com.selretec.travelloadv3.model.CityWeather;
import com.selretec.travelloadv3.model.CurrencyExchange;
import com.selretec.travelloadv3.model.DayWeather;
import com.selretec.travelloadv3.model.EventImage;
import com.selretec.travelloadv3.model.Flight;
import com.selretec.travelloadv3.model.FlightPart;
import com.selretec.travelloadv3.model.RailStation;
import com.selretec.travelloadv3.model.RailStats;
import com.selretec.travelloadv3.model.TLData;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLLocation;
import com.selretec.travelloadv3.utils.BitmapUtils;
import com.selretec.travelloadv3.utils.TLEventGeoCoderTask;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * The app's SQLite store: event locations, flight and rail status, event images, exchange rates,
 * weather, traffic flow and the calendar export table of TLEventManager. One instance is kept by
 * TLApplication.getDB().
 */
public class TLDatabase {

	/**
	 * Log tag used by onUpgrade.
	 */
	private static final String TAG = TLDatabase.class.getSimpleName();

	private static final String DB_NAME = "travelload.db";
	/**
	 * Raising this makes Helper.onUpgrade drop every table, losing all stored data.
	 */
	private static final int DB_VERSION = 1;

	/**
	 * Stored in the FlightPart PART column. On load, any value other than PART_DEPARTURE is read
	 * as the arrival.
	 */
	private static final String PART_DEPARTURE = "departure";
	private static final String PART_ARRIVAL = "arrival";

	/** Location cids being geocoded in this process, so each is looked up once. */
	private static final Set<String> geocoding = new HashSet<String>();

	/**
	 * Creates, upgrades and closes the database file; it lives as long as this object.
	 */
	private final Helper helper;
	/**
	 * Null until open() runs. It is set back to null by close(), so isOpen reports false and getDB
	 * reopens the database.
	 */
	private SQLiteDatabase db;

	public TLDatabase(Context context) {
		// The application context keeps the helper from holding on to a short-lived activity.
		helper = new Helper(context.getApplicationContext());
	}

	public synchronized boolean isOpen() {
		return db != null && db.isOpen();
	}

	public synchronized void open() {
		// The first call creates the file and runs Helper.onCreate or onUpgrade as needed.
		db = helper.getWritableDatabase();
	}

	public synchronized void close() {
		// Closing the helper closes the database it handed out, so the cached reference is dropped
		// as well.
		helper.close();
		db = null;
	}

	/**
	 * The open database, for direct access (TLEventManager).
	 */
	public synchronized SQLiteDatabase getDB() {
		// Synchronized with open and close, so two threads calling this at once cannot both open
		// the database.
		if (!isOpen()) {
			open();
		}
		return db;
	}

	/* ---------- locations ---------- */

	/**
	 * Coordinates of the event's departure ("dep") and arrival ("arr"). A key is present only when
	 * its place is known: from the itinerary data of the address, else from a geocoded
	 * TLLocation. A place known neither way is geocoded in the background (once) and saved, so a
	 * later call finds it.
	 */
	public HashMap<String, LatLng> getLocation(TLEvent event) {
		HashMap<String, LatLng> result = new HashMap<String, LatLng>();
		// The same three-step lookup runs twice, once for "dep" and once for "arr".
		addLocation(result, "dep", event, true);
		addLocation(result, "arr", event, false);
		return result;
	}

	private void addLocation(HashMap<String, LatLng> result, String key, TLEvent event, boolean departure) {
		TLData data = null;
		String name = null;
		try {
			// Either getter may throw when the event has no itinerary component. In that case the
			// raw dlo or alo string is still used, so the place can be geocoded.
			data = departure ? event.getDepartureAddressData() : event.getArrivalAddressData();
			name = departure ? event.getDepartureAddressString() : event.getArrivalAddressString();
		} catch (RuntimeException e) {
			// event without itinerary component
			name = departure ? event.dlo : event.alo;
		}
		// toLatLng returns null for missing, unparseable or 0/0 coordinates, and those fall
		// through to the stored locations.
		LatLng pos = data != null ? toLatLng(data.lat, data.lon) : null;
		if (pos != null) {
			result.put(key, pos);
			return;
		}
		// Per-place key of the locations table. For an event cid "E7", the departure row is "E7@A"
		// and the arrival row is "E7@B".
		String cid = event.cid + '@' + (departure ? 'A' : 'B');
		Cursor c = getDB().query(TLLocation.Columns.TABLE_NAME, new String[] { TLLocation.Columns.LAT, TLLocation.Columns.LON },
				TLLocation.Columns.CID + "=?", new String[] { cid }, null, null, null);
		try {
			if (c.moveToFirst()) {
				double lat = c.getDouble(0);
				double lon = c.getDouble(1);
				// 0/0 is saved when the geocoder found nothing
				if (lat != 0 || lon != 0) {
					result.put(key, new LatLng(lat, lon));
				}
				// Returns whenever a row exists, even a 0/0 row, so a place the geocoder could not
				// find is not looked up again.
				return;
			}
		} finally {
			c.close();
		}
		// Without a cid there is no key to save under, and a blank name cannot be geocoded, so
		// neither case starts a task.
		if (event.cid != null && name != null && name.trim().length() > 0) {
			synchronized (geocoding) {
				// add returns false when the cid is already present, meaning a task was already
				// started in this process. Only deleteAllStats clears the set.
				if (!geocoding.add(cid)) {
					return;
				}
			}
			// The thread-pool executor lets lookups run in parallel instead of queuing on
			// AsyncTask's default serial executor.
			new TLEventGeoCoderTask(name, event, departure).executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		}
	}

	private static LatLng toLatLng(String lat, String lon) {
		try {
			// "48.1" and "11.5" give a LatLng, while "0" and "0" give null. A null or non-numeric
			// string makes parseDouble throw NullPointerException or NumberFormatException, and
			// the catch turns that into null.
			double la = Double.parseDouble(lat);
			double lo = Double.parseDouble(lon);
			return la != 0 || lo != 0 ? new LatLng(la, lo) : null;
		} catch (RuntimeException e) {
			return null;
		}
	}

	/**
	 * Saves the location, replacing the one with the same cid.
	 */
	public void saveLocation(TLLocation location) {
		ContentValues cv = new ContentValues();
		cv.put(TLLocation.Columns.CID, location.cid);
		cv.put(TLLocation.Columns.LAT, location.lat);
		cv.put(TLLocation.Columns.LON, location.lon);
		// When the insert violates a constraint, CONFLICT_REPLACE removes the existing row instead
		// of failing.
		getDB().insertWithOnConflict(TLLocation.Columns.TABLE_NAME, null, cv, SQLiteDatabase.CONFLICT_REPLACE);
	}

	/* ---------- currency ---------- */

	public void deleteCurrency() {
		// Deletes every stored rate, whichever country it belongs to.
		getDB().delete(CurrencyExchange.Columns.TABLE_NAME, null, null);
	}

	/**
	 * Only appends rows; to replace the stored rates, callers run deleteCurrency first.
	 */
	public void persistCurrency(ArrayList<CurrencyExchange> rates) {
		SQLiteDatabase d = getDB();
		// The transaction stores either all rates or none of them.
		d.beginTransaction();
		try {
			for (CurrencyExchange ce : rates) {
				ContentValues cv = new ContentValues();
				cv.put(CurrencyExchange.Columns.COUNTRY, ce.countryIsoCode);
				cv.put(CurrencyExchange.Columns.CODE_FROM, ce.codeFrom);
				cv.put(CurrencyExchange.Columns.CODE_TO, ce.codeTo);
				cv.put(CurrencyExchange.Columns.RATE_FROM, ce.rateFrom);
				cv.put(CurrencyExchange.Columns.RATE_TO, ce.rateTo);
				// millis turns a null time stamp into SQL NULL, and date() turns NULL back into
				// null.
				cv.put(CurrencyExchange.Columns.TIME_STAMP, millis(ce.timeStamp));
				cv.put(CurrencyExchange.Columns.FROM_ITINERARY, ce.isFromItinerary ? 1 : 0);
				d.insert(CurrencyExchange.Columns.TABLE_NAME, null, cv);
			}
			d.setTransactionSuccessful();
		} finally {
			d.endTransaction();
		}
	}

	/**
	 * The stored rates in the order saved, or null when none are stored.
	 */
	public List<CurrencyExchange> loadCurrency() {
		ArrayList<CurrencyExchange> list = new ArrayList<CurrencyExchange>();
		// Ordering by _ID returns the rates in insertion order.
		Cursor c = getDB().query(CurrencyExchange.Columns.TABLE_NAME, null, null, null, null, null, CurrencyExchange.Columns._ID);
		try {
			while (c.moveToNext()) {
				CurrencyExchange ce = new CurrencyExchange();
				ce.countryIsoCode = string(c, CurrencyExchange.Columns.COUNTRY);
				ce.codeFrom = string(c, CurrencyExchange.Columns.CODE_FROM);
				ce.codeTo = string(c, CurrencyExchange.Columns.CODE_TO);
				ce.rateFrom = c.getFloat(c.getColumnIndexOrThrow(CurrencyExchange.Columns.RATE_FROM));
				ce.rateTo = c.getFloat(c.getColumnIndexOrThrow(CurrencyExchange.Columns.RATE_TO));
				ce.timeStamp = date(c, CurrencyExchange.Columns.TIME_STAMP);
				ce.isFromItinerary = c.getInt(c.getColumnIndexOrThrow(CurrencyExchange.Columns.FROM_ITINERARY)) != 0;
				list.add(ce);
			}
		} finally {
			c.close();
		}
		// Callers get null, never an empty list, when nothing is stored.
		return list.isEmpty() ? null : list;
	}

	/* ---------- weather ---------- */

	/**
	 * Weather stored under the city index, with its days; null when none is stored.
	 */
	public CityWeather loadWeather(int cityId) {
		String[] args = { String.valueOf(cityId) };
		CityWeather weather = null;
		// The city index is the primary key of this table, so at most one row matches.
		Cursor c = getDB().query(CityWeather.Columns.TABLE_NAME, null, CityWeather.Columns._ID + "=?", args, null, null, null);
		try {
			if (c.moveToFirst()) {
				weather = new CityWeather();
				weather.index = cityId;
				weather.name = string(c, CityWeather.Columns.NAME);
				weather.timeStamp = date(c, CityWeather.Columns.TIME_STAMP);
				weather.currentTemperature = string(c, CityWeather.Columns.CURRENT_TEMP);
				weather.currentLocalMinutes = string(c, CityWeather.Columns.DELTA);
				weather.WetterComId = string(c, CityWeather.Columns.WEATHER_ID);
			}
		} finally {
			c.close();
		}
		if (weather == null) {
			return null;
		}
		// Day rows are put into weatherData keyed by date, so when two rows share a date the later
		// one wins.
		c = getDB().query(DayWeather.Columns.TABLE_NAME, null, DayWeather.Columns.CITY_ID + "=?", args, null, null, DayWeather.Columns._ID);
		try {
			while (c.moveToNext()) {
				DayWeather day = new DayWeather();
				day.date = string(c, DayWeather.Columns.DATE);
				day.state = string(c, DayWeather.Columns.STATE);
				day.tMin = string(c, DayWeather.Columns.T_MIN);
				day.tMax = string(c, DayWeather.Columns.T_MAX);
				day.risk = string(c, DayWeather.Columns.RISK);
				weather.weatherData.put(day.date, day);
			}
		} finally {
			c.close();
		}
		return weather;
	}

	public void deleteWeather(int cityId) {
		String[] args = { String.valueOf(cityId) };
		SQLiteDatabase d = getDB();
		d.beginTransaction();
		try {
			// Both tables are cleared together, so no day rows are left without their city row.
			d.delete(CityWeather.Columns.TABLE_NAME, CityWeather.Columns._ID + "=?", args);
			d.delete(DayWeather.Columns.TABLE_NAME, DayWeather.Columns.CITY_ID + "=?", args);
			d.setTransactionSuccessful();
		} finally {
			d.endTransaction();
		}
	}

	/**
	 * Saves the weather under weather.index, replacing what was stored for that city.
	 */
	public void persistWeather(CityWeather weather) {
		SQLiteDatabase d = getDB();
		d.beginTransaction();
		try {
			// deleteWeather opens a nested transaction. On Android, nested transactions commit
			// only with the outer one, so the delete and the inserts succeed or fail together.
			deleteWeather(weather.index);
			ContentValues cv = new ContentValues();
			cv.put(CityWeather.Columns._ID, weather.index);
			cv.put(CityWeather.Columns.NAME, weather.name);
			cv.put(CityWeather.Columns.TIME_STAMP, millis(weather.timeStamp));
			cv.put(CityWeather.Columns.CURRENT_TEMP, weather.currentTemperature);
			cv.put(CityWeather.Columns.DELTA, weather.currentLocalMinutes);
			cv.put(CityWeather.Columns.WEATHER_ID, weather.WetterComId);
			d.insert(CityWeather.Columns.TABLE_NAME, null, cv);
			for (DayWeather day : weather.weatherData.values()) {
				cv = new ContentValues();
				cv.put(DayWeather.Columns.CITY_ID, weather.index);
				cv.put(DayWeather.Columns.DATE, day.date);
				cv.put(DayWeather.Columns.STATE, day.state);
				cv.put(DayWeather.Columns.T_MIN, day.tMin);
				cv.put(DayWeather.Columns.T_MAX, day.tMax);
				cv.put(DayWeather.Columns.RISK, day.risk);
				d.insert(DayWeather.Columns.TABLE_NAME, null, cv);
			}
			d.setTransactionSuccessful();
		} finally {
			d.endTransaction();
		}
	}

	/* ---------- flights ---------- */

	/**
	 * Flight status stored for the event cid, in the order saved; null when none is stored.
	 */
	public List<Flight> loadFlights(String cid) {
		ArrayList<Flight> flights = new ArrayList<Flight>();
		// Ordering by _ID returns the flights in insertion order.
		Cursor c = getDB().query(Flight.Columns.TABLE_NAME, null, Flight.Columns.CID + "=?", new String[] { cid }, null, null, Flight.Columns._ID);
		try {
			while (c.moveToNext()) {
				Flight f = new Flight();
				f.cid = cid;
				f.flightDate = string(c, Flight.Columns.DATE);
				f.flightId = string(c, Flight.Columns.FLIGHT_ID);
				f.timeStamp = date(c, Flight.Columns.TIME_STAMP);
				f.splitFlightId();
				flights.add(f);
			}
		} finally {
			c.close();
		}
		if (flights.isEmpty()) {
			return null;
		}
		// Each flight costs two more queries: code shares matched by flightId alone, because they
		// are shared across events, and parts matched by flightId and cid.
		for (Flight f : flights) {
			c = getDB().query(Flight.CodeShares.TABLE_NAME, new String[] { Flight.CodeShares.CODESHARE }, Flight.CodeShares.FLIGHT_ID + "=?",
					new String[] { f.flightId }, null, null, Flight.CodeShares._ID);
			try {
				while (c.moveToNext()) {
					f.codeShares.add(c.getString(0));
				}
			} finally {
				c.close();
			}
			c = getDB().query(FlightPart.Columns.TABLE_NAME, null, FlightPart.Columns.FLIGHT_ID + "=? AND " + FlightPart.Columns.CID + "=?",
					new String[] { f.flightId, cid }, null, null, null);
			try {
				while (c.moveToNext()) {
					FlightPart part = new FlightPart();
					part.airportCode = string(c, FlightPart.Columns.AIRPORT_CODE);
					part.airportName = string(c, FlightPart.Columns.AIRPORT_NAME);
					part.scheduled = FlightPart.fromJson(string(c, FlightPart.Columns.SCHEDULED));
					part.actual = FlightPart.fromJson(string(c, FlightPart.Columns.ACTUAL));
					part.terminal = FlightPart.fromJson(string(c, FlightPart.Columns.TERMINAL));
					part.gate = FlightPart.fromJson(string(c, FlightPart.Columns.GATE));
					// If two departure rows exist, the one read last wins.
					if (PART_DEPARTURE.equals(string(c, FlightPart.Columns.PART))) {
						f.departure = part;
					} else {
						f.arrival = part;
					}
				}
			} finally {
				c.close();
			}
		}
		return flights;
	}

	/**
	 * Saves the flight under f.cid, replacing a stored flight with the same cid and flightId. The
	 * code shares are kept per flightId.
	 */
	public void persistFlight(Flight f) {
		SQLiteDatabase d = getDB();
		d.beginTransaction();
		try {
			// Removes the same cid and flightId first, inside a nested transaction, so re-saving a
			// flight does not duplicate it. If f.cid is null, every event's copy of the flight is
			// deleted.
			deleteFlight(f);
			ContentValues cv = new ContentValues();
			cv.put(Flight.Columns.CID, f.cid);
			cv.put(Flight.Columns.DATE, f.flightDate);
			cv.put(Flight.Columns.FLIGHT_ID, f.flightId);
			cv.put(Flight.Columns.TIME_STAMP, millis(f.timeStamp));
			d.insert(Flight.Columns.TABLE_NAME, null, cv);
			// Code shares are rewritten for the flightId, so the latest save applies to every
			// event that stores this flight.
			d.delete(Flight.CodeShares.TABLE_NAME, Flight.CodeShares.FLIGHT_ID + "=?", new String[] { f.flightId });
			for (String codeShare : f.codeShares) {
				cv = new ContentValues();
				cv.put(Flight.CodeShares.FLIGHT_ID, f.flightId);
				cv.put(Flight.CodeShares.CODESHARE, codeShare);
				d.insert(Flight.CodeShares.TABLE_NAME, null, cv);
			}
			// A null departure or arrival writes no row, and loadFlights then leaves that field
			// unset.
			insertFlightPart(d, f, PART_DEPARTURE, f.departure);
			insertFlightPart(d, f, PART_ARRIVAL, f.arrival);
			d.setTransactionSuccessful();
		} finally {
			d.endTransaction();
		}
	}

	private static void insertFlightPart(SQLiteDatabase d, Flight f, String partName, FlightPart part) {
		if (part == null) {
			return;
		}
		ContentValues cv = new ContentValues();
		cv.put(FlightPart.Columns.FLIGHT_ID, f.flightId);
		cv.put(FlightPart.Columns.CID, f.cid);
		cv.put(FlightPart.Columns.PART, partName);
		cv.put(FlightPart.Columns.AIRPORT_CODE, part.airportCode);
		cv.put(FlightPart.Columns.AIRPORT_NAME, part.airportName);
		cv.put(FlightPart.Columns.SCHEDULED, FlightPart.toJson(part.scheduled));
		cv.put(FlightPart.Columns.ACTUAL, FlightPart.toJson(part.actual));
		cv.put(FlightPart.Columns.TERMINAL, FlightPart.toJson(part.terminal));
		cv.put(FlightPart.Columns.GATE, FlightPart.toJson(part.gate));
		d.insert(FlightPart.Columns.TABLE_NAME, null, cv);
	}

	/**
	 * Deletes the stored flight with the cid and flightId of f (any cid when f.cid is null); its
	 * code shares go when no other event keeps that flight.
	 */
	public void deleteFlight(Flight f) {
		SQLiteDatabase d = getDB();
		d.beginTransaction();
		try {
			if (f.cid != null) {
				String[] args = { f.flightId, f.cid };
				d.delete(Flight.Columns.TABLE_NAME, Flight.Columns.FLIGHT_ID + "=? AND " + Flight.Columns.CID + "=?", args);
				d.delete(FlightPart.Columns.TABLE_NAME, FlightPart.Columns.FLIGHT_ID + "=? AND " + FlightPart.Columns.CID + "=?", args);
			} else {
				String[] args = { f.flightId };
				d.delete(Flight.Columns.TABLE_NAME, Flight.Columns.FLIGHT_ID + "=?", args);
				d.delete(FlightPart.Columns.TABLE_NAME, FlightPart.Columns.FLIGHT_ID + "=?", args);
			}
			// Runs after the deletes: any row still carrying this flightId belongs to another cid,
			// and that event still needs the code shares.
			Cursor c = d.query(Flight.Columns.TABLE_NAME, new String[] { Flight.Columns._ID }, Flight.Columns.FLIGHT_ID + "=?",
					new String[] { f.flightId }, null, null, null);
			boolean kept;
			try {
				kept = c.moveToFirst();
			} finally {
				c.close();
			}
			if (!kept) {
				d.delete(Flight.CodeShares.TABLE_NAME, Flight.CodeShares.FLIGHT_ID + "=?", new String[] { f.flightId });
			}
			d.setTransactionSuccessful();
		} finally {
			d.endTransaction();
		}
	}

	/* ---------- rail ---------- */

	/**
	 * Rail status stored for the event cid with its stations in order; null when none is stored.
	 */
	public RailStats loadRailStats(String cid) {
		String[] args = { cid };
		RailStats stats = null;
		// Sorting by _ID descending picks the newest row when several saves exist for the cid.
		Cursor c = getDB().query(RailStats.Columns.TABLE_NAME, null, RailStats.Columns.CID + "=?", args, null, null, RailStats.Columns._ID + " DESC");
		try {
			if (c.moveToFirst()) {
				stats = new RailStats();
				stats.cid = cid;
				stats.trainName = string(c, RailStats.Columns.TRAIN_NAME);
				stats.dlo = string(c, RailStats.Columns.DLO);
				stats.alo = string(c, RailStats.Columns.ALO);
				stats.timeStamp = date(c, RailStats.Columns.TIME_STAMP);
			}
		} finally {
			c.close();
		}
		if (stats == null) {
			return null;
		}
		// POSITION is the 0-based index written by persistRailStats, so the stations come back in
		// their saved order.
		c = getDB().query(RailStation.Columns.TABLE_NAME, null, RailStation.Columns.CID + "=?", args, null, null, RailStation.Columns.POSITION);
		try {
			while (c.moveToNext()) {
				RailStation station = new RailStation();
				station.name = string(c, RailStation.Columns.NAME);
				station.arrivalTarget = string(c, RailStation.Columns.ARRIVAL_TARGET);
				station.arrival = string(c, RailStation.Columns.ARRIVAL);
				station.departureTarget = string(c, RailStation.Columns.DEPARTURE_TARGET);
				station.departure = string(c, RailStation.Columns.DEPARTURE);
				station.track = string(c, RailStation.Columns.TRACK);
				station.delay = c.getInt(c.getColumnIndexOrThrow(RailStation.Columns.DELAY));
				stats.stations.add(station);
			}
		} finally {
			c.close();
		}
		return stats;
	}

	public void deleteRailStats(String cid) {
		String[] args = { cid };
		SQLiteDatabase d = getDB();
		d.beginTransaction();
		try {
			d.delete(RailStats.Columns.TABLE_NAME, RailStats.Columns.CID + "=?", args);
			d.delete(RailStation.Columns.TABLE_NAME, RailStation.Columns.CID + "=?", args);
			d.setTransactionSuccessful();
		} finally {
			d.endTransaction();
		}
	}

	/**
	 * Saves the rail status under stats.cid.
	 */
	public void persistRailStats(RailStats stats) {
		// Nothing is deleted here. To replace a stored status, deleteRailStats must run first, or
		// the stations of an older save are read back alongside the new ones, interleaved by
		// position.
		SQLiteDatabase d = getDB();
		d.beginTransaction();
		try {
			ContentValues cv = new ContentValues();
			cv.put(RailStats.Columns.CID, stats.cid);
			cv.put(RailStats.Columns.TRAIN_NAME, stats.trainName);
			cv.put(RailStats.Columns.DLO, stats.dlo);
			cv.put(RailStats.Columns.ALO, stats.alo);
			cv.put(RailStats.Columns.TIME_STAMP, millis(stats.timeStamp));
			d.insert(RailStats.Columns.TABLE_NAME, null, cv);
			// Three stations are written with positions 0, 1 and 2.
			int position = 0;
			for (RailStation station : stats.stations) {
				cv = new ContentValues();
				cv.put(RailStation.Columns.CID, stats.cid);
				cv.put(RailStation.Columns.POSITION, position++);
				cv.put(RailStation.Columns.NAME, station.name);
				cv.put(RailStation.Columns.ARRIVAL_TARGET, station.arrivalTarget);
				cv.put(RailStation.Columns.ARRIVAL, station.arrival);
				cv.put(RailStation.Columns.DEPARTURE_TARGET, station.departureTarget);
				cv.put(RailStation.Columns.DEPARTURE, station.departure);
				cv.put(RailStation.Columns.TRACK, station.track);
				cv.put(RailStation.Columns.DELAY, station.delay);
				d.insert(RailStation.Columns.TABLE_NAME, null, cv);
			}
			d.setTransactionSuccessful();
		} finally {
			d.endTransaction();
		}
	}

	/* ---------- event images ---------- */

	/**
	 * Images stored for the event cid (an empty list when none).
	 */
	public List<EventImage> loadEventImages(String cid) {
		// Unlike the other loaders, this returns an empty list rather than null.
		ArrayList<EventImage> images = new ArrayList<EventImage>();
		Cursor c = getDB().query(EventImage.Columns.TABLE_NAME, null, EventImage.Columns.CID + "=?", new String[] { cid }, null, null,
				EventImage.Columns._ID);
		try {
			while (c.moveToNext()) {
				images.add(readEventImage(c));
			}
		} finally {
			c.close();
		}
		return images;
	}

	private static EventImage readEventImage(Cursor c) {
		EventImage img = new EventImage();
		img.cid = string(c, EventImage.Columns.CID);
		img.name = string(c, EventImage.Columns.NAME);
		img.path = string(c, EventImage.Columns.PATH);
		img.validTillDate = string(c, EventImage.Columns.VALID_TILL);
		return img;
	}

	public void persistEventImage(EventImage img) {
		ContentValues cv = new ContentValues();
		cv.put(EventImage.Columns.CID, img.cid);
		cv.put(EventImage.Columns.NAME, img.name);
		cv.put(EventImage.Columns.PATH, img.path);
		cv.put(EventImage.Columns.VALID_TILL, img.validTillDate);
		// A plain insert, so one cid can hold several images.
		getDB().insert(EventImage.Columns.TABLE_NAME, null, cv);
	}

	/**
	 * Removes the images of the event cid from the store.
	 */
	public void removeEventImage(String cid) {
		// Only the rows are removed. Unlike deleteAllStats, the image files are not deleted here.
		getDB().delete(EventImage.Columns.TABLE_NAME, EventImage.Columns.CID + "=?", new String[] { cid });
	}

	/* ---------- traffic ---------- */

	/**
	 * Traffic flow stored for the route event cid, or JSONRoute.NO_TRAFFIC_FLOW.
	 */
	public int getFlowForRoute(String cid) {
		Cursor c = getDB().query(JSONRoute.FlowColumns.TABLE_NAME, new String[] { JSONRoute.FlowColumns.FLOW }, JSONRoute.FlowColumns.CID + "=?",
				new String[] { cid }, null, null, JSONRoute.FlowColumns._ID + " DESC");
		try {
			return c.moveToFirst() ? c.getInt(0) : JSONRoute.NO_TRAFFIC_FLOW;
		} finally {
			c.close();
		}
	}

	/* ---------- all ---------- */

	/**
	 * Deletes the account's local data: flight and rail status, traffic flow, locations, event
	 * images (with their files), exchange rates and weather. The calendar export table stays, as
	 * it maps events already in the device calendar.
	 */
	public void deleteAllStats() {
		SQLiteDatabase d = getDB();
		// The file paths are read before the rows are deleted, since they are only known from
		// those rows.
		Cursor c = d.query(EventImage.Columns.TABLE_NAME, null, null, null, null, null, null);
		try {
			while (c.moveToNext()) {
				BitmapUtils.deleteImage(readEventImage(c).path);
			}
		} finally {
			c.close();
		}
		String[] tables = { Flight.Columns.TABLE_NAME, Flight.CodeShares.TABLE_NAME, FlightPart.Columns.TABLE_NAME,
				RailStats.Columns.TABLE_NAME, RailStation.Columns.TABLE_NAME, JSONRoute.FlowColumns.TABLE_NAME,
				TLLocation.Columns.TABLE_NAME, EventImage.Columns.TABLE_NAME, CurrencyExchange.Columns.TABLE_NAME,
				CityWeather.Columns.TABLE_NAME, DayWeather.Columns.TABLE_NAME };
		// All tables are cleared in one transaction, so a failure leaves none of them
		// half-cleared.
		d.beginTransaction();
		try {
			for (String table : tables) {
				d.delete(table, null, null);
			}
			d.setTransactionSuccessful();
		} finally {
			d.endTransaction();
		}
		// With the locations gone, clearing the set lets every place be geocoded again.
		synchronized (geocoding) {
			geocoding.clear();
		}
	}

	/* ---------- helpers ---------- */

	private static String string(Cursor c, String column) {
		// getColumnIndexOrThrow throws IllegalArgumentException when the column is not in the
		// cursor.
		return c.getString(c.getColumnIndexOrThrow(column));
	}

	private static Date date(Cursor c, String column) {
		int index = c.getColumnIndexOrThrow(column);
		// getLong returns 0 for NULL, so the isNull check keeps a missing time from turning into
		// the epoch.
		return c.isNull(index) ? null : new Date(c.getLong(index));
	}

	private static Long millis(Date date) {
		// Returns a boxed Long so that a null date reaches ContentValues as SQL NULL.
		return date != null ? date.getTime() : null;
	}

	/**
	 * Creates the tables. Tables of models with a CREATE_TABLE take it from there.
	 */
	private static class Helper extends SQLiteOpenHelper {

		Helper(Context context) {
			super(context, DB_NAME, null, DB_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase d) {
			// The calendar export table. Its model has no CREATE_TABLE, so the SQL is spelled out
			// here.
			d.execSQL("CREATE TABLE " + TLEventManager.Columns.TABLE_NAME + " (" + TLEventManager.Columns._ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + TLEventManager.Columns.CID + " TEXT, " + TLEventManager.Columns.EID + " TEXT)");
			d.execSQL("CREATE TABLE " + Flight.Columns.TABLE_NAME + " (" + Flight.Columns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ Flight.Columns.CID + " TEXT, " + Flight.Columns.DATE + " TEXT, " + Flight.Columns.FLIGHT_ID + " TEXT, "
					+ Flight.Columns.TIME_STAMP + " INTEGER)");
			d.execSQL("CREATE TABLE " + Flight.CodeShares.TABLE_NAME + " (" + Flight.CodeShares._ID + " INTEGER PRIMARY KEY AUTOINCREMENT, "
					+ Flight.CodeShares.FLIGHT_ID + " TEXT, " + Flight.CodeShares.CODESHARE + " TEXT)");
			// No AUTOINCREMENT here: _ID holds the city index supplied by persistWeather.
			d.execSQL("CREATE TABLE " + CityWeather.Columns.TABLE_NAME + " (" + CityWeather.Columns._ID + " INTEGER PRIMARY KEY, "
					+ CityWeather.Columns.NAME + " TEXT, " + CityWeather.Columns.TIME_STAMP + " INTEGER, " + CityWeather.Columns.CURRENT_TEMP
					+ " TEXT, " + CityWeather.Columns.DELTA + " TEXT, " + CityWeather.Columns.WEATHER_ID + " TEXT)");
			d.execSQL("CREATE TABLE " + JSONRoute.FlowColumns.TABLE_NAME + " (" + JSONRoute.FlowColumns._ID
					+ " INTEGER PRIMARY KEY AUTOINCREMENT, " + JSONRoute.FlowColumns.CID + " TEXT, " + JSONRoute.FlowColumns.FLOW + " INTEGER)");
			// These tables take their SQL from the CREATE_TABLE constant of each model.
			d.execSQL(FlightPart.Columns.CREATE_TABLE);
			d.execSQL(RailStats.Columns.CREATE_TABLE);
			d.execSQL(RailStation.Columns.CREATE_TABLE);
			d.execSQL(TLLocation.Columns.CREATE_TABLE);
			d.execSQL(EventImage.Columns.CREATE_TABLE);
			d.execSQL(CurrencyExchange.Columns.CREATE_TABLE);
			d.execSQL(DayWeather.Columns.CREATE_TABLE);
		}

		@Override
		public void onUpgrade(SQLiteDatabase d, int oldVersion, int newVersion) {
			// Every table is dropped, so an upgrade loses all stored data, including the calendar
			// export mapping.
			Log.w(TAG, "onUpgrade " + oldVersion + " -> " + newVersion + ": tables recreated");
			String[] tables = { TLEventManager.Columns.TABLE_NAME, Flight.Columns.TABLE_NAME, Flight.CodeShares.TABLE_NAME,
					CityWeather.Columns.TABLE_NAME, JSONRoute.FlowColumns.TABLE_NAME, FlightPart.Columns.TABLE_NAME,
					RailStats.Columns.TABLE_NAME, RailStation.Columns.TABLE_NAME, TLLocation.Columns.TABLE_NAME,
					EventImage.Columns.TABLE_NAME, CurrencyExchange.Columns.TABLE_NAME, DayWeather.Columns.TABLE_NAME };
			for (String table : tables) {
				d.execSQL("DROP TABLE IF EXISTS " + table);
			}
			// Rebuilds the schema with the same statements as a fresh install.
			onCreate(d);
		}
	}
}
