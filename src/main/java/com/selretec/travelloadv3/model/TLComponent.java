/*
 * Represents one itinerary component read from XML: an id, departure and arrival date-time
 * strings, a set of data fields, and optional check-in and status URLs. getData and getDataFields
 * look fields up by key, and the date getters parse the stored strings as "yyyy-MM-dd HH:mm" in a
 * fixed US locale.
 */
package com.selretec.travelloadv3.model;

import android.support.annotation.Nullable;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.Locale;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Element;

public class TLComponent implements Serializable {

	private static final long serialVersionUID = -4205418425918172909L;

	private static final String TAG = "TL.TLComponent";

	@Attribute(required = false)
	public String cid = "";

	@Attribute(required = false)
	public String ddt = "";

	@Attribute(required = false)
	public String adt = "";

	@Element(name = "fds", required = false)
	public TLFields fields;

	@Element(name = "ciu", required = false)
	public Url checkinURL;

	@Element(name = "stu", required = false)
	public Url statusURL;

	public TLComponent() {
		fields = new TLFields();
	}

	@Override
	public String toString() {
		return "TLComponent [cid=" + cid + ", ddt=" + ddt + ", adt=" + adt
				+ ", fields=" + fields + ", checkinURL=" + checkinURL
				+ ", statusURL=" + statusURL + "]";
	}

	/**
	 * Linear scan returning the first field whose key matches exactly, or null; key must not be
	 * null because equals is called on it.
	 */
	public TLData getData(String key) {
		for (TLData tlData : fields.datas) {
			if (key.equals(tlData.key)) {
				return tlData;
			}
		}
		return null;
	}

	/**
	 * LinkedHashMap keeps field order; when keys repeat, the later field replaces the value but
	 * keeps the first one's position.
	 */
	public LinkedHashMap<String, TLData> getDataFields() {
		LinkedHashMap<String, TLData> map = new LinkedHashMap<String, TLData>();

		for (TLData data : fields.datas) {
			map.put(data.key, data);
		}
		return map;
	}

	/**
	 * Only a non-empty url counts; a present element with an empty url returns false.
	 */
	public boolean hasFlightStatusUrl() {
		return statusURL != null && !statusURL.url.isEmpty();
	}

	public static class Url implements Serializable {
		private static final long serialVersionUID = -1287454464953411913L;

		@Attribute
		public String url = "";
	}

	/**
	 * Any parse error, including an empty ddt, is swallowed and gives null.
	 */
	@Nullable
	public Date getDepartureDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",
				Locale.US);
		Date date = null;
		try {
			date = sdf.parse(ddt);
		} catch (Exception e) {
		}
		return date;
	}

	@Nullable
	public Date getArrivalDate() {
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm",
				Locale.US);
		Date date = null;
		try {
			date = sdf.parse(adt);
		} catch (Exception e) {
		}
		return date;
	}
}
