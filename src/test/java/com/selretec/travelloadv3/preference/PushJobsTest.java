/*
 * Exercises the push and reminder screens end to end against a local test server. Each test starts
 * the server with one user, drives the app through the account menu entry to the profile and then
 * its push row, and clicks the way a person would. It then checks two things: what the server
 * stored in that user's record, and what the app shows. Robolectric only records started services,
 * so the tests run the push registration service and the notification service themselves, then
 * idle the main looper before they read the views.
 */
package com.selretec.travelloadv3.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Switch;
import android.widget.TextView;

import com.selretec.travelload.GCMIntentService;
import com.selretec.travelload.NotificationService;
import com.selretec.travelload.R;
import com.selretec.travelloadv3.AppDriver;
import com.selretec.travelloadv3.activity.MainActivity;
import com.selretec.travelloadv3.event.Reminder;
import com.selretec.travelloadv3.localserver.LocalServer;
import com.selretec.travelloadv3.localserver.ServerStore;
import com.selretec.travelloadv3.localserver.ServerStore.Event;
import com.selretec.travelloadv3.menu.SlidingMenuFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;

/**
 * The push and reminder jobs: push settings, local reminders and push e-mail
 * recipients, reached from the left menu's account row and the profile's push row.
 */
@RunWith(RobolectricTestRunner.class)
public class PushJobsTest {

	/**
	 * The account that setUp creates on the server and that openPushSettings(true) stores as the
	 * app's logged-in user.
	 */
	private static final String USER = "anna@example.org";

