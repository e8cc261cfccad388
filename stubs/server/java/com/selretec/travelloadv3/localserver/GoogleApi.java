/*
 * Local replacement of the Google web services (and, with LocalServer, of the app's own
 * backend), for tests and the start runner: geocoding, time zones, directions, street view and
 * Places, computed from the data tables of ServerData and from the request.
 */
package com.selretec.travelloadv3.localserver;

import static com.selretec.travelloadv3.localserver.ServerData.obj;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.time.Instant;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import javax.imageio.ImageIO;

/**
 * Answers the paths below /maps/api/ in the JSON (or image) form of the Google web services.
 */
class GoogleApi {

	/** Places results per page. */
	private static final int PAGE = 3;

	/** Colour of the "no imagery" street view picture (the app checks its pixel sum). */
	private static final int NO_IMAGERY = 0xFFC7D2CF;

	private final ServerData data;

	GoogleApi(ServerData data) {
		this.data = data;
	}

	LocalServer.Reply handle(String path, Map<String, String> q) throws IOException {
		switch (path) {
		case "geocode/json":
			return json(geocode(q));
		case "timezone/json":
			return json(timeZone(q));
		case "directions/json":
			return json(directions(q));
		case "streetview":
			return streetView(q);
		case "place/nearbysearch/json":
			return json(places(q));
		case "place/details/json":
			return json(placeDetails(q.get("reference") != null ? q.get("reference") : q.get("place_id")));
		case "place/photo":
			return photo(q);
		default:
			return null;
		}
	}

	private static LocalServer.Reply json(Object o) {
		return LocalServer.Reply.of("application/json", ServerData.json(o));
	}

	/** "lat,lon" as two numbers, or null. */
	private static double[] latLon(String value) {
		try {
			String[] p = value.split(",");
			return new double[] { Double.parseDouble(p[0].trim()), Double.parseDouble(p[1].trim()) };
		} catch (RuntimeException e) {
			return null;
		}
	}

	private static Map<String, Object> location(double lat, double lon) {
		return obj("lat", lat, "lng", lon);
	}

	private String countryName(String iso) {
		ServerData.Country c = data.countries.get(iso);
		return c != null ? c.name : iso;
	}

	/* ---------- geocoding ---------- */

