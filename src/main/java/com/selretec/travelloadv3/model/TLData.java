/*
 * Represents one key/value field of a component, read from a "dat" element together with its
 * category, type, name and coordinates. After parsing, afterRead unescapes val. compareTo orders
 * fields by numeric category and then by index. isStartLocation and isEndLocation sort keys into
 * start and end places, and "address" counts as both.
 */
package com.selretec.travelloadv3.model;

import com.selretec.travelloadv3.utils.Utils;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;
import org.simpleframework.xml.core.Commit;

@Root(name = "dat")
public class TLData implements Serializable, Comparable<TLData>  {

	private static final long serialVersionUID = -8375488335587897702L;

	private static final String TAG = "TL.TLData";

	public static final String KEY_ADDRESS = "address";

	public static final String KEY_DROP_ADR = "dropoff.address";
	public static final String KEY_PICK_ADR = "pickup.address";

	public static final String KEY_FROM_ADR = "from.address";
	public static final String KEY_TO_ADR = "to.address";
	
	public static final String KEY_STOPS = "stops";

	public static final String KEY_DEP_AIRP = "departure.airport";
	public static final String KEY_ARR_AIRP = "arrival.airport";

	public static final String KEY_DEP_STAT = "departure.station";
	public static final String KEY_ARR_STAT = "arrival.station";

	public static final String CAT_3 = "CATEGORY 3";
	public static final String CAT_2 = "CATEGORY 2";
	public static final String CAT_1 = "CATEGORY 1";
	public static final String CAT_0 = "CATEGORY 0";
	
	public static final String TYP_PHONE = "PHONE";
	public static final String TYP_DETAILS = "DETAIL";

	@Attribute(required = false)
	public String key;

	@Attribute(required = false)
	public String typ;

	@Attribute(required = false)
	public String cat = "";

	@Attribute(required = false)
	public String nam;

	@Attribute(required = false)
	public String val = "";

	@Attribute(required = false)
	public String aid = "";

	@Attribute(required = false)
	public String lat = "";

	@Attribute(required = false)
	public String lon = "";

	@Attribute(required = false)
	public String cix = "";
	
	/**
	 * Not read from XML; it only breaks ties in compareTo.
	 */
	public int index;

	@Commit
	public void afterRead() {
		val = Utils.unescape(val);
	}
	
	@Override
	public String toString() {
		return "TLData [key=" + key + ", typ=" + typ + ", cat=" + cat
				+ ", nam=" + nam + ", val=" + val + ", aid=" + aid + ", lat="
				+ lat + ", lon=" + lon + ", cix=" + cix + "]";
	}

	/**
	 * cat is parsed as an integer on every call, so a non-numeric value, including the default
	 * empty string, throws NumberFormatException. Example: cat "1" with index 5 against cat "2"
	 * with index 0 gives -1, because category decides before index.
	 */
	@Override
	public int compareTo(TLData another) {
		int cat1 = Integer.parseInt(this.cat);
		int cat2 = Integer.parseInt(another.cat);
		
		if (cat1 > cat2) {
			return 1;
		}
		if (cat1 < cat2) {
			return -1;
		}
		return Integer.valueOf(index).compareTo(another.index);
	}

	/**
	 * Key matching ignores case; key must not be null because a method is called on it.
	 */
	public boolean isStartLocation() {
		return key.equalsIgnoreCase(KEY_FROM_ADR)
				|| key.equalsIgnoreCase(KEY_DEP_AIRP)
				|| key.equalsIgnoreCase(KEY_DEP_STAT)
				|| key.equalsIgnoreCase(KEY_PICK_ADR)
				|| key.equalsIgnoreCase(KEY_ADDRESS);
	}

	public boolean isEndLocation() {
		return key.equalsIgnoreCase(KEY_TO_ADR)
				|| key.equalsIgnoreCase(KEY_ARR_AIRP)
				|| key.equalsIgnoreCase(KEY_ARR_STAT)
				|| key.equalsIgnoreCase(KEY_DROP_ADR)
				|| key.equalsIgnoreCase(KEY_ADDRESS);
	}
}
