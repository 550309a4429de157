/*
 * Holds a conference edition and keeps its start date as text, which is parsed into a Date only on
 * request.
 */
package com.solnovik.confpal.c.model;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/** The conference edition. */
public class Conference {
	private int id;
	private String name;
	private String fromDate;
	private int numDays;
	private int edition;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public void setFromDate(String fromDate) {
		this.fromDate = fromDate;
	}

	public int getNumDays() {
		return numDays;
	}

	public void setNumDays(int numDays) {
		this.numDays = numDays;
	}

	public int getEdition() {
		return edition;
	}

	public void setEdition(int edition) {
		this.edition = edition;
	}

	/**
	 * A new formatter per call avoids sharing a SimpleDateFormat across threads; a null field or
	 * text not matching yyyy-MM-dd gives null, not an exception.
	 */
	public Date getFromDateDate() {
		if (fromDate == null)
			return null;
		try {
			return new SimpleDateFormat("yyyy-MM-dd", Locale.US).parse(fromDate);
		} catch (ParseException e) {
			return null;
		}
	}
}