	private Map<String, Object> geocode(Map<String, String> q) {
		List<Object> results = new ArrayList<Object>();
		double[] point = q.get("latlng") != null ? latLon(q.get("latlng")) : null;
		if (point != null) {
			String[] name = name(point[0], point[1]);
			if (name != null) {
				results.add(result(name[0], point[0], point[1]));
			}
		} else if (q.get("address") != null && !q.get("address").trim().isEmpty()) {
			String wanted = q.get("address").trim().toLowerCase(Locale.ROOT);
			for (ServerData.Place p : data.places) {
				String n = p.name.toLowerCase(Locale.ROOT), a = p.address.toLowerCase(Locale.ROOT);
				if (wanted.contains(n) || n.contains(wanted) || a.contains(wanted) || wanted.contains(a)) {
					results.add(result(p.name + ", " + p.address, p.lat, p.lon));
				}
			}
			for (ServerData.Airport a : data.airports.values()) {
				if (wanted.equals(a.iata.toLowerCase(Locale.ROOT)) || a.name.toLowerCase(Locale.ROOT).contains(wanted)) {
					results.add(result(a.name + " (" + a.iata + "), " + a.city + ", " + countryName(a.country), a.lat, a.lon));
				}
			}
			for (ServerData.City c : data.cities) {
				String n = c.name.toLowerCase(Locale.ROOT);
				for (String part : (wanted + "," + wanted.replaceAll("[0-9]", "")).split(",")) {
					part = part.trim();
					if (part.length() > 2 && (n.startsWith(part) || part.contains(n))) {
						results.add(result(c.name + ", " + countryName(c.country), c.lat, c.lon));
						break;
					}
				}
			}
		}
		return obj("results", results, "status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
	}

	private static Map<String, Object> result(String address, double lat, double lon) {
		return obj("formatted_address", address, "geometry", obj("location", location(lat, lon), "location_type", "APPROXIMATE"));
	}

	/**
	 * The name of a point: {address, short name}: the place within 300 m, else the city within
	 * 60 km, else null.
	 */
	private String[] name(double lat, double lon) {
		for (ServerData.Place p : data.places) {
			if (ServerData.km(lat, lon, p.lat, p.lon) < 0.3) {
				return new String[] { p.address, p.name };
			}
		}
		ServerData.City c = data.nearestCity(lat, lon, 60);
		return c == null ? null : new String[] { c.name + ", " + countryName(c.country), c.name };
	}

	private String nameOr(double lat, double lon) {
		String[] name = name(lat, lon);
		return name != null ? name[0] : String.format(Locale.US, "%.5f,%.5f", lat, lon);
	}

	/* ---------- time zone ---------- */

	private Map<String, Object> timeZone(Map<String, String> q) {
		double[] point = q.get("location") != null ? latLon(q.get("location")) : null;
		long timestamp;
		try {
			timestamp = Long.parseLong(q.get("timestamp"));
		} catch (RuntimeException e) {
			point = null;
			timestamp = 0;
		}
		if (point == null) {
			return obj("status", "INVALID_REQUEST");
		}
		ServerData.City c = data.nearestCity(point[0], point[1], 20000);
		TimeZone tz = TimeZone.getTimeZone(c.tz);
		int raw = tz.getRawOffset() / 1000, total = tz.getOffset(timestamp * 1000) / 1000;
		return obj("dstOffset", total - raw, "rawOffset", raw, "status", "OK", "timeZoneId", c.tz,
				"timeZoneName", tz.getDisplayName(total != raw, TimeZone.LONG, Locale.US));
	}

	/* ---------- directions ---------- */

	/**
	 * A straight-ish route between two points, its length and duration by mode; driving with
	 * alternatives gives a second, longer route. Transit walks to a stop, rides a bus (rail above
	 * 40 km) and walks on.
	 */
	private Map<String, Object> directions(Map<String, String> q) {
		double[] a = latLon(String.valueOf(q.get("origin"))), b = latLon(String.valueOf(q.get("destination")));
		String mode = q.getOrDefault("mode", "driving");
		boolean transit = mode.equals("transit");
		if (a == null || b == null || !mode.matches("driving|walking|bicycling|transit")
				|| transit && q.get("departure_time") == null && q.get("arrival_time") == null) {
			return obj("routes", new ArrayList<Object>(), "status", "INVALID_REQUEST");
		}
		double km = ServerData.km(a[0], a[1], b[0], b[1]);
		if (km < 0.02 || !mode.equals("driving") && !transit && km > 300) {
			return obj("routes", new ArrayList<Object>(), "status", "ZERO_RESULTS");
		}
		List<Object> routes = new ArrayList<Object>();
		int count = mode.equals("driving") && "true".equals(q.get("alternatives")) ? 2 : 1;
		for (int i = 0; i < count; i++) {
			double bend = i == 0 ? 0.08 : 0.25, factor = i == 0 ? 1.25 : 1.4;
			double[][] points = curve(a, b, bend);
			List<Object> steps = new ArrayList<Object>();
			int meters = (int) (km * factor * 1000);
			Map<String, Object> leg;
			if (transit) {
				double kmh = km > 40 ? 90 : 20;
				int walk = 400, ride = Math.max(60, (int) (km * 1.2 / kmh * 3600)), walkSeconds = 300;
				long start = q.get("departure_time") != null ? Long.parseLong(q.get("departure_time"))
						: Long.parseLong(q.get("arrival_time")) - ride - 2 * walkSeconds;
				double walkShare = Math.min(0.3, 0.4 / km);
				double[] boardPoint = { a[0] + (b[0] - a[0]) * walkShare, a[1] + (b[1] - a[1]) * walkShare }, alightPoint = { b[0] - (b[0] - a[0]) * walkShare, b[1] - (b[1] - a[1]) * walkShare };
				double[][] walkToStop = { a, boardPoint }, ridePoints = curve(boardPoint, alightPoint, bend), walkFromStop = { alightPoint, b };
				points = new double[][] { a, boardPoint, ridePoints[5], alightPoint, b };
				String boardStop = stop(walkToStop[walkToStop.length - 1]), alightStop = stop(ridePoints[ridePoints.length - 1]);
				steps.add(step("WALKING", walk, walkSeconds, walkToStop, "Walk to " + boardStop));
				Map<String, Object> rideStep = step("TRANSIT", meters - 2 * walk, ride, ridePoints, (km > 40 ? "Train" : "Bus") + " towards " + nameOr(b[0], b[1]));
				rideStep.put("transit_details", obj("departure_stop", obj("name", boardStop), "arrival_stop", obj("name", alightStop),
						"departure_time", time(start + walkSeconds, walkToStop[walkToStop.length - 1]), "arrival_time", time(start + walkSeconds + ride, ridePoints[ridePoints.length - 1]),
						"line", obj("short_name", (km > 40 ? "RE " : "") + (10 + (int) km % 90), "vehicle",
								obj("name", km > 40 ? "Train" : "Bus", "type", km > 40 ? "HEAVY_RAIL" : "BUS"),
								"agencies", List.of(obj("name", "Local Transit", "url", "https://transit.example/")))));
				steps.add(rideStep);
				steps.add(step("WALKING", walk, walkSeconds, walkFromStop, "Walk to " + nameOr(b[0], b[1])));
				int total = ride + 2 * walkSeconds;
				leg = leg(a, b, meters, total, steps);
				leg.put("departure_time", time(start, a));
				leg.put("arrival_time", time(start + total, b));
			} else {
				double kmh = mode.equals("walking") ? 5 : mode.equals("bicycling") ? 15 : km > 30 ? 80 : 35;
				int seconds = (int) (km * factor / kmh * 3600);
				int half = points.length / 2;
				String travel = mode.equals("walking") ? "WALKING" : mode.equals("bicycling") ? "BICYCLING" : "DRIVING";
				steps.add(step(travel, meters / 2, seconds / 2, slice(points, 0, half), "Head towards " + nameOr(points[half][0], points[half][1])));
				steps.add(step(travel, meters - meters / 2, seconds - seconds / 2, slice(points, half, points.length - 1),
						"Continue to " + nameOr(b[0], b[1])));
				leg = leg(a, b, meters, seconds, steps);
			}
			routes.add(obj("copyrights", "Map data: local replacement server", "summary", i == 0 ? "Direct route" : "Alternative route",
					"legs", List.of(leg), "overview_polyline", obj("points", ServerData.polyline(points)), "warnings", new ArrayList<Object>()));
		}
		return obj("routes", routes, "status", "OK");
	}

	/** Eleven points from a to b, bowed sideways by bend (share of the distance). */
	private static double[][] curve(double[] a, double[] b, double bend) {
		double[][] p = new double[11][];
		for (int i = 0; i <= 10; i++) {
			double t = i / 10.0, off = Math.sin(Math.PI * t) * bend;
			p[i] = new double[] { a[0] + (b[0] - a[0]) * t - (b[1] - a[1]) * off, a[1] + (b[1] - a[1]) * t + (b[0] - a[0]) * off };
		}
		return p;
	}

	private static double[][] slice(double[][] p, int from, int to) {
		return java.util.Arrays.copyOfRange(p, from, to + 1);
	}

	private String stop(double[] p) {
		String[] name = name(p[0], p[1]);
		return (name != null ? name[1] : "Stop") + String.format(Locale.US, " %03d", (int) Math.abs(p[0] * 1000 + p[1] * 1000) % 1000);
	}

	private static Map<String, Object> step(String mode, int meters, int seconds, double[][] points, String text) {
		return obj("travel_mode", mode, "distance", distance(meters), "duration", duration(seconds), "start_location",
				location(points[0][0], points[0][1]), "end_location", location(points[points.length - 1][0], points[points.length - 1][1]),
				"html_instructions", text, "polyline", obj("points", ServerData.polyline(points)));
	}

	private Map<String, Object> leg(double[] a, double[] b, int meters, int seconds, List<Object> steps) {
		return obj("distance", distance(meters), "duration", duration(seconds), "start_address", nameOr(a[0], a[1]), "end_address",
				nameOr(b[0], b[1]), "start_location", location(a[0], a[1]), "end_location", location(b[0], b[1]), "steps", steps);
	}

	private static Map<String, Object> distance(int meters) {
		return obj("text", meters < 1000 ? meters + " m" : String.format(Locale.US, "%.1f km", meters / 1000.0), "value", meters);
	}

	private static Map<String, Object> duration(int seconds) {
		int min = Math.max(1, Math.round(seconds / 60f));
		return obj("text", min < 60 ? min + " mins" : min / 60 + " hours " + min % 60 + " mins", "value", seconds);
	}

	/** A time at a point, in the time zone of the nearest city. */
	private Map<String, Object> time(long seconds, double[] at) {
		String tz = data.nearestCity(at[0], at[1], 20000).tz;
		ZonedDateTime t = Instant.ofEpochSecond(seconds).atZone(ZoneId.of(tz));
		return obj("text", t.format(DateTimeFormatter.ofPattern("HH:mm")), "time_zone", tz, "value", seconds);
	}

	/* ---------- street view ---------- */

	/**
	 * A picture of the size asked for: imagery within 5 km of a known city, else the plain
	 * "no imagery" picture.
	 */
	private LocalServer.Reply streetView(Map<String, String> q) throws IOException {
		double[] p = q.get("location") != null ? latLon(q.get("location")) : null;
		int w = 16, h = 16;
		try {
			String[] size = q.get("size").split("x");
			w = Math.min(640, Integer.parseInt(size[0]));
			h = Math.min(640, Integer.parseInt(size[1]));
		} catch (RuntimeException e) {
			// default size
		}
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		boolean imagery = p != null && data.nearestCity(p[0], p[1], 5) != null;
		int seed = p == null ? 0 : (int) (p[0] * 1000 + p[1] * 1000);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				int i = y * w + x;
				img.setRGB(x, y, imagery ? (y < h / 2 ? 0xFF87CEEB : 0xFF606060 + ((x * 7 + seed) & 0x3F) * 0x010101)
						: NO_IMAGERY + (w * h == 256 && i < 33 ? 1 : 0));
			}
		}
		return png(img);
	}

	private static LocalServer.Reply png(BufferedImage img) throws IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(img, "png", out);
		return new LocalServer.Reply("image/png", out.toByteArray());
	}

	/* ---------- places ---------- */

	/** Places of the type within the radius (nearest first), matching the keyword; pages of PAGE. */
	private Map<String, Object> places(Map<String, String> q) {
		String token = q.get("pagetoken");
		if (token != null) {
			try {
				q = LocalServer.query(new String(Base64.getUrlDecoder().decode(token), StandardCharsets.UTF_8));
			} catch (RuntimeException e) {
				return obj("results", new ArrayList<Object>(), "status", "INVALID_REQUEST");
			}
		}
		double[] p = q.get("location") != null ? latLon(q.get("location")) : null;
		if (p == null) {
			return obj("results", new ArrayList<Object>(), "status", "INVALID_REQUEST");
		}
		double radius = Double.parseDouble(q.getOrDefault("radius", "5000")) / 1000;
		String keyword = q.getOrDefault("keyword", "").toLowerCase(Locale.ROOT);
		List<ServerData.Place> found = new ArrayList<ServerData.Place>();
		for (ServerData.Place place : data.places) {
			String text = (place.name + " " + place.address).toLowerCase(Locale.ROOT);
			if ((q.get("type") == null || place.type.equals(q.get("type"))) && ServerData.km(p[0], p[1], place.lat, place.lon) <= radius
					&& (keyword.isEmpty() || java.util.Arrays.stream(keyword.split("\\s+")).anyMatch(text::contains))) {
				found.add(place);
			}
		}
		found.sort((x, y) -> Double.compare(ServerData.km(p[0], p[1], x.lat, x.lon), ServerData.km(p[0], p[1], y.lat, y.lon)));
		int offset = Integer.parseInt(q.getOrDefault("offset", "0"));
		List<Object> results = new ArrayList<Object>();
		for (ServerData.Place place : found.subList(Math.min(offset, found.size()), Math.min(offset + PAGE, found.size()))) {
			results.add(obj("name", place.name, "types", List.of(place.type, "point_of_interest", "establishment"),
					"geometry", obj("location", location(place.lat, place.lon)), "vicinity", place.address,
					"rating", Double.parseDouble(place.rating), "photos", List.of(obj("photo_reference", place.id, "width", 400, "height", 300)),
					"reference", place.id, "place_id", place.id));
		}
		Map<String, Object> reply = obj("html_attributions", new ArrayList<Object>(), "results", results,
				"status", results.isEmpty() ? "ZERO_RESULTS" : "OK");
		if (offset + PAGE < found.size()) {
			String next = "location=" + p[0] + "," + p[1] + "&radius=" + (int) (radius * 1000) + "&keyword=" + keyword.replace("&", "")
					+ "&offset=" + (offset + PAGE) + (q.get("type") != null ? "&type=" + q.get("type") : "");
			reply.put("next_page_token", Base64.getUrlEncoder().encodeToString(next.getBytes(StandardCharsets.UTF_8)));
		}
		return reply;
	}

	private Map<String, Object> placeDetails(String reference) {
		ServerData.Place p = data.place(reference);
		if (p == null) {
			return obj("status", "NOT_FOUND");
		}
		Map<String, Object> result = obj("name", p.name, "formatted_address", p.address, "geometry", obj("location", location(p.lat, p.lon)),
				"url", "https://maps.example/place?cid=" + p.id, "rating", Double.parseDouble(p.rating), "reference", p.id);
		if (!p.phone.isEmpty()) {
			result.put("international_phone_number", p.phone);
		}
		if (!p.web.isEmpty()) {
			result.put("website", p.web);
		}
		if (!p.open.isEmpty()) {
			List<Object> periods = new ArrayList<Object>();
			for (String period : p.open.split(",")) {
				String[] d = period.split("[:-]");
				int day = Integer.parseInt(d[0]);
				boolean overMidnight = d[2].equals("2400");
				periods.add(obj("open", obj("day", day, "time", d[1]), "close",
						obj("day", overMidnight ? (day + 1) % 7 : day, "time", overMidnight ? "0000" : d[2])));
			}
			result.put("opening_hours", obj("open_now", Boolean.FALSE, "periods", periods));
		}
		return obj("html_attributions", new ArrayList<Object>(), "result", result, "status", "OK");
	}

	/** A picture of a place, coloured after it; null (404) for an unknown reference. */
	private LocalServer.Reply photo(Map<String, String> q) throws IOException {
		ServerData.Place p = data.place(q.get("photoreference"));
		if (p == null) {
			return null;
		}
		int w = Math.max(1, Math.min(400, Integer.parseInt(q.getOrDefault("maxwidth", "0").equals("0") ? "100" : q.get("maxwidth"))));
		int h = q.get("maxheight") != null ? Math.max(1, Math.min(400, Integer.parseInt(q.get("maxheight")))) : w * 3 / 4;
		BufferedImage img = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
		int colour = 0xFF000000 | (p.name.hashCode() & 0xFFFFFF);
		for (int y = 0; y < h; y++) {
			for (int x = 0; x < w; x++) {
				img.setRGB(x, y, (x + y) % 16 < 8 ? colour : colour ^ 0x202020);
			}
		}
		return png(img);
	}
}
