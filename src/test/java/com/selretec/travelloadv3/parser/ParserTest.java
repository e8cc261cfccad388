/*
 * Runs each feed parser end to end against a local HttpServer and checks the model objects it
 * builds. Every test places a reply body in the shared field, then fetch runs the parser's own
 * fetch-and-parse call on a background executor and waits for it. setUp starts the server on a
 * free loopback port, creates the executor and stores a user before each test; tearDown stops
 * both. ITINERARY is a full itinerary reply. Besides the itinerary test, the currency test uses
 * it, because it puts a country into the itinerary for the currency parser to match.
 */
package com.selretec.travelloadv3.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.selretec.travelload.R;
import com.selretec.travelloadv3.AppDriver;
import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.model.CityWeather;
import com.selretec.travelloadv3.model.CurrencyExchange;
import com.selretec.travelloadv3.model.Flight;
import com.selretec.travelloadv3.model.FlightConnection;
import com.selretec.travelloadv3.model.FlightObject;
import com.selretec.travelloadv3.model.PlacesResult;
import com.selretec.travelloadv3.model.RailStats;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLItinerary;
import com.selretec.travelloadv3.model.User;
import com.selretec.travelloadv3.utils.DateUtils;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** The feed parsers and the itinerary read, on replies in the documented forms. */
@RunWith(RobolectricTestRunner.class)
public class ParserTest {

	/**
	 * One compact reply that covers each section the itinerary reader handles. The root carries
	 * user id, token and last update. One day holds a flight event and two hotel banners, the
	 * second in a city the itinerary test blacklists. det ties component c1 to airports whose cix
	 * values index the cty entries. cnt, ens and tns supply the countries, the push recipients and
	 * a named range.
	 */
	private static final String ITINERARY = "<xml uid=\"u7\" cks=\"tok\" dat=\"2030-04-01 09:00:00\" vuid=\"\">"
			+ "<cal sta=\"2030-05-01\" end=\"2030-05-01\"><day ymd=\"2030-05-01\">"
			+ "<evn etp=\"OPEN\" cid=\"c1\" ctp=\"FLIGHT\" sum=\"LH 400\" dti=\"10:05\" ati=\"12:55\"/>"
			+ "<evn etp=\"BANNER\" cid=\"b1\" ctp=\"HOTEL\"><loc nam=\"hotel: New York\" lat=\"40.7\" lon=\"-73.9\"/></evn>"
			+ "<evn etp=\"BANNER\" cid=\"b2\" ctp=\"HOTEL\"><loc nam=\"hotel: Boston\"/></evn></day></cal>"
			+ "<det><cmp cid=\"c1\" ddt=\"2030-05-01 10:05\" adt=\"2030-05-01 12:55\"><fds>"
			+ "<dat key=\"departure.airport\" typ=\"DETAIL\" cat=\"1\" val=\"Frankfurt\" aid=\"FRA\" cix=\"1\"/>"
			+ "<dat key=\"arrival.airport\" typ=\"DETAIL\" cat=\"1\" val=\"New York JFK\" aid=\"JFK\" cix=\"2\"/></fds></cmp></det>"
			+ "<cty><dat cid=\"1\" ctr=\"DE\" nam=\"Frankfurt am Main, Hessen\"/><dat cid=\"2\" ctr=\"US\" nam=\"New York\"/></cty>"
			+ "<cnt><dat iso=\"DE\" nam=\"Germany\"/></cnt>"
			+ "<ens sel=\"true\"><rec eml=\"boss@example.org\"/></ens>"
			+ "<tns><tn tid=\"t1\" nam=\"Conference\" sta=\"2030-05-01\" end=\"2030-05-03\"/></tns></xml>";

	private HttpServer http;
	private ExecutorService background;
	/**
	 * Written on the test thread and read on the server's handler thread, hence volatile. fetch
	 * sets it before each request, so the handler answers with that body.
	 */
	private volatile String reply;
	private String url;

