/*
 * Local replacement of the app's own backend (and of the Google web services), for tests and the
 * start runner: the data the server keeps in memory (users, trips, events, named trips,
 * favourites, ...), the API tests use to seed and read it, and the itinerary XML built from it.
 */
package com.selretec.travelloadv3.localserver;

import static com.selretec.travelloadv3.localserver.ServerData.el;
import static com.selretec.travelloadv3.localserver.ServerData.open;

import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

/**
 * The server's memory. Every public method is synchronized on the store; the server handles each
 * request while holding the same lock.
 */
public class ServerStore {

	private static final SecureRandom RANDOM = new SecureRandom();

	/** An account: an e-mail user with a password, or a virtual user without one. */
	public static final class User {
		/** E-mail, or the id of a virtual user. */
		public final String id;
		public final boolean virtual;
		/** Plain password; null for a virtual user. */
		public String password;
		/** Sent as the itinerary root attributes uid and cks. */
		public final String uid, cks;
		/** Premium until (yyyy-MM-dd), or null. */
		public String premiumUntil;
		public boolean managed;
		/** Time of the last change of the user's data, whole seconds in ms. */
		public long changed;
		/** The last usage counters the app sent (stats parameter). */
		public String stats;
		/** The geocoded addresses the app sent (collectaddress): name, adr, lat, lon. */
		public final List<String[]> addresses = new ArrayList<String[]>();
		public final List<Event> events = new ArrayList<Event>();
		public final List<Range> ranges = new ArrayList<Range>();
		public final List<Favourite> favourites = new ArrayList<Favourite>();
		/** Assistant e-mail to acknowledged. */
		public final Map<String, Boolean> assistants = new LinkedHashMap<String, Boolean>();
		public final List<String> pushEmails = new ArrayList<String>();
		public boolean pushSelectedFlightsOnly;
		public final Set<String> pushFlights = new LinkedHashSet<String>();
		/** Push registration id to the PushFlag bits. */
		public final Map<String, Integer> pushRegistrations = new LinkedHashMap<String, Integer>();
		public final List<Message> messages = new ArrayList<Message>();
		final Map<String, Integer> counters = new HashMap<String, Integer>();

		User(String id, boolean virtual, String password, String uid) {
			this.id = id;
			this.virtual = virtual;
			this.password = password;
			this.uid = uid;
			this.cks = Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
		}
	}

	/**
	 * A booked item: one component of the itinerary, shown on its departure day (and on its
	 * arrival day when that is another day). Dates are "yyyy-MM-dd HH:mm".
	 */
	public static final class Event {
		/** Trip id and component id; cid is "tid/type:n". */
		public String tid, cid;
		/** Component type: FLIGHT, HOTEL, CAR, RESTAURANT, EVENT, WALK, DRIVE, RAIL, ... */
		public String ctp;
		public String sum = "", dlo = "", alo = "", dac = "", aac = "";
		public String ddt, adt;
		/** "y" for events the user added himself. */
		public String man = "";
		/** Check-in and flight-status page, or null. */
		public String checkinUrl, statusUrl;
		public final List<Field> fields = new ArrayList<Field>();
		/** When it was stored, for the new flag. */
		public long created;

		/** Adds a field (a "dat" of the component) and returns it for further settings. */
		public Field field(String key, String typ, int cat, String nam, String val) {
			Field f = new Field();
			f.key = key;
			f.typ = typ;
			f.cat = cat;
			f.nam = nam;
			f.val = val;
			fields.add(f);
			return f;
		}

		public Field field(String key) {
			for (Field f : fields) {
				if (f.key.equals(key)) {
					return f;
				}
			}
			return null;
		}

		Event copy() {
			Event e = new Event();
			e.ctp = ctp;
			e.sum = sum;
			e.dlo = dlo;
			e.alo = alo;
			e.dac = dac;
			e.aac = aac;
			e.ddt = ddt;
			e.adt = adt;
			e.man = man;
			e.checkinUrl = checkinUrl;
			e.statusUrl = statusUrl;
			for (Field f : fields) {
				Field c = e.field(f.key, f.typ, f.cat, f.nam, f.val);
				c.aid = f.aid;
				c.lat = f.lat;
				c.lon = f.lon;
				c.city = f.city;
				c.country = f.country;
			}
			return e;
		}
	}

