/*
 * Tests sharing against a local server. It covers sharing one or several events, sharing a named
 * trip and a place, and importing a trip or a reservation from an incoming intent. Shares go out
 * as an ACTION_SEND wrapped in a chooser. sharedText reads that text, shareId pulls the id from
 * the link in it, and the server store turns the id back into the shared events for comparison.
 * Incoming links and reservations go through toLauncher, which first checks that the host would
 * route them to SplashActivity.
 */
package com.selretec.travelloadv3.task;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.DialogFragment;
import android.util.Base64;
import android.view.ActionMode;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.AppDriver;
import com.selretec.travelloadv3.Touch;
import com.selretec.travelloadv3.activity.EventDetailsFragment;
import com.selretec.travelloadv3.activity.ItineraryListFragment;
import com.selretec.travelloadv3.activity.MainActivity;
import com.selretec.travelloadv3.activity.SplashActivity;
import com.selretec.travelloadv3.localserver.LocalServer;
import com.selretec.travelloadv3.localserver.ServerStore;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.views.ItineraryListAdapter;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/** Sharing jobs: sharing events, trips and places, importing a shared trip and a reservation. */
@RunWith(RobolectricTestRunner.class)
public class SharingJobsTest {

	/**
	 * Created on the server and stored as the logged-in user before every test.
	 */
	private static final String ANNA = "anna@example.org";

	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		server = AppDriver.startServer();
		server.addUser(ANNA, "secret");
		AppDriver.storeUser(ANNA, "secret");
	}

	@After
	public void tearDown() {
		AppDriver.stopServer(server);
	}

	@Test
	public void sharesOneEventFromDetailsAndSeveralFromTheList() {
		server.addEvent(ANNA, "HOTEL", "Hotel Adlon", day(5) + " 15:00", day(7) + " 11:00");
		server.addEvent(ANNA, "EVENT", "Museum tour", day(6) + " 10:00", day(6) + " 12:00");
		MainActivity main = AppDriver.start(AppDriver.launcherIntent());
		// Waits until the event list exists and shows the Museum tour row. Only then is the list
		// handed back.
		ListView list = AppDriver.waitFor(() -> rowOf(main, "Museum tour") >= 0 ? eventList(main) : null);

		// Opens the details screen, whose menu item shares just that one event.
		click(list, rowOf(main, "Museum tour"));
		AppDriver.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.master_fragment_container) instanceof EventDetailsFragment);
		shadowOf(main).clickMenuItem(R.id.menu_share);
		String text = sharedText(main);
		// The shared set on the server must contain exactly that one event.
		assertEquals(List.of("Museum tour"), summaries(server.store().shared(shareId(text))));

		main.onBackPressed();
		// The list is rebuilt after going back, so rows are looked up again on the new list.
		ListView listAfterBack = AppDriver.waitFor(() -> rowOf(main, "Hotel Adlon") >= 0 ? eventList(main) : null);
		listAfterBack.setItemChecked(rowOf(main, "Hotel Adlon"), true);
		listAfterBack.setItemChecked(rowOf(main, "Museum tour"), true);
		// Checking rows starts the list's contextual action mode. Its share action sends both
		// checked events as one share.
		actionMode(listAfterBack).getMenu().performIdentifierAction(R.id.action_share, 0);
		List<String> shared = summaries(server.store().shared(shareId(sharedText(main))));
		assertTrue(shared.toString(), shared.size() == 2 && shared.containsAll(List.of("Hotel Adlon", "Museum tour")));
	}

	@Test
	public void sharesNamedTripFromTheTripMenu() {
		// Opera night falls inside the Vienna range (days 18 to 22) and Later concert on day 40
		// does not. So the trip share must hold only Opera night.
		server.addEvent(ANNA, "EVENT", "Opera night", day(20) + " 19:00", day(20) + " 22:00");
		server.addEvent(ANNA, "EVENT", "Later concert", day(40) + " 19:00", day(40) + " 22:00");
		server.addRange(ANNA, "Vienna", day(18), day(22));
		MainActivity main = AppDriver.start(AppDriver.launcherIntent());

		Touch.leftMenu(main, R.id.menu_calendar_all);
		// Waits for the trips list to reach two rows. Position 1 is then tapped, and later
		// checked.
		ListView trips = AppDriver.waitFor(() -> masterList(main, 2));
		trips.performItemClick(null, 1, 1);
		AppDriver.waitFor(() -> rowOf(main, "Opera night") >= 0);
		// Sharing from the open trip's menu puts the trip name in the text.
		shadowOf(main).clickMenuItem(R.id.action_share);

		String text = sharedText(main);
		assertTrue(text, text.contains("Vienna"));
		assertEquals(List.of("Opera night"), summaries(server.store().shared(shareId(text))));

		Touch.leftMenu(main, R.id.menu_calendar_all);
		ListView again = AppDriver.waitFor(() -> masterList(main, 2));
		// Checking the trip row and sharing from the action mode must give the same single event.
		again.setItemChecked(1, true);
		actionMode(again).getMenu().performIdentifierAction(R.id.action_share, 0);
		assertEquals(List.of("Opera night"), summaries(server.store().shared(shareId(sharedText(main)))));
	}

	@Test
	public void sharedTripLinkImportsTheTripAfterYes() {
		ServerStore.User bob = server.addUser("bob@example.org", "pw");
		server.addEvent(bob.id, "EVENT", "Harbour walk", day(9) + " 09:00", day(9) + " 11:00");
		// Shares the other user's events, so the import can be seen arriving in the test user's
		// own list.
		String shareId = server.store().share(bob.events);
		// handOn's launcher intent starts MainActivity running before the link arrives.
		ActivityController<MainActivity> running = Robolectric.buildActivity(MainActivity.class, AppDriver.handOn(AppDriver.launcherIntent())).setup();
		MainActivity main = running.get();
		AppDriver.idle();

		// Opened while the app runs: the launcher activity hands the link on to the running (singleTask) MainActivity.
		Intent next = AppDriver.handOn(toLauncher(new Intent(Intent.ACTION_VIEW, Uri.parse("https://share-host.example/?shareid=" + shareId))));
		// Moves the activity through the lifecycle of one in the background that receives a new
		// intent, then comes back.
		running.pause().stop().newIntent(next).restart().resume();
		AppDriver.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.share_trip_import_dialog_text), shadowOf(dialog).getMessage().toString());
		// Accepting the import dialog copies the shared events into the test user's account on the
		// server.
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		AppDriver.waitFor(() -> rowOf(main, "Harbour walk") >= 0);
		assertEquals(List.of("Harbour walk"), summaries(server.store().user(ANNA).events));
	}

	@Test
	public void unknownShareLinkShowsTheServerError() {
		// The id is not known to the server store, and the link's confirm dialog is accepted.
		MainActivity main = startMain(new Intent(Intent.ACTION_VIEW, Uri.parse("https://share-host.example/?shareid=gone")));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();

		String toast = AppDriver.waitFor(ShadowToast::getTextOfLatestToast);
		// The toast must be whatever message ErrorUtils maps the server's error code to, and
		// nothing must be imported.
		assertEquals(main.getString(ErrorUtils.getMessageResource("1000")), toast);
		assertTrue(server.store().user(ANNA).events.isEmpty());
	}

	@Test
	public void sharedReservationIsCheckedAndBadDataShowsTheError() {
		// the first launch of a fresh install
		User.getPrefs().edit().clear().commit();
		// Also drops the cached User instance, so the app does not keep using the one built from
		// the old preferences.
		ReflectionHelpers.setStaticField(User.class, "singleton", null);
		MainActivity main = startMain(reservation("{\"provider\":\"rail\",\"id\":\"X1\",\"resdate\":\"2026-12-24\"}"));
		// Complete reservation data raises no alert.
		assertNull(main.getSupportFragmentManager().findFragmentByTag("alert"));

		// Data missing its other fields raises the import error alert.
		MainActivity bad = startMain(reservation("{\"provider\":\"rail\"}"));
		DialogFragment alert = (DialogFragment) bad.getSupportFragmentManager().findFragmentByTag("alert");
		assertEquals("Error while handling imported data", shadowOf((AlertDialog) alert.getDialog()).getMessage().toString());
	}

	@Test
	public void sharesPlaceFromMyPlacesCard() {
		// The favourite and the hotel share the same coordinates.
		server.store().addFavourite(ANNA, "Office", "Unter den Linden 1, Berlin", 52.517, 13.389, false);
		server.addEvent(ANNA, "HOTEL", "Spree Residence", day(3) + " 15:00", day(4) + " 11:00")
				.field("address", "DETAIL", 1, "Address", "Unter den Linden 5, 10117 Berlin").at(52.517, 13.389);
		MainActivity main = AppDriver.start(AppDriver.launcherIntent());

		Touch.leftMenu(main, R.id.menu_places);
		ListView places = AppDriver.waitFor(() -> masterList(main, 1));
		// Builds the first row with the adapter, so its share button can be clicked without a
		// laid-out list.
		View row = places.getAdapter().getView(0, null, places);
		row.findViewById(R.id.share).performClick();

		String text = sharedText(main);
		// A place share ends in a map link built from the favourite's coordinates.
		assertTrue(text, text.endsWith("https://www.google.de/maps/preview/place/52.517,13.389"));
		((RadioGroup) main.findViewById(R.id.radioGroup1)).check(R.id.radio_places);
		ListView cities = AppDriver.waitFor(() -> masterList(main, 1));
		cities.getAdapter().getView(0, null, cities).findViewById(R.id.share).performClick();
		text = sharedText(main);
		assertTrue(text, text.startsWith("Berlin, Germany") && text.endsWith("/place/52.52,13.405"));
	}

	/* ---------- helpers ---------- */

	private static String day(int plusDays) {
		return LocalDate.now().plusDays(plusDays).toString();
	}

	private static MainActivity startMain(Intent intent) {
		return AppDriver.start(toLauncher(intent));
	}

	/** The host starts the activity that the intent resolves to: it must be the launcher activity. */
	private static Intent toLauncher(Intent intent) {
		// Fails unless the package manager resolves the intent to SplashActivity. The explicit
		// class then makes the start go exactly there.
		assertEquals(SplashActivity.class.getName(), RuntimeEnvironment.getApplication().getPackageManager().resolveActivity(intent, 0).activityInfo.name);
		return intent.setClass(RuntimeEnvironment.getApplication(), SplashActivity.class);
	}

	private static Intent reservation(String json) {
		// The JSON is Base64-encoded in URL-safe form and sent as the text of a JSON-typed
		// ACTION_SEND.
		return new Intent(Intent.ACTION_SEND).setType("application/json").putExtra(Intent.EXTRA_TEXT,
				Base64.encodeToString(json.getBytes(StandardCharsets.UTF_8), Base64.URL_SAFE));
	}

	/** The text of the ACTION_SEND the app offers through a chooser. */
	private static String sharedText(MainActivity main) {
		Intent chooser = AppDriver.waitFor(() -> {
			// Activities that are not a chooser are consumed and dropped. A result comes only from
			// a chooser or an empty queue.
			Intent next = shadowOf(main).getNextStartedActivity();
			return next == null || Intent.ACTION_CHOOSER.equals(next.getAction()) ? next : null;
		});
		// The chooser carries the real ACTION_SEND as EXTRA_INTENT, and the shared text lives
		// there.
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send.getStringExtra(Intent.EXTRA_TEXT);
	}

	private static String shareId(String text) {
		String link = "https://share-host.example/?shareid=";
		assertTrue(text, text.contains(link));
		return text.substring(text.indexOf(link) + link.length()).split("\\s")[0];
	}

	private static List<String> summaries(List<ServerStore.Event> events) {
		assertNotNull(events);
		List<String> names = new ArrayList<String>();
		for (ServerStore.Event e : events) {
			names.add(e.sum);
		}
		return names;
	}

	/** The contextual action mode a checked row of the list started. */
	private static ActionMode actionMode(ListView list) {
		// Reads the ListView's private field through reflection. It is only set while checked rows
		// hold a contextual action mode open.
		return ReflectionHelpers.getField(list, "mChoiceActionMode");
	}

	/** The list of the screen on top, once it has that many rows. */
	private static ListView masterList(MainActivity main, int rows) {
		View view = main.getSupportFragmentManager().findFragmentById(R.id.master_fragment_container).getView();
		ListView list = view == null ? null : (ListView) view.findViewById(android.R.id.list);
		// An exact row count is required, so a list still loading or showing other data yields
		// null and waitFor keeps polling.
		return list != null && list.getAdapter() != null && list.getAdapter().getCount() == rows ? list : null;
	}

	private static ListView eventList(MainActivity main) {
		Object master = main.getSupportFragmentManager().findFragmentById(R.id.master_fragment_container);
		// Null while the screen on top is another fragment or has no view yet.
		return master instanceof ItineraryListFragment && ((ItineraryListFragment) master).getView() != null
				? ((ItineraryListFragment) master).getListView() : null;
	}

	/** Position of the list row showing that event, or -1. */
	private static int rowOf(MainActivity main, String summary) {
		ListView list = eventList(main);
		ListAdapter adapter = list == null ? null : list.getAdapter();
		for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
			Object item = adapter.getItem(i);
			// Rows that are not EventItem entries are skipped, so the returned position counts
			// them but never points at one.
			if (item instanceof ItineraryListAdapter.EventItem
					&& summary.equals(((ItineraryListAdapter.EventItem) item).getEvent().getSummary())) {
				return i;
			}
		}
		return -1;
	}

	private static void click(ListView list, int position) {
		// Passes a freshly built row view with the position as id, then idles so the resulting
		// navigation runs.
		list.performItemClick(list.getAdapter().getView(position, null, list), position, position);
		AppDriver.idle();
	}
}
