/*
 * Fetches a directions response as JSON over HTTP and turns each leg of each returned route into a
 * JSONTransit with its steps. parseJSON walks the routes and legs, taking times from the response
 * or, when they are missing, from the Calendar passed in. It then hands each leg to parseSteps,
 * which builds walking, driving or transit steps and counts the transit steps. Small helpers
 * convert the JSON sub-objects for time, distance, duration, location and vehicle. JSON errors are
 * logged rather than thrown, so callers get the legs that were built before the error.
 */
package com.selretec.travelloadv3.model.transit;

import android.util.Log;

import com.google.android.gms.maps.model.LatLng;
import com.selretec.travelloadv3.map.JSONDirection;
import com.selretec.travelloadv3.utils.HttpUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JSONTransitParser {

	private static final String TAG = "TL.JSONTransitParser";

	static public ArrayList<JSONTransit> getTransit(String stringUrl, double minDistance, Calendar cal)
			throws IOException
	{
		ArrayList<JSONTransit> transitItems = new ArrayList<>();

		// Network failures escape as IOException, but JSON problems are handled inside parseJSON.
		String jsonOutput = HttpUtils.doHttpGet(stringUrl);
		transitItems = parseJSON(jsonOutput, minDistance, cal);

		return transitItems;
	}

	private static ArrayList<JSONTransit> parseJSON(String jsonOutput,
																									double minDistance,
																									Calendar calendar)
	{
		ArrayList<JSONTransit> transitItems = new ArrayList<>();

		try
		{
			JSONObject jsonObj = new JSONObject(jsonOutput);
			String status = jsonObj.getString("status");

			// Any status other than OK is logged and produces an empty list.
			if (status.equals("OK"))
			{
				JSONArray routesArray = jsonObj.getJSONArray("routes");

				for (int i = 0; i < routesArray.length(); i++)
				{
					JSONObject route = routesArray.getJSONObject(i);

					JSONArray legsArray = route.getJSONArray("legs");

					for (int i1 = 0; i1 < legsArray.length(); i1++) {
						JSONObject jsonTransit = legsArray.getJSONObject(i1);

						JSONTransit transit = new JSONTransit();
						transit.numberOfTransits = 0;
						transit.copyrights = route.getString("copyrights");
						transit.distance = parseDistance(jsonTransit.getJSONObject("distance"));
						transit.duration = parseDuration(jsonTransit.getJSONObject("duration"));

						if (jsonTransit.has("departure_time")) {
							transit.departureTime = parsTime(jsonTransit.getJSONObject("departure_time"));
						} else {
							// With no departure_time in the response, the leg departs at the
							// calendar's current time.
							transit.departureTime = new JSONTime(calendar);
						}

						if (jsonTransit.has("arrival_time")) {
							transit.arrivalTime = parsTime(jsonTransit.getJSONObject("arrival_time"));
						} else {
							// This changes the caller's calendar, and the change carries over to
							// later legs. For a calendar at 10:00 and a 900 second leg, the
							// arrival is 10:15 and the next leg without times departs at 10:15.
							calendar.add(Calendar.SECOND, (int) transit.duration.value);
							transit.arrivalTime = new JSONTime(calendar);
						}

						transit.departure = filterAddress(jsonTransit.getString("start_address"));
						transit.arrival = filterAddress(jsonTransit.getString("end_address"));
						transit.startAddress = jsonTransit.getString("start_address");
						transit.endAddress = jsonTransit.getString("end_address");
						transit.departureLocation = parseLocation(jsonTransit.getJSONObject("start_location"));
						transit.arrivalLocation = parseLocation(jsonTransit.getJSONObject("end_location"));

						// This must run after the leg fields are set. It adds the steps and
						// increments numberOfTransits for each transit step.
						parseSteps(transit, jsonTransit);

						// A leg is added only after all of its fields and steps have parsed. A
						// JSONException partway through therefore drops that leg, and it also
						// drops every leg after it.
						transitItems.add(transit);
					}
				}
			}
			else
			{
				Log.w(TAG, "Could not get any route! STATUS:" + jsonObj.getString("status"));
			}

		} catch (JSONException e) {
			// Swallowing the exception here means callers cannot tell a failed parse apart from a
			// response that had no routes.
			Log.e(TAG, "parse JSON!", e);
		}
		return transitItems;
	}

	/**
	 * This is public and accepts any JSONDirection. Steps are appended to that object's getSteps
	 * list, and the transit count is updated only when the object is a JSONTransit.
	 */
	public static void parseSteps(JSONDirection transit, JSONObject jsonTransit) throws JSONException {
		JSONArray stepsArray = jsonTransit.getJSONArray("steps");
			
		for (int i2 = 0; i2 < stepsArray.length(); i2++) {
			JSONObject jsonStep = stepsArray.getJSONObject(i2);

			JSONStep step = null;

			// The travel_mode value is compared without regard to case against each mode's
			// googleType. Transit steps also read the stop names, times and line from
			// transit_details.
			if (jsonStep.getString("travel_mode").equalsIgnoreCase(JSONStep.TravelMode.TRANSIT.googleType)) {
				JSONTransitStep tStep = new JSONTransitStep();
				JSONObject jsonTransitData = jsonStep.getJSONObject("transit_details");

				tStep.departure = jsonTransitData.getJSONObject("departure_stop").getString("name");
				tStep.arrival = jsonTransitData.getJSONObject("arrival_stop").getString("name");
				tStep.departureTime = parsTime(jsonTransitData.getJSONObject("departure_time"));
				tStep.arrivalTime = parsTime(jsonTransitData.getJSONObject("arrival_time"));
				tStep.vehicle = parseVehicel(jsonTransitData.getJSONObject("line"));

				step = tStep;
				if (transit instanceof JSONTransit) {
					((JSONTransit) transit).numberOfTransits++;
				}

			} else if (jsonStep.getString("travel_mode").equalsIgnoreCase(JSONStep.TravelMode.WALKING.googleType)) {
				// Walking steps keep whatever mode JSONStep sets by default. Only driving steps
				// set their mode explicitly.
				step = new JSONStep();
			} else if (jsonStep.getString("travel_mode").equalsIgnoreCase(JSONStep.TravelMode.DRIVING.googleType)) {
				step = new JSONStep();
				step.mode = JSONStep.TravelMode.DRIVING;
			} else {
				// Steps in an unsupported mode are logged and skipped, so they add nothing to the
				// step list.
				Log.w(TAG, "Unsupported travel mode: " + jsonStep.getString("travel_mode"));
			}

			if (step != null) {
				step.distance = parseDistance(jsonStep.getJSONObject("distance"));
				step.duration = parseDuration(jsonStep.getJSONObject("duration"));
				step.arrivalLocation = parseLocation(jsonStep.getJSONObject("end_location"));
				step.departureLocation = parseLocation(jsonStep.getJSONObject("start_location"));
				// The summary is the HTML instruction text with the walking prefixes removed, and
				// it still contains any HTML tags. htmlInstructions keeps the unchanged text.
				step.summary = filterAddress(jsonStep.getString("html_instructions"));
				step.polyline = jsonStep.getJSONObject("polyline").getString("points");
				step.htmlInstructions = jsonStep.getString("html_instructions");

				transit.getSteps().add(step);
			}
		}
	}

	private static JSONTime parsTime(JSONObject jsonObject) throws JSONException
	{
		JSONTime time = new JSONTime();
		time.text = jsonObject.getString("text");
		time.timeZone = jsonObject.getString("time_zone");
		time.value = jsonObject.getLong("value");

		return time;
	}

	private static JSONDistance parseDistance(JSONObject jsonObject) throws JSONException
	{
		JSONDistance time = new JSONDistance();
		time.text = jsonObject.getString("text");
		time.value = jsonObject.getLong("value");

		return time;
	}

	private static JSONDuration parseDuration(JSONObject jsonObject) throws JSONException
	{
		JSONDuration time = new JSONDuration();
		time.text = jsonObject.getString("text");
		time.value = jsonObject.getLong("value");

		return time;
	}

	private static LatLng parseLocation(JSONObject jsonObject) throws JSONException
	{
		return new LatLng(jsonObject.getDouble("lat"), jsonObject.getDouble("lng"));
	}

	private static JSONVehicle parseVehicel(JSONObject jsonObject) throws JSONException
	{
		JSONVehicle vehicle = new JSONVehicle();
		JSONObject jsonVehicle = jsonObject.getJSONObject("vehicle");
		JSONArray jsonAgency = jsonObject.getJSONArray("agencies");

		// optString returns an empty string when short_name is absent, and the check below then
		// falls back to the vehicle name.
		vehicle.shortName = jsonObject.optString("short_name");
		vehicle.name = jsonVehicle.getString("name");

		if (jsonVehicle.has("type")) {
			vehicle.type = jsonVehicle.getString("type");
		} else {
			// When the vehicle has no type, it defaults to the name of the RAIL constant.
			vehicle.type = JSONVehicle.VehicleType.RAIL.name();
		}

		if (vehicle.shortName.length() == 0) {
			vehicle.shortName = vehicle.name;
		}

		// Only the first agency is used. An empty agencies array throws a JSONException, which
		// aborts parsing of the current leg.
		vehicle.agency_name = jsonAgency.getJSONObject(0).getString("name");
		vehicle.agency_url = jsonAgency.getJSONObject(0).optString("url");

		return vehicle;
	}

	private static String filterAddress(String address)
	{
		// Each phrase is removed wherever it appears, not only at the start. For example, "Walk to
		// Main St" becomes "Main St" and "Laufen bis Bahnhof" becomes "Bahnhof".
		return address.replace("Laufen bis ", "").trim().replace("Walk to ", "").trim();
	}
}