	/**
	 * A field of a component. typ is DETAIL or PHONE; cat orders the fields, below 0 hidden.
	 * city/country name the field's city (else the nearest known city to lat/lon is taken).
	 */
	public static final class Field {
		public String key, typ, nam, val = "", aid, lat, lon, city, country;
		public int cat;

		public Field at(double lat, double lon) {
			this.lat = String.valueOf(lat);
			this.lon = String.valueOf(lon);
			return this;
		}
	}

	/** A named trip ("folder"): a date range, yyyy-MM-dd. */
	public static final class Range {
		public String tid, nam, sta, end;
	}

	/** A favourite location ("my places"). */
	public static final class Favourite {
		public String fid, nam, adr;
		public double lat, lon;
		public boolean home;
	}

	/** A message of the message centre; typ 1 message, 2 flight. */
	public static final class Message {
		public String tid, dat, exp, sub, msg, frm;
		public int typ = 1;
		public final Map<String, String> props = new LinkedHashMap<String, String>();
	}

	final ServerData data;
	private final Map<String, User> users = new LinkedHashMap<String, User>();
	private final Map<String, List<Event>> shares = new HashMap<String, List<Event>>();
	private final List<String[]> mails = new ArrayList<String[]>();
	private final List<String> requests = new ArrayList<String>();
	private int next = 1;
	/** Scheme, host and port of the server, for the links it hands out; set by LocalServer. */
	String host = "";

	public ServerStore(ServerData data) {
		this.data = data;
	}

	/* ---------- seeding and reading (tests) ---------- */

	/** Adds an e-mail user with that password (replacing one with the same e-mail). */
	public synchronized User addUser(String email, String password) {
		User u = new User(email, false, password, String.valueOf(next++));
		users.put(key(email), u);
		touch(u);
		return u;
	}

	/** Adds a virtual user with a new id. */
	public synchronized User addVirtualUser() {
		String id;
		do {
			id = "vu" + Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
		} while (users.containsKey(id));
		User u = new User(id, true, null, String.valueOf(next++));
		users.put(id, u);
		touch(u);
		return u;
	}

	/** The user of that e-mail or virtual id, or null. */
	public synchronized User user(String emailOrVuid) {
		return emailOrVuid == null ? null : users.get(key(emailOrVuid));
	}

	public synchronized List<User> users() {
		return new ArrayList<User>(users.values());
	}

	/**
	 * Adds an event (component) to the user. tid null starts a new trip. Further fields can be
	 * added to the returned event with {@link Event#field}.
	 */
	public synchronized Event addEvent(String user, String tid, String ctp, String sum, String ddt, String adt) {
		Event e = new Event();
		e.ctp = ctp;
		e.sum = sum == null ? "" : sum;
		e.ddt = ddt;
		e.adt = adt == null ? ddt : adt;
		add(required(user), tid != null ? tid : newTid(), e);
		return e;
	}

	/** Adds a named trip; sta and end are yyyy-MM-dd. */
	public synchronized Range addRange(String user, String nam, String sta, String end) {
		Range r = new Range();
		r.tid = "R" + next++;
		r.nam = nam;
		r.sta = sta;
		r.end = end;
		User u = required(user);
		u.ranges.add(r);
		touch(u);
		return r;
	}

	public synchronized Favourite addFavourite(String user, String nam, String adr, double lat, double lon, boolean home) {
		Favourite f = new Favourite();
		f.fid = "F" + next++;
		f.nam = nam;
		f.adr = adr;
		f.lat = lat;
		f.lon = lon;
		required(user).favourites.add(f);
		if (home) {
			setHome(required(user), f);
		}
		return f;
	}

