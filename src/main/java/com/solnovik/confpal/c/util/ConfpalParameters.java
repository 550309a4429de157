/*
 * Holds request parameters as name/value pairs in the order they are added and renders them as one
 * URL-encoded query string. The int overload of add only converts its value to text and then uses
 * the String overload. toQueryString reads whatever the earlier add calls collected.
 */
package com.solnovik.confpal.c.util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.List;

/**
 * Request parameters: name/value pairs kept in the order they were added.
 */
public class ConfpalParameters {

	/**
	 * Each entry is a two-element array with the name at index 0 and the value at index 1; a
	 * repeated name is kept as a separate pair.
	 */
	private final List<String[]> params = new ArrayList<String[]>();

	public void add(String name, int value) {
		add(name, String.valueOf(value));
	}

	public void add(String name, String value) {
		params.add(new String[] { name, value });
	}

	/**
	 * The parameters as an URL query without the leading "?" or "&amp;", e.g. "media=twitter&amp;userid=5",
	 * names and values URL-encoded (a null value as ""); "" when there are none.
	 */
	public String toQueryString() {
		StringBuilder sb = new StringBuilder();
		for (String[] p : params) {
			// The separator goes only before the second and later pairs, so a single pair gives
			// "a=b" with no leading "&".
			if (sb.length() > 0) {
				sb.append('&');
			}
			sb.append(encode(p[0])).append('=').append(encode(p[1]));
		}
		return sb.toString();
	}

	private static String encode(String s) {
		try {
			return s == null ? "" : URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s; // UTF-8 is always there
		}
	}
}
