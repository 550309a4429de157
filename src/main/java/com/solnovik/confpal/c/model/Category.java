/*
 * Holds one category as plain fields. When ConfpalListenerWithMethod.toBean fills it, setDname
 * reads key "dname", setSname reads "sname" and setIcon reads "icon". Any key the answer lacks
 * leaves its field at 0 or null.
 */
package com.solnovik.confpal.c.model;

/** A session or exhibitor category, also used as an action popup item. */
public class Category extends BaseModel {
	private static final long serialVersionUID = 1L;

	private int id;
	private String dname;
	private String sname;
	private String icon;
	private int color;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public String getDname() {
		return dname;
	}

	public void setDname(String dname) {
		this.dname = dname;
	}

	public String getSname() {
		return sname;
	}

	public void setSname(String sname) {
		this.sname = sname;
	}

	public String getIcon() {
		return icon;
	}

	public void setIcon(String icon) {
		this.icon = icon;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}
}
