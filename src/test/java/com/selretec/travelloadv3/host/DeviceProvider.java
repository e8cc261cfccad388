/*
 * Host fill-in for the device's content providers under Robolectric, which has no calendar,
 * contacts or media provider: one in-memory SQLite database, a table per first path segment
 * (CalendarContract calendars and events, instances read from the events; the contacts' data rows
 * that StructuredPostal reads), and the media store's images. Tests seed rows and read what was written.
 */
package com.selretec.travelloadv3.host;

import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.CalendarContract;
import android.provider.ContactsContract;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.util.ArrayList;
import java.util.List;

/** Registered by a test with {@link #install()}. */
public class DeviceProvider extends ContentProvider {

	/** The values of every insert, in order. */
	public final List<ContentValues> inserted = new ArrayList<ContentValues>();
	private SQLiteDatabase db;

	/** Registers a new, empty provider for the calendar, contacts and media authorities. */
	public static DeviceProvider install() {
		return Robolectric.setupContentProvider(DeviceProvider.class,
				CalendarContract.AUTHORITY + ";" + ContactsContract.AUTHORITY + ";" + MediaStore.AUTHORITY);
	}

	@Override
	public boolean onCreate() {
		db = SQLiteDatabase.create(null);
		db.execSQL("CREATE TABLE calendars (_id INTEGER PRIMARY KEY, account_name TEXT, calendar_displayName TEXT,"
				+ " ownerAccount TEXT, calendar_color INTEGER, visible INTEGER)");
		db.execSQL("CREATE TABLE events (_id INTEGER PRIMARY KEY, calendar_id INTEGER, title TEXT, eventLocation TEXT,"
				+ " description TEXT, dtstart INTEGER, dtend INTEGER, eventTimezone TEXT, allDay INTEGER DEFAULT 0, deleted INTEGER DEFAULT 0)");
		db.execSQL("CREATE TABLE data (display_name, data1, data4, data7, data8, data9, data10)");
		db.execSQL("CREATE TABLE images (_data, _display_name)");
		return true;
	}

	/** Adds a visible calendar of the account. */
	public void calendar(long id, String account, String name, int color) {
		db.execSQL("INSERT INTO calendars VALUES (?, ?, ?, ?, ?, 1)", new Object[] { id, account, name, account, color });
	}

	/** Adds an event to the calendar, from start to end (ms). */
	public void event(long calendar, String title, String location, long start, long end) {
		db.execSQL("INSERT INTO events (calendar_id, title, eventLocation, dtstart, dtend) VALUES (?, ?, ?, ?, ?)",
				new Object[] { calendar, title, location, start, end });
	}

	/** Adds a contact's postal address (the formatted address left empty). */
	public void contact(String name, String street, String city, String postcode, String country) {
		db.execSQL("INSERT INTO data VALUES (?, '', ?, ?, NULL, ?, ?)", new Object[] { name, street, city, postcode, country });
	}

	/** Adds an image file of the media store; every image uri reads all of them. */
	public void image(String path, String name) {
		db.execSQL("INSERT INTO images VALUES (?, ?)", new Object[] { path, name });
	}

	/** The titles of the calendar events. */
	public List<String> titles() {
		List<String> titles = new ArrayList<String>();
		try (Cursor c = db.query("events", new String[] { "title" }, null, null, null, null, null)) {
			while (c.moveToNext()) {
				titles.add(c.getString(0));
			}
		}
		return titles;
	}

	/** The table of the uri; instances/when/begin/end are the events that overlap the range. */
	private static String table(Uri uri) {
		List<String> path = uri.getPathSegments();
		if (MediaStore.AUTHORITY.equals(uri.getAuthority())) {
			return "images";
		}
		return !path.get(0).equals("instances") ? path.get(0)
				: "(SELECT _id, calendar_id, title, eventLocation, description, dtstart AS begin, dtend AS end, allDay FROM events"
						+ " WHERE dtstart < " + Long.parseLong(path.get(3)) + " AND dtend > " + Long.parseLong(path.get(2)) + ")";
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] args, String sort) {
		return db.query(table(uri), projection, selection, args, null, null, sort);
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		inserted.add(values);
		return ContentUris.withAppendedId(uri, db.insert(table(uri), null, values));
	}

	@Override
	public int delete(Uri uri, String selection, String[] args) {
		if (uri.getPathSegments().size() > 1) {
			return db.delete(table(uri), "_id=?", new String[] { uri.getLastPathSegment() });
		}
		return db.delete(table(uri), selection, args);
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] args) {
		return db.update(table(uri), values, selection, args);
	}

	@Override
	public String getType(Uri uri) {
		return null;
	}
}
