/*
 * Downloads a currency-rate feed and turns each rate element under a result root into a
 * CurrencyExchange. It then replaces every stored rate in the app database with the new list. Each
 * rate is flagged by whether its country ISO code appears among the current itinerary's countries.
 */
package com.selretec.travelloadv3.parser;

import android.sax.Element;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Xml;

import com.selretec.travelloadv3.activity.TLApplication;
import com.selretec.travelloadv3.model.CurrencyExchange;
import com.selretec.travelloadv3.model.TLCountries;
import com.selretec.travelloadv3.model.TLItinerary;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class CurrencyParser extends BaseFeedParser {

	private static final String TAG = "TL.CurrencyParser";

	public CurrencyParser(String feedUrl) {
		super(feedUrl);
	}

	private static final String RESULT = "result";
	private static final String RATE = "rate";
	private static final String COUNTRY = "country";
	private static final String CODE_FROM = "code1";
	private static final String CODE_TO = "code2";
	private static final String RATE_FROM = "rate1";
	private static final String RATE_TO = "rate2";

	public ArrayList<CurrencyExchange> parseCurrency() throws IOException, SAXException, TLErrorException {

		final ArrayList<CurrencyExchange> currencyRateList = new ArrayList<CurrencyExchange>();
		String xml = getXml();

		RootElement root = new RootElement(RESULT);
		Element rate = root.getChild(RATE);
		// Read once before parsing, so every rate in this call is checked against the same country
		// set.
		final TLCountries metaDataCountries = TLItinerary.getItinerary().getCountries();

		rate.setStartElementListener(new StartElementListener(){
			public void start(Attributes attributes) {
				CurrencyExchange ce = new CurrencyExchange();

				ce.countryIsoCode = attributes.getValue(COUNTRY) != null ? attributes.getValue(COUNTRY) : "";
				ce.codeFrom = attributes.getValue(CODE_FROM) != null ? attributes.getValue(CODE_FROM) : "";
				ce.codeTo = attributes.getValue(CODE_TO) != null ? attributes.getValue(CODE_TO) : "";
				// Commas become dots, so both "1,25" and "1.25" parse to 1.25f. A missing rate
				// defaults to 1, and a non-numeric value throws NumberFormatException.
				ce.rateFrom =  attributes.getValue(RATE_FROM) != null ? Float.parseFloat(attributes.getValue(RATE_FROM).replace(",", ".")) : 1f;
				ce.rateTo =  attributes.getValue(RATE_TO) != null ? Float.parseFloat(attributes.getValue(RATE_TO).replace(",", ".")) : 1f;
				ce.timeStamp = new Date();
				ce.isFromItinerary = metaDataCountries.containsIso(ce.countryIsoCode);

				currencyRateList.add(ce);
			}
		});

		Xml.parse(xml, root.getContentHandler());

		// Deletion runs only after the whole feed has parsed, so a failed download or parse leaves
		// the previously stored rates in place.
		TLApplication.getDB().deleteCurrency();
		TLApplication.getDB().persistCurrency(currencyRateList);

		return currencyRateList;
	}
}
