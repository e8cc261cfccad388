/*
 * Runs the app's event-details screen end to end under Robolectric, against a local server that
 * each test starts fresh. Every test first seeds the server's store with events for one user, then
 * calls start(), taps the event's row in the trip list, and works the details menu, the status
 * button or the list's multi-selection. Assertions check both sides. On screen they look at
 * visible texts, fragments found by back-stack tag, dialogs, toasts and started intents. On the
 * server they look at the store's contents and count the GET lines it records. The helpers at the
 * end build events of each type with fields and coordinates, wait on asynchronous UI through
 * AppDriver.waitFor, and read ListView internals by reflection to fire contextual actions.
 */
package com.selretec.travelloadv3.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.CalendarContract;
import android.support.v4.app.Fragment;
import android.view.ActionMode;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.selretec.travelload.R;
import com.selretec.travelloadv3.AppDriver;
import com.selretec.travelloadv3.host.DeviceProvider;
import com.selretec.travelloadv3.localserver.LocalServer;
import com.selretec.travelloadv3.localserver.ServerStore.Event;
import com.selretec.travelloadv3.localserver.ServerStore.Field;
import com.selretec.travelloadv3.views.ItineraryListAdapter;
import com.selretec.travelloadv3.views.WebFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * The event-details jobs, each reached from a row of the trip list, then the
 * details screen's menu or its status button.
 */
@RunWith(RobolectricTestRunner.class)
public class EventDetailsJobsTest {

	/**
	 * The single account used throughout: registered on the server, stored in the app, and the key
	 * for every event added and every store lookup.
	 */
	private static final String USER = "anna@example.org";

