/*
 * Drives the running app through its account jobs, the way a user would reach them from the left
 * menu. Each test has a LocalServer with one user and one hotel event. The test launches
 * MainActivity, moves through the menu and the profile, and checks both the screens and the
 * server's store of users, events, mails and requests. Work done off the main thread is awaited
 * through AppDriver.waitFor and idle. Screens are found by fragment tag, and only once resumed.
 * Without a stored user the app starts with a virtual one; tests that need a logged-in start call
 * storeUser before start.
 */
package com.selretec.travelloadv3.preference;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.SystemClock;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.AppDriver;
import com.selretec.travelloadv3.activity.MainActivity;
import com.selretec.travelloadv3.host.DeviceProvider;
import com.selretec.travelloadv3.localserver.LocalServer;
import com.selretec.travelloadv3.menu.SlidingMenuFragment;
import com.selretec.travelloadv3.menu.items.Item;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.utils.Config;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.text.DateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

/** The account jobs, each reached from the left menu of the started app. */
@RunWith(RobolectricTestRunner.class)
public class AccountJobsTest {

	private static final String USER = "anna@example.org";

	private LocalServer server;
	private MainActivity main;

	@Before
	public void setUp() throws Exception {
		server = AppDriver.startServer();
		server.addUser(USER, "secret");
		server.addEvent(USER, "HOTEL", "Hotel Adlon", "2030-05-01 15:00", "2030-05-03 11:00");
	}

	@After
	public void tearDown() {
		// Static flag that a test can change; it is reset so the next test does not inherit it.
		Config.TESTSERVER = false;
		AppDriver.stopServer(server);
	}

	/* ---------- log in ---------- */

	@Test
	public void loginFromAccountRowLoadsTheUsersTrips() {
		// No user is stored, so the app starts as a virtual user; the login from the profile's
		// account switch replaces that user.
		main = AppDriver.start(AppDriver.launcherIntent());
		AlertDialog dialog = loginDialog(USER, "secret");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		// Polls until the trip fetched for the new account is on screen.
		AppDriver.waitFor(() -> shown("Hotel Adlon"));
		assertFalse(User.getInstance().isVirtualUser());
		assertEquals(USER, User.getInstance().getEmailOrVuid());
		main.showMenu();
		AppDriver.idle();
		// The menu's first visible text is the account row, which now shows the logged-in email.
		assertEquals(USER, AppDriver.visibleTexts(main.getFragmentManager().findFragmentById(R.id.menu_frame).getView()).get(0));
		main.showContent();
		// Later requests of the new user reach the same server.
		server.addEvent(USER, "EVENT", "Museum tour", "2030-05-02 10:00", "2030-05-02 12:00");
		// The refresh must reach the same server again, now as the new user.
		pullToRefresh();
		AppDriver.waitFor(() -> shown("Museum tour"));
	}

	@Test
	public void storedUserWithoutPasswordIsDroppedSoTheNextStartMakesAVirtualUser() {
		AppDriver.storeUser(USER, "secret");
		// Removing only the password leaves a stored email without a password.
		User.getPrefs().edit().remove("TL.pwd").commit();
		try {
			User.getInstance();
			fail("a stored user without password can't be loaded");
		} catch (RuntimeException expected) {
			// the app stops; the account data is gone for the next start
		}
		// The next start finds no usable account and creates a virtual user.
		main = AppDriver.start(AppDriver.launcherIntent());
		assertTrue(User.getInstance().isVirtualUser());
	}

	@Test
	public void loginRefusesEmptyMalformedAndWrongInput() {
		main = AppDriver.start(AppDriver.launcherIntent());
		// Remembered so the last checks can show that a failed login leaves the virtual user as it
		// was.
		String vuid = User.getInstance().getEmailOrVuid();
		AlertDialog dialog = loginDialog("", "secret");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		// An empty email keeps the dialog open without raising an alert.
		assertTrue(dialog.isShowing());

		// The same open dialog is filled again, so all attempts run in one dialog.
		fill(dialog, "anna-at-example.org", "secret");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(main.getString(R.string.http_err_mail), AppDriver.waitFor(this::alert));

		// Each alert must be dismissed; otherwise the next waitFor would return at once with the
		// old message.
		dismissAlert();
		fill(dialog, USER, "wrong");
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		assertEquals(main.getString(R.string.login_err_access), AppDriver.waitFor(this::alert));
		// A wrong password leaves the user virtual, with the same id.
		assertTrue(User.getInstance().isVirtualUser());
		assertEquals(vuid, User.getInstance().getEmailOrVuid());
	}

