/*
 * Copies the app's future itinerary events into the device calendar through CalendarContract, and
 * reads the user's calendars and events back out. The static entry points lazily create the
 * singleton, refresh its context, take the first row of the provider's calendar table, and then
 * insert, batch-insert or delete events there. Each calendar event ID written is recorded in a
 * local SQLite table under a key of component id plus event type. Deletion only touches calendar
 * events that table knows about, so a sync first removes earlier writes and then inserts fresh
 * rows. The read helpers list visible calendars, future event locations, and one day's events
 * merged from plain rows and recurring instances.
 */
package com.selretec.travelloadv3.events;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.ContentProviderOperation;
import android.content.ContentProviderResult;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.net.Uri;
import android.provider.BaseColumns;
import android.provider.CalendarContract;
import android.util.Log;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.model.TLCalendar;
import com.selretec.travelloadv3.model.TLComponent;
import com.selretec.travelloadv3.model.TLData;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLFields;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.utils.DateUtils;
import com.selretec.travelloadv3.utils.Tracking;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.TimeZone;

public class TLEventManager {
	private static final int MINIMUM_DURATION = 15;
	private static final String ACCOUNT_TYPE_GOOGLE = "com.google";
	/**
	 * The column order fixes the cursor positions used below: the PROJECTION_*_INDEX constants 0
	 * to 5 depend on it, so a reorder means updating them too.
	 */
	public static final String[] CALENDAR_PROJECTION = new String[] { CalendarContract.Calendars._ID, // 0 
			CalendarContract.Calendars.ACCOUNT_NAME, // 1 
			CalendarContract.Calendars.CALENDAR_DISPLAY_NAME, // 2 
			CalendarContract.Calendars.OWNER_ACCOUNT, // 3 
			CalendarContract.Calendars.CALENDAR_COLOR, // 4 
			CalendarContract.Calendars.VISIBLE // 5
	};
	/**
	 * Only the ID and title are fetched; deleteAllEvents reads nothing but column 0.
	 */
	public static final String[] EVENT_PROJECTION = new String[] { CalendarContract.Events._ID, // 0 
			CalendarContract.Events.TITLE // 1
	};

	/**
	 * Used by getEventLocations, which reads the title at position 1 and the location at position
	 * 2 through the shared index constants.
	 */
	public static final String[] EVENT_LOCATION_PROJECTION = new String[] { CalendarContract.Events._ID, // 0 
			CalendarContract.Events.TITLE, // 1
			CalendarContract.Events.EVENT_LOCATION // 2
	};

	/**
	 * Read with literal positions in the first loop of getEvents; positions 4 and 5 are the start
	 * and end in milliseconds.
	 */
	public static final String[] EVENT_ALL_PROJECTION = new String[] { CalendarContract.Events._ID, // 0 
			CalendarContract.Events.TITLE, // 1
			CalendarContract.Events.EVENT_LOCATION, // 2
			CalendarContract.Events.DESCRIPTION, // 3
			CalendarContract.Events.DTSTART, // 4
			CalendarContract.Events.DTEND, // 5
			CalendarContract.Events.ALL_DAY, // 6
	};

	/**
	 * Same layout as EVENT_ALL_PROJECTION so both loops in getEvents read columns identically;
	 * here positions 4 and 5 are each occurrence's own begin and end.
	 */
	public static final String[] INSTANCE_ALL_PROJECTION = new String[] { CalendarContract.Instances._ID, // 0 
				CalendarContract.Events.TITLE, // 1
				CalendarContract.Events.EVENT_LOCATION, // 2
				CalendarContract.Events.DESCRIPTION, // 3
				CalendarContract.Instances.BEGIN, // 4
				CalendarContract.Instances.END, // 5
				CalendarContract.Events.ALL_DAY, // 6
	};

	
	
