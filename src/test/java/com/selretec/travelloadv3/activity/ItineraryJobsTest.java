/*
 * Robolectric tests that drive MainActivity against a local server started fresh for each test,
 * covering the trip list, refresh, the change check, named trips, trips opened from a message and
 * the hotel banner. Each test seeds the server with events and ranges for one account and launches
 * the activity. It then waits for texts to become visible and checks fragments, dialogs and the
 * server store's records and logged requests. setUp must run before any launch so that the server
 * and the stored login exist, and tearDown stops that server afterwards. The helpers at the end
 * build dates, wait on the screen, click menu and list rows, and read server state back.
 */
package com.selretec.travelloadv3.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.app.Fragment;
import android.support.v4.app.ListFragment;
import android.view.ActionMode;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.AppDriver;
import com.selretec.travelloadv3.Touch;
import com.selretec.travelloadv3.localserver.LocalServer;
import com.selretec.travelloadv3.localserver.ServerStore;
import com.selretec.travelloadv3.localserver.ServerStore.Event;
import com.selretec.travelloadv3.menu.SlidingNavigationMenuFragment;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.utils.DateUtils;
import com.selretec.travelloadv3.views.AlertDialogFragment;
import com.selretec.travelloadv3.views.ItineraryListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.util.ReflectionHelpers;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** Itinerary jobs: the trip list, refresh, change check, named trips, trips from a message, hotel banner. */
@RunWith(RobolectricTestRunner.class)
public class ItineraryJobsTest {

	/**
	 * The single account every test seeds on the server and stores in the app; every store lookup
	 * uses it.
	 */
	private static final String USER = "anna@example.org";