	@Test
	public void virtualUsersTripsAreMergedOnLogin() {
		// The virtual user gets its own event on the server, so the login has trips to merge.
		String vuid = storeVirtualUser();
		server.addEvent(vuid, "EVENT", "Museum tour", "2030-05-02 10:00", "2030-05-02 12:00");
		main = AppDriver.start(AppDriver.launcherIntent());
		AppDriver.waitFor(() -> shown("Museum tour"));

		loginDialog(USER, "secret").getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		// The login finds trips under the virtual user and asks whether to merge them.
		AlertDialog merge = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(main.getString(R.string.login_merge), shadowOf(merge).getMessage().toString());
		merge.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

		AppDriver.waitFor(() -> shown("Hotel Adlon") && shown("Museum tour"));
		// Merging deletes the virtual user on the server and moves its event to the account, which
		// then has two: the hotel and the tour.
		assertNull(server.store().user(vuid));
		assertEquals(2, server.store().user(USER).events.size());
	}

	/* ---------- forgot password ---------- */

	@Test
	public void forgotPasswordMailsThePassword() {
		main = AppDriver.start(AppDriver.launcherIntent());
		forgotPassword(USER);
		assertEquals(main.getString(R.string.profil_pwd_sent), AppDriver.waitFor(this::alert));
		// Each stored mail is an array whose first element is the recipient.
		assertEquals(USER, server.store().mails().get(0)[0]);
	}

	@Test
	public void forgotPasswordReportsUnknownAndUndeliverableAddresses() {
		// A known user with a .invalid address; the test expects the server to report the mail as
		// not sent and to store no mail.
		server.addUser("bob@example.invalid", "pw");
		main = AppDriver.start(AppDriver.launcherIntent());
		forgotPassword("nobody@example.org");
		assertEquals(main.getString(R.string.profile_pwd_nouser), AppDriver.waitFor(this::alert));
		dismissAlert();
		// Backs out of the screen the first attempt left open before the second attempt opens the
		// profile again.
		main.getSupportFragmentManager().popBackStackImmediate();

		forgotPassword("bob@example.invalid");
		assertEquals(main.getString(R.string.profile_pwd_msgnotsend), AppDriver.waitFor(this::alert));
		assertTrue(server.store().mails().isEmpty());
	}

	/* ---------- register ---------- */

	@Test
	public void registerCreatesTheAccountAndPrefillsTheLogin() {
		main = AppDriver.start(AppDriver.launcherIntent());
		View form = openRegister();
		((EditText) form.findViewById(R.id.email)).setText("neu@example.org");
		form.findViewById(R.id.register).performClick();

		assertEquals(main.getString(R.string.register_valid_text), AppDriver.waitFor(this::alert));
		assertNotNull(server.store().user("neu@example.org"));
		assertEquals("neu@example.org", server.store().mails().get(0)[0]);
		dismissAlert();
		main.getSupportFragmentManager().popBackStackImmediate();
		// Null skips filling, so the field shows what the app prefilled after registering.
		AlertDialog dialog = loginDialog(null, null);
		assertEquals("neu@example.org", ((EditText) dialog.findViewById(R.id.login_email)).getText().toString());
	}

	@Test
	public void registerRefusesEmptyMalformedAndTakenAddresses() {
		main = AppDriver.start(AppDriver.launcherIntent());
		View form = openRegister();
		// The user count is saved so the taken-address attempt can be shown to add no account.
		int users = server.store().users().size();
		form.findViewById(R.id.register).performClick();
		// idle runs any posted work first; an empty email then still shows no alert.
		AppDriver.idle();
		assertNull(alert());

		((EditText) form.findViewById(R.id.email)).setText("neu-example.org");
		form.findViewById(R.id.register).performClick();
		assertEquals(main.getString(R.string.http_err_mail), AppDriver.waitFor(this::alert));
		dismissAlert();

		((EditText) form.findViewById(R.id.email)).setText(USER);
		form.findViewById(R.id.register).performClick();
		assertEquals(main.getString(R.string.register_err_exists), AppDriver.waitFor(this::alert));
		assertEquals(users, server.store().users().size());
	}

	/* ---------- profile ---------- */