	/**
	 * Positions 0 to 5 address CALENDAR_PROJECTION, while the event positions 1 to 6 address the
	 * event projections, so the two groups reuse the same numbers.
	 */
	private static final int PROJECTION_ID_INDEX = 0;
	private static final int PROJECTION_ACCOUNT_NAME_INDEX = 1;
	private static final int PROJECTION_DISPLAY_NAME_INDEX = 2;
	private static final int PROJECTION_OWNER_ACCOUNT_INDEX = 3;
	private static final int PROJECTION_CALENDAR_COLOR_INDEX = 4;
	private static final int PROJECTION_CALENDAR_VISIBLE_INDEX = 5;
	private static final int PROJECTION_EVENT_TITLE_INDEX = 1;
	private static final int PROJECTION_EVENT_LOCATION_INDEX = 2;
	private static final int PROJECTION_EVENT_DESCRIPTION_INDEX = 3;
	private static final int PROJECTION_EVENT_DTSTART_INDEX = 4;
	private static final int PROJECTION_EVENT_DTEND_INDEX = 5;
	private static final int PROJECTION_EVENT_ALL_DAY_INDEX = 6;

	/**
	 * Sentinels compared against real provider IDs to mean that no calendar was found or no event
	 * was inserted.
	 */
	private static final long NO_CALENDAR_ID = -1;
	private static final long NO_EVENT_ID = -1;
	
	private static final String TAG = TLEventManager.class.getSimpleName();
	private static TLEventManager singleton = null;

	private Context ctx;

	private TLEventManager() {
		// nothing to do
	}

	/**
	 * Creates the instance on first use and reassigns ctx on every call, so each static entry
	 * point must call this before touching singleton.ctx.
	 */
	private static TLEventManager getInstance() {
		if (singleton == null) {
			singleton = new TLEventManager();
		}
		
		singleton.ctx = TLApplication.getAppContext();
		return singleton;
	}

	/**
	 * Returns the first account of the Google type, or null when the device has none; callers pass
	 * the result on even when it is null.
	 */
	private Account getAccount() {
		AccountManager accountManager = AccountManager.get(singleton.ctx);
		Account[] accounts = accountManager.getAccountsByType(ACCOUNT_TYPE_GOOGLE);
		return (accounts.length == 0) ? null : accounts[0];
	}

	/**
	 * A null event throws before any tracking. Returns true only when an insert produced an ID; a
	 * missing calendar, or any exception during the insert (logged), gives false.
	 */
	public static boolean addSingleEvent(TLEvent event) {
	    if(event == null)
	        throw new IllegalArgumentException("TLEvent event can not be null");

		Tracking.track(Tracking.TRACK_KEYS.CAL_SYNC);

	    long eventID = NO_EVENT_ID;
	    getInstance();

		long calID = singleton.getCalendar(singleton.getAccount());
		if (calID != NO_CALENDAR_ID) {
			// add event to calendar
			try {
				eventID = singleton.addEvent(calID, event);
			} catch (Exception e) {
				Log.e(TAG, "Error while adding single event: " + event.toString(), e);
			}

		}
		return (eventID != NO_EVENT_ID) ? true : false;
	}

	/**
	 * Removes the events this app wrote earlier to the chosen calendar and rewrites all future
	 * itinerary events; failures are logged, never thrown to the caller.
	 */
	public static void synchronize() {
		Tracking.track(Tracking.TRACK_KEYS.CAL_SYNC);
		getInstance();
		Account account = singleton.getAccount();
		long calID = singleton.getCalendar(account);
		if (calID != NO_CALENDAR_ID) {

			try {
				// add events
				 singleton.synchronizeCalendar(calID, account);
			} catch (Exception e) {
				Log.e(TAG, "Error while synchronizing calendar", e);
			}

		}
	}

	/**
	 * Deletes only the calendar events whose IDs are recorded in the local table, leaving entries
	 * the user created alone.
	 */
	public static void remove() {
		getInstance();
		Account account = singleton.getAccount();
		long calID = singleton.getCalendar(account);
		if (calID != NO_CALENDAR_ID) {
			try {
				singleton.deleteAllEvents(calID);
			} catch (Exception e) {
				Log.e(TAG, "Error while removing calendar entries", e);
			}

		}
	}

	/**
	 * Returns the whole calendars table URI whatever account is passed.
	 */
	private Uri getCalendarUri(Account account) {
		return CalendarContract.Calendars.CONTENT_URI;
	}

	/**
	 * Takes the first row of an unordered query over all calendars and returns NO_CALENDAR_ID when
	 * there are none.
	 */
	private long getCalendar(Account account) {
		long calID = NO_CALENDAR_ID;
		ContentResolver cr = ctx.getContentResolver();

		Cursor cur = cr.query(getCalendarUri(account), CALENDAR_PROJECTION, null, null, null);

		if (cur.getCount() != 0) {
			cur.moveToFirst();
			calID = cur.getLong(0 /* PROJECTION_ID_INDEX */);
		}
		cur.close();

		return calID;
	}

