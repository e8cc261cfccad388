package com.selretec.travelloadv3.utils;

import android.location.Address;

import com.google.android.gms.maps.model.LatLng;
import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.model.PlacesResult;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.TLTripNamedRange;
import com.selretec.travelloadv3.model.User;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Set;

import org.json.JSONObject;

/**
 * Builds the URLs of the app's backend and of the Google web services. This table is the one
 * place that fixes their paths and parameters.
 *
 * <h3>Backend</h3>
 * Base {@code <B>} = {@link #getMtiProxyUrl()}: the user preference "pref_server"
 * ({@link User#PREF_SERVER}); without it the application preference {@link Config#PREF_SERVER_BASE},
 * else {@link Config#TEST_SERVER} when {@link Config#TESTSERVER}, else {@link Config#LIVE_SERVER}.
 * Always ends with "/".
 * <p>
 * A request is {@code GET <B><action>?<params>} (POST where noted). Values are URL-encoded as UTF-8
 * form values (space = "+"); a parameter whose value is null is left out. Booleans are "y"/"n",
 * date-times "yyyy-MM-dd HH:mm", dates "yyyy-MM-dd", times "HH:mm".
 * <p>
 * {@code A} = credentials, first in the query, in this order: {@code user} (e-mail or virtual
 * user id), {@code pw} (stored password token of User, not sent for virtual users), {@code uid}
 * and {@code cks} (only once the server has set them through the itinerary), {@code lang} (app
 * language). Rows without A send only {@code lang}.
 *
 * <table>
 * <tr><th>builder</th><th>action</th><th>parameters</th><th>reply</th></tr>
 * <tr><td>getDetails</td><td>details</td><td>A, last (lastUpdate "yyyy-MM-dd HH:mm:ss"), stats
 *   (Tracking.getStats, when not empty), delete (events to delete first: JSON array of
 *   {"cmd":"delete_component","tid","cid"} as JSONTripEditUtils.getJsonEventsDelete), demo (y in demo mode:
 *   the server's sample trip instead of the user's)</td><td>itinerary XML</td></tr>
 * <tr><td>getDetailsMergeVirtualUser</td><td>details</td><td>A, merge (old virtual user id)</td><td>itinerary XML</td></tr>
 * <tr><td>getDetailsForNamedItinerary</td><td>details</td><td>A, tid, sta, end</td><td>itinerary XML</td></tr>
 * <tr><td>getBillingURL</td><td>purchase</td><td>A, sku, last</td><td>itinerary XML with root pre</td></tr>
 * <tr><td>getCheckChangesUrl</td><td>checkchanges</td><td>A, last</td><td>text with {@code <yes/>} when changed</td></tr>
 * <tr><td>getDeleteNamedItineraryUrl</td><td>deleterange</td><td>A, tid (tids joined by ","), events (y/n)</td><td>XML</td></tr>
 * <tr><td>getNamedItinerariesUrl</td><td>ranges</td><td>A</td><td>XML, root holding {@code <tns>} with one element per trip (attributes tid nam sta end)</td></tr>
 * <tr><td>getNamedItinerarySaveUrl</td><td>saverange</td><td>A, tid (absent = new range), nam, sta, end</td><td>XML, {@code <ok tid=".."/>}</td></tr>
 * <tr><td>getVUserCreateUrl</td><td>createvuser</td><td>lang</td><td>{@code <user id=".."/>}</td></tr>
 * <tr><td>getUserCreateUrl</td><td>createuser</td><td>A, email</td><td>{@code <ok/>} or error</td></tr>
 * <tr><td>getPasswordLostUrl</td><td>lostpassword</td><td>email, lang</td><td>text ok / error:100 / error:101</td></tr>
 * <tr><td>getAddTripsURL</td><td>addtrips</td><td>A; POST application/json</td><td>XML ok/error per key</td></tr>
 * <tr><td>getUpdateDatesUrl</td><td>updatedates</td><td>A, cid, from, to</td><td>XML</td></tr>
 * <tr><td>getNotesUpdateUrl</td><td>updatenotes</td><td>A, cid, notes</td><td>XML</td></tr>
 * <tr><td>getAddRestaurantUrl</td><td>addrestaurant</td><td>A, name, loc, lat, lon, rating, start, end, notes, phone,
 *   web, open (as in JSONTripEditUtils.getJsonEventHotel)</td><td>XML</td></tr>
 * <tr><td>getSearchFlightUrl</td><td>searchflight</td><td>A, dep, arr (IATA), date, arrival (y: date is the arrival)</td><td>flight connections XML</td></tr>
 * <tr><td>getSearchFlight</td><td>flight</td><td>A, airline (IATA), number, date</td><td>flight XML</td></tr>
 * <tr><td>getFlightState</td><td>flightstats</td><td>A, flight ("LH 400"), date, dep, arr</td><td>flight status XML</td></tr>
 * <tr><td>getRailStatus(train, date)</td><td>railstats</td><td>A, train, date</td><td>rail status XML</td></tr>
 * <tr><td>getRailStatus(date, from, to, dep, arr)</td><td>railstats</td><td>A, date, from, to (stations), dep, arr (times)</td><td>rail status XML</td></tr>
 * <tr><td>getCurrency</td><td>currency</td><td>A, code (home currency)</td><td>{@code <result><rate ../></result>}</td></tr>
 * <tr><td>getWeatherCities</td><td>weathercities</td><td>A, city, country (ISO 2)</td><td>weather cities XML</td></tr>
 * <tr><td>getWeatherUrl</td><td>weather</td><td>A, id</td><td>forecast XML</td></tr>
 * <tr><td>getFavouriteGetUrl</td><td>favourites</td><td>A</td><td>{@code <fls><flo ../></fls>}</td></tr>
 * <tr><td>getFavouriteCreateUrl</td><td>favourite</td><td>A, action (create/update), fid, nam, adr, lat, lon, hom</td><td>XML</td></tr>
 * <tr><td>getFavouriteDeleteUrl</td><td>favourite</td><td>A, action=delete, fid</td><td>XML</td></tr>
 * <tr><td>getPushEmailSetSelectedFlightsOnlyUrl</td><td>pushemail</td><td>A, action=selected, sel</td><td>text ok</td></tr>
 * <tr><td>getPushEmailAddAdressUrl</td><td>pushemail</td><td>A, action=add, email</td><td>text ok / err</td></tr>
 * <tr><td>getPushEmailRemoveAdressUrl</td><td>pushemail</td><td>A, action=remove, email</td><td>text ok</td></tr>
 * <tr><td>getPushEmailSelectFlightUrl</td><td>pushemail</td><td>A, action=flight, cid</td><td>text ok</td></tr>
 * <tr><td>getPushRegisterUrl</td><td>pushregister</td><td>A, regid, code (PushFlag bits)</td><td>XML</td></tr>
 * <tr><td>getPushUnregisterUrl</td><td>pushunregister</td><td>A, regid</td><td>XML</td></tr>
 * <tr><td>getMessagesUrl</td><td>messages</td><td>A</td><td>{@code <xml><mes ../></xml>} (TLMessageList)</td></tr>
 * <tr><td>getAssistantsUrl</td><td>assistants</td><td>A</td><td>{@code <xml><tas ../></xml>}</td></tr>
 * <tr><td>getInviteAssistantUrl</td><td>assistant</td><td>A, action=invite, email</td><td>XML</td></tr>
 * <tr><td>getRemoveAssistantUrl</td><td>assistant</td><td>A, action=remove, email</td><td>XML</td></tr>
 * <tr><td>getTripShareUrl</td><td>share</td><td>A, type (trip/folder/components); POST text body</td><td>XML, root shid</td></tr>
 * <tr><td>getSharedTripItineraryUrl</td><td>importshare</td><td>A, shareid</td><td>XML, root tid</td></tr>
 * <tr><td>getCollectAddressUrl</td><td>collectaddress</td><td>A, name, adr, lat, lon</td><td>ignored</td></tr>
 * <tr><td>getFaqUrl / getPrivacyUrl / getTermsUrl</td><td>faq / privacy / terms</td><td>lang</td><td>HTML / text / text</td></tr>
 * <tr><td>getWikivoyageUrl</td><td>wikivoyage</td><td>lang, name (city or country)</td><td>HTML travel guide article</td></tr>
 * </table>
 *
 * <h3>Google web services</h3>
 * Base {@code <G>} = {@link #getGoogleApiUrl()}: the application preference
 * {@link Config#PREF_GOOGLE_BASE} (scheme and host; default {@link Config#GOOGLE_BASE}) followed by
 * "/maps/api/". Every Google request (geocode/json, directions/json, timezone/json, streetview,
 * place/...) starts with it, so pointing that one setting at another host moves them all.
 * <table>
 * <tr><th>builder</th><th>URL</th></tr>
 * <tr><td>getPlacesURL</td><td>{@code <G>place/nearbysearch/json?location=lat,lon&radius=10000&keyword=..&type=..&language=..&key=..};
 *   with a page token only {@code pagetoken=..&key=..}</td></tr>
 * <tr><td>getPlacesDetailsURL</td><td>{@code <G>place/details/json?reference=..&language=..&key=..}</td></tr>
 * <tr><td>getPlacesPhotosURL</td><td>{@code <G>place/photo?photoreference=..&maxwidth=..&maxheight=..&key=..}
 *   (a size of 0 is left out)</td></tr>
 * </table>
 */
