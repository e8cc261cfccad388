/*
 * Builds the JSON command objects that describe trip components (hotel, car rental, route, transit
 * steps, flights, generic events and deletions), each normally carrying a "cmd" value that names
 * the action. A caller builds objects with the getJsonEvent* methods, collects them in a
 * JSONArray, and hands that array to createTrips, which keys it by a trip id. The hotel and car
 * rental builders also read Google Places details responses and turn their opening hours into text
 * through getOpeningHours. Most timestamps go through DateUtils.getJSONDateTimeWithoutSeconds.
 * getJsonEventGeneric is the exception and uses its own "yyyy-MM-dd HH:mm" formatter. All methods
 * are static and share no mutable state.
 */
package com.selretec.travelloadv3.utils;

import android.content.Context;
import android.location.Address;
import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.selretec.travelloadv3.activity.DirectionSearchFragment;
import com.selretec.travelloadv3.contact.TLAddress;
import com.selretec.travelloadv3.map.JSONRoute;
import com.selretec.travelloadv3.map.JSONRouteUtils;
import com.selretec.travelloadv3.model.FlightConnection;
import com.selretec.travelloadv3.model.FlightLeg;
import com.selretec.travelloadv3.model.FlightObject;
import com.selretec.travelloadv3.model.PlacesResult;
import com.selretec.travelloadv3.model.TLEvent;
import com.selretec.travelloadv3.model.transit.JSONStep;
import com.selretec.travelloadv3.model.transit.JSONTransit;
import com.selretec.travelloadv3.model.transit.JSONTransitStep;