	/**
	 * Writes one event straight away, using the departure and arrival dates as start and end. The
	 * new ID is the last path segment of the returned URI, so ".../events/42" gives 42. Exceptions
	 * propagate to addSingleEvent.
	 */
	private long addEvent(long calID, TLEvent event) throws Exception {
	    TLComponent comp = event.getComponent();

		ContentResolver cr = ctx.getContentResolver();
		ContentValues values = new ContentValues();
		values.put(CalendarContract.Events.DTSTART, event.getDepartureDate().getTime());
		values.put(CalendarContract.Events.DTEND, event.getArrivalDate().getTime());
		values.put(CalendarContract.Events.TITLE, getTitle(event));
		values.put(CalendarContract.Events.EVENT_LOCATION, getLocation(event));
		values.put(CalendarContract.Events.DESCRIPTION, getNotes(comp));
		values.put(CalendarContract.Events.CALENDAR_ID, calID);
		values.put(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID());
		Uri uri = cr.insert(android.provider.CalendarContract.Events.CONTENT_URI, values);
	    Log.v(TAG, "addEvent: " + uri.toString());

		// get the event ID that is the last element in the Uri
		long eventID = Long.parseLong(uri.getLastPathSegment());
		
		// The key joins component id and event type with no separator, so cid "A1" and etp "FLT"
		// are stored as "A1FLT"; checkIfEventExistsInCalendar builds the same key.
		saveEventIdToDB(eventID, event.cid+event.etp);

	
		return eventID;
	}
	
	/**
	 * Static wrapper that makes sure ctx is set before getDescription uses string resources.
	 */
	public static String getEventDescription(TLEvent event) {
		getInstance();
		return singleton.getDescription(event);
	}
	/**
	 * Builds a start-date line unless the event type is "CLOS", an end-date line only when it
	 * formats differently, then the notes. When the notes are blank it adds the title and location
	 * instead. A date that fails to format just drops its line.
	 */
	public String getDescription(TLEvent event) {
		String desc = "";
	    TLComponent comp = event.getComponent();
	    String startDate = "";
	    try {
	    	// For "CLOS" events startDate stays "", so the end date always differs from it and
	    	// becomes the only date printed.
	    	if(!"CLOS".equals(event.etp)){
			startDate = SimpleDateFormat.getDateInstance().format(event.getStartDate());
	    	desc += ctx.getString(R.string.date) + ": ";
			desc += startDate + "\n";
	    	}
	    } catch (Exception e) {
		    }
	    try {
		String endDate = SimpleDateFormat.getDateInstance().format(event.getArrivalDate());
		// Comparing formatted strings means a start and arrival on the same day yield a single
		// date line even when their times differ.
		if (!endDate.equals(startDate)) {
			desc += ctx.getString(R.string.date) + ": ";
			desc += endDate + "\n";
		}
	    } catch (Exception e) {
	    }
		// getNotes returns "" when the component has no fields, which leads to the title and
		// location being appended below.
		String notes = getNotes(comp);
		desc += "\n" + notes + "\n";
		if ("".equals(notes.trim())) {
			desc += getTitle(event) + "\n\n";
			desc += getLocation(event) + "\n\n";
		}
		return desc;
	}

	

