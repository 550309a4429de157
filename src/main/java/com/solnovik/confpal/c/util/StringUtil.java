/*
 * Null-tolerant text helpers for the screens: blank tests, trimming, address assembly, encoding
 * for URL paths, URL and HTML detection, and colour and time-key arithmetic. Both address builders
 * go through the private join, which uses isNotEmpty, so a null or blank part disappears together
 * with its separator. The two patterns are compiled once and shared by every call, which works
 * because Pattern instances can be shared between threads.
 */
package com.solnovik.confpal.c.util;

import android.widget.EditText;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.regex.Pattern;

/**
 * String helpers used by the screens. Every method accepts null where a caller may pass it.
 */
public class StringUtil {

	/** An opening, closing or empty HTML tag such as &lt;b&gt;, &lt;/p&gt; or &lt;br /&gt;. */
	private static final Pattern HTML_TAG = Pattern.compile("</?[a-zA-Z][^<>]*>");

	/** A scheme followed by "://", e.g. http://, https://, ftp://. */
	private static final Pattern URL_SCHEME = Pattern.compile("^[a-zA-Z][a-zA-Z0-9+.-]*://.*");

	/**
	 * Turns a colour sent by the server (0xRRGGBB) into an opaque Android colour (0xFFRRGGBB).
	 */
	public static int convertToAndroidColor(int color) {
		// Drops everything above the low 24 bits and sets the alpha byte to 0xFF, so 0x77123456
		// becomes 0xFF123456.
		return 0xFF000000 | (color & 0xFFFFFF);
	}

	/**
	 * Encodes a file name for use inside a URL: UTF-8, with spaces as %20. Null gives "".
	 */
	public static String encodeUTF8ForPath(String s) {
		if (s == null) {
			return "";
		}
		try {
			// URLEncoder uses form encoding, where a space becomes "+"; a plus sign in the input
			// is already encoded as %2B, so swapping "+" for %20 changes only spaces: "a b+c"
			// gives "a%20b%2Bc".
			return URLEncoder.encode(s, "UTF-8").replace("+", "%20");
		} catch (UnsupportedEncodingException e) {
			return s; // UTF-8 is always there
		}
	}

	/**
	 * The postal address on up to four lines: street 1, street 2, "city, state zip", country.
	 * Blank parts are left out; never null ("" when every part is blank).
	 */
	public static String getFullAddress(String street1, String street2, String city, String state, String zip, String country) {
		// State and zip are joined first, so a blank city still leaves "state zip"; city "Oslo", a
		// blank state and zip "0150" give "Oslo, 0150".
		String cityLine = join(", ", city, join(" ", state, zip));
		return join("\n", street1, street2, cityLine, country);
	}

	/**
	 * "city, state, country" without the blank parts; never null.
	 */
	public static String getHalfFullAddress(String city, String state, String country) {
		return join(", ", city, state, country);
	}

	/** Joins the trimmed non-blank parts with the separator. */
	private static String join(String separator, String... parts) {
		StringBuilder sb = new StringBuilder();
		for (String part : parts) {
			if (isNotEmpty(part)) {
				if (sb.length() > 0) {
					sb.append(separator);
				}
				// Parts are trimmed before they are added, so " Oslo " and "Oslo" give the same
				// line.
				sb.append(part.trim());
			}
		}
		return sb.toString();
	}

	/** The trimmed text of an input field. */
	public static String getTextStringTrim(EditText editText) {
		// editText must not be null; only the text it holds is passed through the null-tolerant
		// myTrim.
		return myTrim(editText.getText().toString());
	}

	/**
	 * The key that sessions of one time period are grouped by: start * 10000 + end (minutes since
	 * midnight each), so 9:00-10:30 gives 5400630.
	 */
	public static int getTimeKey(int startTime, int endTime) {
		// For times within one day the largest key is 1439 * 10000 + 1439, about 14.4 million,
		// which is far below Integer.MAX_VALUE; keys stay distinct only while end is below 10000.
		return startTime * 10000 + endTime;
	}

	/** True when the text already starts with a scheme such as http:// or https://. */
	public static boolean isAUrl(String s) {
		// The text is trimmed first so that leading blanks do not hide the scheme; matches() must
		// cover the whole text, and "." does not match a line break.
		return s != null && URL_SCHEME.matcher(s.trim()).matches();
	}

	/** True for null, "" and text of blanks only. */
	public static boolean isEmpty(String s) {
		return s == null || s.trim().length() == 0;
	}

	/** The opposite of {@link #isEmpty(String)}. */
	public static boolean isNotEmpty(String s) {
		return !isEmpty(s);
	}

	/** True when the text contains an HTML tag; false for null. */
	public static boolean isHtml(String s) {
		// find() accepts a tag anywhere in the text; a "<" that is not followed by a letter or by
		// "/" and a letter, as in "a < b", does not count.
		return s != null && HTML_TAG.matcher(s).find();
	}

	/** The text without leading and trailing blanks; null gives "". */
	public static String myTrim(String s) {
		return s == null ? "" : s.trim();
	}
}
