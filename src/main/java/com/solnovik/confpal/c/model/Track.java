/*
 * Holds one program track as plain fields. toBean reads "track_type" into trackType and leaves
 * color at 0 when the answer has no "color" key.
 */
package com.solnovik.confpal.c.model;

/** A track of the program. */
public class Track extends BaseModel {
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	/**
	 * The kind is kept as text here, while TrackType identifies kinds by an int id.
	 */
	private String trackType;
	private String icon;
	private int color;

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

	public String getTrackType() {
		return trackType;
	}

	public void setTrackType(String trackType) {
		this.trackType = trackType;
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
