/*
 * Drives the message centre and notification taps end to end against a LocalServer that each test
 * starts fresh. setUp adds a user and stores its login, so the app starts signed in, and tearDown
 * stops the server. Each test seeds the server's store with events and messages, starts
 * MainActivity through AppDriver, and reaches screens through the left menu or a notification
 * intent. Helpers find screens by their back-stack tag, counting one only once its view exists,
 * and read the window's visible texts. When a test builds a second activity it reassigns main, so
 * every helper reads the current one.
 */
package com.selretec.travelloadv3.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;

import com.google.android.gcm.GCMRegistrar;
import com.selretec.travelload.GCMIntentService;
import com.selretec.travelload.R;
import com.selretec.travelloadv3.AppDriver;
import com.selretec.travelloadv3.Touch;
import com.selretec.travelloadv3.localserver.LocalServer;
import com.selretec.travelloadv3.localserver.ServerStore.Event;
import com.selretec.travelloadv3.localserver.ServerStore.Message;
import com.selretec.travelloadv3.menu.SlidingMenuFragment;
import com.selretec.travelloadv3.preference.PushManager;
import com.selretec.travelloadv3.preference.PushManager.ReminderType;

import uk.co.senab.actionbarpulltorefresh.library.PullToRefreshLayout;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The message jobs: the message centre from the left menu, and the app opened from
 * a notification that a push message showed.
 */
@RunWith(RobolectricTestRunner.class)
public class MessageJobsTest {

	/**
	 * The user whose events and messages the server holds and whose login the app starts with.
	 */
	private static final String USER = "anna@example.org";