	@Before
	public void setUp() throws Exception {
		// Port 0 lets the system pick a free port, and backlog 0 asks for the default. Binding to
		// the loopback address keeps the server local to the machine.
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		// Every path gets the current reply with status 200. The length is taken from the UTF-8
		// bytes, not from the string, so non-ASCII text would still declare the right length.
		http.createContext("/", exchange -> {
			byte[] body = reply.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(200, body.length);
			exchange.getResponseBody().write(body);
			exchange.close();
		});
		http.start();
		// The handler ignores the path, so /feed is only there to give the parsers a well-formed
		// URL.
		url = "http://127.0.0.1:" + http.getAddress().getPort() + "/feed";
		// One worker thread, so parsers run off the Robolectric main thread and never two at a
		// time.
		background = Executors.newSingleThreadExecutor();
		// Stores credentials before each test; the itinerary test then expects the User singleton
		// to report this email.
		AppDriver.storeUser("anna@example.org", "secret");
	}

	@After
	public void tearDown() {
		// shutdownNow interrupts a parse that is still running, and stop(0) closes the server
		// without waiting.
		background.shutdownNow();
		http.stop(0);
	}

	/** Runs parse off the main thread, as the app's tasks do, while the server answers with body. */
	private <T> T fetch(String body, Callable<T> parse) throws Exception {
		// Set before submitting, so the request made by this parse is served this body.
		reply = body;
		try {
			// get blocks the test thread until the parse ends and returns its result.
			return background.submit(parse).get();
		} catch (ExecutionException e) {
			// Unwraps the parser's own exception, so tests can catch IOException or
			// TLErrorException directly.
			throw (Exception) e.getCause();
		}
	}

	@Test
	public void itineraryXmlSetsUserAndLinksEventsComponentsAndCities() throws Exception {
		// Blacklisting the second banner's city before the fetch makes the reader drop that
		// banner; the event count of two checks this.
		User.getInstance().addToBannerBlacklist("Boston");
		TLItinerary itin = fetch(ITINERARY, () -> TLItinerary.getFutureItinerary(url, true, null));

		assertEquals("u7", User.getInstance().getUserID());
		assertEquals("tok", User.getInstance().getUsertoken());
		assertEquals("anna@example.org", User.getInstance().getEmailOrVuid());
		assertEquals("2030-04-01 09:00:00", itin.cal.lastUpdate);
		TLEvent flight = itin.getEvent("c1");
		assertEquals("FRA", flight.getDepartureAddressData().aid);
		// The departure city is the cty entry with cid 1, chosen by cix; getSimpleName is expected
		// to cut the name at the comma, so "Frankfurt am Main, Hessen" gives "Frankfurt am Main".
		assertEquals("Frankfurt am Main", flight.getDepartureCity().getSimpleName());
		assertEquals("US", flight.getArrivalCity().ctr);
		// The flight's own day: the flight plus the one banner left after blacklisting.
		List<TLEvent> events = flight.day.getEvents(true);
		assertEquals("blacklisted banner dropped", 2, events.size());
		// The kept banner's location links back to the banner event that owns it.
		assertSame(events.get(1), events.get(1).loc.get(0).bannerEvent);
		assertTrue(itin.getCountries().containsIso("DE"));
		assertEquals("Conference", itin.getNamedRange("t1").nam);
		// The ens element gives the push recipients, and sel="true" selects push for selected
		// flights only.
		assertEquals(Arrays.asList("boss@example.org"), Arrays.asList(User.getInstance().getPushEmailAdresses()));
		assertTrue(User.getInstance().isPushEmailSelectedFlightsOnly());
	}

