/*
 * Checks the first screens after launch against a LocalServer started per test. With no stored
 * login the app creates a virtual user and shows help over the trip list; with a stored login it
 * lists the server's events in date order.
 */
package com.selretec.travelloadv3.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.selretec.travelloadv3.AppDriver;
import com.selretec.travelloadv3.localserver.LocalServer;
import com.selretec.travelloadv3.model.User;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

/** The start: a new user and a stored real user reach the trip list. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	private LocalServer server;

	@Before
	public void setUp() throws Exception {
		server = AppDriver.startServer();
	}

	@After
	public void tearDown() {
		AppDriver.stopServer(server);
	}

	@Test
	public void newUserReachesTripListWithHelpOverIt() {
		MainActivity main = AppDriver.start(AppDriver.launcherIntent());

		assertTrue(User.getInstance().isVirtualUser());
		// The virtual user is created on the server, so the store holds exactly one user.
		assertEquals(1, server.store().users().size());
		assertNotNull(main.getSupportFragmentManager().findFragmentByTag(MainActivity.STACK_HELP));
		// The trip list is the first fragment the manager holds, with help over it.
		assertTrue(main.getSupportFragmentManager().getFragments().get(0) instanceof ItineraryListFragment);
	}

	@Test
	public void storedUserSeesBothEventsOfTheServer() {
		server.addUser("anna@example.org", "secret");
		// The hotel begins a day before the tour, so it must be listed first.
		server.addEvent("anna@example.org", "HOTEL", "Hotel Adlon", "2030-05-01 15:00", "2030-05-03 11:00");
		server.addEvent("anna@example.org", "EVENT", "Museum tour", "2030-05-02 10:00", "2030-05-02 12:00");
		AppDriver.storeUser("anna@example.org", "secret");

		MainActivity main = AppDriver.start(AppDriver.launcherIntent());

		// Waits until both event names are visible and keeps that snapshot for the order check.
		List<String> texts = AppDriver.waitFor(() -> {
			List<String> shown = AppDriver.visibleTexts(main.getWindow().getDecorView());
			return shown.contains("Hotel Adlon") && shown.contains("Museum tour") ? shown : null;
		});
		assertTrue("in date order: " + texts, texts.indexOf("Hotel Adlon") < texts.indexOf("Museum tour"));
	}
}
