package com.selretec.travelloadv3.utils;

import java.util.Collection;

/**
 * String helpers of the app.
 */
public class TextUtils {

	/**
	 * Joins the values with commas, e.g. ["a/1", "a/2"] gives "a/1,a/2". An empty collection gives "".
	 */
	public static String createCsv(Collection<String> values) {
		StringBuilder sb = new StringBuilder();
		boolean first = true;
		for (String value : values) {
			if (!first) {
				sb.append(',');
			}
			sb.append(value);
			first = false;
		}
		return sb.toString();
	}
}