	@Test
	public void profileShowsTheAccountAndOpensPremiumAndPush() {
		// The premium end is set relative to today, so it stays in the future whenever the test
		// runs.
		server.store().user(USER).premiumUntil = LocalDate.now().plusDays(30).toString();
		AppDriver.storeUser(USER, "secret");
		main = AppDriver.start(AppDriver.launcherIntent());
		AppDriver.waitFor(() -> shown("Hotel Adlon"));
		View profile = openProfile();

		List<String> texts = AppDriver.visibleTexts(profile);
		assertTrue(texts.toString(), texts.contains(USER));
		// The password is never shown, only the mask.
		assertTrue(texts.contains("*****"));
		// The expected text formats the premium end as a long date in the default locale.
		String until = DateFormat.getDateInstance(DateFormat.LONG).format(User.getInstance().getPremiumUntilDate());
		assertTrue(texts.contains(main.getString(R.string.iap_status_active, until)));
		assertTrue(texts.contains(main.getString(R.string.out)));

		profile.findViewById(R.id.premium).performClick();
		// The premium row opens the premium screen, and the push row of the profile, found again
		// after the pop, opens the push screen.
		assertNotNull(AppDriver.waitFor(() -> view(MainActivity.STACK_PREMIUM)));
		main.getSupportFragmentManager().popBackStackImmediate();
		view(MainActivity.STACK_PROFIL).findViewById(R.id.profil_push).performClick();
		assertNotNull(AppDriver.waitFor(() -> view("push")));
	}

	/* ---------- calendar sync ---------- */

	@Test
	public void calendarSyncWritesAndRemovesTheTripsEvents() {
		// Installs the test calendar provider and adds one calendar for the account before the app
		// starts.
		DeviceProvider calendar = DeviceProvider.install();
		calendar.calendar(1, USER, "Anna", 3355443);
		AppDriver.storeUser(USER, "secret");
		main = AppDriver.start(AppDriver.launcherIntent());
		AppDriver.waitFor(() -> shown("Hotel Adlon"));
		View profile = openProfile();

		profile.findViewById(R.id.profil_export).performClick();
		// The first tap on the export row turns sync on and writes the trip's events to the
		// calendar.
		assertTrue(((CheckBox) profile.findViewById(R.id.checkBox_export)).isChecked());
		assertTrue(User.getInstance().isSyncCal());
		List<String> titles = calendar.titles();
		assertFalse(titles.isEmpty());
		// The calendar must hold events, and all their titles must be the hotel event's title; the
		// set comparison ignores repeats.
		assertTrue(titles.toString(), new HashSet<String>(titles).equals(new HashSet<String>(Arrays.asList("Hotel Adlon"))));

		// The second tap turns sync off and removes the written events again.
		profile.findViewById(R.id.profil_export).performClick();
		assertFalse(User.getInstance().isSyncCal());
		assertTrue(calendar.titles().isEmpty());
	}

	/* ---------- assistants ---------- */

	@Test
	public void inviteAndRemoveAnAssistant() {
		View screen = openAssistants();
		invite("bob@example.org");
		// Success is reported by a toast, not by an alert.
		assertEquals(main.getString(R.string.assistance_invite_success), ShadowToast.getTextOfLatestToast());
		// The row appears once the list reloads, marked as invited, and the server now lists the
		// assistant.
		View row = AppDriver.waitFor(() -> row(screen, "bob@example.org"));
		assertTrue(AppDriver.visibleTexts(row).contains(main.getString(R.string.assistance_invited)));
		assertTrue(server.store().user(USER).assistants.containsKey("bob@example.org"));

		row.performClick();
		// Tapping the row asks for confirmation; the positive button removes the assistant on the
		// server, and the row disappears.
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.waitFor(() -> row(screen, "bob@example.org") == null);
		assertTrue(server.store().user(USER).assistants.isEmpty());
	}

	@Test
	public void inviteRefusesMalformedAndRepeatedAddresses() {
		// The server already has this assistant, so the second invite meets the repeat case.
		server.store().user(USER).assistants.put("bob@example.org", false);
		openAssistants();
		invite("bob-example.org");
		assertEquals(main.getString(R.string.http_err_mail), AppDriver.waitFor(this::alert));
		dismissAlert();

		invite("bob@example.org");
		assertEquals(main.getString(R.string.assistance_invite_already_done), AppDriver.waitFor(this::alert));
	}

	/* ---------- hotel-banner blacklist ---------- */