	/**
	 * Runs inside a local SQLite transaction, so mapping rows removed and added in this run commit
	 * together. On any exception the transaction ends unmarked and those local changes roll back;
	 * the calendar provider writes are not part of that transaction.
	 */
	private void synchronizeCalendar(long calID, Account account) {

		TLApplication.getDB().getDB().beginTransaction();
		try {

			// delete all calendar events
			 deleteAllEvents(calID);

			 ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			// Kept parallel to ops: eventCache index i holds the event whose insert is ops index
			// i, so results can be matched back by position.
			ArrayList<TLEvent> eventCache = new ArrayList<TLEvent>();


			TLCalendar calendar = TLItinerary.getFutureItinerary().cal;

			List<TLEvent> events = calendar.getAllEventsFuture();
			for (TLEvent event : events) {
			    TLComponent comp = event.getComponent();
				
				// Unlike addEvent, the batch path takes its times from the start and end dates.
				ops.add(ContentProviderOperation.newInsert(android.provider.CalendarContract.Events.CONTENT_URI)
	                    .withValue(CalendarContract.Events.DTSTART, event.getStartDate().getTime())
	                    .withValue(CalendarContract.Events.DTEND, event.getEndDate().getTime())
	                    .withValue(CalendarContract.Events.TITLE, getTitle(event))
	                    .withValue(CalendarContract.Events.EVENT_LOCATION, getLocation(event))
	                    .withValue(CalendarContract.Events.DESCRIPTION, getNotes(comp))
	                    .withValue(CalendarContract.Events.CALENDAR_ID, calID)
	                    .withValue(CalendarContract.Events.EVENT_TIMEZONE, TimeZone.getDefault().getID())
	                    .build());
				
				// and store reference
				eventCache.add(event);
			}

			if (ops.size() > 0) {
				// applyBatch returns one result per operation in the same order, which is what
				// lets results[i] pair with eventCache.get(i).
				ContentProviderResult[] results = ctx.getContentResolver().applyBatch(CalendarContract.AUTHORITY, ops);

				// TODO check results
				for (int i =0; i< results.length; i++) {
					ContentProviderResult result = results[i];
					TLEvent event = eventCache.get(i);

					Log.v(TAG, "addBatchEvent: " + result.uri.toString());

					// get the event ID that is the last element in the Uri
					long eventID = Long.parseLong(result.uri.getLastPathSegment());
					
					
					saveEventIdToDB(eventID, event.cid+event.etp);

				}
			} else {
				// nothing to store
				Log.w(TAG, "No batch operations found! Do nothing");
			}
			// Reached only when every step above completed; otherwise endTransaction in the
			// finally block rolls the local changes back.
			TLApplication.getDB().getDB().setTransactionSuccessful();
		} catch (Exception e) {
			Log.e(TAG, "synchronizeCalendar", e);
		} finally {
			TLApplication.getDB().getDB().endTransaction();
		}
	}

	/**
	 * Deletes one event through its ID appended to the events URI and logs how many rows went.
	 */
	private void deleteEvent(Account account, long eventId) {
		Uri deleteUri = null;
		deleteUri = ContentUris.withAppendedId(CalendarContract.Events.CONTENT_URI, eventId);

		int rows = ctx.getContentResolver().delete(deleteUri, null, null);
		Log.i(TAG, "Rows deleted: " + rows);
	}

	/**
	 * Collects the events of calID, keeps those whose ID has a local mapping row, deletes them in
	 * one batch, then drops their mapping rows. Errors are logged and swallowed, so callers cannot
	 * tell a partial delete from a full one.
	 */
	private void deleteAllEvents(long calID) {

		// get all events for this calendar
		ContentResolver cr = ctx.getContentResolver();

		try{
			String selection = "((" + CalendarContract.Events.CALENDAR_ID + " = ?))";
			String[] selectionArgs = new String[] { String.valueOf(calID) };
			Cursor cur = cr.query(CalendarContract.Events.CONTENT_URI, EVENT_PROJECTION, selection, selectionArgs, null);
			ArrayList<ContentProviderOperation> ops = new ArrayList<ContentProviderOperation>();
			ArrayList<EventData> eventCache = new ArrayList<EventData>();
			
			// This pass over the whole local table only logs each row; it has no effect on what is
			// deleted.
			Cursor c= TLApplication.getDB().getDB().query(Columns.TABLE_NAME, null, null, null, null, null, null);
			Log.i(TAG, "count: "+c.getCount());
			while (c.moveToNext()) {
				String cid = c.getString(c.getColumnIndex(Columns.CID));
				String eid = c.getString(c.getColumnIndex(Columns.EID));
				Log.i(TAG, "cid: "+cid +" eid: "+eid);
			}
			c.close();

			while (cur.moveToNext()) {
				long eventId = cur.getLong(PROJECTION_ID_INDEX);
				// check whether local db does not contain this entry, then do
				// not delete
				c = TLApplication.getDB().getDB().query(
								Columns.TABLE_NAME,
								null, 
								Columns.EID + " = ?", 
								new String[] { String.valueOf(eventId) }, 
								null, 
								null, 
								null);
				if (c.moveToFirst()) {
					Log.i(TAG, "add eventId for del: " + eventId);
					// add to batch operation
					String cid = c.getString(c.getColumnIndex(Columns.CID));
					// Appended in the same order as ops so the result loop can pair each result
					// with its event by index.
					eventCache.add(new EventData(eventId, cid));
					
					
					ops.add(ContentProviderOperation.newDelete(CalendarContract.Events.CONTENT_URI)
		                    .withSelection(CalendarContract.Events._ID + "=?", new String[]{String.valueOf(eventId)})
		                    .build());
					
					
				}
				c.close();
				
			}
			
			

			cur.close();

		if (ops.size() > 0) {
				ContentProviderResult[] results = cr.applyBatch(CalendarContract.AUTHORITY, ops);

				// Mapping rows are dropped only after the batch returns; if applyBatch throws, the
				// rows stay and a later run tries again.
				for (int i =0; i< results.length; i++) {
					ContentProviderResult result = results[i];
					EventData ed = eventCache.get(i);
					
					removeEventIdFromDB(ed.eid, ed.cid);

				}
			} else {
				// nothing to delete
				Log.v(TAG, "Nothing to delete");
			}

		} catch(Exception e){
			Log.e(TAG, "deleteAllEvents", e);
		}
	}

