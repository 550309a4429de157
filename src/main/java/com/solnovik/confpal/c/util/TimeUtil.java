/*
 * Converts between the app's time forms: Date values, "yyyy-MM-dd" strings and minutes since
 * midnight, always formatting in Locale.US. Day arithmetic goes through Calendar in the default
 * time zone. dateDiff brings both dates to midnight with startOfDay before dividing, and the
 * weekday helpers reuse getDate(base, offset). Every call makes a new SimpleDateFormat, so no
 * formatter instance is shared between calls or threads.
 */
package com.solnovik.confpal.c.util;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

/**
 * Date and time helpers. Times of day are minutes since midnight (9:30 is 570); dates are in the
 * phone's time zone; texts are in English (Locale.US).
 */
public class TimeUtil {

	private static final long DAY_MS = 24L * 60 * 60 * 1000;

	/**
	 * Whole calendar days from b to a (a - b): 0 on the same day, 1 when a is the next day, whatever
	 * the times of day.
	 */
	public static int dateDiff(Date a, Date b) {
		// rounded, so a day of 23 or 25 hours (daylight saving) still counts as one
		return (int) Math.round((startOfDay(a) - startOfDay(b)) / (double) DAY_MS);
	}

	/**
	 * Midnight at the start of the date's day in the default time zone, as epoch milliseconds.
	 */
	private static long startOfDay(Date date) {
		Calendar c = Calendar.getInstance();
		c.setTime(date);
		c.set(Calendar.HOUR_OF_DAY, 0);
		c.set(Calendar.MINUTE, 0);
		c.set(Calendar.SECOND, 0);
		c.set(Calendar.MILLISECOND, 0);
		return c.getTimeInMillis();
	}

	/** Parses "yyyy-MM-dd HH:mm", e.g. "2024-04-23 09:30". */
	public static Date getDate(String dateTime) throws ParseException {
		// Throws ParseException when the start of the text does not match the pattern; parsing is
		// lenient by default, so month 13 rolls into the next year.
		return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.US).parse(dateTime);
	}

	/** The same time of day, dayOffset days after base. */
	public static Date getDate(Date base, int dayOffset) {
		Calendar c = Calendar.getInstance();
		c.setTime(base);
		// Adding to DAY_OF_MONTH carries across month and year ends and keeps the clock time
		// across a daylight-saving change; a negative offset goes back in time.
		c.add(Calendar.DAY_OF_MONTH, dayOffset);
		return c.getTime();
	}

	/** Minutes since midnight as "HH:mm": 570 gives "09:30". */
	public static String getCanonicalForTime(int minutes) {
		// The hour does not wrap, so 1500 gives "25:00".
		return String.format(Locale.US, "%02d:%02d", minutes / 60, minutes % 60);
	}

	/** Minutes since midnight as a readable time: 570 gives "9:30 AM", 780 "1:00 PM". */
	public static String getStringForTime(int minutes) {
		// Wraps past midnight, so 1500 is hour 1. Hours 0 and 12 both show as 12, so 0 gives
		// "12:00 AM" and 720 gives "12:00 PM".
		int hour = (minutes / 60) % 24;
		int hour12 = (hour % 12 == 0) ? 12 : hour % 12;
		return String.format(Locale.US, "%d:%02d %s", hour12, minutes % 60, hour < 12 ? "AM" : "PM");
	}

	/** The date as "yyyy-MM-dd". */
	public static String getDateStr(Date date) {
		return new SimpleDateFormat("yyyy-MM-dd", Locale.US).format(date);
	}

	/** "yyyy-MM-dd" as month and day, e.g. "Apr 23"; a text that is no such date comes back as it is. */
	public static String getReadableDateMonth(String dateStr) {
		try {
			// parse stops where the pattern ends, so any text after a valid date is ignored rather
			// than rejected.
			Date date = new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(dateStr);
			return new SimpleDateFormat("MMM d", Locale.US).format(date);
		} catch (ParseException e) {
			return dateStr;
		}
	}

	/** Short weekday of the day dayOffset days after base, e.g. "Mon". */
	public static String getWeekDayStr(Date base, int dayOffset) {
		return new SimpleDateFormat("EEE", Locale.US).format(getDate(base, dayOffset));
	}

	/** Full weekday of the day dayOffset days after base, e.g. "Monday". */
	public static String getFullWeekDayStr(Date base, int dayOffset) {
		return new SimpleDateFormat("EEEE", Locale.US).format(getDate(base, dayOffset));
	}

	/** The date of an epoch-millisecond time, e.g. "Apr 23, 2024". */
	public static String getReadableDate(long timeMs) {
		return new SimpleDateFormat("MMM d, yyyy", Locale.US).format(new Date(timeMs));
	}

	/** The time of day of an epoch-millisecond time, e.g. "9:30 AM". */
	public static String getReadableTime(long timeMs) {
		return new SimpleDateFormat("h:mm a", Locale.US).format(new Date(timeMs));
	}
}