	@Test
	public void hotelBannerBlacklistListsAndRemovesCities() throws IOException {
		AppDriver.storeUser(USER, "secret");
		// The blacklist is written straight into the user preferences before start, under the key
		// the app reads.
		User.getPrefs().edit().putStringSet("TL.banner_blacklist", new HashSet<String>(Arrays.asList("Paris", "Rome"))).commit();
		main = AppDriver.start(AppDriver.launcherIntent());
		openProfile().findViewById(R.id.profil_hotelbanner).performClick();
		View screen = AppDriver.waitFor(() -> view("hotelbanner_blacklist"));
		View paris = AppDriver.waitFor(() -> row(screen, "Paris"));
		assertNotNull(row(screen, "Rome"));

		paris.performClick();
		ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.waitFor(() -> row(screen, "Paris") == null);
		assertNotNull(row(screen, "Rome"));
		assertEquals(new HashSet<String>(Arrays.asList("Rome")), User.getInstance().getBannerBlacklist());
		// Reads the preference file from disk to show that the removal was committed, not only
		// changed in memory.
		assertFalse(Files.readString(new File(main.getDataDir(), "shared_prefs/user.xml").toPath()).contains("Paris"));
	}

	/* ---------- server switch ---------- */

	@Test
	public void serverSwitchChangesTheBackend() {
		AppDriver.storeUser(USER, "secret");
		main = AppDriver.start(AppDriver.launcherIntent());
		AppDriver.waitFor(() -> shown("Hotel Adlon"));
		View profile = openProfile();
		EditText url = (EditText) profile.findViewById(R.id.server_url);
		// While the app talks to the local server, the field shows that server's base URL.
		assertEquals(server.baseUrl(), url.getText().toString());

		// The live row toggles between the two built-in addresses: unchecked shows TEST_SERVER and
		// checked shows LIVE_SERVER.
		profile.findViewById(R.id.live_container).performClick();
		assertFalse(((CheckBox) profile.findViewById(R.id.live_checkbox)).isChecked());
		assertEquals(Config.TEST_SERVER, url.getText().toString());
		profile.findViewById(R.id.live_container).performClick();
		assertTrue(((CheckBox) profile.findViewById(R.id.live_checkbox)).isChecked());
		assertEquals(Config.LIVE_SERVER, url.getText().toString());

		// A typed address is stored when the field loses focus; the trips then come from there.
		url.requestFocus();
		url.setText(server.baseUrl());
		url.clearFocus();
		// Focus is given to another view so the URL field has lost it before the stored preference
		// is read.
		profile.findViewById(R.id.live_container).requestFocus();
		assertEquals(server.baseUrl(), User.getPreference(User.PREF_SERVER, null));
		server.addEvent(USER, "EVENT", "Museum tour", "2030-05-02 10:00", "2030-05-02 12:00");
		// Back on the calendar, a refresh must fetch from the typed address, where the new event
		// exists.
		clickNav(R.id.menu_calendar);
		pullToRefresh();
		AppDriver.waitFor(() -> shown("Museum tour"));
	}

	/* ---------- terms and privacy ---------- */

	@Test
	public void termsAndPrivacyAreFetchedOnceAndShown() {
		main = AppDriver.start(AppDriver.launcherIntent());
		clickNav(R.id.menu_agb);
		View terms = AppDriver.waitFor(() -> view(MainActivity.STACK_TERMS));
		// Terms are served by the local server, whose text starts with "Terms of use".
		assertTrue(((TextView) terms.findViewById(R.id.text)).getText().toString().startsWith("Terms of use"));

		clickNav(R.id.menu_more);
		ListView more = AppDriver.waitFor(() -> view(MainActivity.STACK_MORE)).findViewById(android.R.id.list);
		// In the more list, position 6 opens privacy and position 5 opens terms, as the waits that
		// follow confirm.
		more.performItemClick(null, 6, 6);
		View privacy = AppDriver.waitFor(() -> view(MainActivity.STACK_PRIVACY));
		assertTrue(((TextView) privacy.findViewById(R.id.text)).getText().toString().startsWith("Privacy"));
		main.getSupportFragmentManager().popBackStackImmediate();
		more.performItemClick(null, 5, 5);
		AppDriver.waitFor(() -> view(MainActivity.STACK_TERMS));

		// Terms were opened twice but requested once, so the second opening is served without a
		// request.
		assertEquals(1, requests("/mti/terms"));
		assertEquals(1, requests("/mti/privacy"));
	}

	/* ---------- demo mode ---------- */