	/**
	 * Uses the summary, except that component types DRIVE and WALK (any case) are replaced by
	 * localized labels; a null ctp would throw here.
	 */
	private String getTitle(TLEvent event) {
		String title = event.sum;
		if(event.ctp.equalsIgnoreCase("DRIVE"))
		title = ctx.getString(R.string.drive);
		if(event.ctp.equalsIgnoreCase("WALK"))
			title = ctx.getString(R.string.walk);
		return title;
	}

	/**
	 * Identical locations ignoring case give one, so "Berlin" and "berlin" yield "Berlin"; two
	 * non-empty ones give "Berlin - Paris"; otherwise whichever is non-empty, or "".
	 */
	private String getLocation(TLEvent event) {
		String location;

		if (event.dlo.equalsIgnoreCase(event.alo)) {
			location = event.dlo;
		} else if ((event.dlo.length() > 0) && (event.alo.length() > 0)) {
			location = event.dlo + " - " + event.alo;
		} else {
			if (event.dlo.length() > 0) {
				location = event.dlo;
			} else if (event.alo.length() > 0) {
				location = event.alo;
			} else {
				location = "";
			}
		}

		return location;
	}

	/**
	 * Renders each field as a "name: value" line and inserts a blank line whenever the category
	 * changes from the previous entry. Categories A, A, B give two lines, a blank line, then one
	 * line, so groups stay together only when datas is ordered by category. A missing or empty
	 * field list returns "".
	 */
	public static String getNotes(TLComponent comp) {
		String notes = "";
		TLFields fields = comp.fields;
		if (fields != null && !fields.datas.isEmpty()) {
			List<TLData> datas = fields.datas;
			StringBuilder sb = new StringBuilder();

			String cat = datas.get(0).cat;
			for (TLData tlData : datas) {
				if (!tlData.cat.equals(cat)) {
					sb.append("\n");
					cat = tlData.cat;
				}
				sb.append(tlData.nam + ": " + tlData.val + "\n");
			}
			notes = sb.toString();
		}
		return notes;
	}

	/**
	 * Inserts a mapping row only for a non-negative ID and a non-null key. Insert failures and
	 * SQLite exceptions are ignored, and an event left without a row will not be deleted later by
	 * deleteAllEvents.
	 */
	private void saveEventIdToDB(long eventId, String componentId) {
		if (eventId >= 0 && componentId != null) {
			try {
				ContentValues cv = new ContentValues();
				cv.put(Columns.CID, componentId);
				cv.put(Columns.EID, String.valueOf(eventId));
				if (TLApplication.getDB().getDB().insert(Columns.TABLE_NAME, null, cv) == -1) {
				}
				// Counts the table only for the log; nothing depends on the result.
				Cursor c= TLApplication.getDB().getDB().query(Columns.TABLE_NAME, null, null, null, null, null, null);
				Log.i(TAG, "count: "+c.getCount());
				c.close();
			} catch (SQLiteException e) {
			}
		}
	}

