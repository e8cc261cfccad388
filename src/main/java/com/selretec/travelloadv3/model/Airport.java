/*
 * Looks up airports in a bundled read-only SQLite database, with airport, city and country names
 * in German when the default locale language is de and in English otherwise. It offers a filtered
 * list or cursor, a single airport by IATA code, and the nearest airport to a coordinate. Each
 * Airport also serves as a MapHelper.MapMarker holding its map marker. DBHelper uses the
 * application context and the same version-checked asset copy as the airline lookup.
 */
package com.selretec.travelloadv3.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.util.Log;

import com.google.android.gms.maps.model.Marker;
import com.selretec.travelload.R;
import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.map.MapHelper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.Locale;

public class Airport implements MapHelper.MapMarker {

	@SuppressWarnings("unused")
	private static final String TAG = "travelloadV3.Airports";

	public String iata;
	public String name;
	public String city;
	public String country;
	public float lat;
	public float lon;

	/**
	 * Map marker shown for this airport, set and read through the MapMarker methods.
	 */
	transient Marker marker;

	public Airport(String iata, String name, String city, String country, float lat, float lon) {
		super();
		this.iata = iata;
		this.name = name;
		this.city = city;
		this.country = country;
		this.lat = lat;
		this.lon = lon;
	}

	/**
	 * Reads columns 0 to 5 as iata, name, city, country, lat, lon, the order both SELECT lists
	 * below produce.
	 */
	public Airport(Cursor c) {
		this(c.getString(0), c.getString(1), c.getString(2), c.getString(3), c.getFloat(4), c.getFloat(5));
	}

	/**
	 * A 0 in either coordinate counts as unset, so a point exactly on the equator or prime
	 * meridian is also rejected.
	 */
	public boolean isLocationValid() {
		return lat != 0 && lon != 0;
	}

	/**
	 * A null filter lists every airport. On any exception the error is logged and the list
	 * gathered so far is returned.
	 */
	public static ArrayList<Airport> getAirports(String filter) {
		ArrayList<Airport> airports = new ArrayList<Airport>();

		// The filter is passed as a bound query argument, so it needs no escaping
		DBHelper dbHelper = new DBHelper();
		Cursor c = null;
		try {
			dbHelper.createDatabase();
			SQLiteDatabase db = dbHelper.openDataBase();

			c = getAirportsCursor(db, filter);

			if (c.moveToFirst()) {
				do {
					airports.add(new Airport(c));
				} while (c.moveToNext());
			}

		} catch (Exception e) {
			Log.e(TAG, "getAirports: " + filter, e);
		} finally {
			if (c != null)
				c.close();
			dbHelper.close();
		}
		return airports;
	}

	/**
	 * Joins localized airport, city and country names. A filter matches an airport or city name as
	 * prefix or substring, or the IATA code with LIKE (case-insensitive for ASCII). Exact code
	 * matches sort first, then exact city names; "MUC" puts MUC at the top. The _id alias gives
	 * the column CursorAdapter needs. The caller must close the cursor.
	 */
	public static Cursor getAirportsCursor(SQLiteDatabase db, String filter) {
		String startsWithPattern = filter + "%";
		String containsPattern = "%" + filter + "%";
		String lang = "en"; // default English
		if (Locale.getDefault().getLanguage().equals("de")) {
			lang = "de";
		}

		Cursor c;
		if (filter != null) {
			c = db.rawQuery(
					"SELECT a.iata iata, n.name name, c.name city, cc.name country, a.lat, a.lon, a.iata as " +
							"_id" +
							" FROM airport a, name n, city c, country cc WHERE (n.name LIKE ? OR n.name LIKE ? OR c.name LIKE ? OR c.name LIKE ? OR a.iata LIKE ?)"
							+ " AND n.iata=a.iata AND n.language_code=? AND c.iata=a.iata AND c.language_code=? AND cc.country_code=a.country_code AND cc.language_code=?"
							+
							" ORDER by a.iata LIKE ? DESC, c.name LIKE ? DESC", new String[]
							{ startsWithPattern, containsPattern, startsWithPattern, containsPattern,
									filter, lang, lang, lang, filter, filter });
		} else {
			c = db.rawQuery(
					"SELECT a.iata iata, n.name name, c.name city, cc.name country, a.lat, a.lon, a.iata as " +
							"_id" +
							" FROM airport a, name n, city c, country cc WHERE n.iata=a.iata AND n.language_code=? AND c.iata=a" +
							".iata AND c.language_code=? AND cc.country_code=a.country_code AND cc.language_code=?" +
							" ORDER by a.iata ASC", new
							String[] { lang, lang, lang });
		}
		return c;
	}

	/**
	 * Returns null for a null code, no match, or an error. The return inside try still runs
	 * finally, so the cursor and helper are closed.
	 */
	public static Airport getAirportByIata(String iata) {
		if (iata != null) {
			DBHelper dbHelper = new DBHelper();
			Cursor c = null;
			try {
				dbHelper.createDatabase();
				SQLiteDatabase db = dbHelper.openDataBase();

				String lang = "en"; // default English
				if (Locale.getDefault().getLanguage().equals("de")) {
					lang = "de";
				}

				c = db.rawQuery(
						"select a.iata, n.name, c.name, cc.name, a.lat, a.lon from airport a, name n, city c, country cc where a.iata=? and n.iata=a.iata and n.language_code=? " +
								"and c.iata=a.iata and c.language_code=? and cc.country_code=a.country_code and cc.language_code=?",
						new String[] { iata, lang, lang, lang });
				if (c.moveToFirst()) {
					return new Airport(c);
				}
			} catch (Exception e) {
				Log.e(TAG, "getAirportByIata: " + iata, e);
			} finally {
				if (c != null)
					c.close();
				dbHelper.close();
			}
		}
		return null;
	}

