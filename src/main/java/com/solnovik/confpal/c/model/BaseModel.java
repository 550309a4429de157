/*
 * A list row that either holds data in subclasses or acts as a separator. Its section number tells
 * the two apart, and bmText is the separator's label.
 */
package com.solnovik.confpal.c.model;

import com.solnovik.confpal.c.activity.ProgramActivity;

/** A row of a sectioned list: section BMSECTION_SEPARATOR is a separator showing bmText. */
public class BaseModel implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private int bmSection;
	private String bmText;

	/**
	 * Builds a separator row with its section set to ProgramActivity.BMSECTION_SEPARATOR; any
	 * other row keeps section 0 unless a caller sets one.
	 */
	public static BaseModel getSeperator(String text) {
		BaseModel m = new BaseModel();
		m.setBmSection(ProgramActivity.BMSECTION_SEPARATOR);
		m.setBmText(text);
		return m;
	}

	public int getBmSection() {
		return bmSection;
	}

	public void setBmSection(int bmSection) {
		this.bmSection = bmSection;
	}

	public String getBmText() {
		return bmText;
	}

	public void setBmText(String bmText) {
		this.bmText = bmText;
	}
}
