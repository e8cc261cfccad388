package com.selretec.travelloadv3.model;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;
import org.simpleframework.xml.Root;

/**
 * A "loc" child of a BANNER event. nam reads "prefix: name"; the part after the colon is the
 * banner blacklist key.
 */
@Root(name = "loc")
public class TLBannerLocation implements Serializable {

	private static final long serialVersionUID = -6962106096823806237L;

	@Attribute(required = false)
	public String nam = "";

	@Attribute(required = false)
	public String adr;

	@Attribute(required = false)
	public String lat;

	@Attribute(required = false)
	public String lon;

	/** The banner event holding this location, set by {@link TLEvent#afterRead()}. */
	public TLEvent bannerEvent;
}