	/**
	 * Returns the airport that is geographically closest to the given location
	 * 
	 * @param latitude
	 *            latitude of the location
	 * @param longitude
	 *            longitude of the location
	 * @return the airport that is geographically closest to the given location
	 */
	@NonNull
	public static Airport getClosestAirport(double latitude, double longitude) {
		// Scans all airports. If the list is empty, for example after a database error, get(0)
		// throws IndexOutOfBoundsException.
		ArrayList<Airport> allAirports = Airport.getAirports(null);

		Airport closestAirport = allAirports.get(0);

		double closestDistance = Double.MAX_VALUE;

		for (Airport airport : allAirports) {
			// Compute airport's squared distance to the location

			double distanceLat = latitude - airport.lat;
			double distanceLng = longitude - airport.lon;
			// Squared difference in degrees, with no square root because only the order matters
			// and no scaling of longitude. For example, (48, 11) against (48.35, 11.78) gives
			// 0.1225 + 0.6084 = 0.7309.
			double distance = distanceLat * distanceLat + distanceLng * distanceLng;

			if (closestDistance > distance) {
				closestDistance = distance;
				closestAirport = airport;
			}
		}

		return closestAirport;
	}

	@Override
	public Marker getMarker() {
		return marker;
	}

	@Override
	public void setMarker(Marker marker) {
		this.marker = marker;
	}

	@Override
	public String getTitle() {
		return name;
	}

	@Override
	public String getSnippet() {
		return getAddressString();
	}

	@Override
	public int getDrawableResId() {
		// Every airport uses the departure drawable.
		return R.drawable.map_departure;
	}

	@Override
	public double getLat() {
		return lat;
	}

	@Override
	public double getLon() {
		return lon;
	}

	@Override
	public String getAddressString() {
		// Snippet and address read as "city, country".
		return city + ", " + country;
	}

	public static class DBHelper extends SQLiteOpenHelper {

		private static final String ASSET_DB_DIRECTORY = "db";
		private static final String DATABASE_NAME = "airport.db";
		private static final int DATABASE_VERSION = 1;

		private SQLiteDatabase db;
		/**
		 * Taken from the application, so DBHelper needs no caller context.
		 */
		private final Context context = TLApplication.getAppContext();

		public DBHelper() {
			super(TLApplication.getAppContext(), DATABASE_NAME, null, DATABASE_VERSION);
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

		/**
		 * Copies when the file is missing or the version code stored under DATABASE_NAME differs;
		 * the default of 0 forces a copy on first run.
		 */
		public void createDatabase() throws IOException {

			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

			boolean dbExist = checkDatabase();

			int oldDbVersion = prefs.getInt(DATABASE_NAME, 0);
			int newDbVersion = TLApplication.getAppVersionCode();

			boolean dbNeedsUpdate = false;

			if (oldDbVersion != newDbVersion) {
				dbNeedsUpdate = true;
			}

			if (!dbExist || dbNeedsUpdate) {
				this.getReadableDatabase();

				try {

					copyDatabase();
					prefs.edit().putInt(DATABASE_NAME, TLApplication.getAppVersionCode()).commit();

				} catch (IOException e) {
					throw new Error("Error copying database");
				}
			}

		}

		/**
		 * Opening the file read-only is the existence test; any exception means it is absent.
		 */
		public boolean checkDatabase() {

			SQLiteDatabase checkDB = null;
			try {
				checkDB = SQLiteDatabase.openDatabase(context.getDatabasePath(DATABASE_NAME).getPath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
			} catch (Exception e) {
				// database does't exist yet.
			}

			if (checkDB != null) {
				checkDB.close();
			}
			return checkDB != null ? true : false;
		}

		/**
		 * Nested finally blocks close the output, then the input, even when a read or write fails.
		 */
		private void copyDatabase() throws IOException {

			// Open your local db as the input stream
			InputStream myInput = context.getAssets().open(ASSET_DB_DIRECTORY + File.separator + DATABASE_NAME);
			try {
				// Path to the just created empty db
				String outFileName = context.getDatabasePath(DATABASE_NAME).getPath();

				// Open the empty db as the output stream
				OutputStream myOutput = new FileOutputStream(outFileName);
				try {
					// transfer bytes from the inputfile to the outputfile
					byte[] buffer = new byte[1024];
					int length;
					while ((length = myInput.read(buffer)) > 0) {
						myOutput.write(buffer, 0, length);
					}

					myOutput.flush();
				} finally {
					// Close the streams
					myOutput.close();
				}
			} finally {
				myInput.close();
			}

		}

		/**
		 * The handle is kept so that close() releases it before closing the helper.
		 */
		public SQLiteDatabase openDataBase() throws SQLException {
			String myPath = context.getDatabasePath(DATABASE_NAME).getPath();
			db = SQLiteDatabase.openDatabase(myPath, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
			return db;
		}

		@Override
		public synchronized void close() {
			if (db != null)
				db.close();
			super.close();
		}
	}
}
