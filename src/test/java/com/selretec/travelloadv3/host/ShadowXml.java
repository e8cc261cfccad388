/*
 * Host fill-in for the Robolectric runs: android.util.Xml.parse hands the text to the native Expat
 * parser, which Robolectric lacks (UnsatisfiedLinkError). This shadow parses with the JDK's SAX
 * parser, namespace-aware as Expat is, so the app's android.sax handlers get the same events.
 */
package com.selretec.travelloadv3.host;

import android.util.Xml;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.xml.sax.ContentHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.XMLReader;

import java.io.IOException;
import java.io.StringReader;

import javax.xml.parsers.ParserConfigurationException;
import javax.xml.parsers.SAXParserFactory;

/** Registered for every run in robolectric.properties. */
@Implements(Xml.class)
public class ShadowXml {

	@Implementation
	protected static void parse(String xml, ContentHandler contentHandler) throws SAXException {
		try {
			SAXParserFactory factory = SAXParserFactory.newInstance();
			factory.setNamespaceAware(true);
			XMLReader reader = factory.newSAXParser().getXMLReader();
			reader.setContentHandler(contentHandler);
			reader.parse(new InputSource(new StringReader(xml)));
		} catch (ParserConfigurationException | IOException e) {
			throw new AssertionError(e);
		}
	}
}
