/*
 * Runs one TLDatabase through save, load and delete for four kinds of stored status: flights, rail
 * stats, currency rates and event images. Each section writes records, reads them back per cid or
 * as a whole, checks that the fields survive the round trip, then deletes them and checks what is
 * left. All sections share the same database instance and run in order inside one test, which
 * closes the database at the end.
 */
package com.selretec.travelloadv3.db;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.selretec.travelloadv3.model.CurrencyExchange;
import com.selretec.travelloadv3.model.EventImage;
import com.selretec.travelloadv3.model.Flight;
import com.selretec.travelloadv3.model.FlightPart;
import com.selretec.travelloadv3.model.RailStation;
import com.selretec.travelloadv3.model.RailStats;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

/** The stored status the flight, rail, currency and ticket jobs show again without a download. */
@RunWith(RobolectricTestRunner.class)
public class TLDatabaseTest {

	@Test
	public void storedStatusComesBackPerEventAndIsReplacedOrRemoved() {
		TLDatabase db = new TLDatabase(RuntimeEnvironment.getApplication());

		// flights: kept per event, replaced on a new save, code shares kept while an event keeps the flight
		db.persistFlight(flight("c1"));
		// Saving the same c1 flight a second time must replace the first copy, because the load
		// below expects exactly one flight.
		db.persistFlight(flight("c1"));
		// c2 holds an identical flight, so deleting c1's copy must leave c2's code shares in
		// place.
		db.persistFlight(flight("c2"));
		List<Flight> flights = db.loadFlights("c1");
		assertEquals(1, flights.size());
		Flight f = flights.get(0);
		assertEquals("LH", f.airline);
		// The test never sets segmentIndex directly; the expected 1 matches the last argument
		// passed to Flight.getFlightId in flight().
		assertEquals(1, f.segmentIndex);
		assertEquals(Arrays.asList("UA 8840"), f.codeShares);
		assertEquals("+30", f.departure.actual.get("delay"));
		assertEquals("JFK", f.arrival.airportCode);
		db.deleteFlight(flight("c1"));
		// A cid with no flights loads as null, not as an empty list, unlike event images below.
		assertNull(db.loadFlights("c1"));
		assertEquals(Arrays.asList("UA 8840"), db.loadFlights("c2").get(0).codeShares);

		// rail: stations in running order
		RailStats rail = new RailStats();
		rail.cid = "r1";
		rail.trainName = "ICE 599";
		rail.timeStamp = new Date();
		for (String name : new String[] { "Frankfurt", "Koeln", "Dortmund" }) {
			RailStation station = new RailStation();
			station.name = name;
			// The delay is the name's length, so Koeln at index 1 gets 5, which checks both the
			// values and the running order.
			station.delay = name.length();
			rail.stations.add(station);
		}
		db.persistRailStats(rail);
		RailStats loaded = db.loadRailStats("r1");
		assertEquals("ICE 599", loaded.trainName);
		assertEquals("Dortmund", loaded.stations.get(2).name);
		assertEquals(5, loaded.stations.get(1).delay);
		db.deleteRailStats("r1");
		assertNull(db.loadRailStats("r1"));

		// currency: the rates with their itinerary mark, none after a delete
		CurrencyExchange usd = new CurrencyExchange();
		usd.codeTo = "USD";
		usd.rateTo = 1.08f;
		usd.isFromItinerary = true;
		// The second entry is a default CurrencyExchange, and the count of 2 shows it is stored as
		// well.
		db.persistCurrency(new ArrayList<CurrencyExchange>(Arrays.asList(usd, new CurrencyExchange())));
		List<CurrencyExchange> rates = db.loadCurrency();
		assertEquals(2, rates.size());
		// A float rate is compared with a small tolerance rather than for exact equality.
		assertEquals(1.08f, rates.get(0).rateTo, 1e-6);
		assertTrue(rates.get(0).isFromItinerary);
		db.deleteCurrency();
		assertNull(db.loadCurrency());

		// ticket images: per event, removed per event
		db.persistEventImage(image("c1", "/a.jpg"));
		db.persistEventImage(image("c1", "/b.jpg"));
		db.persistEventImage(image("c2", "/c.jpg"));
		// The two c1 saves add up instead of replacing each other, and they load in save order.
		assertEquals("/b.jpg", db.loadEventImages("c1").get(1).path);
		db.removeEventImage("c1");
		assertTrue(db.loadEventImages("c1").isEmpty());
		assertEquals(1, db.loadEventImages("c2").size());
		db.close();
	}

	/**
	 * Each call builds the same flight for the given cid, so repeated calls describe one stored
	 * flight.
	 */
	private static Flight flight(String cid) {
		Flight f = new Flight();
		f.cid = cid;
		f.flightDate = "2030-05-01";
		f.flightId = Flight.getFlightId("LH", "400", 1);
		f.timeStamp = new Date();
		f.codeShares.add("UA 8840");
		f.departure = new FlightPart();
		f.departure.airportCode = "FRA";
		f.departure.actual.put("delay", "+30");
		f.arrival = new FlightPart();
		f.arrival.airportCode = "JFK";
		return f;
	}

	private static EventImage image(String cid, String path) {
		EventImage img = new EventImage();
		img.cid = cid;
		img.name = cid;
		img.path = path;
		img.validTillDate = "2030-05-01";
		return img;
	}
}
