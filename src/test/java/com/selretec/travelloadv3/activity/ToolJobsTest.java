/*
 * Exercises the travel tools against a LocalServer seeded per test with the user tom, whose login
 * setUp stores and for whom it grants contacts, calendar and fine-location permissions. Tests
 * reach each tool through the left menu with clickNav, then read and tap list rows by their
 * visible texts rather than fixed positions, waiting through AppDriver.waitFor until the expected
 * screen or text appears. Device data comes from DeviceProvider for contacts and calendars, from
 * the shadowed LocationManager for position and, in one test, from the DeviceGeocoder shadow. Web
 * tools are checked by the URL their web view loaded and by fetching that URL from the server.
 */
package com.selretec.travelloadv3.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;
import com.selretec.travelload.R;
import com.selretec.travelloadv3.AppDriver;
import com.selretec.travelloadv3.events.UserCalendar;
import com.selretec.travelloadv3.host.DeviceProvider;
import com.selretec.travelloadv3.localserver.LocalServer;
import com.selretec.travelloadv3.localserver.ServerStore;
import com.selretec.travelloadv3.menu.SlidingMapMenuFragment;
import com.selretec.travelloadv3.menu.SlidingMenuFragment;
import com.selretec.travelloadv3.menu.items.CalendarItem;
import com.selretec.travelloadv3.menu.items.Item;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.model.favourite.FavouriteLocationList;
import com.selretec.travelloadv3.views.DatePickerFragment;
import com.selretec.travelloadv3.views.WebFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/** The tools: weather, currency, Wikivoyage, My Places, the map, device calendars, my location and SOS. */
@RunWith(RobolectricTestRunner.class)
public class ToolJobsTest {

