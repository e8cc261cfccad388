/*
 * Base for feed parsers. It holds the feed URL given at construction and fetches it as XML with an
 * HTTP GET, passing the reply through ErrorUtils.softCheckXMLError before returning it. The short
 * string constants are the element and attribute names that subclasses match in the server's XML.
 * Several long constant names stand for a three-letter value, and DATA and DAT both equal "dat",
 * so either one names the same tag.
 */
package com.selretec.travelloadv3.parser;

import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.HttpUtils;

import java.io.IOException;

import org.xml.sax.SAXException;

public abstract class BaseFeedParser {
	private static final String TAG = "TL.BaseFeedParser.java";
	
	/**
	 * Set once in the constructor, so each parser instance reads a single feed.
	 */
	protected final String url;

	protected BaseFeedParser(String feedUrl) {
		this.url = feedUrl;
	}
	
	static final String NEW = "new";
	static final String UID = "uid";
	static final String LTS = "lts";
	static final String XML = "xml";
	static final String VUID = "vuid";
	static final String TRP = "trp";
	static final String TID = "tid";
	static final String SUM = "sum";
	static final String MTN = "mtn";
	static final String NAM = "nam";
	static final String TXT = "txt";
	static final String TYP = "typ";
	static final String TCD = "tcd";
	static final String STA = "sta";
	static final String PRE = "pre";
	static final String OID = "oid";
	static final String LON = "lon";
	static final String LAT = "lat";
	static final String LGO = "lgo";
	static final String KEY = "key";
	static final String ISO = "iso";
	static final String DAY = "day";
	static final String DEP = "dep";
	static final String EVENT = "evn";
	static final String CITY = "cty";
	static final String DATA = "dat";
	static final String DAT = "dat";
	static final String CHECKIN = "ciu";
	static final String COUNTRY = "cnt";
	static final String COMPONENTS = "cmp";
	static final String DIB = "dib";
	static final String DAC = "dac";
	static final String DDT = "ddt";
	static final String DLO = "dlo";
	static final String DTI = "dti";
	static final String DETAILS = "det";
	static final String YMD = "ymd";
	static final String TEL = "tel";
	static final String AAC = "aac";
	static final String ADT = "adt";
	static final String AGN = "agn";
	static final String CTP = "ctp";
	static final String CID = "cid";
	static final String CIX = "cix";
	static final String CX1 = "cx1";
	static final String CX2 = "cx2";
	static final String AID = "aid";
	static final String AIB = "aib";
	static final String ALT = "alt";
	static final String ALO = "alo";
	static final String END = "end";
	static final String REM = "rem";
	static final String CAT = "cat";
	static final String THC = "thc";
	static final String TDS = "tds";
	static final String EML = "eml";
	static final String ETP = "etp";
	static final String STATUS = "stu";
	static final String TZN  = "tzn";
	static final String VAL  = "val";
	static final String CALENDAR  = "cal";
	static final String MAN  = "man";
	static final String LIC  = "lic";
	static final String CKS  = "cks";
	static final String TRAVEL_AGENCY  = "tra";
	static final String URL  = "url";
	static final String ATI  = "ati";
	static final String FIELDS  = "fds";
	static final String CTR  = "ctr";
	
	/**
	 * Unlike the name constants above, this holds a whole self-closing element as text, so it
	 * matches raw XML rather than a parsed tag name.
	 */
	static final String UP_TO_DATE = "<up_to_date/>";

	/**
	 * Each call makes a fresh request, with no caching. Exceptions from the request or from the
	 * soft check propagate to the caller.
	 */
	protected String getXml() throws IOException, TLErrorException, SAXException {
		String xml = HttpUtils.doHttpGet(url);
		ErrorUtils.softCheckXMLError(xml, url);
		return xml;
	}
}