	public synchronized Message addMessage(String user, int typ, String sub, String msg, String compId) {
		Message m = new Message();
		m.tid = "M" + next++;
		m.typ = typ;
		m.dat = stamp(System.currentTimeMillis());
		m.sub = sub;
		m.msg = msg;
		m.frm = "server";
		if (compId != null) {
			m.props.put("compId", compId);
		}
		required(user).messages.add(m);
		return m;
	}

	/** Mails the server sent: {to, subject, text}. */
	public synchronized List<String[]> mails() {
		return new ArrayList<String[]>(mails);
	}

	/** Every request the server got: "METHOD path?query". */
	public synchronized List<String> requests() {
		return new ArrayList<String>(requests);
	}

	/* ---------- used by the server ---------- */

	synchronized void log(String request) {
		requests.add(request);
	}

	void mail(String to, String subject, String text) {
		mails.add(new String[] { to, subject, text });
	}

	User required(String user) {
		User u = user(user);
		if (u == null) {
			throw new IllegalArgumentException("No such user: " + user);
		}
		return u;
	}

	void remove(User u) {
		users.remove(key(u.id));
	}

	String newTid() {
		return "T" + next++;
	}

	/** Stores the event under the trip, with a new cid "tid/type:n", and marks the change. */
	void add(User u, String tid, Event e) {
		String type = e.ctp.toLowerCase(Locale.US);
		String counter = tid + "/" + type;
		Integer n = u.counters.get(counter);
		n = n == null ? 0 : n + 1;
		u.counters.put(counter, n);
		e.tid = tid;
		e.cid = tid + "/" + type + ":" + n;
		u.events.add(e);
		touch(u);
		e.created = u.changed;
	}

	Event event(User u, String cid) {
		for (Event e : u.events) {
			if (e.cid.equals(cid)) {
				return e;
			}
		}
		return null;
	}

	Range range(User u, String tid) {
		for (Range r : u.ranges) {
			if (r.tid.equals(tid)) {
				return r;
			}
		}
		return null;
	}

	void setHome(User u, Favourite home) {
		for (Favourite f : u.favourites) {
			f.home = f == home;
		}
	}

	/** Keeps copies of the events under a new share id. */
	public synchronized String share(List<Event> events) {
		String id = Long.toHexString(RANDOM.nextLong() & Long.MAX_VALUE);
		List<Event> copies = new ArrayList<Event>();
		for (Event e : events) {
			copies.add(e.copy());
		}
		shares.put(id, copies);
		return id;
	}

	/** The events shared under that id, or null. */
	public synchronized List<Event> shared(String id) {
		return id == null ? null : shares.get(id);
	}

	/** Marks a change of the user's data; the stamp always moves on by at least a second. */
	static void touch(User u) {
		long now = System.currentTimeMillis() / 1000 * 1000;
		u.changed = Math.max(now, u.changed + 1000);
	}