import java.text.DateFormatSymbols;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONTripEditUtils {

    /**
     * Log tag, used when building a delete command fails.
     */
    private static final String TAG = "travelloadV3.JSONTripEditUtils";

    /**
     * Key names written into the outgoing JSON objects.
     */
    private final static String CID = "cid";
    private final static String NAME = "name";
    private final static String FROM = "from";
    private final static String TO = "to";
    private final static String LAT = "lat";
    private final static String LON = "lon";
    private final static String DIST = "dist";
    private final static String DUR = "dur";
    private final static String AIRCRAFT = "aircraft";
    private final static String PROVIDER = "provider";
    private final static String PHONE = "phone";
    private final static String EMAIL = "email";
    private final static String WEB = "web";
    private final static String NOTES = "notes";
    private final static String OPEN = "open";

    /**
     * The "cmd" key and the action values that tell the receiver what to do with each object.
     */
    private final static String CMD = "cmd";
    private final static String CMD_FLIGHT = "add_flight";
    private final static String CMD_HOTEL = "add_hotel";
    private final static String CMD_CAR_RENTAL = "add_car";
    private final static String CMD_EVENT = "add_event";
    private final static String CMD_DELETE = "delete_component";
    private final static String TID = "tid";
    private final static String METRIC = "metric";
    private final static String INDEX = "index";
    private final static String AIRLINE_CODE = "airline_code";
    private final static String AIRLINE_NAME = "airline_name";
    private final static String FLIGHTNUMBER = "flightnumber";
    private final static String DEP_TERM = "dep_term";
    private final static String ARR_TERM = "arr_term";
    private final static String DEP_TZ = "dep_tz";
    private final static String ARR_TZ = "arr_tz";
    private final static String DEP = "dep";
    private final static String ARR = "arr";
    private final static String STOPS = "stops";
    private final static String MILES = "miles";
    private final static String LAY = "lay";

    private final static String TO_LAT = "to_lat";
    private final static String TO_LON = "to_lon";
    private final static String TO_OPEN = "to_open";
    private final static String TO_PHONE = "to_phone";
    private final static String RETURN = "return";
    private final static String TO_NAME = "to_name";

    private final static String LOC = "loc";
    private final static String CHECK_IN = "checkin";
    private final static String CHECK_OUT = "checkout";

    private final static String PICKUP = "pickup";

    private final static String FROM_OPEN = "from_open";
    private final static String FROM_PHONE = "from_phone";
    private final static String FROM_NAME = "from_name";
    private final static String FROM_LAT = "from_lat";
    private final static String FROM_LON = "from_lon";

    private final static String DEP_STATION = "dep_station";
    private final static String ARR_STATION = "arr_station";
    private final static String DEP_PLATFORM = "dep_platform";
    private final static String ARR_PLATFORM = "arr_platform";
    private final static String TYPE = "type";
    private final static String PENDING = "pending";
    private final static String RATING = "rating";
    private final static String POLYLINE = "polyline";
    private final static String RAILNUMBER = "railnumber";


    /**
     * Wraps one component in a one-element array and uses the default trip id, so the result is
     * {"trip_001": [objTrip]}.
     */
    public static JSONObject createTrips(JSONObject objTrip)
            throws JSONException {

        JSONArray ary = new JSONArray();
        ary.put(objTrip);

        return createTrips(ary);
    }

    public static JSONObject createTrips(JSONArray list) throws JSONException {
        // A null id makes the three-argument overload fall back to the default trip id.
        return createTrips(null, list);
    }

    /**
     * Returns an object with a single key, the trip id, that maps to the given list. For example,
     * ("t7", [a, b]) gives {"t7": [a, b]}, and a null or empty id gives {"trip_001": [a, b]}.
     */
    public static JSONObject createTrips(String tripId, JSONArray list) throws JSONException {
        if (tripId == null || tripId.length()==0) {
            // default "trip_001"
            tripId = "trip_001";
        }

        // create JSON package
        JSONObject obj = new JSONObject();
        obj.put(tripId, list);

        return obj;
    }



    /**
     * place, placeDetailsResult, from and to must all be non-null. getString("status") throws
     * JSONException when the details response has no status.
     */
    public static JSONObject getJsonEventHotel(PlacesResult place, JSONObject placeDetailsResult,
                                               Calendar from, Calendar to,
                                               String eventNotes)
            throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put(CMD, CMD_HOTEL);

        obj.put(NAME, place.name);
        obj.put(PROVIDER, "Google Places");

        // Rating is written only when the place has one; every other place field is written as is.
        if (place.rating != null) {
            obj.put(RATING, place.rating);
        }

        obj.put(LOC, place.address);

        obj.put(CHECK_IN, DateUtils.getJSONDateTimeWithoutSeconds(from.getTime()));
        obj.put(CHECK_OUT, DateUtils.getJSONDateTimeWithoutSeconds(to.getTime()));

        obj.put(LAT, place.lat);
        obj.put(LON, place.lon);

        obj.put(NOTES, eventNotes);

        // get Details for "OPENING_HOURS"
        if ("OK".equals(placeDetailsResult.getString("status"))) {
            JSONObject result = placeDetailsResult.getJSONObject("result");

            if (result.has("international_phone_number")) {
                obj.put(PHONE, result.getString("international_phone_number"));
            }

            if (result.has("website")) {
                obj.put(WEB, result.getString("website"));
            } else if (result.has("url")) { // use Google url if website not available
                obj.put(WEB, result.getString("url"));
            }
            // Opening hours are written only when present; the car rental builder writes them
            // unconditionally and gets "" when they are missing.
            if (result.has("opening_hours")) {
                obj.put(OPEN, getOpeningHours(result));
            }
        }

        return obj;

    }

    /**
     * Builds a generic event. startDate and endDate must be non-null. Coordinates are stored as
     * strings, unlike the numeric lat/lon the other builders write.
     */
    public static JSONObject getJsonEventGeneric(String name, String fromNotes, Date startDate, Date endDate, LatLng startLatLng,
                                                 String endNotes, LatLng endLatLng, String url, String text, String id, String place) throws JSONException {
        JSONObject obj = new JSONObject();
        obj.put(CMD, CMD_EVENT);

        // Uses the device's default time zone and a fixed US locale, so digits stay ASCII whatever
        // the user's language.
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);
        obj.put(NAME, name);
        obj.put("location", fromNotes);
        obj.put("start", sdf.format(startDate.getTime()));
        obj.put("end", sdf.format(endDate.getTime()));
        if (startLatLng != null) {
            obj.put("lat", String.valueOf(startLatLng.latitude));
            obj.put("lon", String.valueOf(startLatLng.longitude));
        }
        // An exactly empty endNotes leaves "location2" out. url and text follow the same
        // empty-string rule below.
        if (!"".equals(endNotes)) {
            obj.put("location2", endNotes);
        }
        if (endLatLng != null) {
            obj.put("lat2", String.valueOf(endLatLng.latitude));
            obj.put("lon2", String.valueOf(endLatLng.longitude));
        }
        if (!"".equals(url)) {
            obj.put("url", url);
        }
        if (!"".equals(text)) {
            obj.put("notes", text);
        }

        return obj;
    }


    /**
     * Turns a Places "opening_hours.periods" array into one line per period, joined by the
     * two-character sequence backslash-n, which is not a newline. For example, open {day 1,
     * "0900"} and close {day 1, "1730"} gives "Mon 09:00 - 17:30" in an English locale, and the
     * close day is repeated only when it differs. A missing opening_hours or periods returns "".
     */
    public static String getOpeningHours(JSONObject details) {
        String ret = "";
        // getShortWeekdays is indexed by Calendar constants: entry 0 is empty and entry 1 is
        // Sunday. That is why the day from the data gets +1 below.
        String[] days = new DateFormatSymbols().getShortWeekdays();
        try {
            JSONObject openingHours = details.getJSONObject("opening_hours");
            JSONArray periods = openingHours.getJSONArray("periods");
            for (int i = 0; i < periods.length(); i++) {
                // A period that fails here, for example one without a "close" object or with a
                // time shorter than two characters, is skipped while the rest are kept.
                try {
                    JSONObject period = periods.getJSONObject(i);
                    int openDay = period.getJSONObject("open").getInt("day");
                    int closeDay = period.getJSONObject("close").getInt("day");
                    String openTime = period.getJSONObject("open").getString("time");
                    String closeTime = period.getJSONObject("close").getString("time");


                    ret += days[openDay + 1] + " ";
                    // Times are expected as "HHmm": the first two characters become the hour and
                    // the rest become the minutes.
                    ret += openTime.substring(0, 2) + ":" + openTime.substring(2) + " - ";

                    if(openDay!=closeDay) {
                        ret += days[closeDay + 1] + " ";
                    }

                    ret += closeTime.substring(0, 2) + ":" + closeTime.substring(2) + "\\n";
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }

            // Drops the separator after the last period. The 2 is the length of backslash-n.
            if (ret.endsWith("\\n")) {
                ret = ret.substring(0, ret.length() - 2);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }

        return ret;
    }



    /**
     * Builds a car rental. stations must hold at least one entry and fromPlaceDetailsResult must
     * be non-null, while toPlaceDetailsResult may be null. Station 0 is the pickup and optional
     * station 1 is the return.
     */
    public static JSONObject getJsonEventCarRental(ArrayList<PlacesResult> stations,
                                                   JSONObject fromPlaceDetailsResult, JSONObject toPlaceDetailsResult,
                                                   Calendar from, Calendar to, String eventNotes)
            throws JSONException {
        JSONObject obj = new JSONObject();

        if (stations.size() == 0) {
            throw new IllegalArgumentException("At least 1 station required");
        }

        PlacesResult fromStation = stations.get(0);

        obj.put(CMD, CMD_CAR_RENTAL);

        obj.put(FROM, fromStation.address);
        // Return address starts as the pickup address, so a single-station rental comes back where
        // it started. A second station overwrites it.
        obj.put(TO, fromStation.address);

        obj.put(FROM_NAME, fromStation.name);
        obj.put(FROM_LAT, fromStation.lat);
        obj.put(FROM_LON, fromStation.lon);

        obj.put(PICKUP, DateUtils.getJSONDateTimeWithoutSeconds(from.getTime()));
        obj.put(RETURN, DateUtils.getJSONDateTimeWithoutSeconds(to.getTime()));

        obj.put(NOTES, eventNotes);

        if ("OK".equals(fromPlaceDetailsResult.getString("status"))) {
            JSONObject result = fromPlaceDetailsResult.getJSONObject("result");

            if (result.has("international_phone_number")) {
                obj.put(FROM_PHONE, result.getString("international_phone_number"));
            }

            // Written even without opening hours data, in which case the value is "".
            obj.put(FROM_OPEN, getOpeningHours(result));
        }

        // Any stations after index 1 are ignored.
        if (stations.size() > 1) {
            fromStation = stations.get(1);

            obj.put(TO, fromStation.address);

            obj.put(TO_NAME, fromStation.name);
            obj.put(TO_LAT, fromStation.lat);
            obj.put(TO_LON, fromStation.lon);

            if (toPlaceDetailsResult != null) {
                // get Details
                if ("OK".equals(toPlaceDetailsResult.getString("status"))) {
                    JSONObject result = toPlaceDetailsResult.getJSONObject("result");

                    if (result.has("international_phone_number")) {
                        obj.put(TO_PHONE, result.getString("international_phone_number"));
                    }

                    obj.put(TO_OPEN, getOpeningHours(result));
                }
            }
        }

        return obj;
    }

    /**
     * Builds a drive or walk route. The given time is the departure, or the arrival when
     * isArrivalTime is true, and the other end is derived from route.durationValue in seconds. For
     * example, cal 10:00 with 1800 s gives arrival 10:30, or departure 09:30 in arrival mode.
     */
    public static JSONObject getJsonEventRoute(JSONRoute route, Address from, Address to, Calendar cal, boolean isArrivalTime, DirectionSearchFragment.Mode mode, String eventNotes) throws JSONException {
        JSONObject obj = new JSONObject();

        obj.put(CMD, mode.selretecJSONCmd);

        if (!isArrivalTime) {
            obj.put(DEP, DateUtils.getJSONDateTimeWithoutSeconds(cal.getTime()));
            obj.put(ARR, DateUtils.getJSONDateTimeWithoutSeconds(new Date(cal.getTimeInMillis() + route.durationValue * 1000)));
        } else {
            obj.put(DEP, DateUtils.getJSONDateTimeWithoutSeconds(new Date(cal.getTimeInMillis() - route.durationValue * 1000)));
            obj.put(ARR, DateUtils.getJSONDateTimeWithoutSeconds(cal.getTime()));
        }

        // The route points are stored encoded as a polyline string.
        obj.put(POLYLINE, JSONRouteUtils.encodePolyLine(route.points));


        // Only DRIVE and WALK add addresses, coordinates, distance, index and notes. Any other
        // mode returns just cmd, times and polyline.
        switch (mode) {
            case DRIVE:
            case WALK:
                obj.put(FROM, TLAddress.getStringFromAddress(from));
                obj.put(TO, TLAddress.getStringFromAddress(to));

                obj.put(FROM_LAT, from.getLatitude());
                obj.put(FROM_LON, from.getLongitude());
                obj.put(TO_LAT, to.getLatitude());
                obj.put(TO_LON, to.getLongitude());

                // Converts metres to kilometres with one decimal, e.g. 12345 gives "12.3". The
                // decimal separator follows the default locale.
                obj.put(DIST, String.format("%.1f", ((double) route.distanceValue / 1000)));
                obj.put(METRIC, "km");

                obj.put(INDEX, route.index);

                obj.put(NOTES, eventNotes);
                break;
        }

        return obj;
    }



    /**
     * Builds one delete command per event. Each cid must have the form "tripId/componentId", e.g.
     * "t1/c9" gives tid "t1" and cid "c9". A cid without "/" throws from the [1] index, and that
     * exception is not caught here.
     */
    public static JSONArray getJsonEventsDelete(Set<TLEvent> set) {
        JSONArray list = new JSONArray();
        for (final TLEvent event : set) {
            try {
                JSONObject obj = new JSONObject();
                obj.put(CMD, CMD_DELETE);
                obj.put(TID, event.cid.split("/")[0]);
                obj.put(CID, event.cid.split("/")[1]);

                list.put(obj);
            } catch (JSONException e) {
                // A JSON failure drops only this event; the rest of the set is still processed.
                Log.e(TAG, "", e);
            }
        }

        return list;
    }

    /**
     * Turns a transit itinerary into one object per step, keeping a running clock d and a running
     * origin label tmpFrom. Transit steps use their own times plus timeOffsetSeconds and move d to
     * their arrival. Other steps start at d and add their duration. For example, departure t=1000
     * s, a 300 s walk and a bus from 1500 to 2700 give a walk from 1000 to 1300, the bus at its
     * own times, and a following walk starting at 2700.
     */
    public static JSONArray getJsonEventsTransit(JSONTransit transit, Address from, Address to, boolean isArival, DirectionSearchFragment.Mode mode, boolean skipWalking, long timeOffsetSeconds, String eventNotes) throws JSONException {

        JSONArray list = new JSONArray();

        // The starting clock is the itinerary departure in seconds converted to milliseconds,
        // without timeOffsetSeconds. Only times read from transit steps get the offset.
        Date d = new Date(transit.departureTime.value * 1000L);

        // The first walking or driving leg starts from the origin address. After that, only
        // transit steps update tmpFrom, to their arrival stop.
        String tmpFrom = TLAddress.getStringFromAddress(from);
        for (int i = 0; i < transit.steps.size(); i++) {

            JSONStep step = transit.steps.get(i);

            JSONObject obj = new JSONObject();


            if (step instanceof JSONTransitStep) {

                // TRANSIT Step
                JSONTransitStep s = (JSONTransitStep) step;
                obj.put(CMD, DirectionSearchFragment.Mode.TRANSIT.selretecJSONCmd);
                obj.put(DEP, DateUtils.getJSONDateTimeWithoutSeconds(new Date((s.departureTime.value * 1000L) + (1000L * timeOffsetSeconds))));

                // Later non-transit steps start from this arrival, so the clock follows the
                // vehicle's schedule rather than summed durations.
                d = new Date((s.arrivalTime.value * 1000L) + (1000L * timeOffsetSeconds));
                obj.put(ARR, DateUtils.getJSONDateTimeWithoutSeconds(d));

                obj.put(DEP_STATION, ((JSONTransitStep) step).departure);
                obj.put(ARR_STATION, ((JSONTransitStep) step).arrival);
                tmpFrom = ((JSONTransitStep) step).arrival;

                obj.put(FROM_LAT, step.departureLocation.latitude);
                obj.put(FROM_LON, step.departureLocation.longitude);

                obj.put(TO_LAT, step.arrivalLocation.latitude);
                obj.put(TO_LON, step.arrivalLocation.longitude);

                obj.put(DEP_PLATFORM, "-");
                obj.put(ARR_PLATFORM, "-");

                obj.put(RAILNUMBER, ((JSONTransitStep) step).vehicle.getName());
                obj.put(PROVIDER, ((JSONTransitStep) step).vehicle.agency_name);

                // Type is written only when the vehicle yields one.
                String mtiType = ((JSONTransitStep) step).vehicle.getMtiType();
                if (mtiType != null) {
                    obj.put(TYPE, mtiType);
                }

                obj.put(NOTES, eventNotes);

            } else {

                // regular step
                if (step.mode == JSONStep.TravelMode.WALKING) {
                    obj.put(CMD, DirectionSearchFragment.Mode.WALK.selretecJSONCmd);
                } else if (step.mode == JSONStep.TravelMode.DRIVING) {
                    obj.put(CMD, DirectionSearchFragment.Mode.DRIVE.selretecJSONCmd);
                }

                obj.put(DEP, DateUtils.getJSONDateTimeWithoutSeconds(d));

                // The clock advances before the skip check below. A dropped walking step therefore
                // still pushes back the times of the steps after it.
                d = new Date(d.getTime() + step.duration.value * 1000L);
                obj.put(ARR, DateUtils.getJSONDateTimeWithoutSeconds(d));


                obj.put(FROM, tmpFrom);
                obj.put(TO, step.summary);

                obj.put(FROM_LAT, step.departureLocation.latitude);
                obj.put(FROM_LON, step.departureLocation.longitude);

                obj.put(TO_LAT, step.arrivalLocation.latitude);
                obj.put(TO_LON, step.arrivalLocation.longitude);

                obj.put(DIST, step.distance.getDistance());
                obj.put(METRIC, step.distance.getDistanceMetric());

                obj.put(NOTES, eventNotes);

                // do not add to JSON if skipWalking is true and this is walking route
                if (step.mode == JSONStep.TravelMode.WALKING && skipWalking) {

                    continue;
                }
            }

            list.put(obj);
        }

        return list;
    }

    /**
     * Emits one add_flight object per leg, in leg order. The airline code is the first two
     * characters of the flight number, and the number keeps only its digits. For example, "LH400"
     * gives code "LH" and number "400". flightNumber must have at least two characters.
     */
    public static JSONArray getJsonEventsFlightConnection(FlightConnection flightConnection, String eventNotes, Context context) throws JSONException {

        JSONArray trip = new JSONArray();


        for (FlightLeg leg : flightConnection.legs) {

            JSONObject obj = new JSONObject();
            obj.put(JSONTripEditUtils.CMD, JSONTripEditUtils.CMD_FLIGHT);
            obj.put(JSONTripEditUtils.FROM, leg.departureAirportIata);
            obj.put(JSONTripEditUtils.TO, leg.arrivalAirportIata);

            obj.put(JSONTripEditUtils.AIRLINE_CODE, leg.flightNumber.substring(0, 2));
            obj.put(JSONTripEditUtils.AIRLINE_NAME, leg.airline);

            obj.put(JSONTripEditUtils.FLIGHTNUMBER, leg.flightNumber.replaceAll("\\D", ""));

            obj.put(JSONTripEditUtils.DEP, DateUtils.getJSONDateTimeWithoutSeconds(leg.getDepartureDate()));
            obj.put(JSONTripEditUtils.ARR, DateUtils.getJSONDateTimeWithoutSeconds(leg.getArrivalDate()));

            obj.put(JSONTripEditUtils.DEP_TERM, leg.departureTerminal);
            obj.put(JSONTripEditUtils.ARR_TERM, leg.arrivalTerminal);

            obj.put(JSONTripEditUtils.DUR, leg.duration);
            obj.put(JSONTripEditUtils.STOPS, leg.stops);
            obj.put(JSONTripEditUtils.MILES, leg.miles);
            obj.put(JSONTripEditUtils.LAY, leg.lay);

            obj.put(JSONTripEditUtils.AIRCRAFT, leg.aircraftCode);
            obj.put(JSONTripEditUtils.NOTES, eventNotes);

            trip.put(obj);
        }

        return trip;
    }

    /**
     * Same output shape as the connection variant, but the airline code comes from the object,
     * departure and arrival time zones are added, and only the digits of the flight number are
     * kept: "LH 0400" gives "0400".
     */
    public static JSONArray getJsonEventsFlightObjects(ArrayList<FlightObject> flightObjects, String eventNotes, Context context) throws JSONException {
        JSONArray trip = new JSONArray();

        for (FlightObject flightObject : flightObjects) {
            JSONObject obj = new JSONObject();
            obj.put(JSONTripEditUtils.CMD, JSONTripEditUtils.CMD_FLIGHT);

            obj.put(JSONTripEditUtils.FROM, flightObject.departureAirportCode);
            obj.put(JSONTripEditUtils.TO, flightObject.arrivalAirportCode);

            obj.put(JSONTripEditUtils.AIRLINE_CODE, flightObject.airlineCode);
            obj.put(JSONTripEditUtils.AIRLINE_NAME, flightObject.airlineName);

            obj.put(JSONTripEditUtils.FLIGHTNUMBER, flightObject.flightNumber.replaceAll("\\D", ""));

            obj.put(JSONTripEditUtils.DEP, DateUtils.getJSONDateTimeWithoutSeconds(flightObject.departureDate));
            obj.put(JSONTripEditUtils.ARR, DateUtils.getJSONDateTimeWithoutSeconds(flightObject.arrivalDate));

            obj.put(JSONTripEditUtils.DEP_TERM, flightObject.departureTerminal);
            obj.put(JSONTripEditUtils.ARR_TERM, flightObject.arrivalTerminal);

            obj.put(JSONTripEditUtils.DEP_TZ, flightObject.departureTimeZone);
            obj.put(JSONTripEditUtils.ARR_TZ, flightObject.arrivalTimeZone);

            obj.put(JSONTripEditUtils.AIRCRAFT, flightObject.aircraftType);

            obj.put(JSONTripEditUtils.DUR, flightObject.duration);
            obj.put(JSONTripEditUtils.STOPS, flightObject.stops);
            obj.put(JSONTripEditUtils.MILES, flightObject.miles);
            obj.put(JSONTripEditUtils.LAY, flightObject.lay);
            obj.put(JSONTripEditUtils.NOTES, eventNotes);

            trip.put(obj);
        }

        return trip;
    }

    /**
     * Returns a one-element array holding a minimal flight. The flight number is stored exactly as
     * given, and no terminals, time zones, duration, stops, miles or layover are written.
     */
    public static JSONArray getJsonEventsFlightManual(Context context, String departureAirportCode, String arrivalAirportCode, String airlineCode, String airlineNumber, String airlineName, Date departureDate, Date arrivalDate, String eventNotes) throws JSONException {
        JSONArray trip = new JSONArray();

        JSONObject obj = new JSONObject();
        obj.put(JSONTripEditUtils.CMD, JSONTripEditUtils.CMD_FLIGHT);

        obj.put(JSONTripEditUtils.FROM, departureAirportCode);
        obj.put(JSONTripEditUtils.TO, arrivalAirportCode);

        obj.put(JSONTripEditUtils.AIRLINE_CODE, airlineCode);
        obj.put(JSONTripEditUtils.FLIGHTNUMBER, airlineNumber);
        obj.put(JSONTripEditUtils.AIRLINE_NAME, airlineName);

        obj.put(JSONTripEditUtils.DEP, DateUtils.getJSONDateTimeWithoutSeconds(departureDate));
        obj.put(JSONTripEditUtils.ARR, DateUtils.getJSONDateTimeWithoutSeconds(arrivalDate));

        obj.put(JSONTripEditUtils.NOTES, eventNotes);

        trip.put(obj);

        return trip;
    }

}
