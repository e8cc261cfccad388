/*
 * Fetches flight-search XML and turns it into flight lists in two shapes. parseFlightConnections
 * builds FlightConnection objects, each with its FlightLeg list, from fly elements under an xml
 * root. parseFlightObject builds one FlightObject per leg element under a fly root. Both fill one
 * reusable object from each element's attributes and add a clone of it to the result, so the order
 * of start and end events decides what each clone holds. Missing attributes become empty strings,
 * and SAX parse errors are swallowed, so the lists hold whatever was read before the error.
 */
package com.selretec.travelloadv3.parser;

import android.sax.Element;
import android.sax.EndElementListener;
import android.sax.RootElement;
import android.sax.StartElementListener;
import android.util.Log;
import android.util.Xml;

import com.selretec.travelloadv3.model.FlightConnection;
import com.selretec.travelloadv3.model.FlightLeg;
import com.selretec.travelloadv3.model.FlightObject;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;

import org.xml.sax.Attributes;
import org.xml.sax.SAXException;

public class FlightSearchParser extends BaseFeedParser {
	private static final String TAG = "travelloadV3.FlightSearchParser";
	private static final String FS_NS = "http://pathfinder-xml/EMSFlightMonitorService.xsd";

	public FlightSearchParser(String feedUrl) {
		super(feedUrl);
	}

