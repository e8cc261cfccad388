package com.selretec.travelloadv3.model;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A country of the itinerary, a "dat" entry of the "cnt" element.
 */
@Root(name = "dat")
public class TLCountryData implements Serializable {

	private static final long serialVersionUID = -2271404843164618155L;

	/** ISO-2 country code. */
	@Attribute(required = false)
	public String iso = "";

	@Attribute(required = false)
	public String nam = "";

	@Override
	public String toString() {
		return "TLCountryData [iso=" + iso + ", nam=" + nam + "]";
	}
}