	@Test
	public void demoModeShowsTheSampleTripAndBlocksChanges() {
		String vuid = storeVirtualUser();
		server.addEvent(vuid, "EVENT", "Museum tour", "2030-05-02 10:00", "2030-05-02 12:00");
		main = AppDriver.start(AppDriver.launcherIntent());
		AppDriver.waitFor(() -> shown("Museum tour"));
		// Without demo mode a virtual user is asked to log in before inviting an assistant.
		openProfile().findViewById(R.id.profil_invite).performClick();
		// The alert must be dismissed before the menu is used again.
		assertEquals(main.getString(R.string.http_err_loginonly), AppDriver.waitFor(this::alert));
		dismissAlert();

		clickNav(R.id.menu_demo);
		// The demo row swaps the user's trips for a sample trip and sets the title to the demo
		// label.
		AppDriver.waitFor(() -> !shown("Museum tour") && main.getString(R.string.menu_demo).equals(title()));
		assertTrue(sums().contains("Hotel Mainufer"));
		MenuItem hotel = shadowOf(main).getOptionsMenu().findItem(R.id.menu_hotel);
		// The hotel search option is refused with the demo toast and pushes no screen.
		main.onOptionsItemSelected(hotel);
		assertEquals(main.getString(R.string.demo_message), ShadowToast.getTextOfLatestToast());
		assertNull(view(MainActivity.STACK_HOTEL_SEARCH));
		View profile = openProfile();
		// In demo mode the profile hides the hotel-banner row.
		assertFalse(profile.findViewById(R.id.profil_hotelbanner).isShown());
		// Reset so that the following check cannot match the earlier toast.
		ShadowToast.reset();
		profile.findViewById(R.id.profil_invite).performClick();
		assertEquals(main.getString(R.string.demo_message), ShadowToast.getTextOfLatestToast());

		clickNav(R.id.menu_demo);
		// A second tap on the demo row brings back the user's own trip and the logo in place of
		// the title.
		AppDriver.waitFor(() -> shown("Museum tour") && title() == null);
		assertFalse(sums().contains("Hotel Mainufer"));
	}

	/* ---------- helpers ---------- */

	/** A virtual user of the server, stored as the app's user who has seen the help screen. */
	private String storeVirtualUser() {
		String vuid = server.store().addVirtualUser().id;
		// Written straight into the user preferences that the app reads at start, so no login
		// runs.
		User.getPrefs().edit().putString("TL.email", vuid).putBoolean("TL.vuser", true).putBoolean("TL.did_dismiss_help_screen", true).commit();
		return vuid;
	}

	/** Opens the profile from the account row and the login dialog, filled in unless null. */
	private AlertDialog loginDialog(String email, String password) {
		View profile = openProfile();
		// The account switch row opens the login dialog, and after idle it is the latest dialog.
		profile.findViewById(R.id.profil_account_switch).performClick();
		AppDriver.idle();
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestDialog();
		if (email != null) {
			// Only a null email skips filling; the password may be empty, as the forgot-password
			// helper passes it.
			fill(dialog, email, password);
		}
		return dialog;
	}

	private static void fill(AlertDialog dialog, String email, String password) {
		((EditText) dialog.findViewById(R.id.login_email)).setText(email);
		((EditText) dialog.findViewById(R.id.login_pwd)).setText(password);
	}

	/** From the login dialog's forgot button, sends the address. */
	private void forgotPassword(String email) {
		// The neutral button is the forgot action; it opens a second dialog whose text field
		// should already hold the typed email.
		loginDialog(email, "").getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
		AppDriver.idle();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals(email, ((EditText) shadowOf(dialog).getView()).getText().toString());
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
	}

	private View openRegister() {
		openProfile().findViewById(R.id.profil_account_register).performClick();
		// The register form is the fragment tagged stack_register_account, returned once resumed.
		return AppDriver.waitFor(() -> view("stack_register_account"));
	}

	/** As the stored user: profile, assistants row, the assistants screen. */
	private View openAssistants() {
		AppDriver.storeUser(USER, "secret");
		main = AppDriver.start(AppDriver.launcherIntent());
		openProfile().findViewById(R.id.profil_invite).performClick();
		View screen = AppDriver.waitFor(() -> view("assistant"));
		// The extra idle lets the assistants list finish loading before tests look for rows.
		AppDriver.idle();
		return screen;
	}

