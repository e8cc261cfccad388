/*
 * Robolectric tests that start the app against the local backend with a logged-in user and work
 * each add-event form the way a user would, through menus, dialogs, pickers and the location
 * chooser. setUp fills the server and the device calendar before any test launches the app, and
 * every test launches it through start. Most steps are followed by a flush or a waitFor, so posted
 * work and background results reach the screen before the next check. Each test passes once the
 * trip list shows the new row again, or once the server's store holds the expected request or
 * event. tearDown waits for the app's background tasks before the server stops.
 */
package com.selretec.travelloadv3.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.AutoCompleteTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.AppDriver;
import com.selretec.travelloadv3.host.DeviceProvider;
import com.selretec.travelloadv3.localserver.LocalServer;
import com.selretec.travelloadv3.menu.SlidingNavigationMenuFragment;
import com.selretec.travelloadv3.views.ClearableEditText;
import com.selretec.travelloadv3.views.DatePickerFragment;
import com.selretec.travelloadv3.views.TimePickerView;
import com.selretec.travelloadv3.views.WebFragment;
import com.selretec.travelloadv3.views.timetable.TimeTableChooserView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPopupMenu;

import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

/**
 * The add-event jobs from the "+" menu, a row's add bar and the My Places card: flights (by number,
 * by connection, manually), routes, hotels, rental cars, restaurants and generic events, with the
 * location chooser, the date picker and the time picker they open.
 */
@RunWith(RobolectricTestRunner.class)
public class AddEventJobsTest {

	/**
	 * The same address keys the server's user, its events, the stored login and the device account
	 * and calendar.
	 */
	private static final String USER = "anna@example.org";

	private LocalServer server;
	/**
	 * Must be read again from controller after recreate, because the recreated activity is a new
	 * object.
	 */
	private MainActivity main;
	/**
	 * Kept so that tests can recreate the activity and check what survives.
	 */
	private ActivityController<MainActivity> controller;

