/*
 * Checks downloaded XML for an error response, then parses it with Simple XML's Persister into the
 * given root class. It keeps that parsed object for getResult.
 */
package com.selretec.travelloadv3.utils;

import com.selretec.travelloadv3.utils.cache.FileCacheListener;

import org.simpleframework.xml.core.Persister;

public class XmlCacheListener<T> implements FileCacheListener<String, Exception> {

	String url;
	private Class<T> xmlRoot;
	private boolean strict;
	private T result;

	public XmlCacheListener(String url, Class<T> xmlRoot, boolean strict) {
		this.url = url;
		this.xmlRoot = xmlRoot;
		this.strict = strict;
	}

	@Override
	public boolean onWriteCache(String xml) throws Exception {
		ErrorUtils.checkXMLError(xml, url);
		result = parse(xml);
		return true;
	}
	
	private T parse(String xml) throws Exception {
		return new Persister().read(xmlRoot, xml, strict);
	}

	/**
	 * If no download was parsed, the given XML is parsed instead, with failures rethrown
	 * unchecked.
	 */
	public T getResult(String xml) {
		if (result != null) {
			return result;
		}
		else {
			try {
				return parse(xml);
			}
			catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
}