	private LocalServer server;
	/**
	 * Reassigned when a notification test builds a new activity from an intent; all helpers read
	 * this field, so they follow the newest one.
	 */
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		server = AppDriver.startServer();
		server.addUser(USER, "secret");
		// The login is stored before any AppDriver.start, so the app starts as this user and not
		// as a new one.
		AppDriver.storeUser(USER, "secret");
	}

	@After
	public void tearDown() {
		AppDriver.stopServer(server);
	}

	/* ---------- message centre ---------- */

	@Test
	public void messageCentreListsRemindersAndMessagesThatOpenTheirEventOrTrip() {
		// day(1) and day(3) keep both events ahead of today whenever the test runs, with the
		// flight two days before the hotel.
		Event flight = flight(day(1), "LH 400");
		Event hotel = hotel(day(3));
		// The gate message names the flight's cid, so tapping it should open that flight's
		// details.
		server.store().addMessage(USER, 2, "Gate changed", "LH 400 now leaves from gate B20.", flight.cid);
		// The body is 40 copies of one sentence; it is checked later inside the expanded row, and
		// no cid is given.
		Message trip = server.store().addMessage(USER, 1, "Your Berlin trip", String.join(" ", Collections.nCopies(40, "Berlin awaits you.")), null);
		// Setting tid on the returned message ties it to the hotel's trip; opening it later must
		// show the hotel and not the flight.
		trip.tid = hotel.tid;
		main = AppDriver.start(AppDriver.launcherIntent());
		// Flight reminders are turned on after start but before the centre opens, and the reminder
		// row is then expected among the messages.
		PushManager.setReminderEnabled(ReminderType.FLIGHT, new ArrayList<Integer>(List.of(1440)));
		openMessages();

		// The reminder row, the gate message and the trip message must all show; the window's
		// texts form the failure message.
		assertTrue(texts().toString(), texts().containsAll(List.of(main.getString(R.string.msg_reminder), "Gate changed", "Your Berlin trip")));
		View tripRow = AppDriver.waitFor(() -> row("Your Berlin trip"));
		View content = tripRow.findViewById(R.id.content);
		// The row starts collapsed: its content stays GONE until the first tap on its head.
		assertEquals(View.GONE, content.getVisibility());
		tripRow.findViewById(R.id.head).performClick();
		assertEquals(View.VISIBLE, content.getVisibility());
		assertTrue(AppDriver.visibleTexts(content).contains(trip.msg));

		// A second tap on the head of the now expanded row opens the trip instead, which lists the
		// hotel but not the flight.
		tripRow.findViewById(R.id.head).performClick();
		AppDriver.waitFor(() -> fragment(MainActivity.STACK_MESSAGE_TRIP));
		assertTrue(texts().contains("Hotel Adlon"));
		assertFalse(texts().contains("LH 400"));
		back();

		// The gate message carries the flight's cid, so it opens that flight's details, recognised
		// by the FRA code.
		click("Gate changed");
		AppDriver.waitFor(() -> fragment(MainActivity.STACK_EVENT_DETAILS));
		assertTrue(texts().contains("FRA"));
		back();

		// The reminder row for the flight is found by its text and opens the same details.
		click("Flight to New York");
		AppDriver.waitFor(() -> fragment(MainActivity.STACK_EVENT_DETAILS));
		assertTrue(texts().contains("FRA"));
	}

	@Test
	public void reloadAndPullToRefreshFetchNewMessages() {
		main = AppDriver.start(AppDriver.launcherIntent());
		openMessages();
		// Added only after the centre has loaded, so it can show only after a new fetch: first
		// through the reload item, then through a pull.
		server.store().addMessage(USER, 1, "Welcome aboard", "Have a nice trip.", null);

		shadowOf(main).clickMenuItem(R.id.menu_reload);
		AppDriver.waitFor(() -> texts().contains("Welcome aboard"));

		server.store().addMessage(USER, 1, "Boarding soon", "Gate B20.", null);
		Touch.pull(main);
		AppDriver.waitFor(() -> texts().contains("Boarding soon"));
	}

	/** A message without event or trip shows an info; the empty reminder row opens the push settings. */
	@Test
	public void messageWithoutDataShowsInfoAndEmptyReminderOpensPushSettings() {
		// Added before start, with neither cid nor trip.
		server.store().addMessage(USER, 1, "Hello", "Nice to have you.", null);
		main = AppDriver.start(AppDriver.launcherIntent());
		openMessages();

		click("Hello");
		// Tapping a message with no data opens the no-data alert instead of a screen.
		assertEquals(main.getString(R.string.message_no_data), alert());
		((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("alert")).dismiss();
		// Idling runs the dismissal before the next tap.
		AppDriver.idle();

		// With no reminders enabled in this test, the reminder row shows the reminder_no_msg text,
		// and tapping it opens the fragment tagged push.
		click(main.getString(R.string.reminder_no_msg));
		AppDriver.waitFor(() -> fragment("push"));
	}

	/* ---------- opened from a notification ---------- */

	@Test
	public void pushMessageNotificationOpensTheReloadedFlightWithItsStatus() {
		// The hotel exists at start, but the flight is added only after the app has loaded, so
		// opening it from the notification needs a new fetch.
		hotel(day(3));
		main = AppDriver.start(AppDriver.launcherIntent());
		Event flight = flight(day(1), "LH 400");

		// The intent GCM would deliver, aimed at GCMIntentService and carrying the flight's cid
		// and the text to show.
		Intent push = new Intent(GCMRegistrar.INTENT_FROM_GCM_MESSAGE).setClass(app(), GCMIntentService.class)
				.putExtra(GCMIntentService.EXTRA_CID, flight.cid).putExtra(GCMIntentService.EXTRA_MESSAGE, "LH 400 is delayed.");
		// Creating the service and calling startCommand runs the push handling as if the intent
		// had arrived.
		Robolectric.buildService(GCMIntentService.class, push).create().startCommand(0, 1);
		// Waits until the notification manager holds at least one notification and takes the
		// first.
		Notification notification = AppDriver.waitFor(() -> {
			List<Notification> shown = shadowOf((NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
			return shown.isEmpty() ? null : shown.get(0);
		});
		assertEquals("LH 400 is delayed.", String.valueOf(shadowOf(notification).getContentText()));

		// The activity is built from the intent saved in the notification's content PendingIntent,
		// the one a tap on it would deliver.
		main = Robolectric.buildActivity(MainActivity.class, shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
		// Flight stats ends on top, with the event details beneath it on the back stack, and the
		// pushed text shows again in an alert.
		AppDriver.waitFor(() -> fragment(MainActivity.STACK_FLIGHT_STATS));
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag(MainActivity.STACK_EVENT_DETAILS));
		assertTrue(texts().toString(), texts().contains("FRA"));
		assertEquals("LH 400 is delayed.", alert());
	}

	/** An event already loaded opens without flight status; an unknown one falls back to the list. */
	@Test
	public void notificationForLoadedOrUnknownEvent() {
		Event flight = flight(day(1), "LH 400");
		main = AppDriver.start(AppDriver.launcherIntent());

		// The flight was known at start, so the notification opens only its details; idling before
		// the check gives a late flight-stats screen the chance to appear.
		main = Robolectric.buildActivity(MainActivity.class, notificationIntent(flight.cid)).setup().get();
		AppDriver.waitFor(() -> fragment(MainActivity.STACK_EVENT_DETAILS));
		AppDriver.idle();
		assertNull(main.getSupportFragmentManager().findFragmentByTag(MainActivity.STACK_FLIGHT_STATS));

		// A cid that no stored event has falls back to the trip list, which still shows the
		// flight, and no details screen opens.
		main = Robolectric.buildActivity(MainActivity.class, notificationIntent("T999/FLIGHT:1")).setup().get();
		AppDriver.waitFor(() -> main.getSupportFragmentManager().findFragmentById(R.id.master_fragment_container) instanceof ItineraryListFragment
				&& texts().contains("LH 400"));
		assertNull(main.getSupportFragmentManager().findFragmentByTag(MainActivity.STACK_EVENT_DETAILS));
	}

	/* ---------- helpers ---------- */

	private static String day(int plus) {
		// LocalDate.toString gives ISO year-month-day; the event helpers append a time to it, e.g.
		// day(1) + " 10:05".
		return LocalDate.now().plusDays(plus).toString();
	}

	/**
	 * Builds a flight from Frankfurt to New York, 10:05 to 12:50 on the given day. Its airport
	 * detail fields carry coordinates and ids, and FRA is the text the details checks look for.
	 */
	private Event flight(String day, String name) {
		Event e = server.addEvent(USER, "FLIGHT", name, day + " 10:05", day + " 12:50");
		e.dlo = "Frankfurt am Main";
		e.alo = "New York";
		e.dac = "FRA";
		e.aac = "JFK";
		e.field("flight", "DETAIL", 0, "Flight", name);
		e.field("departure.airport", "DETAIL", 1, "departure", "Frankfurt International (FRA)").at(50.0379, 8.5622).aid = "FRA";
		e.field("arrival.airport", "DETAIL", 1, "arrival", "New York John F. Kennedy (JFK)").at(40.6413, -73.7781).aid = "JFK";
		return e;
	}

	/**
	 * A Berlin hotel from 15:00 to 23:00 with an address field placed at coordinates; its name is
	 * what the trip screen must show.
	 */
	private Event hotel(String day) {
		Event e = server.addEvent(USER, "HOTEL", "Hotel Adlon", day + " 15:00", day + " 23:00");
		e.dlo = e.alo = "Berlin";
		e.field("address", "DETAIL", 1, "Address", "Unter den Linden 77, 10117 Berlin").at(52.5163, 13.3806);
		return e;
	}

	private static Intent notificationIntent(String cid) {
		// The intent a notification tap would start, with only the cid extra, for events the app
		// either already holds or never had.
		return new Intent(app(), MainActivity.class).putExtra(MainActivity.ARG_CID, cid);
	}

	/** Opens the message centre from the left menu and waits for the server's messages. */
	private void openMessages() {
		// The menu is shown first, and the row is found by its menu id rather than a fixed
		// position.
		main.showMenu();
		SlidingMenuFragment nav = (SlidingMenuFragment) main.getFragmentManager().findFragmentById(R.id.menu_frame);
		int pos = nav.getMenuItemPosition(R.id.menu_message);
		nav.getListView().performItemClick(null, pos, pos);
		AppDriver.waitFor(() -> fragment(MainActivity.STACK_MESSAGES));
		// Waiting for the server to log a /messages request and then for the pull-to-refresh
		// spinner to stop means the fetch has ended and the list holds its result.
		AppDriver.waitFor(() -> server.store().requests().stream().anyMatch(r -> r.contains("/messages")));
		AppDriver.waitFor(() -> !((PullToRefreshLayout) main.findViewById(R.id.ptr_layout)).isRefreshing());
		AppDriver.idle();
	}

	/** The shown message-centre row holding that text, or null. */
	private View row(String text) {
		// Only children currently laid out are searched, so a row scrolled out of view is not
		// found; returning null lets waitFor retry.
		ListView list = ((MessageListFragment) fragment(MainActivity.STACK_MESSAGES)).getListView();
		for (int i = 0; i < list.getChildCount(); i++) {
			// Matching is by substring, so a title is enough to find a row.
			if (AppDriver.visibleTexts(list.getChildAt(i)).stream().anyMatch(t -> t.contains(text))) {
				return list.getChildAt(i);
			}
		}
		return null;
	}

	private void click(String text) {
		// Waits for the centre and the row together, since after back() the list is laid out
		// again.
		View row = AppDriver.waitFor(() -> fragment(MainActivity.STACK_MESSAGES) != null ? row(text) : null);
		ListView list = (ListView) row.getParent();
		// The adapter position comes from the list itself and need not equal the row's child index
		// once the list has scrolled.
		int pos = list.getPositionForView(row);
		list.performItemClick(row, pos, pos);
		AppDriver.idle();
	}

	private void back() {
		// popBackStackImmediate runs the pop at once, and idling then lets the screen below finish
		// showing.
		main.getSupportFragmentManager().popBackStackImmediate();
		AppDriver.idle();
	}

	private Fragment fragment(String tag) {
		Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
		// A fragment counts only once its view exists, so waiting on it waits for the screen and
		// not just for the transaction.
		return f != null && f.getView() != null ? f : null;
	}

	private List<String> texts() {
		return AppDriver.visibleTexts(main.getWindow().getDecorView());
	}

	/** The message of the shown alert fragment, or null. */
	private String alert() {
		// Idling first lets a pending dialog show before it is read.
		AppDriver.idle();
		DialogFragment f = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("alert");
		// Gives null for a missing fragment or for a dialog that was dismissed or never shown.
		if (f == null || f.getDialog() == null || !f.getDialog().isShowing()) {
			return null;
		}
		return String.valueOf(shadowOf((AlertDialog) f.getDialog()).getMessage());
	}

	private static Context app() {
		return RuntimeEnvironment.getApplication();
	}
}