public class URLUtils {

	/** Search radius of Places searches, in metres. */
	private static final int PLACES_RADIUS = 10000;

	/**
	 * What a favourite request does with the favourite.
	 */
	public enum FavouriteAction {
		CREATE("create"),
		UPDATE("update");

		final String param;

		FavouriteAction(String param) {
			this.param = param;
		}
	}

	/**
	 * Base address of the backend, read anew on every call.
	 */
	public static String getMtiProxyUrl() {
		String fallback = TLApplication.getPreference(Config.PREF_SERVER_BASE,
				Config.TESTSERVER ? Config.TEST_SERVER : Config.LIVE_SERVER);
		String url = User.getPreference(User.PREF_SERVER, fallback);
		if (url == null || url.trim().length() == 0) {
			url = fallback;
		}
		url = url.trim();
		return url.endsWith("/") ? url : url + "/";
	}

	/**
	 * Base of the Google web services, e.g. "https://maps.googleapis.com/maps/api/".
	 */
	public static String getGoogleApiUrl() {
		String base = TLApplication.getPreference(Config.PREF_GOOGLE_BASE, Config.GOOGLE_BASE);
		if (base == null || base.trim().length() == 0) {
			base = Config.GOOGLE_BASE;
		}
		base = base.trim();
		while (base.endsWith("/")) {
			base = base.substring(0, base.length() - 1);
		}
		return base + "/maps/api/";
	}

