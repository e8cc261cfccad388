/*
 * Posts a JSON batch of trips to the add-trips URL and reads the XML reply into an AddTripResult,
 * which maps trip names to server trip ids or to error messages. addTrips stores the URL in a
 * field that the inner result class reads when checkError builds its exception. A result therefore
 * reports the URL of the outer object's latest addTrips call.
 */
package com.selretec.travelloadv3.parser;

import com.selretec.travelloadv3.utils.ErrorUtils;
import com.selretec.travelloadv3.utils.HttpUtils;
import com.selretec.travelloadv3.utils.URLUtils;

import java.io.IOException;
import java.io.StringReader;
import java.util.HashMap;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.NodeList;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class AddTripCmdBatchPost {
	private static final String TAG = AddTripCmdBatchPost.class.getSimpleName();

	private String url;

	public class AddTripResult {
		public boolean noTripButOk = false;
		//   tripName,  tripId (from server)
		public final Map<String, String> ok = new HashMap<String, String>();
		//   tripName,  error
		public final Map<String, String> error = new HashMap<String, String>();

		/**
		 * Any error wins. Otherwise one confirmed trip, or a bare ok element, counts as success.
		 * For example, one ok plus one error gives false, and no entries with no bare ok also
		 * gives false.
		 */
		public boolean isOk() {
			if (!error.isEmpty())
				return false;
			if (ok.size() > 0)
				return true;
			return noTripButOk;
		}

		public void checkError() throws TLErrorException {
			if (!isOk()) {
				// HashMap order is unspecified, so when several trips failed, which message is
				// reported is arbitrary. With no errors the message is null.
				String errorMsg = error.isEmpty() ? null : error.get(error.keySet().iterator().next());
				throw new TLErrorException("0", errorMsg, url);
			}
		}
	}

	public AddTripResult addTrips(JSONObject jsObj) throws IOException, ParserConfigurationException, SAXException, TLErrorException {
		url = URLUtils.getAddTripsURL();
		String xml = HttpUtils.doHttpPost(url, jsObj.toString(), "application/json");

		DocumentBuilder db = DocumentBuilderFactory.newInstance().newDocumentBuilder();

		Document doc =  db.parse(new InputSource(new StringReader(xml)));

		AddTripResult result = new AddTripResult();

		NodeList okTripsList = doc.getElementsByTagName("ok");
		for(int i = 0; i< okTripsList.getLength(); i++) {
			NamedNodeMap attributes = okTripsList.item(i).getAttributes();
			// An "ok" element without attributes confirms success without a trip
			if (attributes.getLength() == 0) {
				result.noTripButOk = true;
				continue;
			}

			// An ok element with attributes must carry both tna and tid, because getNamedItem
			// returns null for a missing attribute. A repeated tna keeps the last tid.
			String tna = attributes.getNamedItem("tna").getNodeValue();
			String tid = attributes.getNamedItem("tid").getNodeValue();
			result.ok.put(tna, tid);
		}

		NodeList errorTripsList = doc.getElementsByTagName("error");
		for(int i = 0; i< errorTripsList.getLength(); i++) {
			NamedNodeMap attributes = errorTripsList.item(i).getAttributes();

			// An error element with a code attribute is passed, together with the whole reply, to
			// ErrorUtils.checkXMLError before its per-trip entry is recorded.
			if (attributes.getNamedItem("code") != null)
				ErrorUtils.checkXMLError(xml, url);

			String tna = attributes.getNamedItem("tna").getNodeValue();
			String errorMsg = attributes.getNamedItem("message").getNodeValue();
			result.error.put(tna, errorMsg);
		}

		return result;
	}


}