	/**
	 * Both columns must match; eid is stored as text, so the ID is converted with String.valueOf
	 * to compare equal.
	 */
	private void removeEventIdFromDB(long eventId, String componentId) {
		try {
			TLApplication.getDB().getDB().execSQL("DELETE FROM "+Columns.TABLE_NAME+" WHERE cid=? AND eid=?;",
					new Object[]{componentId, String.valueOf(eventId)});

		} catch (SQLiteException e) {
		}		
	}
	/**
	 * True means a mapping row exists for the key cid+etp, not that the calendar still holds the
	 * event; any exception yields false.
	 */
	public static boolean checkIfEventExistsInCalendar(String cid, String etp){
		logDB();
		boolean result = false;
		try {
			Cursor c= TLApplication.getDB().getDB().query(Columns.TABLE_NAME, null, Columns.CID +"=?", new String[]{cid+etp}, null, null, null);
			result = c.moveToFirst();
			c.close();
		} catch (Exception e) {
		}		
		return result;
	}
	private static void logDB(){
	}

	/**
	 * Queries events starting now or later in each visible calendar, earliest first. It keeps
	 * title and location pairs whose location or title contains the filter ignoring case, or all
	 * pairs for a null filter. Null titles or locations and empty locations are skipped. keys is
	 * shared across calendars, so a location is returned once, from the first calendar and
	 * earliest event that has it.
	 */
	public static ArrayList<String[]> getEventLocations(String filter) {
		getInstance();
		ArrayList<String[]> results = new ArrayList<String[]>();
		
		ArrayList<String> keys = new ArrayList<String>();
		ArrayList<UserCalendar> cals  = getCalendars();
		for (UserCalendar calendar : cals) {
			// -1 is the same value as NO_CALENDAR_ID and is skipped rather than queried.
			if (calendar.id == -1 ){
				continue;
			}
			
		
			ContentResolver cr = singleton.ctx.getContentResolver();
			String selection = "((" + CalendarContract.Events.CALENDAR_ID + " = ? AND " + CalendarContract.Events.DTSTART + " >= ?))";
			String[] selectionArgs = new String[] { String.valueOf(calendar.id), String.valueOf(new Date().getTime())  };
			Cursor cur = cr.query(CalendarContract.Events.CONTENT_URI, EVENT_LOCATION_PROJECTION, selection, selectionArgs, CalendarContract.Events.DTSTART+" ASC");
			while (cur.moveToNext()) {
				 try {
					String title = cur.getString(PROJECTION_EVENT_TITLE_INDEX);
					String location = cur.getString(PROJECTION_EVENT_LOCATION_INDEX);
					if(title == null || location == null) {
						continue;
					}
					title = title.trim();
					location = location.trim();
					if(filter == null || location.toLowerCase().contains(filter.toLowerCase()) || title.toLowerCase().contains(filter.toLowerCase())) {
						// Deduplication is by trimmed location and is case-sensitive, so "Berlin"
						// and "berlin" both appear.
						if(!keys.contains(location) && !"".equals(location)) {
							keys.add(location);
							results.add(new String[]{title, location});
						}
					}
				} catch (Exception e) {
					Log.e(TAG, "getEventLocations: " + filter, e);
				}
			}
			cur.close();
		}
		keys.clear();
		
		return results;
	}

	/**
	 * Returns an empty list when there is no Google account; otherwise lists every calendar row
	 * from the provider except those whose VISIBLE value is "0".
	 */
	public static ArrayList<UserCalendar> getCalendars() {
		getInstance();
		Account account = singleton.getAccount();
		ContentResolver cr = singleton.ctx.getContentResolver();
		ArrayList<UserCalendar> cals = new ArrayList<UserCalendar>();
		if (account != null) {
			Cursor cur = cr.query(singleton.getCalendarUri(account), CALENDAR_PROJECTION, null, null, null);
			if (cur != null) {
				while (cur.moveToNext()) {
					UserCalendar cal = new UserCalendar();
					cal.id = cur.getLong(PROJECTION_ID_INDEX);
					cal.displayName = cur.getString(PROJECTION_DISPLAY_NAME_INDEX);
					cal.account = cur.getString(PROJECTION_ACCOUNT_NAME_INDEX);
					cal.owner = cur.getString(PROJECTION_OWNER_ACCOUNT_INDEX);
					// Forces full opacity, e.g. a stored 0x3366cc becomes 0xff3366cc.
					cal.color = 0xff000000 | cur.getInt(PROJECTION_CALENDAR_COLOR_INDEX);
					// VISIBLE is read as a string, so any value other than "0", including null,
					// counts as visible.
					boolean invisible = "0".equals(cur.getString(PROJECTION_CALENDAR_VISIBLE_INDEX));
					if(!invisible)
						cals.add(cal);
				}
				cur.close();
			}
		}
		return cals;
	}