	private static final String EMAIL = "tom@example.org";

	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		server = AppDriver.startServer();
		server.addUser(EMAIL, "secret");
		AppDriver.storeUser(EMAIL, "secret");
		// Granted before the app starts, for the contacts, device calendar and location that the
		// tools read.
		shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.READ_CONTACTS,
				android.Manifest.permission.READ_CALENDAR, android.Manifest.permission.ACCESS_FINE_LOCATION);
	}

	@After
	public void tearDown() {
		AppDriver.stopServer(server);
	}

	@Test
	public void weatherListsTripCitiesByCountryAndOpensForecastOrMatches() throws IOException {
		// The hotel is given by coordinates only, while the two events name their city and country
		// directly through eventIn.
		hotelIn("Hotel Adlon", 52.5163, 13.3777);
		eventIn("Fair", "Frankfurt", "DE");
		eventIn("Dive", "Atlantis", "GR");
		MainActivity main = startApp();

		clickNav(main, R.id.menu_weather);
		// Cities are grouped under their country: Berlin from the hotel, then Frankfurt under
		// Germany, Atlantis under Greece, and a Favourites section holding Rio de Janeiro.
		assertEquals(List.of("Germany", "Berlin", "Frankfurt", "Greece", "Atlantis", "Favourites", "Rio de Janeiro"), firstTexts(list(master(main))));

		// Berlin opens its forecast page at once.
		clickRow(list(master(main)), "Berlin");
		assertTrue(page(loadedUrl(main)).contains("<title>Berlin</title>"));

		main.onBackPressed();
		AppDriver.idle();
		// Frankfurt opens a match list instead: Frankfurt (Oder) and Frankfurt am Main under
		// Germany.
		clickRow(list(master(main)), "Frankfurt");
		List<String> matches = AppDriver.waitFor(() -> firstTexts(list(master(main))).contains("Frankfurt am Main") ? firstTexts(list(master(main))) : null);
		assertEquals(List.of("Germany", "Frankfurt (Oder)", "Frankfurt am Main"), matches);
		clickRow(list(master(main)), "Frankfurt (Oder)");
		assertTrue(page(loadedUrl(main)).contains("<title>Frankfurt (Oder)</title>"));

		// Two backs: one from the forecast, then one from the match list.
		main.onBackPressed();
		main.onBackPressed();
		AppDriver.idle();
		// A city the server cannot find gives the no-result alert.
		clickRow(list(master(main)), "Atlantis");
		AppDriver.waitFor(() -> main.getString(R.string.http_err_no_result).equals(alertMessage()));

		// The favourite row opens its city; a long press searches another one, which the row then keeps.
		ShadowAlertDialog.getLatestAlertDialog().dismiss();
		// With the alert dismissed, the favourite row opens Rio's forecast.
		clickRow(list(master(main)), "Rio de Janeiro");
		assertTrue(page(loadedUrl(main)).contains("<title>Rio de Janeiro</title>"));
		main.onBackPressed();
		AppDriver.idle();
		ListView cities = list(master(main));
		// The long press goes straight to the listener for the last row, which is the favourite.
		cities.getOnItemLongClickListener().onItemLongClick(cities, null, cities.getCount() - 1, 0);
		android.app.AlertDialog search = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) search.findViewById(R.id.city)).setText("Frankfurt");
		search.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		// The search shows matches, and the chosen one opens its forecast.
		clickRow(listShowing(main, "Frankfurt (Oder)"), "Frankfurt (Oder)");
		assertTrue(page(loadedUrl(main)).contains("<title>Frankfurt (Oder)</title>"));
		main.onBackPressed();
		main.onBackPressed();
		AppDriver.idle();
		// Back on the city list, the favourite row now holds the chosen city.
		assertEquals("Frankfurt (Oder)", last(firstTexts(list(master(main)))));
	}

	@Test
	public void weatherAndWikivoyageWithoutTripCitiesPointToMyPlaces() {
		// With no events, weather and Wikivoyage both answer with the pointer to My Places and
		// leave the trip list on top.
		MainActivity main = startApp();
		clickNav(main, R.id.menu_weather);
		assertEquals(main.getString(R.string.itin_has_no_entries_use_my_places), alertMessage());
		clickNav(main, R.id.menu_wikivoyage);
		assertEquals(main.getString(R.string.itin_has_no_entries_use_my_places), alertMessage());
		assertTrue(master(main) instanceof ItineraryListFragment);
	}

	@Test
	public void currencyShowsRatesConvertsAndChangesHomeAndFavourite() {
		// A London hotel makes the United Kingdom a trip country.
		hotelIn("Savoy", 51.5101, -0.1204);
		MainActivity main = startApp();

		clickNav(main, R.id.menu_currency);
		// Waits for more than two rows, since the list fills after the rates arrive.
		ListView rates = AppDriver.waitFor(() -> rows(list(master(main))).size() > 2 ? list(master(main)) : null);
		// A row holds country, currency and both directions for 100 units: with GBP at 0.85 per
		// EUR, 100 EUR gives 85.00 GBP, and 100 / 0.85 = 117.647 rounds to 117.65 EUR.
		assertTrue(rows(rates).toString(), rows(rates).contains(List.of("United Kingdom", "(GBP) British Pound", "100.00 EUR = 85.00 GBP", "100.00 GBP = 117.65 EUR")));
		// The last row is the favourite country, here United States.
		assertEquals("United States", rows(rates).get(rows(rates).size() - 1).get(0));
		// Row 1, the UK row, must have a flag drawable.
		assertNotNull("flag", ((ImageView) rates.getAdapter().getView(1, null, rates).findViewById(R.id.imageView1)).getDrawable());

		((EditText) master(main).getView().findViewById(R.id.editText1)).setText("50");
		// Typing 50 recomputes the rows: 50 × 0.85 = 42.50 GBP.
		assertTrue(rows(rates).toString(), rows(rates).get(1).contains("50.00 EUR = 42.50 GBP"));

		// button1 opens the country list, and choosing Switzerland makes CH the home country and
		// brings up CHF rates.
		master(main).getView().findViewById(R.id.button1).performClick();
		AppDriver.idle();
		clickRow(list(master(main)), "Switzerland");
		ListView chf = listShowing(main, "CHF =");
		assertEquals("CH", User.getInstance().getHomeCountry());

		// The last row, the favourite, must take taps; tapping it opens the country list again,
		// and Japan becomes the other country.
		assertTrue("the favourite row takes taps", chf.getAdapter().isEnabled(chf.getAdapter().getCount() - 1));
		clickRow(chf, "United States");
		clickRow(list(master(main)), "Japan");
		AppDriver.waitFor(() -> "Japan".equals(last(rows(list(master(main)))).get(0)));
		assertEquals("JP", User.getInstance().getOtherCountry());

		// Reload must send a fresh GET /mti/currency request, counted before and after.
		int before = requests("currency");
		shadowOf(main).clickMenuItem(R.id.menu_reload);
		AppDriver.waitFor(() -> requests("currency") > before);

		// Without the server, the rates stored last time are shown.
		server.stop();
		// Reopening through the menu after back makes the screen load again, now with no server to
		// answer.
		main.onBackPressed();
		clickNav(main, R.id.menu_currency);
		assertTrue(rows(list(master(main))).toString().contains("CHF"));
	}

	@Test
	public void wikivoyageListsTripCountriesAndCitiesAndOpensArticle() throws IOException {
		// Berlin and London hotels give two countries, each with its one city, in that order.
		hotelIn("Hotel Adlon", 52.5163, 13.3777);
		hotelIn("Savoy", 51.5101, -0.1204);
		MainActivity main = startApp();

		clickNav(main, R.id.menu_wikivoyage);
		assertEquals(List.of("Germany", "Berlin", "United Kingdom", "London"), firstTexts(list(master(main))));
		clickRow(list(master(main)), "London");
		String url = loadedUrl(main);
		// The article URL passes lang and the city's name to the server, whose page text is then
		// checked.
		assertEquals(server.baseUrl() + "wikivoyage?lang=en&name=London", url);
		assertTrue(page(url).contains("London is a city in United Kingdom"));
	}

	@Test
	public void myPlacesListsFavouritesTripPlacesContactsAndDeviceCalendar() {
		// A server favourite, listed on the first tab.
		server.store().addFavourite(EMAIL, "Office", "Untermainkai 10, 60311 Frankfurt am Main", 50.107, 8.675, false);
		hotelIn("Hotel Adlon", 52.5163, 13.3777);
		DeviceProvider device = deviceCalendar();
		device.contact("Anna Muster", "Hauptstr. 1", "Köln", "50667", "Germany");
		// 86400000 ms is 24 hours, so the dentist event starts tomorrow and lasts 3600000 ms, one
		// hour, in calendar 1.
		long tomorrow = System.currentTimeMillis() + 86400000L;
		device.event(1, "Dentist", "Zeil 1, Frankfurt", tomorrow, tomorrow + 3600000);
		MainActivity main = startApp();

		clickNav(main, R.id.menu_places);
		// Each tab lists rows as name and address: first the favourites, then places, trip events,
		// contacts and the device calendar; the contact's parts are joined as street, postcode
		// city, country.
		assertEquals(List.of(List.of("Office", "Untermainkai 10, 60311 Frankfurt am Main")), rows(listShowing(main, "Office")));
		assertEquals(List.of(List.of("Berlin", "Berlin, Germany")), rowsOfTab(main, R.id.radio_places, "Berlin"));
		assertEquals(List.of(List.of("Hotel Adlon", "Hotel Adlon street 1")), rowsOfTab(main, R.id.radio_events, "Hotel Adlon"));
		assertEquals(List.of(List.of("Anna Muster", "Hauptstr. 1, 50667 Köln, Germany")), rowsOfTab(main, R.id.radio_contacts, "Anna"));
		assertEquals(List.of(List.of("Dentist", "Zeil 1, Frankfurt")), rowsOfTab(main, R.id.radio_calendar, "Dentist"));
	}

	@Test
	@Config(shadows = DeviceGeocoder.class)
	public void myPlacesCardOpensTheToolsForAPlace() {
		server.store().addFavourite(EMAIL, "Office", "Untermainkai 10, 60311 Frankfurt am Main", 50.107, 8.675, false);
		MainActivity main = startApp();
		clickNav(main, R.id.menu_places);
		// Waits until the Office favourite is listed before its card is opened.
		listShowing(main, "Office");

		card(main).findViewById(R.id.add_events).performClick();
		PopupMenu add = ShadowPopupMenu.getLatestPopupMenu();
		// Chooses the generic item directly through the popup's listener.
		shadowOf(add).getOnMenuItemClickListener().onMenuItemClick(add.getMenu().findItem(R.id.menu_generic));
		Fragment form = AppDriver.waitFor(() -> master(main) instanceof GenericAddFragment ? master(main) : null);
		// The generic add form must be prefilled with the place's address.
		assertTrue(texts(form.getView()).toString(), texts(form.getView()).contains("Untermainkai 10, 60311 Frankfurt am Main"));

		backToCard(main).findViewById(R.id.share).performClick();
		// The share text is the address, a newline and a maps link built from the favourite's
		// coordinates 50.107 and 8.675.
		Intent share = started(Intent.ACTION_CHOOSER).getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals("Untermainkai 10, 60311 Frankfurt am Main\nhttps://www.google.de/maps/preview/place/50.107,8.675",
				share.getStringExtra(Intent.EXTRA_TEXT));

		card(main).findViewById(R.id.streetview).performClick();
		AppDriver.waitFor(() -> master(main) instanceof StreetViewFragment);

		backToCard(main).findViewById(R.id.wikivoyage).performClick();
		// The Wikivoyage name is the locality the geocoder gives for this address, with spaces
		// encoded as +.
		assertEquals(server.baseUrl() + "wikivoyage?lang=en&name=Frankfurt+am+Main", loadedUrl(main));

		backToCard(main).findViewById(R.id.weather).performClick();
		// The forecast id starts with the country code DE that the geocoder gives.
		assertTrue(loadedUrl(main).startsWith(server.baseUrl() + "forecast?id=DE"));

		backToCard(main).findViewById(R.id.currency).performClick();
		AppDriver.waitFor(() -> master(main) instanceof CurrencyFragment);
	}

	@Test
	public void myPlacesStarsRenamesAndSetsHomeFavouritesAndAddsAnAddress() {
		hotelIn("Hotel Adlon", 52.5163, 13.3777);
		MainActivity main = startApp();
		clickNav(main, R.id.menu_places);
		// Opens the places tab, where Berlin comes from the hotel.
		rowsOfTab(main, R.id.radio_places, "Berlin");

		// The star switches the favourite on, off and on again, and each step waits for the local
		// favourite list to follow.
		card(main).findViewById(R.id.favourite).performClick();
		AppDriver.waitFor(() -> FavouriteLocationList.getInstance().containsAddressString("Berlin, Germany"));
		assertEquals("Berlin, Germany", favourite("Berlin").adr);
		card(main).findViewById(R.id.favourite).performClick();
		AppDriver.waitFor(() -> !FavouriteLocationList.getInstance().containsAddressString("Berlin, Germany"));
		assertNull(favourite("Berlin"));
		card(main).findViewById(R.id.favourite).performClick();
		AppDriver.waitFor(() -> FavouriteLocationList.getInstance().containsAddressString("Berlin, Germany"));

		// On the favourite tab the card can rename: an empty name is refused with the name error
		// toast, and Conference is kept on the server.
		rowsOfTab(main, R.id.radio_favourite, "Berlin");
		card(main).findViewById(R.id.edit_favourite).performClick();
		rename("");
		AppDriver.waitFor(() -> main.getString(R.string.http_err_name).equals(ShadowToast.getTextOfLatestToast()));
		card(main).findViewById(R.id.edit_favourite).performClick();
		rename("Conference");
		AppDriver.waitFor(() -> favourite("Conference"));
		// The home star then marks that favourite as home on the server.
		card(main).findViewById(R.id.home_favourite).performClick();
		AppDriver.waitFor(() -> favourite("Conference").home);

		// The add item opens a dialog whose five fields take name, street, postcode, city and
		// country.
		shadowOf(main).clickMenuItem(R.id.menu_add);
		NewAddressDialogFragment dialog = AppDriver.waitFor(() -> (NewAddressDialogFragment) main.getSupportFragmentManager().findFragmentByTag("new_address"));
		View form = dialog.getView();
		int[] fields = { R.id.editText1, R.id.editText2, R.id.editText3, R.id.editText4, R.id.editText5 };
		String[] values = { "Fair", "Ludwig-Erhard-Anlage 1", "60327", "Frankfurt am Main", "Germany" };
		for (int i = 0; i < fields.length; i++) {
			((EditText) form.findViewById(fields[i])).setText(values[i]);
		}
		form.findViewById(R.id.button1).performClick();
		// Saving searches the address: the list shows the match, and the search field holds the
		// parts joined as street, postcode city, country.
		listShowing(main, "Frankfurt am Main, Germany");
		assertEquals("Ludwig-Erhard-Anlage 1, 60327 Frankfurt am Main, Germany", ((EditText) master(main).getView().findViewById(R.id.searchView)).getText().toString());
	}

	@Test
	public void mapShowsTripMarkersStepsThroughEventsAndKeepsMenuChoices() {
		hotelIn("Hotel Adlon", 52.5163, 13.3777);
		// A Paris restaurant with coordinates, set a day after the hotel's start, so the map has
		// two events to mark.
		server.addEvent(EMAIL, "RESTAURANT", "Bistro", "2030-05-02 19:00", "2030-05-02 21:00")
				.field("address", "DETAIL", 1, "Address", "Rue de Rivoli 1, Paris").at(48.8566, 2.3522);
		MainActivity main = startApp();

		clickNav(main, R.id.menu_map);
		GoogleMap map = map(main);
		assertTrue(markerTitles(map).toString(), markerTitles(map).containsAll(List.of("Hotel Adlon", "Bistro")));

		// Forward shows the first event alone: the hotel's check-in and check-out ends.
		shadowOf(main).clickMenuItem(R.id.menu_map_forward);
		// Both ends carry the hotel's title, so it appears twice, and the action bar title names
		// the event type.
		AppDriver.waitFor(() -> markerTitles(map).equals(List.of("Hotel Adlon", "Hotel Adlon")));
		assertEquals(main.getString(R.string.hotel), ((TextView) main.getActionBar().getCustomView().findViewById(R.id.title)).getText().toString());
		// Back steps to the whole trip again, so the Bistro marker returns.
		shadowOf(main).clickMenuItem(R.id.menu_map_back);
		AppDriver.waitFor(() -> markerTitles(map).contains("Bistro"));

		// A marker click opens its info window, and a click on that window opens the event
		// details.
		map.performMarkerClick(marker(map, "Bistro"));
		assertTrue(texts(map.getInfoWindow()).contains("Bistro"));
		map.performInfoWindowClick();
		AppDriver.waitFor(() -> master(main) instanceof EventDetailsFragment);
		main.onBackPressed();
		AppDriver.idle();
		// The map is fetched again after back, and the checks below use that instance.
		GoogleMap again = map(main);

		SlidingMenuFragment right = main.getMapMenu();
		// In the right menu the hotel row hides hotel markers, the satellite row sets the hybrid
		// type and the traffic row turns traffic on.
		clickMenuRow(right, right.getItem(R.id.menu_hotel));
		assertFalse(markerTitles(again).contains("Hotel Adlon"));
		assertTrue(markerTitles(again).contains("Bistro"));
		clickMenuRow(right, right.getItem(R.id.menu_map_satellite));
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, again.getMapType());
		clickMenuRow(right, right.getItem(R.id.menu_map_traffic));
		assertTrue(again.isTrafficEnabled());
		// Each choice must be saved in the map menu preferences under hotel, map_type and
		// map_traffic.
		SharedPreferences prefs = main.getSharedPreferences(SlidingMapMenuFragment.MapMenuPreferences.NAME, 0);
		assertFalse(prefs.getBoolean("hotel", true));
		assertEquals(GoogleMap.MAP_TYPE_HYBRID, prefs.getInt("map_type", 0));
		assertTrue(prefs.getBoolean("map_traffic", false));
	}

	@Test
	public void deviceCalendarChosenInTheMenuShowsInTheDatePicker() {
		// Noon today, so the 1800000 ms (30-minute) event stays on today's date.
		Calendar today = Calendar.getInstance();
		today.set(Calendar.HOUR_OF_DAY, 12);
		deviceCalendar().event(1, "Dentist", "Zeil 1", today.getTimeInMillis(), today.getTimeInMillis() + 1800000);
		MainActivity main = startApp();
		SlidingMenuFragment nav = (SlidingMenuFragment) main.getFragmentManager().findFragmentById(R.id.menu_frame);
		// The device calendar appears in the left menu under the item id -1000, named Work and
		// checked.
		CalendarItem work = (CalendarItem) nav.getItem(-1000);
		assertEquals("Work", work.text);
		assertTrue(work.checked);

		clickNav(main, R.id.menu_named_range_new);
		master(main).getView().findViewById(R.id.start_date_button_container).performClick();
		Fragment picker = AppDriver.waitFor(() -> master(main) instanceof DatePickerFragment ? master(main) : null);
		// The picker's second child is the list of events on the chosen day.
		ListView events = (ListView) ((ViewGroup) picker.getView()).getChildAt(1);
		assertTrue(rows(events).toString(), rows(events).toString().contains("Dentist"));

		// Unchecking Work deselects calendar 1 and empties the picker's list.
		clickMenuRow(nav, work);
		AppDriver.idle();
		assertFalse(UserCalendar.isCalendarSelected(main, 1));
		assertEquals(0, events.getAdapter().getCount());
	}

	@Test
	public void myLocationCentresOnTheDeviceAndSosSendsThePosition() {
		// A GPS fix in Frankfurt, set as the last known location of an enabled provider before the
		// app starts.
		Location here = new Location(LocationManager.GPS_PROVIDER);
		here.setLatitude(50.1109);
		here.setLongitude(8.6821);
		here.setTime(System.currentTimeMillis());
		LocationManager lm = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(Context.LOCATION_SERVICE);
		shadowOf(lm).setProviderEnabled(LocationManager.GPS_PROVIDER, true);
		shadowOf(lm).setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
		MainActivity main = startApp();

		clickNav(main, R.id.menu_mylocation);
		GoogleMap map = AppDriver.waitFor(() -> master(main) instanceof MyLocationFragment ? map(main) : null);
		// The map must zoom to 14 around the device position.
		AppDriver.waitFor(() -> map.getCameraPosition().zoom == 14f);
		assertEquals(50.1109, map.getCameraPosition().target.latitude, 1e-6);

		master(main).getView().findViewById(R.id.sosButton).performClick();
		// The SOS button starts an activity other than the app's own start, and that activity must
		// be CrisisActivity.
		Intent sos = started(null);
		assertEquals(CrisisActivity.class.getName(), sos.getComponent().getClassName());
		// Built from the started intent, as the system would start it.
		CrisisActivity crisis = Robolectric.buildActivity(CrisisActivity.class, sos).setup().get();
		crisis.findViewById(R.id.crisis_yes).performClick();
		Intent chooser = started(Intent.ACTION_CHOOSER);
		String text = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getStringExtra(Intent.EXTRA_TEXT);
		// Confirming opens a chooser whose text is the place, a newline and a maps link with the
		// fix's coordinates, and the screen then shows the sent text.
		assertTrue(text, text.contains("Frankfurt am Main, Germany\nhttps://www.google.de/maps/preview/place/50.1109,8.6821"));
		assertEquals(crisis.getString(R.string.crisis_sent), ((TextView) crisis.findViewById(R.id.locate3TextView)).getText().toString());
	}

	/* ---------- helpers ---------- */

	/** The device geocoder: a name lookup finds one German address, in Frankfurt am Main when the name says so. */
	@Implements(Geocoder.class)
	public static class DeviceGeocoder {
		/**
		 * Reporting a geocoder as present lets the app use the lookup below.
		 */
		@Implementation
		protected static boolean isPresent() {
			return true;
		}

		@Implementation
		protected List<Address> getFromLocationName(String name, int max, double a, double b, double c, double d) {
			Address address = new Address(Locale.US);
			address.setAddressLine(0, name);
			address.setLocality(name.contains("Frankfurt am Main") ? "Frankfurt am Main" : null);
			address.setCountryCode("DE");
			address.setCountryName("Germany");
			address.setLatitude(50.11);
			address.setLongitude(8.68);
			return List.of(address);
		}
	}

	/** A Google account with the calendar "Work" (id 1) on the device. */
	private static DeviceProvider deviceCalendar() {
		// A Google account on the device, to which the calendar then belongs.
		shadowOf(AccountManager.get(RuntimeEnvironment.getApplication())).addAccount(new Account("tom@gmail.com", "com.google"));
		DeviceProvider device = DeviceProvider.install();
		// Calendar id 1, named Work and owned by that account; tests add events to it by that id.
		device.calendar(1, "tom@gmail.com", "Work", 3355596);
		return device;
	}

	/** Switches My Places to the tab and returns its rows once one shows the text. */
	private static List<List<String>> rowsOfTab(MainActivity main, int tab, String text) {
		((RadioGroup) master(main).getView().findViewById(R.id.radioGroup1)).check(tab);
		// With the tab switched, the rows are read once the text shows.
		return rows(listShowing(main, text));
	}

	/** Opens the card of the first place of My Places and returns its row. */
	private static View card(MainActivity main) {
		ListView lv = list(master(main));
		// Each getView call builds a fresh row, so the head is clicked only when the card is
		// closed, and the row is built once more to read the opened state.
		if (lv.getAdapter().getView(0, null, lv).findViewById(R.id.expandable).getVisibility() != View.VISIBLE) {
			lv.getAdapter().getView(0, null, lv).findViewById(R.id.headContainer).performClick();
		}
		View row = lv.getAdapter().getView(0, null, lv);
		// Fails if the tap did not open the card.
		assertEquals(View.VISIBLE, row.findViewById(R.id.expandable).getVisibility());
		return row;
	}

	private static View backToCard(MainActivity main) {
		// Back from a tool, then wait for the Office row, which only the Office card test lists.
		main.onBackPressed();
		AppDriver.idle();
		listShowing(main, "Office");
		return card(main);
	}

	private static void rename(String name) {
		// The rename dialog's view is the EditText that takes the new name.
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(name);
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
	}

	private ServerStore.Favourite favourite(String name) {
		// Searches the server's copy of the user's favourites by name, and gives null when none
		// matches.
		for (ServerStore.Favourite f : server.store().user(EMAIL).favourites) {
			if (f.nam.equals(name)) {
				return f;
			}
		}
		return null;
	}

	/** The map of the map screen on top, once it is ready. */
	private static GoogleMap map(MainActivity main) {
		// A one-element array lets the callback lambda hand the map out.
		GoogleMap[] map = new GoogleMap[1];
		SupportMapFragment fragment = AppDriver.waitFor(() -> (SupportMapFragment) master(main).getChildFragmentManager().findFragmentById(R.id.map_container));
		// The map arrives through getMapAsync, so waiting on map[0] waits for that callback.
		fragment.getMapAsync(m -> map[0] = m);
		return AppDriver.waitFor(() -> map[0]);
	}

	private static List<String> markerTitles(GoogleMap map) {
		List<String> titles = new ArrayList<String>();
		for (Marker m : map.getMarkers()) {
			titles.add(m.getTitle());
		}
		return titles;
	}

	private static Marker marker(GoogleMap map, String title) {
		for (Marker m : map.getMarkers()) {
			if (title.equals(m.getTitle())) {
				return m;
			}
		}
		// A missing title fails with the titles that are present.
		throw new AssertionError(title + " not in " + markerTitles(map));
	}

	private void eventIn(String sum, String city, String country) {
		// City and country are set on the address field directly, and the weather list groups by
		// them.
		ServerStore.Field f = server.addEvent(EMAIL, "EVENT", sum, "2030-05-04 10:00", "2030-05-04 16:00")
				.field("address", "DETAIL", 1, "Address", sum + ", " + city);
		f.city = city;
		f.country = country;
	}

	private int requests(String action) {
		int n = 0;
		for (String r : server.store().requests()) {
			// Counts only GET requests for that action with a query string, e.g. currency matches
			// "GET /mti/currency?...".
			n += r.startsWith("GET /mti/" + action + "?") ? 1 : 0;
		}
		return n;
	}

	private static String alertMessage() {
		android.app.AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Reads the latest alert dialog even after it is dismissed; String.valueOf gives the text
		// "null" for a missing message.
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	/** The list on top once it shows the text. */
	private static ListView listShowing(MainActivity main, String text) {
		try {
			return AppDriver.waitFor(() -> rows(list(master(main))).toString().contains(text) ? list(master(main)) : null);
		} catch (AssertionError e) {
			// A failed wait is rethrown with the text sought, the master fragment and its rows, so
			// the failure shows what was on screen.
			throw new AssertionError(text + " not in " + master(main) + " " + rows(list(master(main))));
		}
	}

	/** The next activity the app started with that action (null: any but the app's own start). */
	private static Intent started(String action) {
		return AppDriver.waitFor(() -> {
			// Drains started intents in order, so intents skipped here are consumed and later
			// calls won't see them. With a null action the first non-MAIN intent matches, and null
			// while none matches lets the wait retry.
			for (Intent i; (i = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
				if (action != null ? action.equals(i.getAction()) : !Intent.ACTION_MAIN.equals(i.getAction())) {
					return i;
				}
			}
			return null;
		});
	}

	/** The web page at url, as the web view would load it. */
	private static String page(String url) throws IOException {
		// Fetches the URL straight from the local server.
		try (InputStream in = new URL(url).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
	}

	private static <T> T last(List<T> list) {
		// Throws on an empty list.
		return list.get(list.size() - 1);
	}

	private void hotelIn(String name, double lat, double lon) {
		// Fixed dates, and an address made of the name plus " street 1", placed at the given
		// coordinates.
		server.addEvent(EMAIL, "HOTEL", name, "2030-05-01 15:00", "2030-05-03 11:00")
				.field("address", "DETAIL", 1, "Address", name + " street 1").at(lat, lon);
	}

	private MainActivity startApp() {
		MainActivity main = AppDriver.start(AppDriver.launcherIntent());
		// Idling after start lets the first load finish before the test goes on.
		AppDriver.idle();
		return main;
	}

	private static Fragment master(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.master_fragment_container);
	}

	/** Clicks the row of the left menu, as after opening it with the home button. */
	private static void clickNav(MainActivity main, int resid) {
		// The menu is shown first so that its list is laid out.
		main.showMenu();
		SlidingMenuFragment nav = (SlidingMenuFragment) main.getFragmentManager().findFragmentById(R.id.menu_frame);
		clickMenuRow(nav, nav.getItem(resid));
		// Some rows open their screen 400 ms after closing the menu.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
		// After the delay, idling runs what the opened screen has posted.
		AppDriver.idle();
	}

	private static void clickMenuRow(SlidingMenuFragment menu, Item item) {
		// The row view is built from the adapter at the item's position and passed with the click.
		int pos = menu.getMenuItemPosition(item.resid);
		ListView lv = menu.getListView();
		lv.performItemClick(lv.getAdapter().getView(pos, null, lv), pos, pos);
	}

	private static ListView list(Fragment fragment) {
		return fragment == null || fragment.getView() == null ? null : (ListView) fragment.getView().findViewById(android.R.id.list);
	}

	/** The texts of each row of the list. */
	private static List<List<String>> rows(ListView lv) {
		List<List<String>> rows = new ArrayList<List<String>>();
		// One view per view type is passed back as convertView, as a ListView would reuse it, and
		// each row's texts are read before its view is reused.
		Map<Integer, View> recycled = new HashMap<Integer, View>();
		// A null list or adapter gives an empty result, which lets waits retry.
		for (int i = 0; lv != null && lv.getAdapter() != null && i < lv.getAdapter().getCount(); i++) {
			View row = lv.getAdapter().getView(i, recycled.get(lv.getAdapter().getItemViewType(i)), lv);
			recycled.put(lv.getAdapter().getItemViewType(i), row);
			rows.add(texts(row));
		}
		return rows;
	}

	/** The first text of each row of the list. */
	private static List<String> firstTexts(ListView lv) {
		List<String> first = new ArrayList<String>();
		for (List<String> row : rows(lv)) {
			// An empty string keeps positions aligned for rows without text.
			first.add(row.isEmpty() ? "" : row.get(0));
		}
		return first;
	}

	/** Clicks the first row showing the text. */
	private static void clickRow(ListView lv, String text) {
		List<List<String>> rows = rows(lv);
		int pos = 0;
		// contains on the row's text list needs an exact text, not a substring.
		while (pos < rows.size() && !rows.get(pos).contains(text)) {
			pos++;
		}
		assertTrue(text + " in " + rows, pos < rows.size());
		// Passes a null view and the adapter's item id for that position.
		lv.performItemClick(null, pos, lv.getAdapter().getItemId(pos));
		AppDriver.idle();
	}

	private static List<String> texts(View view) {
		List<String> texts = new ArrayList<String>();
		// Only visible views with non-empty text count, and a hidden group skips its whole
		// subtree; texts come in depth-first order.
		if (view instanceof TextView && ((TextView) view).getText().length() > 0 && view.getVisibility() == View.VISIBLE) {
			texts.add(((TextView) view).getText().toString());
		}
		if (view instanceof ViewGroup && view.getVisibility() == View.VISIBLE) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
			}
		}
		return texts;
	}

	/** The page the web view on top shows, once it is there. */
	private static String loadedUrl(MainActivity main) {
		// Waits for a WebFragment on top, then reads the URL its web view last loaded.
		WebFragment web = AppDriver.waitFor(() -> master(main) instanceof WebFragment ? (WebFragment) master(main) : null);
		return shadowOf((WebView) web.getView().findViewById(R.id.webView1)).getLastLoadedUrl();
	}
}
