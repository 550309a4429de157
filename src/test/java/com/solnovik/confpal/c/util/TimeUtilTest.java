/*
 * Checks TimeUtil's calendar-day arithmetic from a conference start. It also checks conversions
 * between minutes after midnight, date strings and readable text, using local-time Dates that at()
 * builds.
 */
package com.solnovik.confpal.c.util;

import static org.junit.Assert.assertEquals;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;

public class TimeUtilTest {

	private static Date at(int year, int month, int day, int hour, int minute) {
		Calendar c = Calendar.getInstance();
		// clear() zeroes seconds and milliseconds, so built Dates compare equal to parsed ones.
		c.clear();
		// Calendar months count from 0, so the calendar month passed in is lowered by one.
		c.set(year, month - 1, day, hour, minute);
		return c.getTime();
	}

	@Test
	public void dayIndexAndWeekdaysAcrossConference() throws Exception {
		Date start = at(2024, 4, 22, 0, 0); // a Monday
		// dateDiff counts calendar days, not 24-hour spans: one minute before midnight is day 0,
		// and one minute after is day 1.
		assertEquals(0, TimeUtil.dateDiff(at(2024, 4, 22, 23, 59), start));
		assertEquals(1, TimeUtil.dateDiff(at(2024, 4, 23, 0, 1), start));
		assertEquals(10, TimeUtil.dateDiff(at(2024, 5, 2, 8, 0), start));
		assertEquals(-1, TimeUtil.dateDiff(at(2024, 4, 21, 12, 0), start));
		assertEquals("2024-04-24", TimeUtil.getDateStr(TimeUtil.getDate(start, 2)));
		assertEquals("Mon", TimeUtil.getWeekDayStr(start, 0));
		assertEquals("Wednesday", TimeUtil.getFullWeekDayStr(start, 2));
		assertEquals("Apr 23", TimeUtil.getReadableDateMonth("2024-04-23"));
	}

	@Test
	public void timesOfDay() throws Exception {
		// 545 minutes is 9 h 5 min, written zero-padded on the 24-hour clock.
		assertEquals("09:05", TimeUtil.getCanonicalForTime(545));
		assertEquals(at(2024, 4, 23, 9, 5), TimeUtil.getDate("2024-04-23 " + TimeUtil.getCanonicalForTime(545)));
		assertEquals("9:30 AM", TimeUtil.getStringForTime(570));
		assertEquals("12:00 PM", TimeUtil.getStringForTime(720));
		// Minute 15 is in the midnight hour, which shows as 12 on the 12-hour clock, like noon at
		// 720.
		assertEquals("12:15 AM", TimeUtil.getStringForTime(15));
		assertEquals("1:45 PM", TimeUtil.getStringForTime(825));
	}

	@Test
	public void readableDateAndTimeOfMillis() {
		long ms = at(2024, 4, 23, 14, 7).getTime();
		assertEquals("Apr 23, 2024", TimeUtil.getReadableDate(ms));
		assertEquals("2:07 PM", TimeUtil.getReadableTime(ms));
	}
}
