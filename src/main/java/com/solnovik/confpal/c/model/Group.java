/*
 * Holds one attendee group as plain fields. toBean fills them from keys such as
 * "enrollment_policy" and "msgboard_id", leaving 0 or null for any key the answer lacks.
 */
package com.solnovik.confpal.c.model;

/** A group of attendees. */
public class Group {
	private int id;
	private String name;
	private String description;
	private int enrollmentPolicy;
	/**
	 * A long read with optLong, so values past the int range are kept.
	 */
	private long since;
	/**
	 * The key is "msgboard_id": underscores go only before capitals, so "Msgboard" stays one word.
	 */
	private int msgboardId;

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

	public int getEnrollmentPolicy() {
		return enrollmentPolicy;
	}

	public void setEnrollmentPolicy(int enrollmentPolicy) {
		this.enrollmentPolicy = enrollmentPolicy;
	}

	public long getSince() {
		return since;
	}

	public void setSince(long since) {
		this.since = since;
	}

	public int getMsgboardId() {
		return msgboardId;
	}

	public void setMsgboardId(int msgboardId) {
		this.msgboardId = msgboardId;
	}
}
