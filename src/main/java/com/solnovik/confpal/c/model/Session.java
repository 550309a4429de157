/*
 * Holds one program session as plain Serializable fields; toBean can fill it from snake-case keys
 * such as "date_str", "start_time", "location_id" and "loc_name".
 */
package com.solnovik.confpal.c.model;

/** A session of the program. */
public class Session implements java.io.Serializable {
	private static final long serialVersionUID = 1L;

	private int id;
	private String name;
	private String description;
	/**
	 * The date stays text here and is never parsed by this class.
	 */
	private String dateStr;
	/**
	 * Both times are plain ints from "start_time" and "end_time"; nothing here checks that endTime
	 * comes after startTime.
	 */
	private int startTime;
	private int endTime;
	private int locationId;
	/**
	 * The location's name travels beside locationId, so both are read from the same answer object.
	 */
	private String locName;
	private int color;
	/**
	 * Read with optInt, so an answer without "interests" leaves 0.
	 */
	private int interests;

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

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getDateStr() {
		return dateStr;
	}

	public void setDateStr(String dateStr) {
		this.dateStr = dateStr;
	}

	public int getStartTime() {
		return startTime;
	}

	public void setStartTime(int startTime) {
		this.startTime = startTime;
	}

	public int getEndTime() {
		return endTime;
	}

	public void setEndTime(int endTime) {
		this.endTime = endTime;
	}

	public int getLocationId() {
		return locationId;
	}

	public void setLocationId(int locationId) {
		this.locationId = locationId;
	}

	public String getLocName() {
		return locName;
	}

	public void setLocName(String locName) {
		this.locName = locName;
	}

	public int getColor() {
		return color;
	}

	public void setColor(int color) {
		this.color = color;
	}

	public int getInterests() {
		return interests;
	}

	public void setInterests(int interests) {
		this.interests = interests;
	}
}
