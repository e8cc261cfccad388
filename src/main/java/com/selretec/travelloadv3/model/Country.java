/*
 * Loads a country list from a bundled CSV asset, chosen by the device language, into two static
 * lookup maps keyed by ISO code and by name, built on first access. getByIso and getByName search
 * those maps first. On a miss they fall back to the custom country entries of the current
 * itinerary and then of the future one, and wrap any hit as a Country with no currency data.
 * Instances sort by name and find their flag drawable from the ISO code.
 */
package com.selretec.travelloadv3.model;

import android.content.Context;
import android.util.Log;

import com.selretec.travelloadv3.activity.TLApplication;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.Serializable;
import java.util.HashMap;
import java.util.Locale;

public class Country implements Comparable<Country>, Serializable {

	private static final String TAG = "TL.Country";
	private static final long serialVersionUID = 3554828147802636858L;

	public String iso;
	public String name;
	public String currencyCode;
	public String currencyName;

	@Override
	public String toString() {
		return "Country [iso=" + iso + ", name=" + name + ", currencyCode="
				+ currencyCode + ", currencyName=" + currencyName + "]";
	}


	@Override
	public int compareTo(Country another) {
		// Orders by case-sensitive String comparison of names, so "Zambia" sorts before
		// "australia".
		return this.name.compareTo(another.name);
	}

	/**
	 * Both maps are filled together by readDataFromCSV and stay null until the first getter call.
	 */
	private static HashMap<String, Country> iso2Country;
	private static HashMap<String, Country> name2Country;
	
	public static HashMap<String, Country> getIso2Country() {
		if (iso2Country == null) {
			readDataFromCSV();
		}
		return iso2Country;
	}

	public static HashMap<String, Country> getName2Country() {
		if (name2Country == null) {
			readDataFromCSV();
		}
		return name2Country;
	}

	public static void readDataFromCSV() {

		// New maps replace any earlier ones, so a second call reloads the data and reads the
		// locale again, which may pick the other file.
		iso2Country = new HashMap<String, Country>();
		name2Country = new HashMap<String, Country>();

		try {
			String file = "db/countries_en.csv";
			if ("de".equalsIgnoreCase(Locale.getDefault().getLanguage())) {
				file = "db/countries_de.csv";
			}

			BufferedReader br = new BufferedReader(new InputStreamReader(
					TLApplication.getAppContext().getAssets().open(file)), 8192);
			String line;
			
			br.readLine(); // skip first line
			while ((line = br.readLine()) != null) {
				Country c = new Country();
				String[] row = line.split(",");
				// Rows with fewer than four comma-separated fields are skipped; a repeated ISO
				// code or name overwrites the earlier entry.
				if (row.length >= 4) {
					c.iso = row[0].replace("\"", "");
					c.name = row[1].replace("\"", "");
					c.currencyName = row[2].replace("\"", "");
					c.currencyCode = row[3].replace("\"", "");
	
					iso2Country.put(c.iso, c);
					name2Country.put(c.name, c);
				}
			}
			br.close();
		} catch (Exception e) {
			// A read error is only logged; the maps keep the rows read before it, so callers get
			// partial or empty maps, not null.
			Log.e(TAG, "readDataFromCSV", e);
		}
	}
	

	public static Country getByIso(String iso) {
		// The bundled data is searched with the code upper-cased, while the itinerary fallbacks
		// receive the code as passed.
		Country country = getIso2Country().get(iso.toUpperCase(Locale.US));
		if (country == null) { // from custom country entries
			TLItinerary current = TLItinerary.getItinerary();
			country = valueOf(current.getCountries().getByIso(iso));
			if (country == null) {
				TLItinerary future = TLItinerary.getFutureItinerary();
				// When the future itinerary is the same object as the current one, the second
				// lookup is skipped because it would miss again.
				country = current == future ? null : valueOf(future.getCountries().getByIso(iso));
			}
		}
		return country;
	}

	
	public static Country getByName(String name) {
		Country country = getName2Country().get(name);
		if (country == null) { // from custom country entries
			TLItinerary current = TLItinerary.getItinerary();
			country = valueOf(current.getCountries().getByName(name));
			if (country == null) {
				TLItinerary future = TLItinerary.getFutureItinerary();
				country = current == future ? null : valueOf(future.getCountries().getByName(name));
			}
		}
		return country;
	}

	public static Country valueOf(TLCountryData tlCountry) {
		Country country = null;
		if (tlCountry != null) {
			// Only iso and name are copied, so countries built from custom entries have null
			// currency fields.
			country = new Country();
			country.iso = tlCountry.iso;
			country.name = tlCountry.nam;
		}
		return country;
	}
	
    public int getFlagResId() {
    	Context c = TLApplication.getAppContext();
    	// Finds the drawable by name, so ISO "DE" looks for a drawable named "de"; getIdentifier
    	// returns 0 when none exists.
    	return c.getResources().getIdentifier(iso.toLowerCase(Locale.US), "drawable", c.getPackageName());
    }
}
