/*
 * Fetches time zone data for a coordinate and instant over HTTP and maps the JSON reply onto the
 * public fields with Jackson. Both factories end in the same request, and a reply whose status is
 * not "OK" yields null.
 */
package com.selretec.travelloadv3.model;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.google.android.gms.maps.model.LatLng;
import com.selretec.travelloadv3.utils.HttpUtils;
import com.selretec.travelloadv3.utils.URLUtils;

import java.io.IOException;

public class GoogleTimeZone {

	public double dstOffset;
	public double rawOffset;
	public String status;
	public String timeZoneId;
	/**
	 * Maps the lower-case JSON key onto this capitalised field.
	 */
	@JsonProperty("timeZoneName")
	public String TimeZoneName;
	
	public static GoogleTimeZone newInstance(LatLng position, long utcTimestamp) throws IOException {
		return newInstance(position.latitude, position.longitude, utcTimestamp);
	}

	public static GoogleTimeZone newInstance(double latitude, double longitude, long utcTimestamp) throws IOException {
		StringBuilder url = new StringBuilder(URLUtils.getGoogleApiUrl() + "timezone/json");
		// Coordinates and timestamp are appended as plain numbers, for example
		// "?location=48.1,11.5&timestamp=" followed by utcTimestamp unchanged, so the timestamp
		// must already be in the unit the service expects.
		url.append("?location=").append(latitude).append(',').append(longitude);
		url.append("&timestamp=").append(utcTimestamp);
		
		String json = HttpUtils.doHttpGet(url.toString());
		ObjectMapper objectMapper = new ObjectMapper();
		// Extra keys in the reply are ignored instead of failing the parse; network and parse
		// errors reach the caller as IOException.
		objectMapper.configure(DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false);
		GoogleTimeZone result = objectMapper.readValue(json, GoogleTimeZone.class);

		if (!"OK".equals(result.status))
			result = null;
		return result;
	}
}
