/*
 * Covers premium purchase, the More screen, help, FAQ, mail forwarding, analytics, geocoding and
 * memory trimming, each against a LocalServer started fresh in setUp. Purchases go through
 * IabHelper's static test purchase, which setUp and tearDown both clear, so a sold purchase exists
 * only in the test that sets it. startAsAnna adds the user when the store lacks her and stores her
 * login. Screens are read through the master fragment container, and the helpers return null until
 * the expected screen or value appears, so they can drive AppDriver.waitFor.
 */
package com.selretec.travelloadv3.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.ComponentCallbacks2;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.ListView;
import android.widget.TextView;

import com.facebook.appevents.AppEventsLogger;
import com.selretec.travelload.R;
import com.selretec.travelloadv3.AppDriver;
import com.selretec.travelloadv3.Touch;
import com.selretec.travelloadv3.billing.IabHelper;
import com.selretec.travelloadv3.billing.Purchase;
import com.selretec.travelloadv3.localserver.LocalServer;
import com.selretec.travelloadv3.localserver.ServerStore;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.preference.PreferenceFragment;
import com.selretec.travelloadv3.views.HelpLayout;
import com.selretec.travelloadv3.views.ItineraryListAdapter;
import com.selretec.travelloadv3.views.WebFragment;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.DateFormat;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;

/** Jobs: premium, the More screen, help, FAQ, forwarding mails, background jobs. */
@RunWith(RobolectricTestRunner.class)
public class PremiumMoreHelpJobsTest {