	@Test
	public void weatherCitiesAndForecast() throws Exception {
		// The city list maps each name to its forecast URL, and both entries are kept.
		HashMap<String, String> cities = fetch("<xml><cty nam=\"Berlin\" url=\"https://weather.example/forecast?id=DE0010385\"/>"
				+ "<cty nam=\"Bern\" url=\"https://weather.example/forecast?id=CH0000001\"/></xml>", () -> new WeatherParser(url).parseCities());
		assertEquals(2, cities.size());
		assertEquals("https://weather.example/forecast?id=DE0010385", cities.get("Berlin"));

		// The current temperature and local minutes stay as text from the root attributes, and
		// forecast days are keyed by their dat value.
		CityWeather weather = fetch("<weather tmp=\"12\" lmn=\"605\"><day dat=\"2030-05-01\" sta=\"3\" min=\"8\" max=\"15\" rsk=\"20\"/>"
				+ "<day dat=\"2030-05-02\" sta=\"1\" min=\"9\" max=\"17\" rsk=\"0\"/></weather>",
				() -> new WeatherParser(url).parseCityWeather("Berlin", "DE0010385"));
		assertEquals("12", weather.currentTemperature);
		assertEquals("605", weather.currentLocalMinutes);
		assertEquals("15", weather.weatherData.get("2030-05-01").tMax);
		assertEquals("17", weather.weatherData.get("2030-05-02").tMax);
	}

	@Test
	public void flightStatsFillsBothSidesWithDefaultsForMissingParts() throws Exception {
		// The departure side has sch, act and gat but no terminal; the arrival side has only sch.
		// The assertions below show each missing block filled with defaults.
		List<Flight> flights = fetch("<flights><flt aln=\"LH\" fln=\"400\" dat=\"2030-05-01\" seg=\"1\"><csh nam=\"UA 8840\"/>"
				+ "<dep cod=\"FRA\" nam=\"Frankfurt\"><sch head=\"scheduled\" hStyle=\"black\" time=\"10:05\" tStyle=\"black\" dStyle=\"none\" delay=\"\"/>"
				+ "<act head=\"expdelay\" hStyle=\"red\" time=\"10:35\" tStyle=\"red\" dStyle=\"red\" delay=\"+30\"/>"
				+ "<gat head=\"gate\" hStyle=\"black\" value=\"A26\" vStyle=\"black\"/></dep>"
				+ "<arr cod=\"JFK\" nam=\"New York\"><sch head=\"scheduled\" hStyle=\"black\" time=\"12:55\" tStyle=\"black\"/></arr></flt></flights>",
				() -> new FlightStatsParser(url).parseFlight());
		assertEquals(1, flights.size());
		Flight f = flights.get(0);
		// The same getFlightId call computes the expected id from airline, number and segment, so
		// the test does not depend on its format.
		assertEquals(Flight.getFlightId("LH", "400", 1), f.flightId);
		assertEquals(Arrays.asList("UA 8840"), f.codeShares);
		assertEquals("+30", f.departure.actual.get("delay"));
		assertEquals("A26", f.departure.gate.get("value"));
		// The absent terminal block still exists, with the default head "terminal".
		assertEquals("terminal", f.departure.terminal.get("head"));
		assertEquals("JFK", f.arrival.airportCode);
		// The absent arrival actual block gets head "unknown", style "none" and an empty time.
		assertEquals("unknown", f.arrival.actual.get("head"));
		assertEquals("none", f.arrival.actual.get("tStyle"));
		assertEquals("", f.arrival.actual.get("time"));
	}

	@Test
	public void railStatsKeepsStationOrderAndTheEvent() throws Exception {
		// The first station has no arrival and the last has no departure, as at the two ends of a
		// run.
		RailStats stats = fetch("<rail nam=\"ICE 599\"><sta nam=\"Frankfurt(Main)Hbf\" arr=\"\" arx=\"\" dep=\"10:05\" dpx=\"10:09\" trk=\"7\" dly=\"4\"/>"
				+ "<sta nam=\"Koeln Hbf\" arr=\"11:10\" arx=\"11:14\" dep=\"\" dpx=\"\" trk=\"2\" dly=\"4\"/></rail>",
				() -> new RailStatsParser(url).parseRailStats("Frankfurt(Main)Hbf", "Koeln Hbf", "c9"));
		assertEquals("ICE 599", stats.trainName);
		assertEquals("c9", stats.cid);
		// alo holds the second station name that was passed in.
		assertEquals("Koeln Hbf", stats.alo);
		assertEquals(2, stats.stations.size());
		// departure is read from dpx, not from dep (10:09 rather than 10:05), and arrival from arx
		// in the same way.
		assertEquals("10:09", stats.stations.get(0).departure);
		assertEquals("11:14", stats.stations.get(1).arrival);
		// dly is read as an int.
		assertEquals(4, stats.stations.get(1).delay);
	}

