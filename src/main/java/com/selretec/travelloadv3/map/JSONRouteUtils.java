/*
 * Turns directions requests into JSONRoute lists: getUrl builds the request URL, getRoute fetches
 * it over HTTP, and parseJSON reads the response. For each route only the first leg is used. Its
 * step polylines are decoded with decodePoints, thinned by a minimum spacing when that spacing is
 * above zero, and stored as one Location list. They are also stored as per-step strings,
 * re-encoded by encodePolyLine whenever thinning applies. The encode helpers write the same 5-bit,
 * offset-63 polyline format that decodePoints reads, and convert maps Location lists to map LatLng
 * lists.
 */
package com.selretec.travelloadv3.map;

import android.location.Location;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.selretec.travelloadv3.activity.DirectionSearchFragment;
import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.model.transit.JSONTransitParser;
import com.selretec.travelloadv3.utils.HttpUtils;
import com.selretec.travelloadv3.utils.URLUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONObject;

public class JSONRouteUtils {
	private static final String TAG = JSONRouteUtils.class.getSimpleName();


	/**
	 * Parse problems never throw here, because parseJSON returns an empty or partial list instead.
	 */
	public static List<JSONRoute> getRoute(String stringUrl, double minDistance) throws IOException {
		List<JSONRoute> routeArray = new ArrayList<JSONRoute>();
		String jsonOutput = HttpUtils.doHttpGet(stringUrl);
		routeArray = parseJSON(jsonOutput, minDistance);
		return routeArray;
	}

	/**
	 * Returns one JSONRoute per entry of routes when status is "OK", otherwise an empty list. Each
	 * route is appended as soon as it is finished, so an exception in a later route keeps the
	 * earlier ones and drops the rest.
	 */
	public static ArrayList<JSONRoute> parseJSON(String jsonOutput, double minDistance) {
		ArrayList<JSONRoute> array = new ArrayList<JSONRoute>();
		try {
			// create JSONObject from the given JSON string
			JSONObject object = new JSONObject(jsonOutput);
			// for every route only the first object[0] of the legs array is used
			if (object.getString("status").equals("OK")) {
				JSONArray routes = object.getJSONArray("routes");
				for (int i = 0; i < routes.length(); i++) {
					// routes is JSONArray that contains JSONObjects.
					JSONObject routeItem = routes.getJSONObject(i);
					JSONArray legs = routeItem.getJSONArray("legs");
					// Legs after index 0 are ignored, so a route through waypoints keeps only its
					// first leg.
					JSONObject c = legs.getJSONObject(0);
					JSONObject d = c.getJSONObject("distance");
					JSONObject t = c.getJSONObject("duration");
					JSONArray steps = c.getJSONArray("steps");
					JSONRoute a = new JSONRoute();
					a.copyrights = routeItem.getString("copyrights");
					a.index = i;
					a.flow = JSONRoute.NO_TRAFFIC_FLOW;
					if (routeItem.has("summary"))
						a.name = routeItem.getString("summary");
					if (c.has("start_address"))
						a.startAddress = c.getString("start_address");
					if (c.has("end_address"))
						a.endAddress = c.getString("end_address");
					if (c.has("departure_time")) {
						JSONObject time = c.getJSONObject("departure_time");
						a.departureTime = time.getString("text");
					}
					if (c.has("arrival_time")) {
						JSONObject time = c.getJSONObject("arrival_time");
						a.arrivaleTime = time.getString("text");
					}
					a.distance = d.getString("text");
					a.distanceValue = d.getInt("value");
					a.duration = t.getString("text");
					a.durationValue = t.getInt("value");
					// The spacing grows with route length by integer division of metres by 10000.
					// For example, 250000 m gives 25, so with minDistance 10, points closer than
					// 25 m are dropped. Routes under 10 km give 0 and keep minDistance.
					double routeMinDistance = Math.max(minDistance,
							a.distanceValue / 10000);
					a.points = new ArrayList<Location>();
					a.encodedRoute = new ArrayList<String>();
					for (int j = 0, l = steps.length(); j < l; j++) {
						JSONObject step = steps.getJSONObject(j);
						JSONObject polyline = step.getJSONObject("polyline");
						ArrayList<Location> points = decodePoints(
								polyline.getString("points"), routeMinDistance);
						a.points.addAll(points);
						// When thinning is active, the stored polyline must match the thinned
						// points, so it is re-encoded; otherwise the original string is kept.
						if (routeMinDistance > 0)
							a.encodedRoute.add(encodePolyLine(points));
						else
							a.encodedRoute.add(polyline.getString("points"));
					}
					JSONTransitParser.parseSteps(a, c);
					array.add(a);
					String msg = "Decoding of route "+ (i+1) +"/"+ routes.length() +" with length " + (a.distanceValue / 1000)
							+ "km and " + a.points.size() + " points and minDistance of "+ routeMinDistance +"m finished.";
					Log.d(TAG, msg);
					TLApplication.acraTrackBreadcrumb(msg);
				}
			} else
				Log.w(TAG,
						"Could not get any route! STATUS:"
								+ object.getString("status"));
		} catch (Exception ex) {
			Log.e(TAG, "parse JSON!", ex);
		}

		return array;
	}

