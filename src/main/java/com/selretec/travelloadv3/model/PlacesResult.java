/*
 * Holds one place search result and exposes it to the map helper as a marker with title, snippet,
 * position and icon. The icon is chosen from the place's types list, and the marker set on it
 * lives only in memory.
 */
package com.selretec.travelloadv3.model;

import com.google.android.gms.maps.model.Marker;
import com.selretec.travelload.R;
import com.selretec.travelloadv3.map.MapHelper;

import java.io.Serializable;
import java.util.ArrayList;

/**
 * Places Search result data class
 */
public class PlacesResult implements Serializable, MapHelper.MapMarker {

	private static final String TAG = "travelloadV3.PlacesResult";
	private static final long serialVersionUID = 5981808404071198588L;
	
	public static final String TYP_HOTEL = "lodging";
	public static final String TYP_RESTAURANT = "restaurant";
	public static final String TYP_CAR_RENTAL = "car_rental";
	
	public String name;
	public String type;
	/**
	 * type holds one value while types holds the full list; isType and the icon choice check only
	 * types.
	 */
	public ArrayList<String> types = new ArrayList<String>();
	public double lat;
	public double lon;
	public String address;
	public String rating;

	public String imageReference;
	public String reference;

	public boolean isType(String type) {
		return types.contains(type);
	}

	@Override
	public String toString() {
		return "PlacesResult [name=" + name + ", type=" + type + ", types=" + types + ", address=" + address + ", lat="
				+ lat + ", lon=" + lon + "]";
	}


	/********  implements MapMarker interface ********/
	transient Marker marker;
	
	@Override
	public Marker getMarker() {
		// marker is transient, so it is not serialized and is null after deserialization until
		// setMarker runs again.
		return marker;
	}

	@Override
	public void setMarker(Marker marker) {
		this.marker = marker;
	}

	@Override
	public String getTitle() {
		return name;
	}

	@Override
	public String getSnippet() {
		// The snippet and the address string both return the address.
		return address;
	}

	@Override
	public String getAddressString() {
		return address;
	}

	@Override
	public double getLat() {
		return lat;
	}

	@Override
	public double getLon() {
		return lon;
	}

	@Override
	public int getDrawableResId() {
		// Checks types in a fixed order, so a place typed both lodging and restaurant gets the
		// hotel icon, and a place with none of the three gets pin_default.
		if (isType(TYP_HOTEL))		return R.drawable.map_hotel;
		if (isType(TYP_CAR_RENTAL))	return R.drawable.map_rental_car;
		if (isType(TYP_RESTAURANT))	return R.drawable.map_restaurant;
		return R.drawable.pin_default;
	}

}