	/**
	 * Queries plain Events rows inside the day, or all-day rows ending by getDTAllDayEnd, then
	 * Instances inside the day window to pick up recurring occurrences. An instance is added only
	 * if its hash was not seen and it starts strictly after the start of the day. What counts as a
	 * duplicate therefore depends on UserEvent.hashCode.
	 */
	public static ArrayList<UserEvent> getEvents(Context context, UserCalendar cal, Date date) {
		getInstance();
		ContentResolver cr = context.getContentResolver();
		ArrayList<UserEvent> events = new ArrayList<UserEvent>();
		HashSet<Integer> hashValues = new HashSet<Integer>();
		// do separate queries for all events and repeat events
		String selection = "calendar_id = ? AND ((dtstart >= ? AND dtend <= ?) OR (allDay = 1 AND dtstart >= ? AND dtend <= ?)) AND deleted != 1 ";
		Cursor c = cr.query(CalendarContract.Events.CONTENT_URI, 
				EVENT_ALL_PROJECTION, 
				selection, 
				new String[] { String.valueOf(cal.id),
						String.valueOf(DateUtils.getStartOfDay(date).getTimeInMillis()),
						String.valueOf(DateUtils.getEndOfDay(date).getTimeInMillis()),
						String.valueOf(DateUtils.getStartOfDay(date).getTimeInMillis()),						
						String.valueOf(DateUtils.getDTAllDayEnd(date)) 
				}, 
				"dtstart");
		while (c.moveToNext()) {
			UserEvent event = new UserEvent();
			event.id = c.getLong(0);
			event.calendarId = cal.id;
			event.title = c.getString(1);
			event.description = c.getString(3);
			event.location = c.getString(2);
			event.start = new Date(c.getLong(4));
			event.end = new Date(c.getLong(5));
			event.allDay = c.getInt(6) == 1 ? true : false;
			event.color = cal.color;
			hashValues.add(event.hashCode());
			
			events.add(event);
		}
		c.close();
		
		
		selection = "(" + CalendarContract.Events.CALENDAR_ID + " = ?)";
		
    	Uri.Builder builder = CalendarContract.Instances.CONTENT_URI.buildUpon();
    	// The Instances URI takes the window's begin and end milliseconds as path segments, in
    	// that order.
    	ContentUris.appendId(builder, DateUtils.getStartOfDay(date).getTimeInMillis());
    	ContentUris.appendId(builder, DateUtils.getEndOfDay(date).getTimeInMillis());

		c = cr.query(builder.build(), INSTANCE_ALL_PROJECTION, selection, new String[] { 
				String.valueOf(cal.id)								
		}, null);
		while (c.moveToNext()) {
			UserEvent event = new UserEvent();
			event.id =  c.getLong(0);

			event.calendarId = cal.id;
			event.title = c.getString(1);
			event.description = c.getString(3);
			event.location = c.getString(2);
			event.start = new Date(c.getLong(4));
			event.end = new Date(c.getLong(5));
			event.allDay = c.getInt(6) == 1 ? true : false;
			event.color = cal.color;
			int hash = event.hashCode();
			// The strict comparison also excludes instances starting exactly at the start of the
			// day, as well as those that began earlier and run into it.
			if(!hashValues.contains(hash) && event.start.getTime() > DateUtils.getStartOfDay(date).getTimeInMillis()) {
				hashValues.add(hash);
				events.add(event);
			}
		}
		c.close();

		
		
		
		return events;
	}
	
	/**
	 * Pairs a deleted calendar event ID with its mapping key so the matching local row can be
	 * removed after the batch.
	 */
	private static class EventData {
		public EventData(long eid2, String cid2) {
			this.eid = eid2;
			this.cid = cid2;
		}
		public long eid;
		public String cid;
		@Override
		public String toString() {
			return "EventData [eid=" + eid + ", cid=" + cid + "]";
		}
		
	}
	
    /**
     * Layout of the local mapping table: cid holds the joined component-id-and-type key and eid
     * the calendar event ID as text.
     */
    public static final class Columns implements BaseColumns {
        
        public static final String TABLE_NAME = "eventmanager";
        public static final String CID = "cid"; 
        public static final String EID = "eid"; 

        private Columns() {
     
        }
        
    }

}