	public static String getUrl(LatLng org, LatLng dest, DirectionSearchFragment.Mode mode) {
		// Passes zero for both times, so with Mode.TRANSIT this overload always throws
		// IllegalStateException.
		return getUrl(org.latitude, org.longitude, dest.latitude, dest.longitude, 0, 0, mode);
	}
	
	/**
	 * Builds a directions JSON URL with origin and destination as "lat,lng", a mode, the device
	 * language and alternatives=true, so several routes can come back. A null mode is sent as
	 * DRIVE. For TRANSIT at least one time in seconds must be non-zero, otherwise
	 * IllegalStateException is thrown; when both are set, only departure_time is sent.
	 */
	public static String getUrl(double origin_lat, double origin_long,
			double dest_lat, double dest_long, long departureTimeSeconds, long arrivalTimeSeconds, DirectionSearchFragment.Mode mode) {
		StringBuffer urlString = new StringBuffer(
				URLUtils.getGoogleApiUrl() + "directions/json?");
		
		urlString.append("origin=");// from
		urlString.append(Double.toString(origin_lat));
		urlString.append(",");
		urlString.append(Double.toString(origin_long));
		
		urlString.append("&destination=");// to
		urlString.append(Double.toString(dest_lat));
		urlString.append(",");
		urlString.append(Double.toString(dest_long));
		
		if (mode == null)
			urlString.append("&mode="+ DirectionSearchFragment.Mode.DRIVE.googleUrlMode);
		else
			urlString.append("&mode="+ mode.googleUrlMode);

		if (mode == DirectionSearchFragment.Mode.TRANSIT) {
			if (departureTimeSeconds == 0 && arrivalTimeSeconds == 0)
				throw new IllegalStateException("For Transit Directions: One of departure_time or arrival_time must be specified when requesting directions.");
			if (departureTimeSeconds != 0)
				urlString.append("&departure_time="+ departureTimeSeconds);
			else if (arrivalTimeSeconds != 0)
				urlString.append("&arrival_time="+ arrivalTimeSeconds);
		}
		
		urlString.append("&language=" + Locale.getDefault().getLanguage());
		urlString.append("&sensor=true");
		urlString.append("&alternatives=true");
		urlString.append("&key=");
		urlString.append("YOUR_API_KEY");
		return urlString.toString();
	}

