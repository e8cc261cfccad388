package com.selretec.travelloadv3.model;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A city of the itinerary, a "dat" entry of the "cty" element. Components point to it by the cix
 * attribute of their address data.
 */
@Root(name = "dat")
public class TLCityData implements Serializable, Comparable<TLCityData> {

	private static final long serialVersionUID = 3312694025470873175L;

	/** Numeric city id, matched with {@link TLData#cix}. */
	@Attribute(required = false)
	public String cid = "";

	/** ISO-2 country code, may be null. */
	@Attribute(required = false)
	public String ctr;

	/** Full city name, e.g. "Frankfurt am Main, Hessen" or "Paris (Orly)". */
	@Attribute(required = false)
	public String nam = "";

	/**
	 * The name without qualifiers: the part before the first comma or bracket, trimmed.
	 */
	public String getSimpleName() {
		String name = nam == null ? "" : nam;
		for (char c : new char[] { ',', '(' }) {
			int pos = name.indexOf(c);
			if (pos > 0) {
				name = name.substring(0, pos);
			}
		}
		return name.trim();
	}

	@Override
	public int compareTo(TLCityData another) {
		return getSimpleName().compareToIgnoreCase(another.getSimpleName());
	}

	@Override
	public String toString() {
		return "TLCityData [cid=" + cid + ", ctr=" + ctr + ", nam=" + nam + "]";
	}
}
