package com.selretec.travelloadv3.model;

import java.io.Serializable;

import org.simpleframework.xml.Attribute;

/**
 * A "prp" child of a message: a key and its value, e.g. compId or warn="y".
 */
public class TLMessageProperty implements Serializable {

	private static final long serialVersionUID = 4671326212396404112L;

	@Attribute(required = false)
	public String key = "";

	@Attribute(required = false)
	public String val = "";

	@Override
	public String toString() {
		return key + "=" + val;
	}
}