	@Test
	public void placesReadsResultsPagingAndStatus() throws Exception {
		// One parser serves all three replies, so the page token of the first reply can be seen
		// being reset.
		PlacesParser parser = new PlacesParser(url);
		ArrayList<PlacesResult> places = fetch("{\"status\":\"OK\",\"next_page_token\":\"tok2\",\"results\":[{\"name\":\"Adlon\","
				+ "\"types\":[\"lodging\",\"point_of_interest\"],\"geometry\":{\"location\":{\"lat\":52.51,\"lng\":13.38}},"
				+ "\"vicinity\":\"Unter den Linden 77\",\"rating\":4.6,\"photos\":[{\"photo_reference\":\"ph1\"}],\"reference\":\"ref1\"}]}",
				parser::parsePlaces);
		PlacesResult adlon = places.get(0);
		// type is the first entry of types.
		assertEquals("lodging", adlon.type);
		assertEquals(13.38, adlon.lon, 1e-9);
		assertEquals("Unter den Linden 77", adlon.address);
		// The rating is kept as text, "4.6".
		assertEquals("4.6", adlon.rating);
		assertEquals("ph1", adlon.imageReference);
		assertEquals("ref1", adlon.reference);
		assertEquals("tok2", parser.getNextPageToken());

		// ZERO_RESULTS counts as success and yields an empty list.
		assertTrue(fetch("{\"status\":\"ZERO_RESULTS\",\"results\":[]}", parser::parsePlaces).isEmpty());
		// A reply without next_page_token clears the token stored by the earlier reply.
		assertNull(parser.getNextPageToken());
		// Any other status raises IOException, and its message names the status.
		try {
			fetch("{\"status\":\"REQUEST_DENIED\",\"results\":[]}", parser::parsePlaces);
			fail("a status other than OK must fail");
		} catch (IOException expected) {
			assertTrue(expected.getMessage().contains("REQUEST_DENIED"));
		}
	}

	@Test
	public void currencyReadsCommaRatesMarksItineraryCountriesAndReplacesStored() throws Exception {
		// Loading the itinerary first puts DE among its countries, which is what marks the DE rate
		// as from the itinerary.
		fetch(ITINERARY, () -> TLItinerary.getFutureItinerary(url, true, null));
		// One placeholder rate is stored so the check at the end can show parseCurrency replacing
		// the store rather than adding to it: exactly two rates remain.
		TLApplication.getDB().persistCurrency(new ArrayList<CurrencyExchange>(Arrays.asList(new CurrencyExchange())));

		List<CurrencyExchange> rates = fetch("<result><rate country=\"DE\" code1=\"EUR\" code2=\"USD\" rate1=\"1\" rate2=\"1,08\"/>"
				+ "<rate country=\"CH\" code1=\"EUR\" code2=\"CHF\"/></result>", () -> new CurrencyParser(url).parseCurrency());
		// rate2 uses a decimal comma, "1,08", and is read as 1.08.
		assertEquals(1.08f, rates.get(0).rateTo, 1e-6);
		assertTrue(rates.get(0).isFromItinerary);
		// A rate element without rate attributes defaults to 1, and CH is not an itinerary
		// country.
		assertEquals(1f, rates.get(1).rateTo, 0f);
		assertFalse(rates.get(1).isFromItinerary);
		List<CurrencyExchange> stored = TLApplication.getDB().loadCurrency();
		assertEquals(2, stored.size());
		assertEquals("CHF", stored.get(1).codeTo);
	}