	/**
	 * URL-encodes a query value (UTF-8). null gives "".
	 */
	public static String encodeString(String value) {
		if (value == null) {
			return "";
		}
		try {
			return URLEncoder.encode(value, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/* ---------- account ---------- */

	public static String getVUserCreateUrl() {
		return plain("createvuser").toString();
	}

	public static String getUserCreateUrl(String email) {
		return param(backend("createuser"), "email", email).toString();
	}

	public static String getPasswordLostUrl(String mail) {
		return param(plain("lostpassword"), "email", mail).toString();
	}

	/* ---------- itinerary ---------- */

	/**
	 * Future itinerary. lastUpdate and deletedEvents may be null.
	 */
	public static String getDetails(String lastUpdate, Set<TLEvent> deletedEvents) {
		StringBuilder url = param(backend("details"), "last", lastUpdate);
		String stats = Tracking.getStats();
		if (stats.length() > 0) {
			param(url, "stats", stats);
		}
		if (deletedEvents != null && !deletedEvents.isEmpty()) {
			param(url, "delete", JSONTripEditUtils.getJsonEventsDelete(deletedEvents).toString());
		}
		if (User.getInstance().isDemoMode()) {
			param(url, "demo", "y");
		}
		return url.toString();
	}

	public static String getDetailsMergeVirtualUser(String virtualUserId) {
		return param(backend("details"), "merge", virtualUserId).toString();
	}

	public static String getDetailsForNamedItinerary(TLTripNamedRange range) {
		StringBuilder url = param(backend("details"), "tid", range.tid);
		param(url, "sta", range.sta);
		return param(url, "end", range.end).toString();
	}

	public static String getBillingURL(String sku, String notMoreRecent) {
		return param(param(backend("purchase"), "sku", sku), "last", notMoreRecent).toString();
	}

	public static String getCheckChangesUrl(String lastUpdate) {
		return param(backend("checkchanges"), "last", lastUpdate).toString();
	}

	public static String getDeleteNamedItineraryUrl(List<TLTripNamedRange> ranges, boolean deleteEvents) {
		List<String> tids = new ArrayList<String>();
		for (TLTripNamedRange range : ranges) {
			tids.add(range.tid);
		}
		return param(param(backend("deleterange"), "tid", TextUtils.createCsv(tids)), "events", yn(deleteEvents)).toString();
	}

	/**
	 * List of all named trips.
	 */
	public static String getNamedItinerariesUrl() {
		return backend("ranges").toString();
	}

	/**
	 * Creates (tid null) or changes a named trip; sta and end as "yyyy-MM-dd".
	 */
	public static String getNamedItinerarySaveUrl(String tid, String nam, String sta, String end) {
		StringBuilder url = param(backend("saverange"), "tid", tid);
		param(url, "nam", nam);
		param(url, "sta", sta);
		return param(url, "end", end).toString();
	}

	public static String getMessagesUrl() {
		return backend("messages").toString();
	}

	/* ---------- editing ---------- */

	public static String getAddTripsURL() {
		return backend("addtrips").toString();
	}

	public static String getUpdateDatesUrl(String cid, Date from, Date to) {
		StringBuilder url = param(backend("updatedates"), "cid", cid);
		param(url, "from", DateUtils.getJSONDateTimeWithoutSeconds(from));
		return param(url, "to", DateUtils.getJSONDateTimeWithoutSeconds(to)).toString();
	}

	public static String getNotesUpdateUrl(String cid, String notes) {
		return param(param(backend("updatenotes"), "cid", cid), "notes", notes).toString();
	}

	/**
	 * Adds a restaurant found by Places. placeDetails is the Places details reply; phone, web
	 * site and opening hours are taken from it when its status is "OK".
	 */
	public static String getAddRestaurantUrl(PlacesResult place, JSONObject placeDetails, Calendar from, Calendar to, String notes) {
		StringBuilder url = param(backend("addrestaurant"), "name", place.name);
		param(url, "loc", place.address);
		param(url, "lat", String.valueOf(place.lat));
		param(url, "lon", String.valueOf(place.lon));
		param(url, "rating", place.rating);
		param(url, "start", DateUtils.getJSONDateTimeWithoutSeconds(from.getTime()));
		param(url, "end", DateUtils.getJSONDateTimeWithoutSeconds(to.getTime()));
		param(url, "notes", notes);
		JSONObject result = placeDetails != null && "OK".equals(placeDetails.optString("status"))
				? placeDetails.optJSONObject("result") : null;
		if (result != null) {
			param(url, "phone", result.optString("international_phone_number", null));
			param(url, "web", result.has("website") ? result.optString("website") : result.optString("url", null));
			if (result.has("opening_hours")) {
				param(url, "open", JSONTripEditUtils.getOpeningHours(result));
			}
		}
		return url.toString();
	}

	public static String getTripShareUrl(String sharingType) {
		return param(backend("share"), "type", sharingType).toString();
	}

	public static String getSharedTripItineraryUrl(String shareId) {
		return param(backend("importshare"), "shareid", shareId).toString();
	}

	/* ---------- flights, rail, currency, weather ---------- */

	/**
	 * date is already URL-encoded ("yyyy-MM-dd%20HH:mm", DateUtils.getURLDateTimeWithoutSeconds)
	 * and is appended as it is.
	 */
	public static String getSearchFlightUrl(String depIata, String arrIata, String date, boolean isArrival) {
		StringBuilder url = param(backend("searchflight"), "dep", depIata);
		param(url, "arr", arrIata);
		url.append("&date=").append(date);
		return param(url, "arrival", yn(isArrival)).toString();
	}

	public static String getSearchFlight(String airlineIata, String flightNumber, String date) {
		StringBuilder url = param(backend("flight"), "airline", airlineIata);
		param(url, "number", flightNumber);
		return param(url, "date", date).toString();
	}

	public static String getFlightState(String flightName, String departureDate, String depIata, String arrIata) {
		StringBuilder url = param(backend("flightstats"), "flight", flightName);
		param(url, "date", departureDate);
		param(url, "dep", depIata);
		return param(url, "arr", arrIata).toString();
	}

	public static String getRailStatus(String trainNumber, String date) {
		return param(param(backend("railstats"), "train", trainNumber), "date", date).toString();
	}

	public static String getRailStatus(String date, String fromStation, String toStation, String departureTime, String arrivalTime) {
		StringBuilder url = param(backend("railstats"), "date", date);
		param(url, "from", fromStation);
		param(url, "to", toStation);
		param(url, "dep", departureTime);
		return param(url, "arr", arrivalTime).toString();
	}

	public static String getCurrency(String currencyCode) {
		return param(backend("currency"), "code", currencyCode).toString();
	}

	public static String getWeatherCities(String cityName, String countryCode) {
		return param(param(backend("weathercities"), "city", cityName), "country", countryCode).toString();
	}

	public static String getWeatherUrl(String weatherId) {
		return param(backend("weather"), "id", weatherId).toString();
	}

	/* ---------- favourites ---------- */

	public static String getFavouriteGetUrl() {
		return backend("favourites").toString();
	}

	public static String getFavouriteCreateUrl(FavouriteAction action, String fid, String nam, String adr, LatLng latLng, boolean isHome) {
		StringBuilder url = param(backend("favourite"), "action", action.param);
		param(url, "fid", fid);
		param(url, "nam", nam);
		param(url, "adr", adr);
		if (latLng != null) {
			param(url, "lat", String.valueOf(latLng.latitude));
			param(url, "lon", String.valueOf(latLng.longitude));
		}
		return param(url, "hom", yn(isHome)).toString();
	}

	public static String getFavouriteDeleteUrl(String fid) {
		return param(param(backend("favourite"), "action", "delete"), "fid", fid).toString();
	}

	/* ---------- push ---------- */

	public static String getPushEmailSetSelectedFlightsOnlyUrl(boolean selectedFlightsOnly) {
		return param(param(backend("pushemail"), "action", "selected"), "sel", yn(selectedFlightsOnly)).toString();
	}

	public static String getPushEmailAddAdressUrl(String email) {
		return param(param(backend("pushemail"), "action", "add"), "email", email).toString();
	}

	public static String getPushEmailRemoveAdressUrl(String email) {
		return param(param(backend("pushemail"), "action", "remove"), "email", email).toString();
	}

	public static String getPushEmailSelectFlightUrl(String cid) {
		return param(param(backend("pushemail"), "action", "flight"), "cid", cid).toString();
	}

	/**
	 * Registers the push id of this device; pushCode holds the PushManager.PushFlag bits.
	 */
	public static String getPushRegisterUrl(String registrationId, int pushCode) {
		return param(param(backend("pushregister"), "regid", registrationId), "code", String.valueOf(pushCode)).toString();
	}

	public static String getPushUnregisterUrl(String registrationId) {
		return param(backend("pushunregister"), "regid", registrationId).toString();
	}

	/* ---------- assistants ---------- */

	public static String getAssistantsUrl() {
		return backend("assistants").toString();
	}

	public static String getInviteAssistantUrl(String mail) {
		return param(param(backend("assistant"), "action", "invite"), "email", mail).toString();
	}

	public static String getRemoveAssistantUrl(String email) {
		return param(param(backend("assistant"), "action", "remove"), "email", email).toString();
	}

	/* ---------- misc ---------- */

	/**
	 * Reports a geocoder result for locationName to the backend.
	 */
	public static String getCollectAddressUrl(String locationName, Address address) {
		StringBuilder url = param(backend("collectaddress"), "name", locationName);
		String line = address.getMaxAddressLineIndex() >= 0 ? address.getAddressLine(0) : address.getFeatureName();
		param(url, "adr", line);
		if (address.hasLatitude() && address.hasLongitude()) {
			param(url, "lat", String.valueOf(address.getLatitude()));
			param(url, "lon", String.valueOf(address.getLongitude()));
		}
		return url.toString();
	}

	public static String getFaqUrl() {
		return plain("faq").toString();
	}

	public static String getPrivacyUrl() {
		return plain("privacy").toString();
	}

	public static String getTermsUrl() {
		return plain("terms").toString();
	}

	/**
	 * Wikivoyage travel guide article for a city or country in the app language, a web page
	 * served through the backend.
	 */
	public static String getWikivoyageUrl(String name) {
		return param(plain("wikivoyage"), "name", name == null ? "" : name).toString();
	}

	/* ---------- Google Places ---------- */

	/**
	 * Places search near lat/lon. With a pageToken (a later page) only the token is sent.
	 */
	public static String getPlacesURL(double lat, double lon, String keyword, String type, String pageToken) {
		StringBuilder url = new StringBuilder(getGoogleApiUrl()).append("place/nearbysearch/json?");
		if (pageToken != null) {
			url.append("pagetoken=").append(encodeString(pageToken));
		} else {
			url.append("location=").append(lat).append(',').append(lon);
			url.append("&radius=").append(PLACES_RADIUS);
			if (keyword != null && keyword.trim().length() > 0) {
				param(url, "keyword", keyword.trim());
			}
			param(url, "type", type);
			param(url, "language", TLApplication.getAppLanguage());
		}
		return param(url, "key", Config.GOOGLE_API_KEY).toString();
	}

	public static String getPlacesDetailsURL(String reference) {
		StringBuilder url = new StringBuilder(getGoogleApiUrl()).append("place/details/json?");
		url.append("reference=").append(encodeString(reference));
		param(url, "language", TLApplication.getAppLanguage());
		return param(url, "key", Config.GOOGLE_API_KEY).toString();
	}

	/**
	 * Photo of a place; a maxWidth or maxHeight of 0 is left out.
	 */
	public static String getPlacesPhotosURL(String photoReference, int maxWidth, int maxHeight) {
		StringBuilder url = new StringBuilder(getGoogleApiUrl()).append("place/photo?");
		url.append("photoreference=").append(encodeString(photoReference));
		if (maxWidth > 0) {
			url.append("&maxwidth=").append(maxWidth);
		}
		if (maxHeight > 0) {
			url.append("&maxheight=").append(maxHeight);
		}
		return param(url, "key", Config.GOOGLE_API_KEY).toString();
	}

	/* ---------- helpers ---------- */

	/**
	 * {@code <B><action>?} with the credentials A.
	 */
	private static StringBuilder backend(String action) {
		User user = User.getInstance();
		StringBuilder url = new StringBuilder(getMtiProxyUrl()).append(action).append('?');
		url.append("user=").append(encodeString(user.getEmailOrVuid()));
		if (!user.isVirtualUser()) {
			param(url, "pw", user.getEncryptedPassword());
		}
		if (user.getUserID().length() > 0) {
			param(url, "uid", user.getUserID());
		}
		if (user.getUsertoken().length() > 0) {
			param(url, "cks", user.getUsertoken());
		}
		return param(url, "lang", TLApplication.getAppLanguage());
	}

	/**
	 * {@code <B><action>?lang=..}, for requests without a user.
	 */
	private static StringBuilder plain(String action) {
		return new StringBuilder(getMtiProxyUrl()).append(action).append("?lang=")
				.append(encodeString(TLApplication.getAppLanguage()));
	}

	/**
	 * Appends "&name=value" (value encoded); nothing when value is null.
	 */
	private static StringBuilder param(StringBuilder url, String name, String value) {
		if (value != null) {
			url.append('&').append(name).append('=').append(encodeString(value));
		}
		return url;
	}

	private static String yn(boolean value) {
		return value ? "y" : "n";
	}
}
