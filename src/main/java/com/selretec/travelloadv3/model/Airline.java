/*
 * Searches airlines by name or IATA code in a read-only SQLite database that ships in the app
 * assets. getAirlines makes DBHelper copy the asset into the database directory when needed, opens
 * the copy read-only, queries it, and closes everything. The copy is redone whenever the app
 * version code stored in default SharedPreferences differs from the current one.
 */
package com.selretec.travelloadv3.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.SQLException;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.selretec.travelloadv3.activity.TLApplication;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;

public class Airline {

	@SuppressWarnings("unused")
	private static final String TAG = "travelloadV3.Airline";

	public String name;
	public String iata;

	public Airline(String name, String iata) {
		this.name = name;
		this.iata = iata;
	}

	@Override
	public String toString() {
		return "Airline [name=" + name + ", iata=" + iata + "]";
	}

	/**
	 * A null filter returns an empty list without touching the database. Any exception is logged,
	 * and the list gathered so far is returned. Matches are name or code as prefix or substring,
	 * sorted by name; for example "Lu" binds "Lu%" and "%Lu%". A % or _ in the filter acts as a
	 * wildcard.
	 */
	public static ArrayList<Airline> getAirlines(Context context, String filter) {
		ArrayList<Airline> airlines = new ArrayList<>();

		if (filter != null) {
			try {
				String startsWithPattern = filter + "%";
				String containsPattern = "%" + filter + "%";
				DBHelper dbHelper = new DBHelper(context);
				dbHelper.createDatabase();

				Cursor c = null;
				try {
				SQLiteDatabase db = dbHelper.openDataBase();
				c = db.query(Columns.TABLE_NAME, null, Columns.NAME + " like ? OR " + Columns.NAME + " like ? OR " + Columns.IATA + " like ? OR " + Columns.IATA + " like ?",
						new String[] { startsWithPattern, containsPattern, startsWithPattern, containsPattern }, null, null,
						Columns.NAME);

				if (c.moveToFirst()) {
					do {
						// The null projection selects all table columns, so name and IATA code are
						// read by position 0 and 1.
						Airline airline = new Airline(c.getString(0), c.getString(1));
						airlines.add(airline);
					} while (c.moveToNext());
				}
				} finally {
					// The cursor and helper are closed even when the query throws.
					if (c != null)
						c.close();
					dbHelper.close();
				}
			} catch (Exception e) {
				Log.e(TAG, "getAirlines: " + filter, e);
			}
		}
		return airlines;
	}

	public static class DBHelper extends SQLiteOpenHelper {

		private static final String ASSET_DB_DIRECTORY = "db";
		private static final String DATABASE_NAME = "airlines.db";
		private static final int DATABASE_VERSION = 1;

		private final static String DATABASE_RESOURCE_PATH = ASSET_DB_DIRECTORY + File.separator + DATABASE_NAME;

		private SQLiteDatabase db;
		private final Context context;

		public DBHelper(Context context) {
			super(context, DATABASE_NAME, null, DATABASE_VERSION);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

		/**
		 * Copies the asset when the file cannot be opened or the stored version differs. Because
		 * the preference defaults to 0, a first run always copies. getReadableDatabase runs first
		 * so the database file and directory exist before the copy overwrites them. An IOException
		 * becomes an Error.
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
		 * Tests for existence by opening the file read-only; any exception counts as missing.
		 */
		public boolean checkDatabase() {

			SQLiteDatabase checkDB = null;
			File file = context.getDatabasePath(DATABASE_NAME);
			try {
				checkDB = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
			} catch (Exception e) {
				// database does't exist yet.
			}

			if (checkDB != null) {
				checkDB.close();
			}
			return checkDB != null ? true : false;
		}

		/**
		 * Streams the asset into the database path in 1 KB chunks, closing the output before the
		 * input even on failure.
		 */
		private void copyDatabase() throws IOException {

			// Open your local db as the input stream
			InputStream myInput = context.getAssets().open(DATABASE_RESOURCE_PATH);
			OutputStream myOutput = null;
			try {

			// Path to the just created empty db
			String outFileName = context.getDatabasePath(DATABASE_NAME).getPath();

			// Open the empty db as the output stream
			myOutput = new FileOutputStream(outFileName);

			// transfer bytes from the inputfile to the outputfile
			byte[] buffer = new byte[1024];
			int length;
			while ((length = myInput.read(buffer)) > 0) {
				myOutput.write(buffer, 0, length);
			}

			// Close the streams
			myOutput.flush();
			} finally {
				try {
					if (myOutput != null)
						myOutput.close();
				} finally {
					myInput.close();
				}
			}

		}

		/**
		 * Keeps the handle in db so that close() can release it along with the helper's own.
		 */
		public SQLiteDatabase openDataBase() throws SQLException {
			String path = context.getDatabasePath(DATABASE_NAME).getPath();
			db = SQLiteDatabase.openDatabase(path, null, SQLiteDatabase.NO_LOCALIZED_COLLATORS | SQLiteDatabase.OPEN_READONLY);
			return db;
		}

		@Override
		public synchronized void close() {
			if (db != null)
				db.close();
			super.close();
		}
	}

	/**
	 * Table and column names used by the getAirlines query.
	 */
	public static class Columns {
		private Columns() {
		}

		public static String TABLE_NAME = "airlines";
		public static String NAME = "name";
		public static String IATA = "iata_code";
	}

}