	/**
	 * Created anew in setUp and stopped in tearDown; helpers add events to it and read its request
	 * log.
	 */
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		// Order matters: the server must be running before the user is added to it, and the same
		// credentials are then stored on the app side.
		server = AppDriver.startServer();
		server.addUser(USER, "secret");
		AppDriver.storeUser(USER, "secret");
	}

	@After
	public void tearDown() {
		// Stops this test's server; the next test gets its own from setUp.
		AppDriver.stopServer(server);
	}

	/* ---------- details of each type, with mini-map ---------- */

	@Test
	public void detailsOfEachTypeShowTheirDataAndMiniMap() {
		Event flight = flight(day(1), "LH 400");
		Event rail = rail(day(1), "ICE 599");
		Event drive = route("DRIVE", day(2), "Frankfurt am Main", 50.1109, 8.6821, "Köln", 50.9375, 6.9603);
		Event walk = route("WALK", day(2), "Römer", 50.1106, 8.6820, "Zeil", 50.1145, 8.6860);
		Event hotel = hotel(day(3));
		// The car and restaurant events are built inline rather than by a helper, each with an
		// address field placed on the map; only the car also gets a phone field.
		Event car = server.addEvent(USER, "CAR", "Berlin Car Point", day(4) + " 09:00", day(4) + " 18:00");
		car.field("pickup.address", "DETAIL", 1, "Address", "Invalidenstraße 50, 10557 Berlin").at(52.526, 13.37);
		car.field("pickup.phone", "PHONE", 1, "Phone", "+49 30 3900000");
		Event restaurant = server.addEvent(USER, "RESTAURANT", "Apfelwein Stube", day(5) + " 19:00", day(5) + " 21:00");
		restaurant.field("address", "DETAIL", 1, "Address", "Schweizer Str. 1, 60594 Frankfurt am Main").at(50.103, 8.683);
		Event generic = generic(day(6));
		MainActivity main = start();

		// Each pair is an event cid and a text its details screen must show. For example, the
		// flight expects the departure code set through dac, and the car expects its phone number.
		String[][] shown = { { flight.cid, "FRA" }, { rail.cid, "ICE 599" }, { drive.cid, "Köln" }, { walk.cid, "Zeil" },
				{ hotel.cid, "+49 30 22610" }, { car.cid, "+49 30 3900000" }, { restaurant.cid, "Apfelwein Stube" },
				{ generic.cid, "Museum tour" } };
		for (String[] expect : shown) {
			tap(main, expect[0]);
			// Waits until the mini-map has at least one marker or polyline, so the text check runs
			// after the details content has been drawn, not merely after the fragment exists.
			GoogleMap map = AppDriver.waitFor(() -> {
				GoogleMap m = miniMap(main);
				return m != null && m.getMarkers().size() + m.getPolylines().size() > 0 ? m : null;
			});
			assertTrue(expect[0] + " " + texts(main), texts(main).contains(expect[1]));
			// Only the drive route is expected to draw a line, and to do so through a request to
			// the server's directions endpoint.
			if (expect[0].equals(drive.cid)) {
				assertFalse(map.getPolylines().isEmpty());
				assertTrue(requested("/maps/api/directions/json"));
			}
			// Returns to the trip list so the next tap can find its row.
			main.getSupportFragmentManager().popBackStackImmediate();
		}
	}

	/* ---------- flight status, train status ---------- */

	@Test
	public void flightStatusButtonShowsStatusAndReloads() {
		// Placed one day ahead, inside the window in which the status lookup is allowed; compare
		// the day-5 flight below.
		Event flight = flight(day(1), "LH 400");
		MainActivity main = start();
		tap(main, flight.cid);

		main.findViewById(R.id.button_status).performClick();
		FlightStatsFragment stats = waitForFragment(main, MainActivity.STACK_FLIGHT_STATS);
		assertTrue(texts(main).toString(), texts(main).contains("FRA") && texts(main).contains("10:05"));
		// The count is taken after the first load, so the wait below passes only on a new request
		// caused by the reload.
		int before = count("/mti/flightstats");

		clickMenu(main, R.id.menu_reload);
		AppDriver.waitFor(() -> count("/mti/flightstats") > before);
		// Lets the reload's result reach the stats view before its text is checked.
		AppDriver.idle();
		assertTrue(AppDriver.visibleTexts(stats.getView()).contains("10:05"));
	}

	@Test
	public void flightStatusIsRefusedMoreThanTwoDaysAhead() {
		// Five days ahead is past the two-day limit, so the app must show an alert and must never
		// call the status endpoint, which the zero count checks.
		Event flight = flight(day(5), "LH 400");
		MainActivity main = start();
		tap(main, flight.cid);

		main.findViewById(R.id.button_status).performClick();
		AppDriver.idle();

		assertNotNull(main.getSupportFragmentManager().findFragmentByTag("alert"));
		assertEquals(0, count("/mti/flightstats"));
	}

	@Test
	public void trainStatusButtonShowsTheStations() {
		Event rail = rail(day(1), "ICE 599");
		MainActivity main = start();
		tap(main, rail.cid);

		main.findViewById(R.id.button_status).performClick();
		waitForFragment(main, MainActivity.STACK_RAIL_STATS);

		assertTrue(texts(main).toString(), texts(main).contains("Stuttgart Hbf"));
	}

	@Test
	public void unknownTrainShowsNoTrainInfo() {
		// A train number this test expects the server not to know; the result is an error dialog
		// and no rail stats fragment.
		Event rail = rail(day(1), "RE 12345");
		MainActivity main = start();
		tap(main, rail.cid);

		main.findViewById(R.id.button_status).performClick();
		AppDriver.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("alert"));

		assertEquals(main.getString(R.string.http_err_no_train), dialogMessage());
		assertNull(main.getSupportFragmentManager().findFragmentByTag(MainActivity.STACK_RAIL_STATS));
	}

	/* ---------- previous / next ---------- */

	@Test
	public void forwardAndBackStepThroughTheEvents() {
		// With only these two events, stepping forward from the hotel must land on the museum
		// tour, and stepping back must return to it.
		Event hotel = hotel(day(3));
		generic(day(6));
		MainActivity main = start();
		tap(main, hotel.cid);

		clickMenu(main, R.id.details_forward_sub);
		AppDriver.idle();
		assertTrue(texts(main).contains("Museum tour"));

		clickMenu(main, R.id.details_back_sub);
		AppDriver.idle();
		assertTrue(texts(main).contains("Hotel Adlon"));
	}

	/* ---------- edit ---------- */

	@Test
	public void editOpensTheFormOfTheEventType() {
		// Edit depends on the type. For the flight it opens a dialog titled with the newEvent_edit
		// string; for the hotel it opens the hotel search form pre-filled with the city.
		Event hotel = hotel(day(3));
		Event flight = flight(day(1), "LH 400");
		MainActivity main = start();
		tap(main, flight.cid);
		clickMenu(main, R.id.menu_edit);
		assertEquals(main.getString(R.string.newEvent_edit), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle());
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// Leaves the flight's details so the hotel row can be tapped from the list.
		main.getSupportFragmentManager().popBackStackImmediate();

		tap(main, hotel.cid);
		clickMenu(main, R.id.menu_edit);
		Fragment form = waitForFragment(main, MainActivity.STACK_HOTEL_SEARCH);
		assertTrue(form instanceof HotelSearchFragment);
		assertTrue(texts(main).contains("Berlin"));
		// The save button is found by its visible label; saving must produce an update request on
		// the server.
		withText(form.getView(), main.getString(R.string.save)).performClick();
		AppDriver.waitFor(() -> requested("/mti/updatedates"));
	}

	/* ---------- delete ---------- */

	@Test
	public void deleteRemovesTheEventOnTheServer() {
		Event hotel = hotel(day(3));
		// A second event keeps the list populated after the delete, and its text must still be
		// visible once the hotel's text is gone.
		generic(day(6));
		MainActivity main = start();
		tap(main, hotel.cid);

		clickMenu(main, R.id.menu_delete);
		AppDriver.idle();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		// The store must shrink from two events to one before the screen is checked.
		AppDriver.waitFor(() -> server.store().user(USER).events.size() == 1);
		AppDriver.waitFor(() -> !texts(main).contains("Hotel Adlon") && texts(main).contains("Museum tour"));
	}

	@Test
	public void deleteSeveralFromTheListSelection() {
		// Both events are checked through checkAll; confirming the action must empty the store.
		hotel(day(3));
		generic(day(6));
		MainActivity main = start();
		ListView list = listView(main);
		checkAll(list);

		clickActionItem(list, R.id.action_delete);
		AppDriver.idle();
		((AlertDialog) ShadowAlertDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		AppDriver.waitFor(() -> server.store().user(USER).events.isEmpty());
	}

	/* ---------- notes ---------- */

	@Test
	public void editNotesStoresThemOnTheServerAndShowsThem() {
		Event hotel = hotel(day(3));
		MainActivity main = start();
		tap(main, hotel.cid);

		clickMenu(main, R.id.menu_edit_notes);
		AppDriver.idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		((EditText) dialog.findViewById(R.id.notes)).setText("Late check-in agreed");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		AppDriver.waitFor(() -> texts(main).contains("Late check-in agreed"));
		// Index 0 is the hotel, because it is the only event this test adds.
		assertEquals("Late check-in agreed", server.store().user(USER).events.get(0).field("notes").val);
	}

	/* ---------- tickets ---------- */

	@Test
	public void ticketIsPickedShownAndDeleted() throws Exception {
		Event flight = flight(day(1), "LH 400");
		// A 4×4 PNG is written to a temp file and registered with DeviceProvider before launch, so
		// the picked image has real bytes behind it.
		File picked = File.createTempFile("boarding", ".png");
		picked.deleteOnExit();
		android.graphics.Bitmap.createBitmap(4, 4, android.graphics.Bitmap.Config.ARGB_8888)
				.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, new FileOutputStream(picked));
		DeviceProvider.install().image(picked.getPath(), "boarding.png");
		MainActivity main = start();
		tap(main, flight.cid);

		clickMenu(main, R.id.menu_ticket);
		// The ticket menu starts a pick-for-result. The test answers it itself with RESULT_OK and
		// a content URI.
		Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://media/external/images/media/7")));
		// Robolectric does not run the post-resume step on its own here, so the helper calls it,
		// letting the activity process the pick result.
		resume(main);
		waitForFragment(main, MainActivity.STACK_GALLERY);
		// The app keeps its own copy of the image and records that copy's path in its database;
		// the copy must exist as a file.
		String copy = TLApplication.getDB().loadEventImages(flight.cid).get(0).path;
		assertTrue(new File(copy).isFile());

		// Deleting from the gallery must remove both the copied file and its database row. A null
		// list and an empty list are both accepted as "no rows".
		clickMenu(main, R.id.action_delete);
		AppDriver.idle();
		assertFalse(new File(copy).exists());
		assertTrue(TLApplication.getDB().loadEventImages(flight.cid) == null
				|| TLApplication.getDB().loadEventImages(flight.cid).isEmpty());
	}

	/* ---------- navigation, map and street view, call, late ---------- */

	@Test
	public void directionsStartNavigation() {
		Event hotel = hotel(day(3));
		Event drive = route("DRIVE", day(2), "Frankfurt am Main", 50.1109, 8.6821, "Köln", 50.9375, 6.9603);
		MainActivity main = start();
		tap(main, hotel.cid);

		clickMenu(main, R.id.menu_directions);
		// Both sides turn %20 into +, so the check holds whichever space encoding the app's URI
		// uses.
		assertEquals("google.navigation:q=" + Uri.encode("Unter den Linden 77, 10117 Berlin").replace("%20", "+"),
				shadowOf(main).getNextStartedActivity().getData().toString().replace("%20", "+"));

		main.getSupportFragmentManager().popBackStackImmediate();
		tap(main, drive.cid);
		// For a drive route, the status button opens a maps URL whose saddr and daddr are the from
		// and to coordinates given to route().
		main.findViewById(R.id.button_status).performClick();
		assertEquals("http://maps.google.com/maps?&saddr=50.1109,8.6821&daddr=50.9375,6.9603",
				shadowOf(main).getNextStartedActivity().getData().toString());
	}

	@Test
	public void miniMapOpensTheFullMapAndStreetViewOpensAfterTheProbe() {
		Event hotel = hotel(day(3));
		MainActivity main = start();
		tap(main, hotel.cid);

		GoogleMap map = AppDriver.waitFor(() -> miniMap(main));
		// A tap anywhere on the mini-map must open the full map under STACK_MAP.
		map.getOnMapClickListener().onMapClick(new LatLng(52.5, 13.4));
		AppDriver.idle();
		assertTrue(main.getSupportFragmentManager().findFragmentByTag(MainActivity.STACK_MAP) instanceof MapFragment);

		main.getSupportFragmentManager().popBackStackImmediate();
		AppDriver.idle();
		clickMenu(main, R.id.menu_streetview);
		StreetViewFragment street = waitForFragment(main, "streetview");
		// Street view opens only after a request to the street-view endpoint, which acts as the
		// probe for available imagery.
		assertTrue(requested("/maps/api/streetview"));
		assertNotNull(street);
	}

	@Test
	public void streetViewWithoutImageryShowsToast() {
		Event hotel = hotel(day(3));
		// Moves the hotel's address to coordinates for which the test expects no imagery, so
		// street view must show a toast and add no fragment.
		hotel.field("address").at(47.0, -30.0);
		MainActivity main = start();
		tap(main, hotel.cid);

		clickMenu(main, R.id.menu_streetview);
		AppDriver.waitFor(() -> ShadowToast.getTextOfLatestToast() != null);

		assertEquals(main.getString(R.string.streetview_location_not_available), ShadowToast.getTextOfLatestToast());
		assertNull(main.getSupportFragmentManager().findFragmentByTag("streetview"));
	}

	@Test
	public void statusButtonCallsTheHotel() {
		Event hotel = hotel(day(3));
		MainActivity main = start();
		tap(main, hotel.cid);

		main.findViewById(R.id.button_status).performClick();

		Intent dial = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_DIAL, dial.getAction());
		// The data URI is decoded because the phone number contains spaces.
		assertEquals("tel:+49 30 22610", Uri.decode(dial.getData().toString()));
	}

	@Test
	public void runningLateSendsAMessage() {
		Event generic = generic(day(6));
		MainActivity main = start();
		tap(main, generic.cid);

		main.findViewById(R.id.button_status).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Item 2 of the status dialog is the running-late choice. The started intent carries the
		// actual SEND intent in EXTRA_INTENT, and its text must contain "15".
		shadowOf(dialog).clickOnItem(2);

		Intent send = shadowOf(main).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertTrue(send.getStringExtra(Intent.EXTRA_TEXT), send.getStringExtra(Intent.EXTRA_TEXT).contains("15"));
	}

	/* ---------- check-in, push e-mail ---------- */

	@Test
	public void checkInOpensThePageWithCopyableValues() {
		Event flight = flight(day(1), "LH 400");
		// Points the check-in page at the local server so the web view's loaded URL can be
		// compared exactly.
		flight.checkinUrl = server.baseUrl() + "checkin?flight=LH400";
		MainActivity main = start();
		tap(main, flight.cid);

		clickMenu(main, R.id.menu_checkin);
		WebFragment web = waitForFragment(main, MainActivity.STACK_WEB);
		assertEquals(flight.checkinUrl, shadowOf((android.webkit.WebView) web.getView().findViewById(R.id.webView1)).getLastLoadedUrl());

		web.getView().findViewById(R.id.button_copy).performClick();
		// The first item in the copy dialog must put the flight name on the clipboard.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		ClipboardManager clip = (ClipboardManager) main.getSystemService(android.content.Context.CLIPBOARD_SERVICE);
		assertEquals("LH 400", clip.getPrimaryClip().getItemAt(0).getText().toString());
	}

	@Test
	public void flightIsObservedByPushEmail() {
		Event flight = flight(day(1), "LH 400");
		// The push settings are placed in the store before launch. After the dialog is confirmed,
		// the server must list the flight's cid among the observed flights and the app must show
		// the done toast.
		server.store().user(USER).pushSelectedFlightsOnly = true;
		server.store().user(USER).pushEmails.add("office@example.org");
		MainActivity main = start();
		tap(main, flight.cid);

		clickMenu(main, R.id.menu_push_email);
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		AppDriver.waitFor(() -> server.store().user(USER).pushFlights.contains(flight.cid));
		AppDriver.waitFor(() -> main.getString(R.string.push_email_observe_done).equals(ShadowToast.getTextOfLatestToast()));
	}

	/* ---------- calendar export ---------- */

	@Test
	public void eventsAreExportedToTheDeviceCalendar() {
		Event hotel = hotel(day(3));
		generic(day(6));
		// Installs a device calendar provider with one calendar, so inserted rows can be read back
		// from calendar.inserted.
		DeviceProvider calendar = DeviceProvider.install();
		calendar.calendar(3, USER, "Anna", 0);
		MainActivity main = start();
		tap(main, hotel.cid);

		clickMenu(main, R.id.menu_add_to_cal);
		AppDriver.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("AddToCalendarResult"));
		assertEquals(1, calendar.inserted.size());
		assertEquals("Hotel Adlon", calendar.inserted.get(0).getAsString(CalendarContract.Events.TITLE));
		// A second export of the same event must end in the cal_exists fragment instead of the
		// result fragment.
		clickMenu(main, R.id.menu_add_to_cal);
		AppDriver.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("cal_exists"));

		main.getSupportFragmentManager().popBackStackImmediate();
		ListView list = listView(main);
		checkAll(list);
		clickActionItem(list, R.id.action_calendar);
		// One row from the single export plus two from the list export gives at least 3 inserts.
		AppDriver.waitFor(() -> calendar.inserted.size() >= 3);
	}

	/* ---------- weather, currency, wikivoyage ---------- */

	@Test
	public void weatherCurrencyAndGuideOpenForTheEvent() {
		Event hotel = hotel(day(3));
		MainActivity main = start();
		tap(main, hotel.cid);

		clickMenu(main, R.id.menu_weather);
		// Weather, currency and the guide each open their own fragment under their own back-stack
		// tag; each is popped before the next one opens.
		assertTrue(waitForFragment(main, MainActivity.STACK_CITY_LIST) instanceof WeatherFragment);
		assertTrue(texts(main).toString(), texts(main).contains("Berlin"));
		main.getSupportFragmentManager().popBackStackImmediate();

		clickMenu(main, R.id.menu_currency);
		assertTrue(waitForFragment(main, MainActivity.STACK_CURRENCY) instanceof CurrencyFragment);
		main.getSupportFragmentManager().popBackStackImmediate();

		clickMenu(main, R.id.menu_wikivoyage);
		assertTrue(waitForFragment(main, MainActivity.STACK_WIKIVOYAGE_LIST) instanceof WikivoyageFragment);
		assertTrue(texts(main).toString(), texts(main).contains("Berlin"));
	}

	/* ---------- helpers ---------- */

	private static String day(int plus) {
		// Returns an ISO date (yyyy-MM-dd) the given number of days after today. Callers append "
		// HH:mm" to form start and end times, so events stay relative to the day the tests run.
		return LocalDate.now().plusDays(plus).toString();
	}

	private Event flight(String day, String name) {
		// The flight name is reused as a detail field; the departure and arrival airports get
		// coordinates and IATA codes, which feed the mini-map and the flight details.
		Event e = server.addEvent(USER, "FLIGHT", name, day + " 10:05", day + " 12:50");
		e.dlo = "Frankfurt am Main";
		e.alo = "New York";
		e.dac = "FRA";
		e.aac = "JFK";
		e.field("flight", "DETAIL", 0, "Flight", name);
		airport(e, "departure", "Frankfurt International (FRA)", "FRA", 50.0379, 8.5622);
		airport(e, "arrival", "New York John F. Kennedy (JFK)", "JFK", 40.6413, -73.7781);
		return e;
	}

	private static void airport(Event e, String side, String name, String iata, double lat, double lon) {
		// The field key is side plus ".airport"; for example, "departure" gives
		// "departure.airport", with aid set to the given code.
		Field f = e.field(side + ".airport", "DETAIL", 1, side, name).at(lat, lon);
		f.aid = iata;
	}

	private Event rail(String day, String train) {
		// The stations are fixed and the train number is the event name; the unknown-train test
		// relies on that name alone.
		Event e = server.addEvent(USER, "RAIL", train, day + " 07:29", day + " 15:15");
		e.dlo = "Berlin Hbf";
		e.alo = "München Hbf";
		e.field("departure.station", "DETAIL", 1, "Departure", "Berlin Hbf").at(52.5251, 13.3694);
		e.field("arrival.station", "DETAIL", 1, "Arrival", "München Hbf").at(48.1402, 11.5600);
		return e;
	}

	private Event route(String ctp, String day, String from, double fromLat, double fromLon, String to, double toLat, double toLon) {
		// ctp is the event type, such as DRIVE or WALK. The from and to fields carry the
		// coordinates later used in the drive's maps URL.
		Event e = server.addEvent(USER, ctp, "0", day + " 08:00", day + " 10:00");
		e.dlo = from;
		e.alo = to;
		e.field("from.address", "DETAIL", 1, "From", from).at(fromLat, fromLon);
		e.field("to.address", "DETAIL", 1, "To", to).at(toLat, toLon);
		return e;
	}

	private Event hotel(String day) {
		Event e = server.addEvent(USER, "HOTEL", "Hotel Adlon", day + " 15:00", day + " 23:00");
		e.dlo = e.alo = "Berlin";
		// The address is the navigation target in the directions test, and the phone field is what
		// the status button dials.
		e.field("address", "DETAIL", 1, "Address", "Unter den Linden 77, 10117 Berlin").at(52.5163, 13.3806);
		e.field("hotel.phone", "PHONE", 1, "Phone", "+49 30 22610");
		return e;
	}

	private Event generic(String day) {
		Event e = server.addEvent(USER, "EVENT", "Museum tour", day + " 10:00", day + " 12:00");
		e.dlo = e.alo = "Berlin";
		e.field("address", "DETAIL", 1, "Address", "Bodestraße 1, 10178 Berlin").at(52.5192, 13.3989);
		return e;
	}

	private MainActivity start() {
		// Returns only once the trip list is loaded, so callers can tap rows at once.
		MainActivity main = AppDriver.start(AppDriver.launcherIntent());
		listView(main);
		return main;
	}

	private static ListView listView(MainActivity main) {
		// Ready only when the master container holds the itinerary list fragment with a view and
		// an adapter of more than one row; until then the lambda returns null and waitFor keeps
		// polling.
		return AppDriver.waitFor(() -> {
			Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.master_fragment_container);
			return f instanceof ItineraryListFragment && f.getView() != null && ((ItineraryListFragment) f).getListAdapter() != null
					&& ((ItineraryListFragment) f).getListAdapter().getCount() > 1 ? ((ItineraryListFragment) f).getListView() : null;
		});
	}

	/** Taps the first trip-list row of the event and waits for its details. */
	private void tap(MainActivity main, String cid) {
		// Scans the adapter for the first EventItem whose cid matches and clicks it with a freshly
		// built row view. It then waits for the details fragment and its view. If no row matches,
		// it fails with the cid in the message.
		ListView list = listView(main);
		ListAdapter adapter = list.getAdapter();
		for (int pos = 0; pos < adapter.getCount(); pos++) {
			Object item = adapter.getItem(pos);
			if (item instanceof ItineraryListAdapter.EventItem && cid.equals(((ItineraryListAdapter.EventItem) item).getEvent().cid)) {
				list.performItemClick(adapter.getView(pos, null, list), pos, adapter.getItemId(pos));
				EventDetailsFragment details = waitForFragment(main, MainActivity.STACK_EVENT_DETAILS);
				AppDriver.waitFor(() -> details.getView() != null);
				return;
			}
		}
		throw new AssertionError("no row for " + cid);
	}

	/** Checks every event row of the list, which starts the contextual action mode. */
	private static void checkAll(ListView list) {
		// Skips rows that are not events, as well as the no-content-today hint. The idle call lets
		// the contextual action mode start after the checks.
		for (int pos = 0; pos < list.getAdapter().getCount(); pos++) {
			if (list.getAdapter().getItem(pos) instanceof ItineraryListAdapter.EventItem
					&& !((ItineraryListAdapter.EventItem) list.getAdapter().getItem(pos)).getEvent().isNoContentTodayHint()) {
				list.setItemChecked(pos, true);
			}
		}
		AppDriver.idle();
	}

	/** Taps an item of the options menu, which must be shown. */
	private static void clickMenu(MainActivity main, int id) {
		// Rebuilds the menu and drains the main looper first, so the menu reflects the fragment
		// now shown. An item that is absent or hidden fails the test instead of being clicked.
		main.invalidateOptionsMenu();
		shadowOf(Looper.getMainLooper()).idle();
		MenuItem item = shadowOf(main).getOptionsMenu().findItem(id);
		assertTrue("menu item shown", item != null && item.isVisible());
		shadowOf(main).clickMenuItem(id);
	}

	/** Taps an item of the list's contextual action bar. */
	private static void clickActionItem(ListView list, int id) {
		// The action mode and its callback are private ListView fields read by reflection. The
		// callback is then invoked directly, which requires checkAll to have started the mode
		// first.
		ActionMode mode = ReflectionHelpers.getField(list, "mChoiceActionMode");
		ActionMode.Callback callback = ReflectionHelpers.getField(list, "mMultiChoiceModeCallback");
		callback.onActionItemClicked(mode, mode.getMenu().findItem(id));
		AppDriver.idle();
	}

	/**
	 * The cast to T is unchecked: a fragment of the wrong type fails with a ClassCastException at
	 * the caller's assignment, not here. A fragment counts as found only once its view exists.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Fragment> T waitForFragment(MainActivity main, String tag) {
		return (T) AppDriver.waitFor(() -> {
			Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
			return f != null && f.getView() != null ? f : null;
		});
	}

	/** The map shown in the details screen's map box, or null. */
	private static GoogleMap miniMap(MainActivity main) {
		// Only a map fragment whose view sits directly in the details screen's map box counts. The
		// one-element array lets the getMapAsync lambda hand the map out; if the callback has not
		// run by the time the loop ends, the result is null and waitFor polls again. A null child
		// list is treated as empty.
		Fragment details = main.getSupportFragmentManager().findFragmentByTag(MainActivity.STACK_EVENT_DETAILS);
		View box = details.getView().findViewById(R.id.map_container);
		GoogleMap[] map = new GoogleMap[1];
		List<Fragment> children = details.getChildFragmentManager().getFragments();
		for (Fragment f : children != null ? children : new ArrayList<Fragment>()) {
			if (f instanceof SupportMapFragment && f.getView() != null && f.getView().getParent() == box) {
				((SupportMapFragment) f).getMapAsync(m -> map[0] = m);
			}
		}
		return map[0];
	}

	private static View withText(View view, String text) {
		// Depth-first search returning the first TextView whose text equals the given string, or
		// null if none does.
		if (view instanceof TextView && text.contentEquals(((TextView) view).getText())) {
			return view;
		}
		for (int i = 0; view instanceof android.view.ViewGroup && i < ((android.view.ViewGroup) view).getChildCount(); i++) {
			View found = withText(((android.view.ViewGroup) view).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static List<String> texts(MainActivity main) {
		// Gathers the visible texts of the whole window, dialogs excluded, as seen by AppDriver.
		return AppDriver.visibleTexts(main.getWindow().getDecorView());
	}

	private static String dialogMessage() {
		// String.valueOf turns a null message into the text "null", so comparisons fail rather
		// than throw.
		return String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage());
	}

	/** Back from the picked activity: the activity resumes and hands the result on. */
	private static void resume(MainActivity main) {
		// Calls the activity's onPostResume by reflection, which is where it hands on a pending
		// activity result.
		ReflectionHelpers.callInstanceMethod(main, "onPostResume");
	}

	private boolean requested(String path) {
		return count(path) > 0;
	}

	/**
	 * Counts recorded requests that begin with "GET " plus the path, so query strings still match
	 * and only GET requests count.
	 */
	private int count(String path) {
		int n = 0;
		for (String r : server.store().requests()) {
			if (r.startsWith("GET " + path)) {
				n++;
			}
		}
		return n;
	}
}