	/**
	 * Each coordinate is a run of characters minus 63, read five bits at a time while the 0x20
	 * continuation bit is set. The low bit marks a negative value, which is stored inverted, and
	 * each value is a delta added to the previous latitude or longitude in units of 1e-5 degrees.
	 * Example: "A" is 65-63=2, which decodes to +1, or 0.00001 degrees; "@" gives 1, which is odd,
	 * so ~0 = -1.
	 */
	public static ArrayList<Location> decodePoints(String encoded_points,
			double minDistance) {
		int index = 0, len = encoded_points.length();
		int lat = 0, lng = 0;
		ArrayList<Location> out = new ArrayList<Location>();
		// A truncated or malformed string throws inside the loop, and the points decoded so far
		// are returned.
		try {
			while (index < len) {
				int b, shift = 0, result = 0;
				do {
					b = encoded_points.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				lat += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
				shift = 0;
				result = 0;
				do {
					b = encoded_points.charAt(index++) - 63;
					result |= (b & 0x1f) << shift;
					shift += 5;
				} while (b >= 0x20);
				lng += ((result & 1) != 0 ? ~(result >> 1) : (result >> 1));
				Location geo = new Location("");
				geo.setLatitude(lat / 100000.0);
				geo.setLongitude(lng / 100000.0);
				// Compares against the last kept point, not the last decoded one, so many short
				// moves are kept once they add up past minDistance. The first point is always
				// kept.
				if (minDistance > 0 && out.size() >= 1) {
					float dis = geo.distanceTo(out.get(out.size() - 1));
					if (dis <= minDistance)
						continue;
				}
				out.add(geo);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return out;
	}

	private static float distance(LatLng current, LatLng last) {
		Location cL = new Location("");
		float f;

		if (last == null) {
			f = 0;
		} else {
			cL.setLatitude(current.latitude);
			cL.setLongitude(current.longitude);
			Location lL = new Location("");
			lL.setLatitude(last.latitude);
			lL.setLongitude(last.longitude);
			f = lL.distanceTo(cL);
		}
		return f;
	}

	/**
	 * Writes each coordinate rounded to 1e-5 degrees, as the difference from the previous point,
	 * starting from 0,0. For example, a first latitude of 48.123456 becomes 4812346, which is its
	 * first delta.
	 */
	public static String encodePolyLine(List<Location> points) {
		StringBuilder encodedPoints = new StringBuilder();

		int plat = 0;
		int plng = 0;

		for (int i = 0; i < points.size(); i++) {
			Location geoPoint = points.get(i);
			int late5 = floor1e5(geoPoint.getLatitude());
			int lnge5 = floor1e5(geoPoint.getLongitude());

			int dlat = late5 - plat;
			int dlng = lnge5 - plng;

			plat = late5;
			plng = lnge5;

			encodedPoints.append(encodeSignedNumber(dlat)).append(
					encodeSignedNumber(dlng));
		}

		// Every backslash in the result, including those encodeNumber already wrote twice, is
		// doubled again.
		return replace(encodedPoints.toString(), "\\", "\\\\");
	}

	/**
	 * Replaces occurrences from left to right and resumes the search after each match, so inserted
	 * text is never rescanned. An empty input returns an empty string.
	 */
	private static String replace(final String s, String one, String another) {
		// In a string replace one substring with another
		if (s.equals(""))
			return "";
		String res = "";
		int i = s.indexOf(one, 0);
		int lastpos = 0;
		while (i != -1) {
			res += s.substring(lastpos, i) + another;
			lastpos = i + one.length();
			i = s.indexOf(one, lastpos);
		}
		res += s.substring(lastpos); // the rest
		return res;
	}

	private static int floor1e5(double coordinate) {

		// Rounds to the nearest unit rather than flooring: 1.000006 * 1e5 = 100000.6 gives 100001.
		return (int) Math.round(coordinate * 1e5);
	}

	private static String encodeSignedNumber(int num) {
		// Shifts left to free the low bit for the sign, then inverts negatives: -1 becomes -2 and
		// then 1, while +1 becomes 2, matching the decoder's test of bit 0.
		int sgn_num = num << 1;

		if (num < 0) {
			sgn_num = ~(sgn_num);
		}

		return (encodeNumber(sgn_num));
	}

	/**
	 * Emits five-bit groups, lowest first, each with 0x20 set while more groups follow and 63
	 * added to reach printable ASCII; the last group has no 0x20. For example, 2 gives 65, "A". A
	 * character with code 92, the backslash, is written twice.
	 */
	private static String encodeNumber(int num) {
		StringBuffer encodeString = new StringBuffer();

		while (num >= 0x20) {
			int nextValue = (0x20 | (num & 0x1f)) + 63;

			if (nextValue == 92) {
				encodeString.append((char) (nextValue));
			}

			encodeString.append((char) (nextValue));
			num >>= 5;
		}

		num += 63;

		if (num == 92) {
			encodeString.append((char) (num));
		}

		encodeString.append((char) (num));

		return encodeString.toString();
	}

	/**
	 * A null list yields an empty list, and altitude and any other Location data are dropped.
	 */
	public static List<LatLng> convert(List<Location> list) {
		List<LatLng> result = new ArrayList<LatLng>();
		if (list != null) {
			for (Location geoPoint : list) {
				result.add(new LatLng(geoPoint.getLatitude(), geoPoint.getLongitude()));
			}
		}
		return result;
	}
}
