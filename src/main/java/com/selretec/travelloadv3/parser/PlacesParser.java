package com.selretec.travelloadv3.parser;

import com.selretec.travelloadv3.model.PlacesResult;
import com.selretec.travelloadv3.utils.HttpUtils;

import java.io.IOException;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reads a Google Places search reply (JSON: status, results[], next_page_token) from the URL
 * given at construction.
 */
public class PlacesParser {

	private final String url;
	private String nextPageToken;

	public PlacesParser(String url) {
		this.url = url;
	}

	/**
	 * Fetches and parses the places; empty for ZERO_RESULTS. Any other status than OK throws an
	 * IOException naming it.
	 */
	public ArrayList<PlacesResult> parsePlaces() throws IOException, JSONException {
		ArrayList<PlacesResult> places = new ArrayList<PlacesResult>();
		JSONObject json = new JSONObject(HttpUtils.doHttpGet(url));
		String status = json.getString("status");
		nextPageToken = json.optString("next_page_token", null);
		if ("ZERO_RESULTS".equals(status)) {
			return places;
		}
		if (!"OK".equals(status)) {
			throw new IOException("Places search failed with status " + status);
		}
		JSONArray results = json.getJSONArray("results");
		for (int i = 0; i < results.length(); i++) {
			JSONObject o = results.getJSONObject(i);
			PlacesResult r = new PlacesResult();
			r.name = o.optString("name");
			JSONArray types = o.optJSONArray("types");
			for (int t = 0; types != null && t < types.length(); t++) {
				r.types.add(types.getString(t));
			}
			r.type = r.types.isEmpty() ? null : r.types.get(0);
			JSONObject location = o.getJSONObject("geometry").getJSONObject("location");
			r.lat = location.getDouble("lat");
			r.lon = location.getDouble("lng");
			r.address = o.optString("vicinity", o.optString("formatted_address", ""));
			r.rating = o.has("rating") ? o.optString("rating") : null;
			JSONArray photos = o.optJSONArray("photos");
			r.imageReference = photos != null && photos.length() > 0 ? photos.getJSONObject(0).optString("photo_reference", null) : null;
			r.reference = o.optString("reference", o.optString("place_id", null));
			places.add(r);
		}
		return places;
	}

	/** The token of the next page after {@link #parsePlaces()}, null when there is none. */
	public String getNextPageToken() {
		return nextPageToken;
	}
}