	static String stamp(long millis) {
		return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date(millis));
	}

	static String newSecret() {
		return Long.toString(RANDOM.nextLong() & 0xFFFFFFFFFFL, 36);
	}

	private static String key(String id) {
		return id.trim().toLowerCase(Locale.US);
	}

	/* ---------- itinerary XML ---------- */

	/**
	 * The complete itinerary document of the user: the days from..to (yyyy-MM-dd, inclusive;
	 * null = open), the components of their events, cities, countries, push e-mail settings and
	 * the named trips. Events stored after newSince (ms; 0 = none) are flagged new.
	 */
	String itinerary(User u, String from, String to, long newSince) {
		TreeMap<String, List<String[]>> days = new TreeMap<String, List<String[]>>();
		List<Event> shown = new ArrayList<Event>();
		for (Event e : u.events) {
			String d1 = day(e.ddt), d2 = day(e.adt);
			String t1 = time(e.ddt), t2 = time(e.adt);
			boolean in1 = within(d1, from, to), in2 = within(d2, from, to);
			if (d1.equals(d2)) {
				if (in1) {
					addEvn(days, d1, t1, evn(e, "JOIN", t1, t2, newSince));
				}
			} else {
				if (in1) {
					addEvn(days, d1, t1, evn(e, "OPEN", t1, "", newSince));
				}
				if (in2) {
					addEvn(days, d2, t2, evn(e, "CLOS", "", t2, newSince));
				}
			}
			if (in1 || in2) {
				shown.add(e);
			}
		}
		boolean offers = banners(u, from, to, days);

		StringBuilder x = new StringBuilder("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n");
		x.append(open("xml", "uid", u.uid, "cks", u.cks, "dat", stamp(u.changed), "tmu", String.valueOf(u.managed),
				"vuid", u.virtual ? u.id : null, "pre", u.premiumUntil));
		if (offers) {
			x.append(el("cam", "url", host + "/mti/booking?lat=[LAT]&lon=[LON]&checkin=[CHECKIN]&checkout=[CHECKOUT]&persons=[PERSONS]"
					+ "&room=[ROOMTYPE]&label=[LABEL]&lang=[LANG]&city=[CITY]&name=[NAME]", "img", host + "/maps/api/place/photo?maxwidth=400&photoreference="
					+ data.places.stream().filter(p -> p.type.equals("lodging")).findFirst().map(p -> p.id).orElse("")));
		}
		x.append(open("cal", "sta", days.isEmpty() ? null : days.firstKey(), "end", days.isEmpty() ? null : days.lastKey()));
		for (Map.Entry<String, List<String[]>> day : days.entrySet()) {
			day.getValue().sort((a, b) -> a[0].compareTo(b[0]));
			x.append(open("day", "ymd", day.getKey()));
			for (String[] evn : day.getValue()) {
				x.append(evn[1]);
			}
			x.append("</day>");
		}
		x.append("</cal><det>");

		Map<String, ServerData.City> cities = new LinkedHashMap<String, ServerData.City>();
		for (Event e : shown) {
			x.append(open("cmp", "cid", e.cid, "ddt", e.ddt, "adt", e.adt)).append("<fds>");
			for (Field f : e.fields) {
				ServerData.City c = cityOf(f);
				String cix = null;
				if (c != null) {
					cix = String.valueOf(c.id);
					cities.put(cix, c);
				}
				x.append(el("dat", "key", f.key, "typ", f.typ, "cat", f.cat, "nam", f.nam, "val", f.val, "aid", f.aid,
						"lat", f.lat, "lon", f.lon, "cix", cix));
			}
			x.append("</fds>");
			if (e.checkinUrl != null) {
				x.append(el("ciu", "url", e.checkinUrl));
			}
			if (e.statusUrl != null) {
				x.append(el("stu", "url", e.statusUrl));
			}
			x.append("</cmp>");
		}
		x.append("</det><cty>");
		Set<String> countries = new LinkedHashSet<String>();
		for (Map.Entry<String, ServerData.City> c : cities.entrySet()) {
			x.append(el("dat", "cid", c.getKey(), "ctr", c.getValue().country, "nam", c.getValue().name));
			countries.add(c.getValue().country);
		}
		x.append("</cty><cnt>");
		for (String iso : countries) {
			ServerData.Country c = data.countries.get(iso);
			x.append(el("dat", "iso", iso, "nam", c != null ? c.name : new Locale("", iso).getDisplayCountry(Locale.ENGLISH)));
		}
		x.append("</cnt>").append(open("ens", "sel", String.valueOf(u.pushSelectedFlightsOnly)));
		for (String mail : u.pushEmails) {
			x.append(el("rec", "eml", mail));
		}
		x.append("</ens>").append(ranges(u)).append("</xml>");
		return x.toString();
	}

	/**
	 * Hotel offers: a BANNER event on the arrival day of each stay no hotel covers. A stay runs from
	 * the arrival of a flight or train in a city to the next such departure on a later day. Its
	 * "loc" entries are the city and the places of the events of the stay, each named "place: city".
	 *
	 * @return whether any banner was added
	 */
	private boolean banners(User u, String from, String to, TreeMap<String, List<String[]>> days) {
		List<Event> trips = new ArrayList<Event>();
		for (Event e : u.events) {
			if ("FLIGHT".equals(e.ctp) || e.ctp.startsWith("RAIL")) {
				trips.add(e);
			}
		}
		trips.sort((a, b) -> a.ddt.compareTo(b.ddt));
		boolean bannerAdded = false;
		for (int i = 0; i + 1 < trips.size(); i++) {
			Event arrival = trips.get(i), departure = trips.get(i + 1);
			String city = arrival.alo, first = day(arrival.adt), last = day(departure.ddt);
			boolean noBanner = city.isEmpty() || last.compareTo(first) <= 0 || !within(first, from, to);
			for (Event h : u.events) {
				noBanner |= "HOTEL".equals(h.ctp) && day(h.ddt).compareTo(last) < 0 && day(h.adt).compareTo(first) > 0;
			}
			if (noBanner) {
				continue;
			}
			ServerData.City c = data.city(city, null);
			StringBuilder b = new StringBuilder(open("evn", "etp", "BANNER", "cid", arrival.tid + "/banner:" + i, "sum", city, "alo", city));
			b.append(el("loc", "nam", "Hotel: " + city, "adr", city, "lat", c == null ? null : c.lat, "lon", c == null ? null : c.lon));
			for (Event e : u.events) {
				if (!trips.contains(e) && e.ddt.compareTo(arrival.adt) >= 0 && e.ddt.compareTo(departure.ddt) < 0) {
					for (Field f : e.fields) {
						if (f.lat != null && f.lon != null) {
							b.append(el("loc", "nam", e.sum + ": " + city, "adr", f.val, "lat", f.lat, "lon", f.lon));
						}
					}
				}
			}
			addEvn(days, first, time(arrival.adt) + "~", b.append("</evn>").toString());
			bannerAdded = true;
		}
		return bannerAdded;
	}

	/** The named trips as a "tns" element. */
	String ranges(User u) {
		StringBuilder x = new StringBuilder("<tns>");
		for (Range r : u.ranges) {
			x.append(el("tnr", "tid", r.tid, "nam", r.nam, "sta", r.sta, "end", r.end));
		}
		return x.append("</tns>").toString();
	}

	private static String evn(Event e, String etp, String dti, String ati, long newSince) {
		return el("evn", "etp", etp, "cid", e.cid, "ctp", e.ctp, "sum", e.sum, "dlo", e.dlo, "alo", e.alo, "dti", dti,
				"ati", ati, "dac", e.dac, "aac", e.aac, "man", e.man, "new", newSince > 0 && e.created > newSince ? "y" : null);
	}

	private static void addEvn(TreeMap<String, List<String[]>> days, String day, String time, String evn) {
		days.computeIfAbsent(day, k -> new ArrayList<String[]>()).add(new String[] { time, evn });
	}

	/** The city of a field: named by it, else the nearest known city to its coordinates. */
	private ServerData.City cityOf(Field f) {
		if (f.city != null) {
			ServerData.City c = data.city(f.city, f.country);
			if (c == null) {
				c = new ServerData.City();
				c.name = f.city;
				c.country = f.country;
				c.id = 1000 + Math.abs(f.city.toLowerCase(Locale.ROOT).hashCode() % 100000);
			}
			return c;
		}
		try {
			return f.lat == null || f.lon == null ? null
					: data.nearestCity(Double.parseDouble(f.lat), Double.parseDouble(f.lon), 60);
		} catch (NumberFormatException e) {
			return null;
		}
	}

	static String day(String dateTime) {
		return dateTime == null || dateTime.length() < 10 ? LocalDate.now().toString() : dateTime.substring(0, 10);
	}

	static String time(String dateTime) {
		return dateTime != null && dateTime.length() >= 16 ? dateTime.substring(11, 16) : "";
	}

	static boolean within(String day, String from, String to) {
		return (from == null || day.compareTo(from) >= 0) && (to == null || day.compareTo(to) <= 0);
	}
}