	/**
	 * Replaced in each setUp, so data and request logs never leak between tests.
	 */
	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		// The server starts before the user is added, and the same credentials are then stored on
		// the app side, so both sides hold one login before any activity launches.
		server = AppDriver.startServer();
		server.addUser(USER, "secret");
		AppDriver.storeUser(USER, "secret");
	}

	@After
	public void tearDown() {
		// JUnit runs this even when a test fails, so a failed test still stops its server.
		AppDriver.stopServer(server);
	}

	@Test
	public void futureListShowsDaysWithEventsAndRowOpensDetails() {
		server.addEvent(USER, "EVENT", "Museum tour", day(3) + " 10:00", day(3) + " 12:00");
		server.addEvent(USER, "EVENT", "Concert", day(5) + " 20:00", day(5) + " 22:00");
		MainActivity main = AppDriver.start(AppDriver.launcherIntent());

		// Waiting for the day-5 date text as well makes sure the second day's section has been
		// drawn before index positions are compared.
		List<String> texts = waitForTexts(main, "Museum tour", "Concert", DateUtils.getDateString(day(5)));
		// The expected order is day-3 header, Museum tour, day-5 header, Concert; each assertion
		// compares indexes in the visible-text list and prints that list on failure.
		assertTrue(texts.toString(), texts.indexOf(DateUtils.getDateString(day(3))) < texts.indexOf("Museum tour"));
		assertTrue(texts.toString(), texts.indexOf("Museum tour") < texts.indexOf(DateUtils.getDateString(day(5))));
		assertTrue(texts.toString(), texts.indexOf(DateUtils.getDateString(day(5))) < texts.indexOf("Concert"));
		ItineraryListFragment list = (ItineraryListFragment) main.getSupportFragmentManager().findFragmentById(R.id.master_fragment_container);
		ListView view = list.getListView();
		int row = position(list, "Concert");
		// ListView children exist only for visible rows, so the child index is the adapter
		// position minus the first visible position; for example, row 3 with first visible 0 is
		// child 3.
		view.performItemClick(view.getChildAt(row - view.getFirstVisiblePosition()), row, row);
		AppDriver.idle();

		assertNotNull(main.getSupportFragmentManager().findFragmentByTag(MainActivity.STACK_EVENT_DETAILS));
		// Once the details fragment is on top, the other day's event must no longer be visible.
		assertFalse(waitForTexts(main, "Concert").contains("Museum tour"));
	}

	@Test
	public void pullToRefreshShowsNewEventsAndPrecachesOnWifiOnly() {
		server.addEvent(USER, "EVENT", "Museum tour", day(3) + " 10:00", day(3) + " 12:00");
		server.addRange(USER, "Rome", day(10), day(14));
		MainActivity main = AppDriver.start(AppDriver.launcherIntent());
		waitForTexts(main, "Museum tour");
		server.addEvent(USER, "EVENT", "Opera night", day(4) + " 19:00", day(4) + " 23:00");

		// The first pull runs on Robolectric's default connectivity, where no Wi-Fi network has
		// been set.
		Touch.pull(main);
		waitForTexts(main, "Museum tour", "Opera night");
		AppDriver.idle();
		// Rows can still be selected after the refresh.
		ItineraryListFragment list = (ItineraryListFragment) main.getSupportFragmentManager().findFragmentById(R.id.master_fragment_container);
		// Selecting a row after the refresh proves the list still enters its contextual action
		// mode; finishing the mode clears it before the next pull.
		ActionMode mode = select(list.getListView(), position(list, "Opera night"));
		assertNotNull(mode);
		mode.finish();
		// Message fetches are used here as the sign of precaching, so their absence shows none
		// happened on the non-Wi-Fi network.
		assertFalse("no precaching on a mobile network", requested("/mti/messages"));

		ShadowConnectivityManager connectivity = shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE));
		// Registers a connected Wi-Fi network on the shadow, so the next refresh sees Wi-Fi.
		connectivity.setNetworkInfo(ConnectivityManager.TYPE_WIFI, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
				ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		Touch.pull(main);
		// Precaching on Wi-Fi is expected to store the Rome range, looked up by its tid, in the
		// named itinerary cache.
		AppDriver.waitFor(() -> TLItinerary.getNamedCache().isCached(server.store().user(USER).ranges.get(0).tid));
		AppDriver.waitFor(() -> requested("/mti/assistants"));
		// By the time assistants were requested, messages and favourites must already have been
		// requested too.
		assertTrue(requested("/mti/messages") && requested("/mti/favourites"));
	}

	@Test
	public void changeCheckAtStartAsksAndYesReloads() {
		server.addEvent(USER, "EVENT", "Museum tour", day(3) + " 10:00", day(3) + " 12:00");
		// The first launch calls the change check while nothing has changed, so no dialog may
		// appear yet.
		AppDriver.start(AppDriver.launcherIntent());
		AppDriver.waitFor(() -> requested("/mti/checkchanges"));
		AppDriver.idle();
		assertNull(ShadowAlertDialog.getLatestAlertDialog());
		// Adding an event after that check gives the next launch a change to report.
		server.addEvent(USER, "EVENT", "Opera night", day(4) + " 19:00", day(4) + " 23:00");

		MainActivity main = AppDriver.start(AppDriver.launcherIntent());
		AlertDialog dialog = AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(main.getString(R.string.itin_changed), shadowOf(dialog).getMessage().toString());
		// The positive button must reload, which the wait below proves by the new event appearing.
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		waitForTexts(main, "Museum tour", "Opera night");
	}

	@Test
	public void longNamedTripWarnsThenShowsOnlyItsDaysAndReopensFromMenu() {
		server.addEvent(USER, "EVENT", "Museum tour", day(3) + " 10:00", day(3) + " 12:00");
		server.addEvent(USER, "EVENT", "Opera night", day(120) + " 19:00", day(120) + " 23:00");
		// The range spans 110 days, which triggers the load-duration warning; day 3 lies outside
		// it and day 120 inside it.
		server.addRange(USER, "Long stay", day(20), day(130));
		MainActivity main = AppDriver.start(AppDriver.launcherIntent());
		waitForTexts(main, "Museum tour");
		clickNav(main, R.id.menu_calendar_all);
		clickRow(main, "Long stay");

		AlertDialog dialog = AppDriver.waitFor(() -> ShadowAlertDialog.getLatestAlertDialog());
		assertEquals(main.getString(R.string.itin_load_duration_warning), shadowOf(dialog).getMessage().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		List<String> texts = waitForTexts(main, "Opera night");
		// Only events inside the named range are listed, so the day-3 event must be absent.
		assertFalse(texts.contains("Museum tour"));

		clickNav(main, R.id.menu_more);
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag(MainActivity.STACK_MORE));
		// The menu row for the named trip is found by the range's tid, and opening it must show
		// the same filtered days again.
		clickNav(main, nav(main).getNamedItineraryItem(server.store().user(USER).ranges.get(0).tid));
		texts = waitForTexts(main, "Opera night");
		assertFalse(texts.contains("Museum tour"));
	}

	@Test
	public void allTripsListShowsCurrentAndPastTripsAndOpensOne() {
		server.addEvent(USER, "EVENT", "Opera night", day(10) + " 19:00", day(10) + " 23:00");
		server.addRange(USER, "Vienna", day(8), day(12));
		// Vienna covers days 8 to 12 and Paris days -40 to -35, so they fall under different
		// section headers.
		server.addRange(USER, "Paris", day(-40), day(-35));
		MainActivity main = AppDriver.start(AppDriver.launcherIntent());

		clickNav(main, R.id.menu_calendar_all);
		List<String> texts = waitForTexts(main, "Vienna", "Paris");
		// Each header must come before its trip, found by index in the visible texts.
		assertTrue(texts.toString(), texts.indexOf(main.getString(R.string.itin_named_current)) < texts.indexOf("Vienna"));
		assertTrue(texts.toString(), texts.indexOf(main.getString(R.string.itin_named_past)) < texts.indexOf("Paris"));
		clickRow(main, "Vienna");

		// Opera night on day 10 lies inside Vienna's range, so it shows once the trip opens.
		waitForTexts(main, "Opera night");
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag(MainActivity.STACK_NAMED_TRIP));
	}

	@Test
	public void messageWithTripIdOpensThatTripOnly() {
		Event museum = server.addEvent(USER, "EVENT", "Museum tour", day(3) + " 10:00", day(3) + " 12:00");
		server.addEvent(USER, "EVENT", "Concert", day(5) + " 20:00", day(5) + " 22:00");
		// The message carries the museum event's tid, which links it to that trip.
		server.store().addMessage(USER, 1, "Your museum trip changed", "New times", null).tid = museum.tid;
		MainActivity main = AppDriver.start(AppDriver.launcherIntent());
		waitForTexts(main, "Museum tour", "Concert");

		clickNav(main, R.id.menu_message);
		clickRow(main, "Your museum trip changed");

		List<String> texts = waitForTexts(main, "Museum tour");
		// Concert has a different tid, so it must be left out of the trip opened from the message.
		assertFalse(texts.contains("Concert"));
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag(MainActivity.STACK_MESSAGE_TRIP));
	}

	@Test
	public void hotelBannerOpensHotelSearchAndItsLastEntryBlacklistsTheCity() {
		// alo sets the flight's arrival city, which the banner offers a hotel for; the return
		// flight goes to another city.
		server.addEvent(USER, "FLIGHT", "LH 230", day(3) + " 10:00", day(3) + " 12:05").alo = "Rome";
		server.addEvent(USER, "EVENT", "Colosseum tour", day(4) + " 10:00", day(4) + " 12:00")
				.field("address", "DETAIL", 0, "Address", "Piazza del Colosseo").at(41.8902, 12.4922);
		server.addEvent(USER, "FLIGHT", "LH 231", day(6) + " 13:00", day(6) + " 15:05").alo = "Frankfurt am Main";
		MainActivity main = AppDriver.start(AppDriver.launcherIntent());
		waitForTexts(main, "LH 230");

		clickBanner(main);
		ShadowAlertDialog dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The banner dialog lists the hotel entry first, then one entry per event in the city.
		assertEquals("Hotel: Rome", dialog.getItems()[0].toString());
		assertEquals("Colosseum tour: Rome", dialog.getItems()[1].toString());
		dialog.clickOnItem(0);
		AppDriver.idle();
		// Choosing the first item must push the hotel search fragment, whose view shows the city.
		HotelSearchFragment search = (HotelSearchFragment) AppDriver.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(MainActivity.STACK_HOTEL_SEARCH));
		assertTrue(AppDriver.visibleTexts(search.getView()).contains("Rome"));

		main.onBackPressed();
		clickBanner(main);
		dialog = shadowOf(ShadowAlertDialog.getLatestAlertDialog());
		// The last dialog item adds the city to the user's banner blacklist.
		dialog.clickOnItem(dialog.getItems().length - 1);
		assertTrue(User.getInstance().getBannerBlacklist().contains("Rome"));
		ItineraryListFragment list = (ItineraryListFragment) main.getSupportFragmentManager().findFragmentById(R.id.master_fragment_container);
		// After blacklisting, the adapter must drop its banner item, which bannerPosition reports
		// as -1.
		AppDriver.waitFor(() -> bannerPosition(list) < 0);
	}

	@Test
	public void namedTripIsCreatedFromTheMenuAndEditedFromTheTripMenu() {
		server.addEvent(USER, "EVENT", "Museum tour", day(3) + " 10:00", day(3) + " 12:00");
		MainActivity main = AppDriver.start(AppDriver.launcherIntent());
		clickNav(main, R.id.menu_named_range_new);
		View form = AppDriver.waitFor(() -> main.findViewById(R.id.button_add));
		form.performClick();
		// Submitting with an empty name sets an error on the name field and creates no range on
		// the server.
		assertEquals(main.getString(R.string.newEvent_fillout), ((EditText) main.findViewById(R.id.name)).getError().toString());
		assertTrue(server.store().user(USER).ranges.isEmpty());

		((EditText) main.findViewById(R.id.name)).setText("City break");
		main.findViewById(R.id.button_add).performClick();
		waitForTexts(main, "Museum tour");
		ServerStore.Range range = server.store().user(USER).ranges.get(0);
		// Joining both dates checks the default new range, today through day 6, in one assertion.
		assertEquals(day(0) + " " + day(6), range.sta + " " + range.end);
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag(MainActivity.STACK_NAMED_TRIP));

		// The edit action opens the form prefilled with the current name.
		shadowOf(main).clickMenuItem(R.id.action_edit);
		AppDriver.idle();
		EditText name = (EditText) main.findViewById(R.id.name);
		assertEquals("City break", name.getText().toString());
		name.setText("Long city break");
		// One press of days_plus moves the end from day 6 to day 7.
		main.findViewById(R.id.days_plus).performClick();
		main.findViewById(R.id.button_add).performClick();
		// range is the store's own object, so the wait ends as soon as the server has applied the
		// rename.
		AppDriver.waitFor(() -> "Long city break".equals(range.nam));
		assertEquals(day(7), range.end);
		waitForTexts(main, "Museum tour");
	}

	@Test
	public void namedTripsAreDeletedWithTheirEventsFromTheTripMenuAndWithoutFromTheList() {
		server.addEvent(USER, "EVENT", "Opera night", day(10) + " 19:00", day(10) + " 23:00");
		server.addEvent(USER, "EVENT", "Louvre", day(21) + " 10:00", day(21) + " 12:00");
		server.addRange(USER, "Vienna", day(8), day(12));
		server.addRange(USER, "Paris", day(20), day(22));
		server.addRange(USER, "Milan", day(30), day(32));
		MainActivity main = AppDriver.start(AppDriver.launcherIntent());
		clickNav(main, R.id.menu_calendar_all);
		clickRow(main, "Vienna");
		waitForTexts(main, "Opera night");

		shadowOf(main).clickMenuItem(R.id.action_delete);
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Ticking the dialog's checkbox asks for the trip's events to be deleted along with the
		// range.
		find(dialog.getWindow().getDecorView(), CheckBox.class).setChecked(true);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.waitFor(() -> main.getSupportFragmentManager().findFragmentByTag(MainActivity.STACK_NAMED_TRIP) == null);
		assertEquals(2, server.store().user(USER).ranges.size());
		// Opera night was inside Vienna and is gone; Louvre, inside Paris, stays.
		assertEquals("[Louvre]", sums());

		clickNav(main, R.id.menu_calendar_all);
		ListFragment all = (ListFragment) main.getSupportFragmentManager().findFragmentById(R.id.master_fragment_container);
		waitForTexts(main, "Paris", "Milan");
		// Position 1 is the row deleted here, which the check below shows to be Paris; triggering
		// the delete item through the action mode's menu opens a dialog with no checkbox ticked.
		select(all.getListView(), 1).getMenu().performIdentifierAction(R.id.action_delete, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.waitFor(() -> !AppDriver.visibleTexts(main.getWindow().getDecorView()).contains("Paris"));
		assertEquals("[Milan]", ranges());
		// Deleting from the list removes only the range, so Louvre is still on the server.
		assertEquals("[Louvre]", sums());

		// A trip the server no longer has counts as deleted: the trip list is reloaded, no error shows.
		server.store().user(USER).ranges.clear();
		// After the server ranges are cleared, this delete targets a trip the server no longer
		// has.
		select(all.getListView(), 1).getMenu().performIdentifierAction(R.id.action_delete, 0);
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.master_fragment_container) instanceof ItineraryListFragment);
		for (Fragment f : main.getSupportFragmentManager().getFragments()) {
			// No AlertDialogFragment may remain, so no error dialog was shown.
			assertFalse(String.valueOf(f), f instanceof AlertDialogFragment);
		}
	}

	@Test
	public void multiSelectSelectsAllEventRows() {
		server.addEvent(USER, "EVENT", "Museum tour", day(3) + " 10:00", day(3) + " 12:00");
		server.addEvent(USER, "EVENT", "Concert", day(5) + " 20:00", day(5) + " 22:00");
		server.addEvent(USER, "EVENT", "Boat trip", day(5) + " 10:00", day(5) + " 12:00");
		MainActivity main = AppDriver.start(AppDriver.launcherIntent());
		waitForTexts(main, "Museum tour");
		ItineraryListFragment list = (ItineraryListFragment) main.getSupportFragmentManager().findFragmentById(R.id.master_fragment_container);

		ActionMode mode = select(list.getListView(), position(list, "Concert"));
		// The action mode title is the checked count followed by the event_number_of text.
		assertEquals("1 " + main.getString(R.string.event_number_of), mode.getTitle().toString());
		mode.getMenu().performIdentifierAction(R.id.action_select_all, 0);

		// Select all checks the three event rows, leaving header rows unchecked.
		assertEquals(3, list.getListView().getCheckedItemCount());
		assertEquals("3 " + main.getString(R.string.event_number_of), mode.getTitle().toString());
	}

	/* ---------- helpers ---------- */

	private static String day(int fromToday) {
		// Gives an ISO yyyy-mm-dd date relative to today, for example day(-40) is forty days ago;
		// tests append " HH:mm" for event times and compare these strings with stored range dates.
		return LocalDate.now().plusDays(fromToday).toString();
	}

	private static List<String> waitForTexts(MainActivity main, String... wanted) {
		// The lambda returns null while any wanted text is missing, and the whole visible list
		// once all are present; that list is what the caller receives.
		return AppDriver.waitFor(() -> {
			List<String> shown = AppDriver.visibleTexts(main.getWindow().getDecorView());
			for (String w : wanted) {
				if (!shown.contains(w)) {
					return null;
				}
			}
			return shown;
		});
	}

	private boolean requested(String path) {
		for (String r : server.store().requests()) {
			// Matching on the "GET " prefix plus the path also accepts query strings after it;
			// requests with other methods never count.
			if (r.startsWith("GET " + path)) {
				return true;
			}
		}
		return false;
	}

	/** Clicks the left-menu row of that id (resid), opening its header first when needed. */
	private static void clickNav(MainActivity main, int resid) {
		SlidingNavigationMenuFragment nav = nav(main);
		int pos = nav.getMenuItemPosition(resid);
		assertTrue("no menu row " + resid, pos >= 0);
		// A negative position fails with the resource id; the click passes a null view and id 0,
		// relying only on the position.
		nav.getListView().performItemClick(null, pos, 0);
		AppDriver.idle();
	}

	private static SlidingNavigationMenuFragment nav(MainActivity main) {
		// The sliding menu lives in the framework fragment manager, not the support one used for
		// the master container.
		return (SlidingNavigationMenuFragment) main.getFragmentManager().findFragmentById(R.id.menu_frame);
	}

	/** Clicks the row of the master list whose texts include that text. */
	private static void clickRow(MainActivity main, String text) {
		// getListView needs the fragment's view to exist, so the wait accepts only a ListFragment
		// whose view has been created.
		ListView list = AppDriver.waitFor(() -> {
			Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.master_fragment_container);
			return f instanceof ListFragment && f.getView() != null ? ((ListFragment) f).getListView() : null;
		});
		// The loop has no bound of its own; getChildAt returns null past the last visible child,
		// and the assertion then fails the test.
		for (int i = 0; ; i++) {
			View row = AppDriver.waitFor(() -> list.getChildCount() > 0 ? list : null).getChildAt(i);
			assertNotNull("no row " + text, row);
			if (AppDriver.visibleTexts(row).contains(text)) {
				// Children index only visible rows, so the adapter position adds the first visible
				// position to the child index.
				list.performItemClick(row, list.getFirstVisiblePosition() + i, 0);
				AppDriver.idle();
				return;
			}
		}
	}

	/** The summaries of the user's events on the server. */
	private String sums() {
		// Collects event summaries in store order as a list string such as "[Louvre]", so a test
		// can compare them with one assertEquals.
		List<String> sums = new ArrayList<String>();
		for (Event e : server.store().user(USER).events) {
			sums.add(e.sum);
		}
		return sums.toString();
	}

	private String ranges() {
		// Collects range names in store order as a list string such as "[Milan]".
		List<String> names = new ArrayList<String>();
		for (ServerStore.Range r : server.store().user(USER).ranges) {
			names.add(r.nam);
		}
		return names.toString();
	}

	/** Checks a row as a long press does; returns the contextual action mode that starts. */
	private static ActionMode select(ListView list, int position) {
		// In the list's modal choice mode, checking an item starts the contextual action mode as a
		// long press would.
		list.setItemChecked(position, true);
		AppDriver.idle();
		// The mode is read from ListView's private field by reflection; it stays null if no mode
		// started.
		return (ActionMode) ReflectionHelpers.getField(list, "mChoiceActionMode");
	}

	private static <T extends View> T find(View root, Class<T> type) {
		// Searches depth-first, returning the root itself when it matches, otherwise the first
		// match among its descendants, or null if none.
		if (type.isInstance(root)) {
			return type.cast(root);
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			T found = find(((ViewGroup) root).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	private static int bannerPosition(ItineraryListFragment list) {
		// Scans adapter items, which also cover headers and event rows, and returns -1 when no
		// banner item exists.
		for (int i = 0; i < list.getListAdapter().getCount(); i++) {
			if (list.getListAdapter().getItem(i) instanceof ItineraryListAdapter.BannerItem) {
				return i;
			}
		}
		return -1;
	}

	/** Taps the banner image once it has loaded. */
	private static void clickBanner(MainActivity main) {
		ItineraryListFragment list = AppDriver.waitFor(() -> {
			Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.master_fragment_container);
			// Waits for a resumed itinerary list whose adapter already holds a banner item.
			return f instanceof ItineraryListFragment && f.isResumed() && bannerPosition((ItineraryListFragment) f) >= 0 ? (ItineraryListFragment) f : null;
		});
		ListView view = list.getListView();
		View image = AppDriver.waitFor(() -> {
			// The banner's child index is its adapter position minus the first visible position;
			// the image must be shown, not just present, before it is clicked.
			View row = view.getChildAt(bannerPosition(list) - view.getFirstVisiblePosition());
			View i = row == null ? null : row.findViewById(R.id.imageView1);
			return i != null && i.isShown() ? i : null;
		});
		image.performClick();
	}

	/** The list position of the event row with that summary. */
	private static int position(ItineraryListFragment list, String sum) {
		ItineraryListAdapter adapter = (ItineraryListAdapter) list.getListAdapter();
		// Adapter positions count headers and the banner too, so only event items are matched by
		// summary.
		for (int i = 0; i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			if (item instanceof ItineraryListAdapter.EventItem && sum.equals(((ItineraryListAdapter.EventItem) item).getEvent().sum)) {
				return i;
			}
		}
		// Failing with AssertionError names the missing summary in the test report.
		throw new AssertionError("no row " + sum);
	}
}