	@Test
	public void flightSearchKeepsLegsPerConnectionAndSplitsFlightNumber() throws Exception {
		// Two fly elements: the first with two legs, the second with one leg and no dates. Each
		// leg stays with its own connection.
		List<FlightConnection> connections = fetch("<xml><fly dur=\"8:50\" mil=\"4000\" typ=\"1\" lay=\"\">"
				+ "<leg fln=\"LH 400\" aln=\"LH\" dac=\"FRA\" aac=\"JFK\" ddt=\"2030-05-01 10:05\" adt=\"2030-05-01 12:55\"/>"
				+ "<leg fln=\"UA 10\" aln=\"UA\" dac=\"JFK\" aac=\"BOS\" ddt=\"2030-05-01 14:00\" adt=\"2030-05-01 15:10\"/></fly>"
				+ "<fly dur=\"9:10\" typ=\"0\"><leg fln=\"LH 402\" aln=\"LH\" dac=\"FRA\" aac=\"BOS\"/></fly></xml>",
				() -> new FlightSearchParser(url).parseFlightConnections());
		assertEquals(2, connections.size());
		assertEquals(2, connections.get(0).legs.size());
		assertEquals("BOS", connections.get(0).legs.get(1).arrivalAirportIata);
		assertEquals(1, connections.get(1).legs.size());
		assertEquals("LH 402", connections.get(1).legs.get(0).flightNumber);
		// The timetable draws a connection by its duration in hours; a one-digit hour counts too.
		assertEquals(8 + 50 / 60f, DateUtils.getFloatTime(connections.get(0).duration), 0.001f);

		List<FlightObject> flights = fetch("<fly><leg fln=\"LH 400\" aln=\"Lufthansa\" dac=\"FRA\" ddt=\"2030-05-01 10:05\" aac=\"JFK\"/></fly>",
				() -> new FlightSearchParser(url).parseFlightObject());
		FlightObject lh = flights.get(0);
		// airlineCode and flightNumber come from splitting fln "LH 400" at the space; aln holds a
		// full name here, and that name is not what airlineCode holds.
		assertEquals("LH", lh.airlineCode);
		assertEquals("400", lh.flightNumber);
		// The expected date uses the same pattern with Locale.US and the default time zone, so the
		// comparison does not depend on the machine's locale.
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse("2030-05-01 10:05"), lh.departureDate);
	}

	@Test
	public void errorReplyBecomesTLErrorExceptionAndLeavesStoredRates() throws Exception {
		try {
			// An error root in a feed raises TLErrorException with its code and message; the test
			// expects code 1002 to select the http_err_no_operation message resource.
			fetch("<error code=\"1002\" message=\"no such train\"/>", () -> new RailStatsParser(url).parseRailStats("a", "b", "c1"));
			fail("an error reply must throw");
		} catch (TLErrorException e) {
			assertEquals("1002", e.getCode());
			assertEquals("no such train", e.getMessage());
			assertEquals(R.string.http_err_no_operation, e.getMessageResource());
		}

		CurrencyExchange kept = new CurrencyExchange();
		kept.codeTo = "USD";
		// The store is cleared and then given one known rate, so the last check can show that a
		// failed currency fetch leaves the stored rates untouched.
		TLApplication.getDB().deleteCurrency();
		TLApplication.getDB().persistCurrency(new ArrayList<CurrencyExchange>(Arrays.asList(kept)));
		try {
			fetch("<error code=\"1004\" message=\"unknown currency\"/>", () -> new CurrencyParser(url).parseCurrency());
			fail("an error reply must throw");
		} catch (TLErrorException e) {
			assertEquals("1004", e.getCode());
		}
		// The stored rate is still the single USD entry, so the error reply replaced nothing.
		assertEquals("USD", TLApplication.getDB().loadCurrency().get(0).codeTo);
	}
}
