/*
 * Holds the country list read from XML and finds entries by ISO code or by name.
 */
package com.selretec.travelloadv3.model;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import org.simpleframework.xml.ElementList;

public class TLCountries implements Serializable {

	private static final long serialVersionUID = 5429585115895487069L;

	private static final String TAG = "TL.TLCountry";

	@ElementList(inline = true, name = "dat", required = false )
	public List<TLCountryData> datas;

	public TLCountries() {
		datas = new ArrayList<TLCountryData>();
	}

	@Override
	public String toString() {
		return "TLCountry [datas=" + datas + "]";
	}
	
	public boolean containsIso(String countryIsoCode) {
		return getByIso(countryIsoCode) != null;
	}
	
	/**
	 * Linear, case-insensitive scan; the first match wins and null means none was found.
	 */
	public TLCountryData getByIso(String iso) {
		for (TLCountryData data : datas) {
			if (data.iso.equalsIgnoreCase(iso))
				return data;
		}
		return null;
	}

	public TLCountryData getByName(String name) {
		for (TLCountryData data : datas) {
			if (data.nam.equalsIgnoreCase(name))
				return data;
		}
		return null;
	}
}