	@Before
	public void setUp() throws Exception {
		// Must come first: it clears the static app state and points the app's preferences at this
		// server, and everything below depends on that.
		server = AppDriver.startServer();
		server.addUser(USER, "secret");
		// The stored address of this event is what rowAddBarOpensTheFormWithTheRowsPlace expects
		// in the generic form. Its title is the row that start waits for.
		server.addEvent(USER, "EVENT", "Museum tour", "2030-05-02 10:00", "2030-05-02 12:00")
				.field("address", "DETAIL", 1, "Address", "Römerberg 1, Frankfurt am Main").at(50.1106, 8.6820);
		// Leaves the same credentials on the device that a login would, so the launched app starts
		// as this user.
		AppDriver.storeUser(USER, "secret");
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account(USER, "com.google"));
		// The device calendar: one calendar and a "Dentist" appointment on 3 May 2030, 14:00-15:00.
		DeviceProvider device = DeviceProvider.install();
		device.calendar(1, USER, "Personal", 0x3366cc);
		// Months in GregorianCalendar count from zero, so Calendar.MAY is used rather than a
		// number.
		long start = new GregorianCalendar(2030, Calendar.MAY, 3, 14, 0).getTimeInMillis();
		// The end is start + 3 600 000 ms, one hour later, at 15:00.
		device.event(1, "Dentist", null, start, start + 3600000);
	}

	private void start() {
		// Waits for the row of the event that setUp adds.
		start("Museum tour");
	}

	private void start(String firstRow) {
		controller = AppDriver.startController(AppDriver.launcherIntent());
		main = controller.get();
		// Waits until some visible text contains firstRow, which shows the trip list has loaded.
		// Tests that add earlier events pass the text of a row they expect instead.
		AppDriver.waitFor(() -> shown(firstRow));
	}

	@After
	public void tearDown() {
		// Waits for the AsyncTask pool to go idle before the stop, so no error toast leaks into
		// the next test.
		AppDriver.stopServer(server);
	}

	@Test
	public void addFlightByNumberWithAirlineFromTheBundledDatabase() {
		start();
		plus(R.id.menu_flight);
		// Item 0 of the flight-type dialog opens the search by flight number. The connection tests
		// pick item 1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
		View form = form(MainActivity.STACK_FLIGHT_SEARCH);
		form.findViewById(R.id.button_search).performClick();
		// Searching with both fields empty must flag each of them as mandatory.
		assertEquals(main.getString(R.string.mandatory_field), ((EditText) form.findViewById(R.id.clearable3)).getError());
		assertEquals(main.getString(R.string.mandatory_field), ((EditText) form.findViewById(R.id.flightnumber)).getError());
		// The airline name must come from a suggestion of the autocomplete field, not from typed
		// text.
		pickSuggestion((AutoCompleteTextView) form.findViewById(R.id.clearable3), "Luft", "Lufthansa (LH)");
		type(form, R.id.flightnumber, "4711");
		form.findViewById(R.id.button_search).performClick();
		// The number 4711 has no result on the server. The alert must be dismissed before the next
		// search.
		AppDriver.waitFor(() -> shownAlert(R.string.http_err_no_result)).dismiss();
		type(form, R.id.flightnumber, "400");
		form.findViewById(R.id.button_search).performClick();

		View result = form(MainActivity.STACK_FLIGHT_NUMBER_RESULT);
		// The visible texts are also the failure message, so a mismatch shows what the screen
		// held.
		assertTrue(AppDriver.visibleTexts(result).toString(), AppDriver.visibleTexts(result).contains("Lufthansa 400"));
		result.findViewById(R.id.button_add).performClick();
		waitForTripRow("LH 400");
	}

	/** A flight by connection, with the date picker and the time picker: both show the device-calendar event of the day. */
	@Test
	public void addFlightByConnectionFromTheTimetable() {
		View form = connectionFormFromFrankfurtToNewYork();

		// Opens the date picker. The date is then chosen through the picker's listener, with a
		// null view, instead of a tap on a cell.
		form.findViewById(R.id.date_button_container).performClick();
		DatePickerFragment picker = (DatePickerFragment) fragment(MainActivity.STACK_DATE_PICKER);
		picker.getCaldroidListener().onSelectDate(new GregorianCalendar(2030, Calendar.MAY, 3).getTime(), null);
		// Lets the picker show the device-calendar events of the chosen day before the check.
		flush();
		assertTrue(AppDriver.visibleTexts(picker.getView()).contains("Dentist"));
		clickText(picker.getView(), main.getString(R.string.ok));
		// The form is looked up again, because the OK click returned to the search fragment.
		form = form(MainActivity.STACK_FLIGHT_SEARCH);
		form.findViewById(R.id.button_dep_time).performClick();
		setTime(6, 0);
		assertEquals("06:00", ((TextView) form.findViewById(R.id.button_dep_time)).getText().toString());
		form.findViewById(R.id.button_search).performClick();

		// Polls until the table fragment is resumed and has a view, since the search result
		// arrives in the background.
		Fragment table = AppDriver.waitFor(() -> resumed(MainActivity.STACK_FLIGHT_CONNECTION_TABLE));
		assertTrue(AppDriver.visibleTexts(table.getView()).contains("Dentist"));
		// The first switch shows the one-stop connections. The second switch, two lines down, goes
		// back to the direct flights.
		main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.menu_switch));
		assertTrue("one-stop via CDG", AppDriver.visibleTexts(table.getView()).contains("CDG"));
		main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.menu_switch));
		((View.OnClickListener) table).onClick(flightColumn(table.getView()));
		// The table fragment itself listens to clicks on its columns, so the click on the first
		// flight column above opens this result.
		View result = form(MainActivity.STACK_FLIGHT_CONNECTION_RESULT);
		result.findViewById(R.id.button_add).performClick();
		waitForTripRow("LH 400");
		// Shows that the day chosen in the date picker, 3 May 2030, reached the server in a flight
		// search request.
		assertTrue(server.store().requests().stream().anyMatch(r -> r.contains("searchflight") && r.contains("date=2030-05-03")));
	}

	/** A connection's result that the system rebuilt, after the activity was recreated, still adds the flight to the trip. */
	@Test
	public void connectionResultRebuiltByTheSystemStillAddsTheFlight() {
		View form = connectionFormFromFrankfurtToNewYork();
		form.findViewById(R.id.button_search).performClick();
		Fragment table = AppDriver.waitFor(() -> resumed(MainActivity.STACK_FLIGHT_CONNECTION_TABLE));
		((View.OnClickListener) table).onClick(flightColumn(table.getView()));
		form(MainActivity.STACK_FLIGHT_CONNECTION_RESULT);
		// Destroys the activity and rebuilds it with its saved state, as the system would. The old
		// main and its views are stale afterwards.
		controller.recreate();
		main = controller.get();
		// form looks up the rebuilt fragment through the new activity's fragment manager.
		form(MainActivity.STACK_FLIGHT_CONNECTION_RESULT).findViewById(R.id.button_add).performClick();
		waitForTripRow("LH 400");
	}

	/** An arrival time keeps only the connections whose last flight lands by then. */
	@Test
	public void arrivalTimeDropsConnectionsLandingLater() {
		View form = connectionFormFromFrankfurtToNewYork();
		form.findViewById(R.id.button_arr_time).performClick();
		// With an arrival time of 13:00, the one-stop via CDG, which lands at 15:45, must be
		// dropped from the results.
		setTime(13, 0);
		form.findViewById(R.id.button_search).performClick();

		Fragment table = AppDriver.waitFor(() -> resumed(MainActivity.STACK_FLIGHT_CONNECTION_TABLE));
		main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.menu_switch));
		assertFalse("the one-stop via CDG lands at 15:45", AppDriver.visibleTexts(table.getView()).contains("CDG"));
	}

	/**
	 * The flight-by-connection checks (an empty airport; no connection, which offers the manual form with both airports)
	 * and the manual entry: the manual flight is added.
	 */
	@Test
	public void connectionWithoutResultOffersManualEntry() {
		start();
		plus(R.id.menu_flight);
		// Item 1 opens the search by connection. Its departure airport is clearable2 and its
		// destination is clearable1.
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		View form = form(MainActivity.STACK_FLIGHT_SEARCH);
		form.findViewById(R.id.button_search).performClick();
		assertEquals(main.getString(R.string.mandatory_field), ((EditText) form.findViewById(R.id.clearable2)).getError());
		// clearable4 is flagged here as well, although only clearable2 and clearable1 are filled
		// in below.
		assertEquals(main.getString(R.string.mandatory_field), ((EditText) form.findViewById(R.id.clearable4)).getError());
		type(form, R.id.clearable2, "HAM");
		type(form, R.id.clearable1, "LHR");
		// The server knows no connection from HAM to LHR, so the search ends in the not-found
		// alert.
		form.findViewById(R.id.button_search).performClick();

		AlertDialog dialog = AppDriver.waitFor(() -> shownAlert(R.string.flight_connection_not_found));
		// The positive button switches to the manual form, which must carry both airports over
		// into clearable4 and clearable5.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		flush();
		View manual = form(MainActivity.STACK_FLIGHT_SEARCH);
		assertEquals("HAM", ((EditText) manual.findViewById(R.id.clearable4)).getText().toString());
		assertEquals("LHR", ((EditText) manual.findViewById(R.id.clearable5)).getText().toString());
		type(manual, R.id.clearable3, "BA");
		type(manual, R.id.flightnumber, "981");
		// In the manual form the search button adds the flight directly, with no result screen.
		manual.findViewById(R.id.button_search).performClick();
		waitForTripRow("BA 981");
	}

	/** A route by car, with the location chooser for both ends, the list and the map of the result. */
	@Test
	public void addDriveRoute() {
		start();
		plus(R.id.menu_drive);
		View form = form(MainActivity.STACK_DIRECTIONS_SEARCH);
		form.findViewById(R.id.button_search).performClick();
		assertEquals(main.getString(R.string.mandatory_field), ((EditText) form.findViewById(R.id.clearable1)).getError());

		choose(MainActivity.STACK_DIRECTIONS_SEARCH, R.id.dep_location, "Frankfurt", "Frankfurt am Main, Germany");
		// The chooser replaced the form while it was open, so the form's view is fetched again
		// after each choose.
		form = form(MainActivity.STACK_DIRECTIONS_SEARCH);
		choose(MainActivity.STACK_DIRECTIONS_SEARCH, R.id.arr_location, "Berlin", "Berlin, Germany");
		form = form(MainActivity.STACK_DIRECTIONS_SEARCH);
		form.findViewById(R.id.button_search).performClick();
		// A final copy of the form that the lambda below can capture.
		View searched = form;
		// Waits for more than one child in the result table.
		AppDriver.waitFor(() -> ((ViewGroup) searched.findViewById(R.id.directions_result_table)).getChildCount() > 1);
		// Switches the result to its list. The assertion checks that the list is the one now
		// visible.
		main.onOptionsItemSelected(shadowOf(main).getOptionsMenu().findItem(R.id.menu_switch));
		assertEquals(View.VISIBLE, form.findViewById(R.id.list).getVisibility());
		form.findViewById(R.id.button_add).performClick();
		waitForTripRow("Berlin, Germany");
	}

	@Test
	public void addPublicTransportRoute() {
		start();
		plus(R.id.menu_transit);
		View form = form(MainActivity.STACK_DIRECTIONS_SEARCH);
		choose(MainActivity.STACK_DIRECTIONS_SEARCH, R.id.dep_location, "Messe Inn", "Messe Inn, Ludwig-Erhard-Anlage 2, 60327 Frankfurt am Main");
		form = form(MainActivity.STACK_DIRECTIONS_SEARCH);
		choose(MainActivity.STACK_DIRECTIONS_SEARCH, R.id.arr_location, "Hotel Mainufer", "Hotel Mainufer, Untermainkai 10, 60311 Frankfurt am Main");
		form = form(MainActivity.STACK_DIRECTIONS_SEARCH);
		form.findViewById(R.id.button_search).performClick();
		View searched = form;
		AppDriver.waitFor(() -> ((ViewGroup) searched.findViewById(R.id.directions_result_table)).getChildCount() > 1);
		form.findViewById(R.id.button_add).performClick();
		waitForTripRow("Bus");
		// Shows that the app asked the time-zone service, reached through the server's second base
		// URL, for the route.
		assertTrue(server.store().requests().stream().anyMatch(r -> r.contains("timezone/json")));
	}

	@Test
	public void addHotelNearACity() {
		start();
		plus(R.id.menu_hotel);
		View form = form(MainActivity.STACK_HOTEL_SEARCH);
		form.findViewById(R.id.button_search).performClick();
		assertEquals(main.getString(R.string.mandatory_field), ((EditText) form.findViewById(R.id.clearable1)).getError());

		choose(MainActivity.STACK_HOTEL_SEARCH, R.id.city, "Frankfurt", "Frankfurt am Main, Germany");
		form = form(MainActivity.STACK_HOTEL_SEARCH);
		form.findViewById(R.id.button_search).performClick();
		ListView list = (ListView) form.findViewById(android.R.id.list);
		// Waits for the adapter and for more than one visible row before choosing a hotel.
		AppDriver.waitFor(() -> list.getAdapter() != null && list.getChildCount() > 1);
		clickRow(list, "Messe Inn");
		form.findViewById(R.id.button_add).performClick();
		waitForTripRow("Messe Inn");
	}

	/** Hotel "book": a stay in Berlin without a hotel brings the campaign, whose URL gets the place. */
	@Test
	public void bookHotelThroughTheCampaign() {
		// Two flights that arrive in Berlin on 1 May and leave on 4 May, a stay with no hotel
		// event between them.
		server.addEvent(USER, "FLIGHT", "LH 171", "2030-05-01 18:30", "2030-05-01 19:40").alo = "Berlin";
		server.addEvent(USER, "FLIGHT", "LH 170", "2030-05-04 07:00", "2030-05-04 08:10").dlo = "Berlin";
		// The trip list now opens with these flights, so start waits for the first of them rather
		// than the default row.
		start("LH 171");
		plus(R.id.menu_hotel);
		View form = form(MainActivity.STACK_HOTEL_SEARCH);
		// The book toggle is already checked when the form opens, because of that stay.
		assertTrue(((android.widget.ToggleButton) form.findViewById(R.id.book)).isChecked());
		choose(MainActivity.STACK_HOTEL_SEARCH, R.id.city, "Berlin", "Berlin, Germany");
		form = form(MainActivity.STACK_HOTEL_SEARCH);
		form.findViewById(R.id.button_search).performClick();

		WebFragment web = (WebFragment) AppDriver.waitFor(() -> resumed(MainActivity.STACK_WEB));
		String url = shadowOf((android.webkit.WebView) web.getView().findViewById(R.id.webView1)).getLastLoadedUrl();
		// The campaign page is loaded from the local server, with the chosen place's coordinates
		// and city in its query.
		assertTrue(url, url.startsWith(server.baseUrl() + "booking?lat=52.52&lon=13.405&") && url.contains("&city=Berlin"));
	}

	/** A rental car: a pickup station, then a return station in another city found by the pickup's first word. */
	@Test
	public void addRentalCarWithReturnStation() {
		start();
		plus(R.id.menu_car);
		View form = form(MainActivity.STACK_CAR_RENTAL_SEARCH);
		form.findViewById(R.id.button_search).performClick();
		assertEquals(main.getString(R.string.mandatory_field), ((EditText) form.findViewById(R.id.clearable1)).getError());

		choose(MainActivity.STACK_CAR_RENTAL_SEARCH, R.id.pickup_city, "Frankfurt", "Frankfurt am Main, Germany");
		form = form(MainActivity.STACK_CAR_RENTAL_SEARCH);
		choose(MainActivity.STACK_CAR_RENTAL_SEARCH, R.id.return_city, "Berlin", "Berlin, Germany");
		form = form(MainActivity.STACK_CAR_RENTAL_SEARCH);
		// Narrows the stations to names containing "City".
		type(form, R.id.clearable2, "City");
		form.findViewById(R.id.button_search).performClick();
		ListView list = (ListView) form.findViewById(android.R.id.list);
		AppDriver.waitFor(() -> AppDriver.visibleTexts(list).contains("City Car Rental Frankfurt Hbf"));
		// The first add takes the pickup station. The list then shows the return stations in the
		// other city.
		form.findViewById(R.id.button_add).performClick();
		AppDriver.waitFor(() -> AppDriver.visibleTexts(list).contains("City Car Rental Berlin Alexanderplatz"));
		form.findViewById(R.id.button_add).performClick();
		waitForTripRow("City Car Rental Frankfurt Hbf");
		// The stored rental event ends in Berlin, the return station's city.
		assertTrue(server.store().user(USER).events.stream().anyMatch(e -> "Berlin".equals(e.alo)));
	}

	@Test
	public void addRestaurantWithItsOwnRequest() {
		start();
		plus(R.id.menu_restaurant);
		View form = form(MainActivity.STACK_RESTAURANT_SEARCH);
		// A start of 22:00 moves the end past midnight; an end of 23:00 then goes back to the start's day.
		form.findViewById(R.id.beginTime).performClick();
		setTime(22, 0);
		form.findViewById(R.id.endTime).performClick();
		setTime(23, 0);
		// Both times must read as set, showing that the end went back to the start's day.
		assertEquals("22:00", ((TextView) form.findViewById(R.id.beginTime)).getText().toString());
		assertEquals("23:00", ((TextView) form.findViewById(R.id.endTime)).getText().toString());
		form.findViewById(R.id.button_search).performClick();
		// The empty city is only checked after the times have been set.
		assertEquals(main.getString(R.string.mandatory_field), ((EditText) form.findViewById(R.id.clearable1)).getError());

		choose(MainActivity.STACK_RESTAURANT_SEARCH, R.id.city, "Frankfurt", "Frankfurt am Main, Germany");
		form = form(MainActivity.STACK_RESTAURANT_SEARCH);
		form.findViewById(R.id.button_search).performClick();
		ListView list = (ListView) form.findViewById(android.R.id.list);
		AppDriver.waitFor(() -> AppDriver.visibleTexts(list).contains("Apfelwein Stube"));
		// The results still show after the activity is recreated.
		controller.recreate();
		main = controller.get();
		// The form is looked up through the recreated activity, and its list must show the results
		// again.
		form = form(MainActivity.STACK_RESTAURANT_SEARCH);
		ListView restored = (ListView) form.findViewById(android.R.id.list);
		AppDriver.waitFor(() -> AppDriver.visibleTexts(restored).contains("Apfelwein Stube"));
		clickRow(restored, "Apfelwein Stube");
		form.findViewById(R.id.button_add).performClick();
		waitForTripRow("Apfelwein Stube");
		// Shows that the restaurant was added through its own request, not the generic one.
		assertTrue(server.store().requests().stream().anyMatch(r -> r.startsWith("GET /mti/addrestaurant")));
	}

	/** A generic event with a duration button, the time picker and a path between two chosen places. */
	@Test
	public void addGenericEventAlongAPath() {
		start();
		plus(R.id.menu_generic);
		View form = form(MainActivity.STACK_GENERIC_ADD);
		form.findViewById(R.id.button_search).performClick();
		// The errors are only set on the main looper, so the queue is run before they are read.
		flush();
		assertEquals(main.getString(R.string.mandatory_field), ((EditText) form.findViewById(R.id.clearable2)).getError());
		assertEquals(main.getString(R.string.mandatory_field), ((EditText) form.findViewById(R.id.clearable1)).getError());

		type(form, R.id.clearable2, "Boat trip");
		form.findViewById(R.id.beginTime).performClick();
		setTime(14, 0);
		((ViewGroup) form.findViewById(R.id.duration_radiogroup)).getChildAt(4).performClick();
		// The fifth duration button, child 4 of the group, sets the end to 14:00 + 90 minutes =
		// 15:30.
		assertEquals("15:30", ((TextView) form.findViewById(R.id.endTime)).getText().toString());
		// The path checkbox brings in the second place, city2, so the event runs between two
		// places.
		form.findViewById(R.id.path_checkbox).performClick();
		choose(MainActivity.STACK_GENERIC_ADD, R.id.city, "Frankfurt", "Frankfurt am Main, Germany");
		form = form(MainActivity.STACK_GENERIC_ADD);
		choose(MainActivity.STACK_GENERIC_ADD, R.id.city2, "Berlin", "Berlin, Germany");
		form = form(MainActivity.STACK_GENERIC_ADD);
		form.findViewById(R.id.button_search).performClick();
		waitForTripRow("Boat trip");
		// Checks the stored event on the server: the title, a start and an end that end in the
		// picked times, and an arrival place in Berlin.
		assertTrue(server.store().user(USER).events.stream()
				.anyMatch(e -> "Boat trip".equals(e.sum) && e.ddt.endsWith("14:00") && e.adt.endsWith("15:30") && e.alo.startsWith("Berlin")));
	}

	/** The add bar of an expanded row opens the form with the row's place. */
	@Test
	public void rowAddBarOpensTheFormWithTheRowsPlace() {
		start();
		ListView list = ((android.support.v4.app.ListFragment) main.getSupportFragmentManager()
				.findFragmentById(R.id.master_fragment_container)).getListView();
		View row = rowOf(list, "Museum tour");
		// The tap on the row's time box expands the row and shows its add bar.
		visible(row, R.id.time_box).performClick();
		flush();
		// The row is looked up again, because the expansion may have rebound the list's child
		// views.
		View after = rowOf(list, "Museum tour");
		// visible returns only a view that is shown, so this fails unless the row is expanded.
		View generic = visible(after, R.id.generic);
		generic.performClick();
		View form = form(MainActivity.STACK_GENERIC_ADD);
		assertEquals("Römerberg 1, Frankfurt am Main", ((EditText) form.findViewById(R.id.clearable1)).getText().toString());
	}

	/** The "+" of a My Places card searches flights from the airport nearest to the place. */
	@Test
	public void myPlacesCardSearchesFlightsFromTheNearestAirport() {
		start();
		SlidingNavigationMenuFragment nav = (SlidingNavigationMenuFragment) main.getFragmentManager().findFragmentById(R.id.menu_frame);
		nav.getListView().performItemClick(null, nav.getMenuItemPosition(R.id.menu_places), 0);
		flush();
		View chooser = form(MainActivity.STACK_LOCATION_CHOOSER);
		// Switches the chooser to the events list, where each event is a place card.
		chooser.findViewById(R.id.radio_events).performClick();
		ListView list = (ListView) chooser.findViewById(android.R.id.list);
		AppDriver.waitFor(() -> list.getChildCount() > 0);
		// The first tap opens the card, which shows its add button.
		clickRow(list, "Museum tour");
		visible(rowOf(list, "Museum tour"), R.id.add_events).performClick();
		PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
		// The popup is not shown, so its listener is called directly with the flight item.
		shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.menu_flight));

		View form = form(MainActivity.STACK_FLIGHT_SEARCH);
		// The departure field is filled in with the airport that the app found for the card's
		// place.
		assertEquals("FRA - Frankfurt International", ((EditText) form.findViewById(R.id.clearable2)).getText().toString());
	}

	/* ---------- helpers ---------- */

	/** Runs what is queued on the main looper. */
	private static void flush() {
		// Runs only what is already due. Background work needs AppDriver.waitFor or AppDriver.idle
		// instead.
		shadowOf(Looper.getMainLooper()).idle();
	}

	/** The flight-by-connection form of the started app, from Frankfurt to New York JFK. */
	private View connectionFormFromFrankfurtToNewYork() {
		start();
		plus(R.id.menu_flight);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
		View form = form(MainActivity.STACK_FLIGHT_SEARCH);
		// The departure airport must be picked from the suggestions. The destination is simply
		// typed.
		pickSuggestion(((AutoCompleteTextView) form.findViewById(R.id.clearable2)), "Frankf", "FRA - Frankfurt International");
		type(form, R.id.clearable1, "JFK");
		return form;
	}

	private void plus(int id) {
		MenuItem item = shadowOf(main).getOptionsMenu().findItem(id);
		// Fails with a clear error if the options menu does not offer this entry.
		assertNotNull(item);
		main.onOptionsItemSelected(item);
		flush();
	}

	private Fragment resumed(String tag) {
		Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
		// Returns null rather than false, so AppDriver.waitFor keeps polling until the fragment is
		// resumed and has a view.
		return f != null && f.isResumed() && f.getView() != null ? f : null;
	}

	private Fragment fragment(String tag) {
		return AppDriver.waitFor(() -> resumed(tag));
	}

	private View form(String tag) {
		return fragment(tag).getView();
	}

	private static void type(View root, int id, String text) {
		((EditText) root.findViewById(id)).setText(text);
		flush();
	}

	/** Types into an autocomplete field and picks the suggestion with that text. */
	private static void pickSuggestion(AutoCompleteTextView field, String typed, String suggestion) {
		// Focus and the flush after setText let the field filter its suggestions before the
		// drop-down is shown.
		field.requestFocus();
		field.setText(typed);
		flush();
		field.showDropDown();
		flush();
		for (int i = 0; i < field.getAdapter().getCount(); i++) {
			// The suggestions come from a cursor, so each one is compared by the string the
			// adapter converts it to, which is the text the field would show.
			if (suggestion.equals(((android.widget.CursorAdapter) field.getAdapter()).convertToString(
					(Cursor) field.getAdapter().getItem(i)).toString())) {
				// Selecting and completing puts the suggestion in the field the way a tap would.
				// The assertion then checks the resulting text.
				field.setListSelection(i);
				field.performCompletion();
				flush();
				assertEquals(suggestion, field.getText().toString());
				return;
			}
		}
		throw new AssertionError("no suggestion " + suggestion);
	}

	/** Touches the place field, searches the place in the chooser and picks the row with that title. */
	private void choose(String tag, int field, String search, String title) {
		View edit = ((ClearableEditText) form(tag).findViewById(field)).getEditText();
		// A bare ACTION_DOWN at (1,1) is enough to open the location chooser.
		edit.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 1, 1, 0));
		flush();
		View chooser = form(MainActivity.STACK_LOCATION_CHOOSER);
		chooser.findViewById(R.id.radio_search).performClick();
		ListView list = (ListView) chooser.findViewById(android.R.id.list);
		// Waits until the search mode has filled its list before typing the search.
		AppDriver.waitFor(() -> list.getCount() > 0);
		EditText searchView = (EditText) chooser.findViewById(R.id.searchView);
		searchView.setText(search);
		// Calls the editor action as the keyboard's search key would.
		searchView.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
		clickRow(list, title);
		flush();
		String text = ((ClearableEditText) form(tag).findViewById(field)).getText().toString();
		// The field must contain the search's first word. For example, "Messe Inn" must leave
		// "Messe" in the field.
		assertTrue(text, text.contains(search.split(" ")[0]));
	}

	/** Waits for the row with that text in the list's adapter, scrolls to it and taps it. */
	private static void clickRow(ListView list, String text) {
		// Each row is built fresh with getView(i, null, list), so rows outside the screen are
		// found too. The supplier returns null until the text appears.
		int position = waitFor(() -> {
			for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
				if (textView(list.getAdapter().getView(i, null, list), text) != null) {
					return i;
				}
			}
			return null;
		}, () -> rows(list));
		// Scrolls the row into view, so that it exists as a child for the click below.
		list.setSelection(position);
		flush();
		// The child index is position minus the first visible position. For example, position 7
		// with row 5 at the top is child 2.
		list.performItemClick(list.getChildAt(position - list.getFirstVisiblePosition()), position, list.getItemIdAtPosition(position));
		flush();
	}

	private static <T> T waitFor(java.util.function.Supplier<T> condition, java.util.function.Supplier<String> state) {
		try {
			return AppDriver.waitFor(condition);
		} catch (AssertionError e) {
			throw new AssertionError("timed out: " + state.get());
		}
	}

	private static String rows(ListView list) {
		StringBuilder b = new StringBuilder();
		for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++) {
			// Rows are built fresh here as well, because hidden or scrolled-off rows must also
			// show up in the message.
			b.append(texts(list.getAdapter().getView(i, null, list))).append(' ');
		}
		return b.toString();
	}

	private static List<String> texts(View root) {
		List<String> texts = new java.util.ArrayList<String>();
		// Unlike AppDriver.visibleTexts, this keeps empty and hidden texts.
		if (root instanceof TextView) {
			texts.add(((TextView) root).getText().toString());
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			texts.addAll(texts(((ViewGroup) root).getChildAt(i)));
		}
		return texts;
	}

	/** Sets the time in the time picker dialog on top and confirms it. */
	private static void setTime(int hour, int minute) {
		// Runs the queue first, so the dialog opened by the preceding click is the latest one.
		flush();
		AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
		TimePickerView picker = find(dialog.getWindow().getDecorView(), TimePickerView.class);
		picker.setTime(hour, minute);
		// The positive button confirms the time into the field that opened the dialog.
		dialog.getButton(Dialog.BUTTON_POSITIVE).performClick();
		flush();
	}

	private static <T extends View> T find(View root, Class<T> type) {
		// Depth-first: the first match in pre-order wins, with the root itself tested first.
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				T found = find(((ViewGroup) root).getChildAt(i), type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The first flight column of the timetable (the left column holds the calendar events). */
	private static View flightColumn(View table) {
		TimeTableChooserView chooser = find(table, TimeTableChooserView.class);
		// Entry 0 of viewsToDraw is the first view laid over the table's grid. The tests take it
		// as the first flight column.
		return chooser.getMainViewsOverTableRelativeLayout().viewsToDraw.get(0).view;
	}

	private static void clickText(View root, String text) {
		TextView view = textView(root, text);
		// Fails with the missing text as the message, rather than with a NullPointerException.
		assertNotNull(text, view);
		view.performClick();
		flush();
	}

	private static TextView textView(View root, String text) {
		// Needs an exact text match and checks only the view's own visibility, not its parents'
		// visibility.
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.getVisibility() == View.VISIBLE) {
			return (TextView) root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				TextView found = textView(((ViewGroup) root).getChildAt(i), text);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	private static View rowOf(ListView list, String text) {
		// Only rows that are laid out as children are searched, so a scrolled-off row makes this
		// throw.
		for (int i = 0; i < list.getChildCount(); i++) {
			if (textView(list.getChildAt(i), text) != null) {
				return list.getChildAt(i);
			}
		}
		throw new AssertionError("no row " + text);
	}

	private static View visible(View root, int id) {
		// isShown also requires every parent to be visible, so views inside a collapsed row are
		// skipped.
		if (root.getId() == id && root.isShown()) {
			return root;
		}
		if (root instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
				View found = visible(((ViewGroup) root).getChildAt(i), id);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}

	/** The latest alert dialog while it shows that message, else null. */
	private AlertDialog shownAlert(int message) {
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		// Returns null unless the latest dialog is showing with exactly this message, so callers
		// can poll for it.
		return d != null && d.isShowing() && main.getString(message).equals(shadowOf(d).getMessage()) ? d : null;
	}

	/** Waits until the trip list is back on screen with a row showing that text. */
	private void waitForTripRow(String text) {
		waitFor(() -> {
			Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.master_fragment_container);
			// The trip list must be back in the master container and resumed. The text may appear
			// anywhere in the window.
			return f instanceof ItineraryListFragment && f.isResumed() && shown(text);
		}, () -> AppDriver.visibleTexts(main.getWindow().getDecorView()).toString());
	}

	private boolean shown(String text) {
		List<String> texts = AppDriver.visibleTexts(main.getWindow().getDecorView());
		// This is a substring match, so "LH 400" also matches a longer text that contains it.
		return texts.stream().anyMatch(t -> t.contains(text));
	}
}
