package com.selretec.travelloadv3.model;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;

/**
 * The "cam" element of an itinerary: a hotel booking campaign. url is a template with the
 * placeholders [LAT] [LON] [CHECKIN] [CHECKOUT] [PERSONS] [ROOMTYPE] [LABEL] [LANG] [CITY] [NAME];
 * img is the banner image.
 */
public class TLCampaign implements Serializable {

	private static final long serialVersionUID = 6410383468427416744L;

	@Attribute(required = false)
	public String url = "";

	@Attribute(required = false)
	public String img = "";
}
