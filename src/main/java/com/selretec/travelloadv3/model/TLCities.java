package com.selretec.travelloadv3.model;

import java.io.Serializable;
import java.util.ArrayList;

import org.simpleframework.xml.ElementList;

/**
 * The "cty" element of an itinerary: its cities.
 */
public class TLCities implements Serializable {

	private static final long serialVersionUID = -1935186411870300958L;

	@ElementList(inline = true, required = false)
	public ArrayList<TLCityData> datas = new ArrayList<TLCityData>();
}