	public ArrayList<FlightConnection> parseFlightConnections() throws TLErrorException, IOException, SAXException {
		final ArrayList<FlightConnection> flightConnections = new ArrayList<FlightConnection>();
		// One scratch connection and one scratch leg are shared by every listener call in this
		// parse. The results are clones and never these objects.
		final FlightConnection connection = new FlightConnection();
		final FlightLeg leg = new FlightLeg();
		String xml = getXml();
		Log.i(TAG,"xml: " + xml);

		RootElement root = new RootElement("xml");
		Element fly = root.getChild("fly");
		Element leg2 = fly.getChild("leg");

		fly.setStartElementListener(new StartElementListener(){
			@Override
			public void start(Attributes attributes) {
				connection.duration = attributes.getValue("dur") != null ? attributes.getValue("dur") : "";
				connection.miles = attributes.getValue("mil") != null ? attributes.getValue("mil") : "";
				connection.type = attributes.getValue("typ") != null ? attributes.getValue("typ") : "";
				connection.waitTime = attributes.getValue("lay") != null ? attributes.getValue("lay") : "";
				// Clearing here keeps the previous fly element's legs out of this one, because the
				// same connection object is reused.
				connection.legs.clear();
			}
		});

		fly.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				// Runs after all nested leg start events, so the clone carries this connection's
				// complete leg list.
				flightConnections.add(connection.clone());
			}
		});
		leg2.setStartElementListener(new StartElementListener(){
			@Override
			public void start(Attributes attributes) {
				leg.flightNumber = attributes.getValue("fln") != null ? attributes.getValue("fln") : "";
				leg.airline = attributes.getValue("aln") != null ? attributes.getValue("aln") : "";
				leg.departureAirportIata = attributes.getValue("dac") != null ? attributes.getValue("dac") : "";
				leg.arrivalAirportIata = attributes.getValue("aac") != null ? attributes.getValue("aac") : "";
				leg.departureDate = attributes.getValue("ddt") != null ? attributes.getValue("ddt") : "";
				leg.arrivalDate = attributes.getValue("adt") != null ? attributes.getValue("adt") : "";
				leg.duration = attributes.getValue("dur") != null ? attributes.getValue("dur") : "";
				leg.departureTerminal = attributes.getValue("dtm") != null ? attributes.getValue("dtm") : "";
				leg.arrivalTerminal = attributes.getValue("atm") != null ? attributes.getValue("atm") : "";
				leg.aircraftCode = attributes.getValue("acc") != null ? attributes.getValue("acc") : "";
				leg.miles = attributes.getValue("mil") != null ? attributes.getValue("mil") : "";
				leg.stops = attributes.getValue("sts") != null ? attributes.getValue("sts") : "";
				leg.lay = attributes.getValue("lay") != null ? attributes.getValue("lay") : "";
				// Each leg is added when its start tag is seen. The next leg overwrites the
				// scratch leg, so the clone is what keeps this leg's values.
				connection.legs.add(leg.clone());
			}
		});

		try{
			Xml.parse(xml, root.getContentHandler());
		}catch(SAXException e){
			// parse errors are ignored; whatever was parsed so far is returned
		}

		return flightConnections;
	}

	public ArrayList<FlightObject> parseFlightObject() throws TLErrorException, IOException, SAXException {
		final ArrayList<FlightObject> flights = new ArrayList<FlightObject>();
		final FlightObject flight = new FlightObject();
		String xml = getXml();
		Log.i(TAG,"xml: " + xml);

		RootElement fly = new RootElement("fly");
		// requireChild makes a fly element with no leg a parse error, which the catch below turns
		// into an empty list.
		Element leg = fly.requireChild("leg");
		leg.setStartElementListener(new StartElementListener(){
			@Override
			public void start(Attributes attributes) {
				// The first two characters of fln are the airline code and the trimmed rest is the
				// number, so "XY 123" gives "XY" and "123". An fln shorter than two characters
				// throws StringIndexOutOfBoundsException.
				flight.airlineCode = attributes.getValue("fln") != null ? attributes.getValue("fln").substring(0, 2) : "";
				flight.flightNumber = attributes.getValue("fln") != null ? attributes.getValue("fln").substring(2).trim() : "";
				flight.airlineName = attributes.getValue("aln") != null ? attributes.getValue("aln") : "";
				flight.departureAirportCode = attributes.getValue("dac") != null ? attributes.getValue("dac") : "";
				flight.departureAirportName = attributes.getValue("dan") != null ? attributes.getValue("dan") : "";
				flight.departureAirportCity = attributes.getValue("dci") != null ? attributes.getValue("dci") : "";
				flight.departureAirportCountryCode = attributes.getValue("dcc") != null ? attributes.getValue("dcc") : "";
				flight.departureAirportLat = attributes.getValue("dla") != null ? attributes.getValue("dla") : "";
				flight.departureAirportLon = attributes.getValue("dlo") != null ? attributes.getValue("dlo") : "";
				flight.departureDate = parseFlightSearchDate(attributes.getValue("ddt") != null ? attributes.getValue("ddt") : "");
				
				flight.arrivalAirportCode = attributes.getValue("aac") != null ? attributes.getValue("aac") : "";
				flight.arrivalAirportName = attributes.getValue("aan") != null ? attributes.getValue("aan") : "";
				flight.arrivalAirportCity = attributes.getValue("aci") != null ? attributes.getValue("aci") : "";
				flight.arrivalAirportCountryCode = attributes.getValue("acc") != null ? attributes.getValue("acc") : "";
				flight.arrivalAirportLat = attributes.getValue("ala") != null ? attributes.getValue("ala") : "";
				flight.arrivalAirportLon = attributes.getValue("alo") != null ? attributes.getValue("alo") : "";
				flight.arrivalDate = parseFlightSearchDate(attributes.getValue("adt") != null ? attributes.getValue("adt") : "");
				
				flight.duration = attributes.getValue("dur") != null ? attributes.getValue("dur") : "";
				flight.miles = attributes.getValue("mil") != null ? attributes.getValue("mil") : "";
				flight.stops = attributes.getValue("sts") != null ? attributes.getValue("sts") : "";
				flight.lay = attributes.getValue("lay") != null ? attributes.getValue("lay") : "";
			}
		});

		leg.setEndElementListener(new EndElementListener() {
			@Override
			public void end() {
				// A flight is recorded at the leg end tag, after all its attributes were copied at
				// the start tag.
				flights.add(flight.clone());
			}
		});

		try{
			Xml.parse(xml, fly.getContentHandler());
		}catch(SAXException e){
			// parse errors are ignored; whatever was parsed so far is returned
		}

		return flights;
	}
	
	/**
	 * Null, empty and unparseable input all yield the current time, and only parse failures are
	 * logged. For example, "" returns now silently, while a malformed value returns now and writes
	 * a log entry.
	 */
	private Date parseFlightSearchDate(String date) {
		Date d = new Date();

		try {
			if (date == null || date.length() == 0)
				return d;

			//date format is "yyyy-MM-dd HH:mm"
			SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US);  
			d = sdf.parse(date);
		}catch (Exception e) {
			Log.e(TAG, "parseFlightSearchDate: "+date, e);
		}
		return d;
	}

}
