package com.selretec.travelloadv3.parser;

import com.selretec.travelloadv3.model.Flight;
import com.selretec.travelloadv3.model.FlightPart;
import com.selretec.travelloadv3.utils.Utils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Reads the flight status feed, one flt per flight segment:
 * <pre>
 * &lt;flights&gt;
 *   &lt;flt aln="LH" fln="400" dat="2024-05-01" seg="0"&gt;
 *     &lt;csh nam="UA 8840"/&gt;
 *     &lt;dep cod="FRA" nam="Frankfurt"&gt;
 *       &lt;sch head="scheduled" hStyle="black" time="10:05" tStyle="black" dStyle="none" delay=""/&gt;
 *       &lt;act head="expdelay" hStyle="red" time="10:35" tStyle="red" dStyle="red" delay="+30"/&gt;
 *       &lt;ter head="terminal" hStyle="black" value="1" vStyle="black"/&gt;
 *       &lt;gat head="gate" hStyle="black" value="A26" vStyle="black"/&gt;
 *     &lt;/dep&gt;
 *     &lt;arr cod="JFK" nam="New York"&gt;...&lt;/arr&gt;
 *   &lt;/flt&gt;
 * &lt;/flights&gt;
 * </pre>
 * csh are the codeshare flights. The attributes of sch, act, ter and gat become the
 * {@link FlightPart} maps as they are; heads name strings flightstats_&lt;head&gt;, styles colours
 * flightstats_&lt;style&gt; (gray, red, green, none, black).
 */
public class FlightStatsParser extends BaseFeedParser {

	public FlightStatsParser(String feedUrl) {
		super(feedUrl);
	}

	public List<Flight> parseFlight() throws IOException, TLErrorException, SAXException, ParserConfigurationException {
		List<Flight> flights = new ArrayList<Flight>();
		NodeList list = Utils.getXmlDocument(getXml()).getElementsByTagName("flt");
		for (int i = 0; i < list.getLength(); i++) {
			Element e = (Element) list.item(i);
			Flight f = new Flight();
			f.airline = e.getAttribute("aln");
			f.flightNumber = e.getAttribute("fln");
			f.flightDate = e.getAttribute("dat");
			f.segmentIndex = e.getAttribute("seg").isEmpty() ? 0 : Integer.parseInt(e.getAttribute("seg"));
			f.flightId = Flight.getFlightId(f.airline, f.flightNumber, f.segmentIndex);
			f.timeStamp = new Date();
			NodeList codeShares = e.getElementsByTagName("csh");
			for (int c = 0; c < codeShares.getLength(); c++) {
				f.codeShares.add(((Element) codeShares.item(c)).getAttribute("nam"));
			}
			f.departure = parsePart(e, "dep");
			f.arrival = parsePart(e, "arr");
			flights.add(f);
		}
		return flights;
	}

	private static FlightPart parsePart(Element flight, String tag) {
		FlightPart part = new FlightPart();
		Element e = (Element) flight.getElementsByTagName(tag).item(0);
		if (e != null) {
			part.airportCode = e.getAttribute("cod");
			part.airportName = e.getAttribute("nam");
		}
		readMap(e, "sch", part.scheduled, "scheduled");
		readMap(e, "act", part.actual, "unknown");
		readMap(e, "ter", part.terminal, "terminal");
		readMap(e, "gat", part.gate, "gate");
		return part;
	}

	/**
	 * Copies the attributes of the child element into map, over the defaults: the given head,
	 * style "none" and empty values.
	 */
	private static void readMap(Element parent, String tag, Map<String, String> map, String head) {
		map.put("head", head);
		for (String key : new String[] { "hStyle", "tStyle", "dStyle", "vStyle" }) {
			map.put(key, "none");
		}
		for (String key : new String[] { "time", "delay", "value" }) {
			map.put(key, "");
		}
		Element e = parent == null ? null : (Element) parent.getElementsByTagName(tag).item(0);
		if (e != null) {
			NamedNodeMap attributes = e.getAttributes();
			for (int i = 0; i < attributes.getLength(); i++) {
				map.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
			}
		}
	}
}
