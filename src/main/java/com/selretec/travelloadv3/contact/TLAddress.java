package com.selretec.travelloadv3.contact;

import android.location.Address;

import java.io.Serializable;

/**
 * A postal address, with the parts of a contact's structured postal address, and the one-line
 * form of {@link Address}es used as the key of places.
 */
public class TLAddress implements Serializable {

	private static final long serialVersionUID = -7306316622418012255L;

	private String street;
	private String city;
	private String region;
	private String postalCode;
	private String country;
	private String type;

	public TLAddress(String name, String street, String city, String region, String postalCode, String country, String type) {
		this.street = street;
		this.city = city;
		this.region = region;
		this.postalCode = postalCode;
		this.country = country;
		this.type = type;
	}

	/**
	 * The address lines joined by ", "; without lines the feature name; null for a null address.
	 */
	public static String getStringFromAddress(Address address) {
		if (address == null) {
			return null;
		}
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
			append(sb, address.getAddressLine(i), ", ");
		}
		return sb.length() > 0 ? sb.toString() : address.getFeatureName();
	}

	private static void append(StringBuilder sb, String part, String separator) {
		if (part != null && !part.trim().isEmpty()) {
			sb.append(sb.length() > 0 ? separator : "").append(part.trim());
		}
	}

	/** "street, postal code city, region, country", leaving out empty parts; "" when all are empty. */
	@Override
	public String toString() {
		StringBuilder place = new StringBuilder();
		append(place, postalCode, " ");
		append(place, city, " ");
		StringBuilder sb = new StringBuilder();
		append(sb, street, ", ");
		append(sb, place.toString(), ", ");
		append(sb, region, ", ");
		append(sb, country, ", ");
		return sb.toString();
	}

	public String getType() {
		return type;
	}

	public void setType(String type) {
		this.type = type;
	}

	public String getStreet() {
		return street;
	}

	public void setStreet(String street) {
		this.street = street;
	}

	public String getCity() {
		return city;
	}

	public void setCity(String city) {
		this.city = city;
	}

	public String getPostalCode() {
		return postalCode;
	}

	public void setPostalCode(String postalCode) {
		this.postalCode = postalCode;
	}

	public String getCountry() {
		return country;
	}

	public void setCountry(String country) {
		this.country = country;
	}
}
