/*
 * Serializable request describing an event to add. It is either positioned before or after an
 * existing TLEvent, or started from an address search term; latitude and longitude start at 0
 * until set.
 */
package com.selretec.travelloadv3.model;

import java.io.Serializable;

public class AddEventData implements Serializable {

	@SuppressWarnings("unused")
	private static final String TAG = "travelloadV3.AddEventData";

	private static final long serialVersionUID = -4561018293936725764L;

	public TLEvent event;
	public String address;
	public boolean isAddBefore;
	public double latitude;
	public double longitude;

	/**
	 * A null event throws IllegalArgumentException, although the fields are assigned before the
	 * check.
	 */
	public AddEventData(TLEvent event, boolean isAddBefore) {
		this.event = event;
		this.isAddBefore = isAddBefore;
		if (event == null) {
			throw new IllegalArgumentException();
		}
	}

	/**
	 * The search-term form leaves event null and isAddBefore false.
	 */
	public AddEventData(String searchTerm) {
		this.address = searchTerm;
	}

	public boolean isAddBefore() {
		return isAddBefore;
	}

	@Override
	public String toString() {
		return "AddEventData [isAddBefore=" + isAddBefore + ", event=" + event + ", address=" + address + ", latitude=" + latitude + ", longitude=" + longitude
				+ "]";
	}

}