	private void invite(String email) {
		// Looks up the assistants screen again by tag and sends the address through the invite
		// dialog.
		view("assistant").findViewById(R.id.invite).performClick();
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText(email);
		dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
	}

	/** The clickable row under view showing the text, or null. */
	private static View row(View view, String text) {
		// Depth-first search: the first view with click listeners ends the search on its branch,
		// and it matches on any text beneath it. A clickable row therefore wins over clickable
		// views inside it.
		if (view.hasOnClickListeners()) {
			return AppDriver.visibleTexts(view).contains(text) ? view : null;
		}
		// A view that is not a group has no children, so the loop ends at once.
		for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
			View row = row(((ViewGroup) view).getChildAt(i), text);
			if (row != null) {
				return row;
			}
		}
		return null;
	}

	private View openProfile() {
		clickNav(R.id.menu_account);
		return AppDriver.waitFor(() -> view(MainActivity.STACK_PROFIL));
	}

	/** Opens the left menu and taps the row of the menu item, expanding its header first. */
	private void clickNav(int resid) {
		main.showMenu();
		SlidingMenuFragment nav = (SlidingMenuFragment) main.getFragmentManager().findFragmentById(R.id.menu_frame);
		ListView list = nav.getListView();
		// A row under a collapsed header is not in the list, so its position is negative; clicking
		// the header that holds it expands it.
		if (nav.getMenuItemPosition(resid) < 0) {
			for (Item header : nav.getAllItems()) {
				if (header.subItems.contains(nav.getItem(resid))) {
					int pos = nav.getMenuItemPosition(header.resid);
					list.performItemClick(null, pos, pos);
				}
			}
		}
		// The position is looked up again after expanding, because the rows below the header have
		// moved.
		int pos = nav.getMenuItemPosition(resid);
		list.performItemClick(null, pos, pos);
		AppDriver.idle();
	}

	/** Pulls the trip list down until it refreshes. */
	private void pullToRefresh() {
		View layout = main.findViewById(R.id.ptr_layout);
		// A synthetic drag at x 20: down at y 20, moves to 120 and then 600 over 150 ms, up at
		// 600, which makes a long pull downwards.
		long t = SystemClock.uptimeMillis();
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 20, 20, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 20, 120, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_MOVE, 20, 600, 0));
		layout.dispatchTouchEvent(MotionEvent.obtain(t, t + 150, MotionEvent.ACTION_UP, 20, 600, 0));
		AppDriver.idle();
	}

	private View view(String tag) {
		Fragment f = main.getSupportFragmentManager().findFragmentByTag(tag);
		// Only a resumed fragment counts, so a fragment that was replaced but is still on the back
		// stack gives null.
		return f != null && f.isResumed() ? f.getView() : null;
	}

	/** The titles of the trip list's events. */
	private static List<String> sums() {
		List<String> sums = new ArrayList<String>();
		// Read from the itinerary model, not from the screen, so events that are only scrolled out
		// of view still count.
		for (TLEvent e : TLItinerary.getFutureItinerary().cal.getAllEventsFuture()) {
			sums.add(e.sum);
		}
		return sums;
	}

	/** The action bar's title, or null while it shows the app's logo. */
	private String title() {
		View bar = main.getActionBar().getCustomView();
		// The custom bar shows either the logo or a title view; a visible logo means no title.
		return bar.findViewById(R.id.logo).getVisibility() == View.VISIBLE ? null
				: ((TextView) bar.findViewById(R.id.title)).getText().toString();
	}

	private boolean shown(String text) {
		// Searches the whole window, so text in any fragment or bar counts.
		return AppDriver.visibleTexts(main.getWindow().getDecorView()).contains(text);
	}

	private int requests(String path) {
		int n = 0;
		for (String r : server.store().requests()) {
			// Counts only GET request lines for the path followed by a query; other methods, and
			// the path without a "?", do not count.
			n += r.startsWith("GET " + path + "?") ? 1 : 0;
		}
		return n;
	}

	/** The message of the shown alert fragment, or null. */
	private String alert() {
		DialogFragment f = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("alert");
		// A fragment whose dialog is not created yet or already dismissed counts as no alert.
		if (f == null || f.getDialog() == null || !f.getDialog().isShowing()) {
			return null;
		}
		return shadowOf((AlertDialog) f.getDialog()).getMessage().toString();
	}

	private void dismissAlert() {
		((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("alert")).dismiss();
		// idle lets the fragment removal finish before the next step looks for an alert.
		AppDriver.idle();
	}
}