	private static final String ANNA = "anna@example.org";
	/**
	 * The product id of the 30-day purchase; after buying it, premium must run until today plus 30
	 * days.
	 */
	private static final String SKU_30_DAYS = "com.selretec.travelloadv3.iap1";

	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		server = AppDriver.startServer();
		IabHelper.setTestPurchase(null);
	}

	@After
	public void tearDown() {
		IabHelper.setTestPurchase(null);
		AppDriver.stopServer(server);
	}

	@Test
	public void premiumShowsPricesEndsUnpaidAndRedeemsOnlyAPurchaseTheStoreSold() {
		MainActivity main = startAsAnna();
		Touch.leftMenu(main, R.id.menu_account);
		masterView(main).findViewById(R.id.premium).performClick();
		// Waits until the store prices reach the buttons: €1.99 for 30 days on button1 and €9.99
		// on button2.
		Button buy30 = AppDriver.waitFor(() -> priced(main, R.id.button1, "€1.99"));
		assertTrue(priced(main, R.id.button2, "€9.99") != null);

		// With no test purchase set, the store sells nothing: the failure alert shows, nothing
		// goes to /mti/purchase and the user stays unpaid.
		buy30.performClick();
		AppDriver.idle();
		assertEquals(main.getString(R.string.iap_fail), alertMessage(main));
		assertFalse(requested("/mti/purchase"));
		assertFalse(User.getInstance().isPremium());
		// Confirming the alert closes it before the second attempt.
		alertDialog(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();

		// Now the store reports a sale of the 30-day product to Anna, which the app must redeem on
		// the server.
		IabHelper.setTestPurchase(new Purchase(SKU_30_DAYS, ANNA));
		buy30.performClick();
		// A redeemed purchase returns to the trip list, makes the user premium and shows the
		// success alert.
		AppDriver.waitFor(() -> master(main) instanceof ItineraryListFragment);
		assertTrue(User.getInstance().isPremium());
		assertEquals(main.getString(R.string.iap_success), AppDriver.waitFor(() -> alertMessage(main)));
		// The server keeps premiumUntil as ISO today plus 30 days, and the account screen must
		// show the same day in the default long date format.
		LocalDate until = LocalDate.now().plusDays(30);
		assertEquals(until.toString(), server.store().user(ANNA).premiumUntil);
		Touch.leftMenu(main, R.id.menu_account);
		String shown = ((TextView) masterView(main).findViewById(R.id.premium_active)).getText().toString();
		// java.sql.Date.valueOf turns the LocalDate into a Date that DateFormat can format.
		assertTrue(shown, shown.contains(DateFormat.getDateInstance(DateFormat.LONG).format(java.sql.Date.valueOf(until))));
	}

	@Test
	public void virtualUserIsSentFromHelpToPremiumAndOnToLogIn() {
		// With no stored login the app starts as a virtual user on the help screen, and its
		// button2 leads to premium.
		MainActivity main = AppDriver.start(AppDriver.launcherIntent());
		AppDriver.waitFor(() -> helpScreen(main)).findViewById(R.id.button2).performClick();
		AppDriver.waitFor(() -> priced(main, R.id.button1, "€1.99")).performClick();
		AppDriver.idle();

		// A virtual user may not buy: the login-only alert shows, confirming it opens the
		// preference screen, and no purchase request is sent.
		assertEquals(main.getString(R.string.http_err_loginonly), alertMessage(main));
		alertDialog(main).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		AppDriver.idle();
		assertTrue(master(main) instanceof PreferenceFragment);
		assertFalse(requested("/mti/purchase"));
	}

	@Test
	public void moreScreenRowsMailRateLegalNoticeAndAbout() throws Exception {
		MainActivity main = startAsAnna();
		Touch.leftMenu(main, R.id.menu_more);
		// Rows are tapped by fixed position, so these checks depend on the More screen's row
		// order.
		ListView rows = (ListView) masterView(main).findViewById(android.R.id.list);

		// Row 1 offers a recommend mail through a chooser, and its text holds the Play Store link.
		rows.performItemClick(null, 1, 1);
		Intent recommend = sent(main);
		assertEquals("message/rfc822", recommend.getType());
		assertTrue(recommend.getStringExtra(Intent.EXTRA_TEXT).contains("https://play.google.com/store/apps/details?id=com.selretec.travelload"));
		// Row 2 starts a market link for the app.
		rows.performItemClick(null, 2, 2);
		assertEquals("market://details?id=com.selretec.travelload", shadowOf(main).getNextStartedActivity().getDataString());
		// Without an app store to open the link, the tap does nothing.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		rows.performItemClick(null, 2, 2);
		// Checking is turned off again, so the next rows start activities as before.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(false);
		// Row 4 mails support at the disc_mail address with the device information in the body.
		rows.performItemClick(null, 4, 4);
		Intent support = sent(main);
		assertEquals(main.getString(R.string.disc_mail), support.getStringArrayExtra(Intent.EXTRA_EMAIL)[0]);
		assertTrue(support.getStringExtra(Intent.EXTRA_TEXT).contains(TLApplication.getDeviceInformation()));

		// rows 5 and 6, terms and privacy: AccountJobsTest
		rows.performItemClick(null, 7, 7);
		// Row 7 shows the legal notice, whose text starts with disc_text.
		assertTrue(shownText(main, DisclaimerFragment.class).startsWith(main.getString(R.string.disc_text)));
		main.onBackPressed();
		// After back the More list is shown again, so the list is looked up anew before row 8 is
		// tapped.
		rows = AppDriver.waitFor(() -> master(main) instanceof com.selretec.travelloadv3.preference.MoreFragment
				? (ListView) masterView(main).findViewById(android.R.id.list) : null);
		rows.performItemClick(null, 8, 8);
		// The About screen must show the raw license resource verbatim, read here as UTF-8.
		try (InputStream in = main.getResources().openRawResource(R.raw.license)) {
			assertEquals(new String(in.readAllBytes(), StandardCharsets.UTF_8), shownText(main, AboutFragment.class));
		}
	}

	@Test
	public void helpShowsOnFirstStartAndFromTheMenuWithItsButtons() {
		MainActivity main = AppDriver.start(AppDriver.launcherIntent());
		// On a first start the help screen shows, with the plus arrow present.
		View help = AppDriver.waitFor(() -> helpScreen(main));
		assertNotNull(main.findViewById(R.id.plusArrowImage));
		// The mail link starts a SENDTO intent, and textView9 dismisses help, which the user
		// object records, and removes the arrow.
		help.findViewById(R.id.mailTextView).performClick();
		assertEquals(Intent.ACTION_SENDTO, shadowOf(main).getNextStartedActivity().getAction());
		help.findViewById(R.id.textView9).performClick();
		AppDriver.idle();
		assertTrue(master(main) instanceof ItineraryListFragment);
		assertTrue(User.getInstance().didDismissHelpScreen());
		assertNull(main.findViewById(R.id.plusArrowImage));

		// Opened from the menu, help hides the dismiss text, shows the arrow, and its button1
		// opens the preferences.
		Touch.leftMenu(main, R.id.menu_help);
		help = AppDriver.waitFor(() -> helpScreen(main));
		assertFalse(help.findViewById(R.id.textView9).isShown());
		assertNotNull(main.findViewById(R.id.plusArrowImage));
		help.findViewById(R.id.button1).performClick();
		AppDriver.idle();
		assertTrue(master(main) instanceof PreferenceFragment);
	}

	@Test
	public void faqOpensTheServersPageInTheWebView() throws Exception {
		MainActivity main = startAsAnna();
		Touch.leftMenu(main, R.id.menu_faq);

		// The FAQ web view must load a page from the local server, with a query string after faq.
		WebFragment web = (WebFragment) main.getSupportFragmentManager().findFragmentByTag(MainActivity.STACK_WEB);
		String url = shadowOf((WebView) web.getView().findViewById(R.id.webView1)).getLastLoadedUrl();
		assertTrue(url, url.startsWith(server.baseUrl() + "faq?"));
		// Fetching the same URL checks that the server serves a page with an h2 heading.
		try (InputStream in = new URL(url).openStream()) {
			assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<h2>"));
		}
	}

	@Test
	public void forwardingMailsOpensAMailToTheImportAddressOrCopiesIt() {
		MainActivity main = startAsAnna();
		// The forward-mail item opens a screen whose email view holds the import address.
		shadowOf(main).clickMenuItem(R.id.menu_help_forward_mail);
		AppDriver.idle();
		View email = masterView(main).findViewById(R.id.email);

		// A tap starts a SENDTO intent with a mailto address equal to the forward_mail string.
		email.performClick();
		Intent mail = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_SENDTO, mail.getAction());
		assertEquals("mailto", mail.getData().getScheme());
		assertEquals(main.getString(R.string.forward_mail), mail.getData().getSchemeSpecificPart());

		// With activity checks on, no app resolves the mail intent, so the tap must copy the
		// address to the clipboard and show the copied toast instead.
		shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
		email.performClick();
		ClipboardManager clipboard = (ClipboardManager) main.getSystemService(Context.CLIPBOARD_SERVICE);
		assertEquals(main.getString(R.string.forward_mail), clipboard.getPrimaryClip().getItemAt(0).getText().toString());
		assertEquals(main.getString(R.string.copied), ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void screensAreTrackedToAnalyticsAndAppEvents() {
		MainActivity main = AppDriver.start(AppDriver.launcherIntent());
		AppDriver.waitFor(() -> helpScreen(main));
		// The help screen's hit carries Helpscreen under &cd and virtual under &cd1.
		Map<String, String> hit = lastHit();
		assertEquals("Helpscreen", hit.get("&cd"));
		assertEquals("virtual", hit.get("&cd1"));

		Touch.leftMenu(main, R.id.menu_more);
		// Opening More records both a tracker hit and an app event named More; each check reads
		// the newest entry.
		assertEquals("More", lastHit().get("&cd"));
		List<String> events = AppEventsLogger.getLoggedEvents();
		assertEquals("More", events.get(events.size() - 1));
	}

	@Test
	public void eventAddressIsGeocodedStoredAndCollected() {
		server.addUser(ANNA, "secret");
		// This address field gets no coordinates through at(...), so the app must geocode it when
		// the row is opened.
		server.addEvent(ANNA, "HOTEL", "Spree Residence", LocalDate.now().plusDays(3) + " 15:00", LocalDate.now().plusDays(4) + " 11:00")
				.field("address", "DETAIL", 1, "Address", "Unter den Linden 5, 10117 Berlin");
		MainActivity main = startAsAnna();
		// Waits for the list and for a hotel row in it, since the list fills only after the server
		// answers.
		ListView list = AppDriver.waitFor(() -> {
			View v = masterView(main);
			ListView l = v == null ? null : (ListView) v.findViewById(android.R.id.list);
			return l != null && eventRow(l) >= 0 ? l : null;
		});

		int row = eventRow(list);
		// The row view is built from the adapter and passed with the click, as a real tap would
		// supply it.
		list.performItemClick(list.getAdapter().getView(row, null, list), row, row);
		// The server records each address the app sends as a string array; the first one must hold
		// the address at index 0 and a latitude of 52.517 at index 2.
		String[] sent = AppDriver.waitFor(() -> server.store().user(ANNA).addresses.isEmpty() ? null : server.store().user(ANNA).addresses.get(0));
		assertEquals("Unter den Linden 5, 10117 Berlin", sent[0]);
		assertEquals(52.517, Double.parseDouble(sent[2]), 1e-6);
		ItineraryListAdapter.EventItem item = (ItineraryListAdapter.EventItem) list.getAdapter().getItem(row);
		// The same latitude must reach the local database under dep for that event.
		assertEquals(52.517, AppDriver.waitFor(() -> TLApplication.getDB().getLocation(item.getEvent()).get("dep")).latitude, 1e-6);
	}

	@Test
	public void memoryTrimKeepsOnlyTheFutureItinerary() {
		server.addUser(ANNA, "secret");
		// A named trip 10 to 12 days ahead; the all-trips list should then hold two rows, with
		// Vienna at position 1.
		ServerStore.Range vienna = server.addRange(ANNA, "Vienna", LocalDate.now().plusDays(10).toString(),
				LocalDate.now().plusDays(12).toString());
		MainActivity main = startAsAnna();
		Touch.leftMenu(main, R.id.menu_calendar_all);
		AppDriver.waitFor(() -> {
			ListView trips = masterView(main) == null ? null : (ListView) masterView(main).findViewById(android.R.id.list);
			// performItemClick runs inside the wait only once both rows exist, and its true result
			// ends the wait.
			return trips != null && trips.getAdapter().getCount() == 2 && trips.performItemClick(null, 1, 1);
		});
		// Waits until Vienna's itinerary is in the named cache, so the instances taken next are
		// the cached ones.
		AppDriver.waitFor(() -> master(main) instanceof ItineraryListFragment && TLItinerary.getNamedCache().isCached(vienna.tid));
		TLItinerary future = TLItinerary.getFutureItinerary();
		TLItinerary named = TLItinerary.getNamedItinerary(vienna.tid);

		// A UI-hidden trim keeps the named itinerary, so the same instance comes back.
		main.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_UI_HIDDEN);
		assertSame(named, TLItinerary.getNamedItinerary(vienna.tid));

		// A running-low trim drops the named itinerary, which is then built anew, while the future
		// itinerary stays the same instance.
		main.onTrimMemory(ComponentCallbacks2.TRIM_MEMORY_RUNNING_LOW);
		assertSame(future, TLItinerary.getFutureItinerary());
		assertNotSame(named, TLItinerary.getNamedItinerary(vienna.tid));
	}

	/* ---------- helpers ---------- */

	private MainActivity startAsAnna() {
		// Tests that seed events add Anna first, so she is added here only when the store lacks
		// her.
		if (server.store().user(ANNA) == null) {
			server.addUser(ANNA, "secret");
		}
		AppDriver.storeUser(ANNA, "secret");
		return AppDriver.start(AppDriver.launcherIntent());
	}

	private boolean requested(String part) {
		// True if any logged request contains the part anywhere, such as a path.
		for (String request : server.store().requests()) {
			if (request.contains(part)) {
				return true;
			}
		}
		return false;
	}

	private static Fragment master(MainActivity main) {
		return main.getSupportFragmentManager().findFragmentById(R.id.master_fragment_container);
	}

	private static View masterView(MainActivity main) {
		Fragment master = master(main);
		return master == null ? null : master.getView();
	}

	/** The button of the premium screen once it shows the store's price. */
	private static Button priced(MainActivity main, int id, String price) {
		// Only a PremiumFragment in the master container counts, and a button whose text does not
		// yet end with ": " plus the price, e.g. ": €1.99", gives null so the wait goes on.
		View view = master(main) instanceof PremiumFragment ? masterView(main) : null;
		Button button = view == null ? null : (Button) view.findViewById(id);
		return button != null && button.getText().toString().endsWith(": " + price) ? button : null;
	}

	private static View helpScreen(MainActivity main) {
		View view = masterView(main);
		// Both the fragment class and the HelpLayout root view must match.
		return master(main) instanceof HelpFragment && view instanceof HelpLayout ? view : null;
	}

	private static AlertDialog alertDialog(MainActivity main) {
		DialogFragment alert = (DialogFragment) main.getSupportFragmentManager().findFragmentByTag("alert");
		return alert == null ? null : (AlertDialog) alert.getDialog();
	}

	private static String alertMessage(MainActivity main) {
		AlertDialog dialog = alertDialog(main);
		// Null while no alert fragment is registered; otherwise its dialog's message as a string.
		return dialog == null ? null : shadowOf(dialog).getMessage().toString();
	}

	/** The mail the app offers through a chooser. */
	private static Intent sent(MainActivity main) {
		// The next started activity must be a chooser wrapping an ACTION_SEND intent, and that
		// wrapped intent is returned.
		Intent chooser = shadowOf(main).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		return send;
	}

	/** The text of the screen of that class, once it is on top. */
	private static String shownText(MainActivity main, Class<? extends Fragment> screen) {
		// Null until an instance of that class is the master fragment and has a view; then the
		// text of its R.id.text view.
		return AppDriver.waitFor(() -> screen.isInstance(master(main)) && masterView(main) != null
				? ((TextView) masterView(main).findViewById(R.id.text)).getText().toString() : null);
	}

	private static Map<String, String> lastHit() {
		// The tracker's newest hit; throws if none has been recorded yet.
		List<Map<String, String>> hits = TLApplication.getTracker().getHits();
		return hits.get(hits.size() - 1);
	}

	private static int eventRow(ListView list) {
		// Index of the first EventItem whose event's ctp is HOTEL, or -1 while none is listed.
		for (int i = 0; i < list.getAdapter().getCount(); i++) {
			if (list.getAdapter().getItem(i) instanceof ItineraryListAdapter.EventItem
					&& "HOTEL".equals(((ItineraryListAdapter.EventItem) list.getAdapter().getItem(i)).getEvent().ctp)) {
				return i;
			}
		}
		return -1;
	}
}
