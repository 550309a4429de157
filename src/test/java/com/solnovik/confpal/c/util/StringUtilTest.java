/*
 * Pins StringUtil's helpers on small fixed inputs. They cover colours forced opaque, a time key
 * per start and end pair, HTML and URL detection, address joining that drops blank parts,
 * trimming, emptiness and path encoding.
 */
package com.solnovik.confpal.c.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StringUtilTest {

	@Test
	public void colourAndTimeKey() {
		assertEquals(0xFF12AB34, StringUtil.convertToAndroidColor(0x12AB34));
		// The alpha byte becomes FF whatever it was, so 0x55000000 gives opaque black.
		assertEquals(0xFF000000, StringUtil.convertToAndroidColor(0x55000000));
		// 9:00-10:30 and 9:00-10:00 must not share a key
		assertEquals(5400630, StringUtil.getTimeKey(540, 630));
		assertTrue(StringUtil.getTimeKey(540, 630) != StringUtil.getTimeKey(540, 600));
	}

	@Test
	public void htmlAndUrlDetection() {
		assertTrue(StringUtil.isHtml("Chair of <b>AI</b>"));
		assertTrue(StringUtil.isHtml("line<br/>two"));
		// Angle brackets alone are not tags, so a comparison is not taken as HTML.
		assertFalse(StringUtil.isHtml("a < b and c > d"));
		assertFalse(StringUtil.isHtml(null));
		assertTrue(StringUtil.isAUrl("https://example.org"));
		// A URL needs a scheme, so a bare www host is rejected.
		assertFalse(StringUtil.isAUrl("www.example.org"));
		assertFalse(StringUtil.isAUrl(null));
	}

	@Test
	public void addresses() {
		// Parts are trimmed, and null or blank ones are dropped. The order is street lines, then
		// "city, state zip", then the country, each on its own line.
		assertEquals("1 Main St\nSpringfield, IL 62701\nUSA",
				StringUtil.getFullAddress(" 1 Main St ", null, "Springfield", "IL", "62701", "USA"));
		assertEquals("Paris\nFrance", StringUtil.getFullAddress("", " ", "Paris", null, null, "France"));
		assertEquals("", StringUtil.getFullAddress(null, null, null, null, null, null));
		assertEquals("Springfield, USA", StringUtil.getHalfFullAddress("Springfield", " ", "USA"));
		assertEquals("", StringUtil.getHalfFullAddress(null, null, null));
	}

	@Test
	public void trimmingAndEmptiness() {
		assertEquals("x y", StringUtil.myTrim("  x y \n"));
		assertEquals("", StringUtil.myTrim(null));
		assertTrue(StringUtil.isEmpty(null));
		assertTrue(StringUtil.isEmpty("  "));
		assertTrue(StringUtil.isNotEmpty("a"));
		// A space becomes %20, not +, and + itself becomes %2B.
		assertEquals("my%20logo%2B.png", StringUtil.encodeUTF8ForPath("my logo+.png"));
	}
}