	private LocalServer server;
	/**
	 * The server-side record for USER. Tests set premiumUntil on it before opening the app and
	 * read pushRegistrations and pushEmails from it afterwards.
	 */
	private ServerStore.User user;
	/**
	 * Set by openPushSettings. The helpers view, alert and dismissAlert read it, so they only work
	 * after that call.
	 */
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		server = AppDriver.startServer();
		user = server.addUser(USER, "secret");
	}

	@After
	public void tearDown() {
		AppDriver.stopServer(server);
	}

	/* ---------- push settings ---------- */

	@Test
	public void pushSwitchRegistersWithTheChosenFlagsAndUnregisters() {
		// A premium date one year ahead passes the premium check that pushAndPushEmailNeedPremium
		// relies on failing.
		user.premiumUntil = LocalDate.now().plusYears(1).toString();
		View push = openPushSettings();
		Switch pushSwitch = (Switch) push.findViewById(R.id.push_switch);

		// Turning the switch on opens a dialog of push options. Two options are ticked before
		// confirming.
		pushSwitch.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.push_gate_change).performClick();
		dialog.findViewById(R.id.push_trip_change).performClick();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// Registration only reaches the server once the started GCMIntentService actually runs.
		runStartedService(GCMIntentService.class);

		// Waits for both sides: the server's registration map and the app's own push flag.
		AppDriver.waitFor(() -> !user.pushRegistrations.isEmpty() && PushManager.isPushEnabled());
		// Exactly one registration is expected, with flags 2 | 16 (that is, 18) from the two
		// ticked options.
		assertEquals(Collections.singletonList(2 | 16), List.copyOf(user.pushRegistrations.values()));
		// Idles so the switch and description are refreshed from the new state before they are
		// read.
		AppDriver.idle();
		assertTrue(pushSwitch.isChecked());
		assertTrue(text(push, R.id.push_description), text(push, R.id.push_description).contains("gate changes"));

		// Turning the switch off also goes through the service. It must leave the server map empty
		// and the local flags at 0.
		pushSwitch.performClick();
		runStartedService(GCMIntentService.class);
		AppDriver.waitFor(() -> user.pushRegistrations.isEmpty() && PushManager.getPushFlags() == 0);
		AppDriver.idle();
		assertFalse(pushSwitch.isChecked());
		assertEquals(main.getString(R.string.push_off), text(push, R.id.push_description));
	}

	/** Without premium neither push nor the push e-mail screen is offered. */
	@Test
	public void pushAndPushEmailNeedPremium() {
		View push = openPushSettings();
		Switch pushSwitch = (Switch) push.findViewById(R.id.push_switch);

		// Without a premium date the confirmed dialog ends in the premium-only alert. The switch
		// stays off, and GCMIntentService is never started.
		pushSwitch.performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		dialog.findViewById(R.id.push_time_change).performClick();
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(main.getString(R.string.http_err_premiumonly), alert());
		assertFalse(pushSwitch.isChecked());
		assertTrue(shadowOf(app()).getAllStartedServices().stream().noneMatch(i -> i.getComponent().getClassName().equals(GCMIntentService.class.getName())));
		// Closes the first alert, so the next alert() call can only see the one raised by the push
		// e-mail row.
		dismissAlert();

		push.findViewById(R.id.push_email).performClick();
		assertEquals(main.getString(R.string.http_err_premiumonly), alert());
		assertNull(main.getSupportFragmentManager().findFragmentByTag("push_email"));
	}

	@Test
	public void virtualUserGetsLoginInfoInsteadOfReminders() {
		// Passing false stores no credentials, so the app starts as a virtual user.
		View push = openPushSettings(false);

		push.findViewById(R.id.reminder_flight).performClick();
		assertEquals(main.getString(R.string.http_err_loginonly), alert());
		// No reminder dialog is shown, only the login-only alert.
		assertNull(main.getSupportFragmentManager().findFragmentByTag("dialog"));
	}

	/* ---------- local reminders ---------- */

	@Test
	public void flightReminderIsStoredAndFiredAsNotification() {
		// One flight 20 minutes ahead and one 3 days ahead. Only the first is close enough for the
		// notification checked below.
		Event soon = flight(LocalDateTime.now().plusMinutes(20), "LH 400");
		Event later = flight(LocalDateTime.now().plusDays(3), "LH 402");
		View push = openPushSettings();

		push.findViewById(R.id.reminder_flight).performClick();
		DialogFragment reminder = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog");
		((Switch) reminder.getDialog().findViewById(R.id.switch1)).performClick();
		reminder.getDialog().dismiss();
		AppDriver.idle();
		// The row text must equal push_on formatted with 1.
		assertEquals(main.getString(R.string.push_on, 1), text(push, R.id.reminder_flight_on));
		List<Reminder> reminders = Reminder.getAllReminders();
		// One reminder per flight. The list returns the sooner flight first, so index 0 is soon
		// and index 1 is later.
		assertEquals(2, reminders.size());
		assertEquals(soon.cid, reminders.get(0).getCid());

		// Leaves the push screen before NotificationService is run.
		main.getSupportFragmentManager().popBackStackImmediate();
		AppDriver.idle();
		runStartedService(NotificationService.class);

		NotificationManager manager = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> shown = shadowOf(manager).getAllNotifications();
		// Only the flight 20 minutes out yields a notification, with LH 400 in the
		// push_30Minutes_alert text.
		assertEquals(1, shown.size());
		assertEquals(main.getString(R.string.push_30Minutes_alert, "LH 400"), shadowOf(shown.get(0)).getContentText());
		ShadowAlarmManager.ScheduledAlarm next = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE))
				.getNextScheduledAlarm();
		// The next alarm is scheduled for the later flight's reminder fire date.
		assertEquals(reminders.get(1).getFireDate().getTime(), next.getTriggerAtMs());
		assertEquals(later.cid, reminders.get(1).getCid());
	}

	/* ---------- push e-mail recipients ---------- */

	@Test
	public void pushEmailRecipientsAreAddedSelectedAndRemoved() {
		user.premiumUntil = LocalDate.now().plusYears(1).toString();
		View push = openPushSettings();
		push.findViewById(R.id.push_email).performClick();
		// view returns null until the push_email fragment is resumed, so this waits for the screen
		// to be shown.
		View mail = AppDriver.waitFor(() -> view("push_email"));

		addRecipient(mail, "bob@example.org");
		// Recipient rows are tagged with their address, so the row can be found by address.
		View row = AppDriver.waitFor(() -> mail.findViewWithTag("bob@example.org"));
		assertEquals(List.of("bob@example.org"), user.pushEmails);

		// Ticking the selected-flights box must set the server flag and reveal the sub text.
		mail.findViewById(R.id.push_email_selected_check).performClick();
		AppDriver.waitFor(() -> mail.findViewById(R.id.push_email_selected_sub).getVisibility() == View.VISIBLE);
		assertTrue(user.pushSelectedFlightsOnly);

		// Tapping a row asks for confirmation. The positive button removes the recipient on the
		// server and its row in the list.
		row.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.waitFor(() -> mail.findViewWithTag("bob@example.org") == null);
		assertTrue(user.pushEmails.isEmpty());
	}

	@Test
	public void invalidRecipientIsRefusedByTheServer() {
		user.premiumUntil = LocalDate.now().plusYears(1).toString();
		View push = openPushSettings();
		push.findViewById(R.id.push_email).performClick();
		View mail = AppDriver.waitFor(() -> view("push_email"));

		// An address without an at sign is sent anyway. The server refuses it, which shows up only
		// as the push_email_add_err toast.
		addRecipient(mail, "bob-at-example");
		AppDriver.waitFor(() -> main.getString(R.string.push_email_add_err).equals(ShadowToast.getTextOfLatestToast()));
		assertTrue(user.pushEmails.isEmpty());
		assertNull(mail.findViewWithTag("bob-at-example"));
	}

	/* ---------- helpers ---------- */

	private Event flight(LocalDateTime dep, String name) {
		DateTimeFormatter f = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm");
		// Arrival is set 8 hours after departure. Both times use the server's yyyy-MM-dd HH:mm
		// format.
		Event e = server.addEvent(USER, "FLIGHT", name, dep.format(f), dep.plusHours(8).format(f));
		e.dlo = "Frankfurt am Main";
		e.alo = "New York";
		e.dac = "FRA";
		e.aac = "JFK";
		return e;
	}

	private View openPushSettings() {
		return openPushSettings(true);
	}

	/** Starts the app (logged in as USER or as a new virtual user) and opens the push settings from the profile's push row. */
	private View openPushSettings(boolean loggedIn) {
		// Credentials are stored before the app starts, so it comes up logged in.
		if (loggedIn) {
			AppDriver.storeUser(USER, "secret");
		}
		main = AppDriver.start(AppDriver.launcherIntent());
		main.showMenu();
		// The sliding menu sits in the platform fragment manager, not the support one that the
		// screens use.
		SlidingMenuFragment nav = (SlidingMenuFragment) main.getFragmentManager().findFragmentById(R.id.menu_frame);
		ListView list = nav.getListView();
		int pos = nav.getMenuItemPosition(R.id.menu_account);
		// position and id are both pos, and no row view is passed.
		list.performItemClick(null, pos, pos);
		// Each waitFor returns only once the target fragment is resumed.
		View profile = AppDriver.waitFor(() -> view(MainActivity.STACK_PROFIL));
		profile.findViewById(R.id.profil_push).performClick();
		return AppDriver.waitFor(() -> view("push"));
	}

	private void addRecipient(View mail, String address) {
		mail.findViewById(R.id.push_email_add).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(address);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	/**
	 * Runs the last started service of that class, as the host would (Robolectric only records
	 * startService), and for an IntentService waits until its worker has handled the intent.
	 */
	private static void runStartedService(Class<? extends Service> type) {
		Intent intent = AppDriver.waitFor(() -> {
			// Drains the recorded started services and returns the first one of the wanted class.
			// Earlier entries of other classes are consumed and skipped.
			for (Intent i = shadowOf(app()).getNextStartedService(); i != null; i = shadowOf(app()).getNextStartedService()) {
				if (i.getComponent() != null && type.getName().equals(i.getComponent().getClassName())) {
					return i;
				}
			}
			return null;
		});
		// Builds and starts a fresh instance with that intent, using flags 0 and startId 1. Idling
		// afterwards lets its work and any posted UI updates finish.
		Robolectric.buildService(type, intent).create().startCommand(0, 1);
		AppDriver.idle();
	}

	private static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	private View view(String tag) {
		Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
		// A fragment that exists but is not yet resumed also yields null. This keeps waitFor
		// polling until the screen is really shown.
		return f != null && f.isResumed() ? f.getView() : null;
	}

	private static String text(View root, int id) {
		return ((TextView) root.findViewById(id)).getText().toString();
	}

	/** The message of the shown alert fragment, or null. */
	private String alert() {
		// Idles first, so a pending fragment transaction that would show the alert has run before
		// the lookup.
		AppDriver.idle();
		DialogFragment f = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("alert");
		// A missing fragment, a missing dialog, or one already closed all count as no alert.
		if (f == null || f.getDialog() == null || !f.getDialog().isShowing()) {
			return null;
		}
		return shadowOf((AlertDialog) f.getDialog()).getMessage().toString();
	}

	private void dismissAlert() {
		((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("alert")).dismiss();
		AppDriver.idle();
	}
}
