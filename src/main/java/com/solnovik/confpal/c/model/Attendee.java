/*
 * Adds to User the attendee's user id and two int settings, directoryOptout and functions, each a
 * bare field with accessors.
 */
package com.solnovik.confpal.c.model;

/** An attendee of the conference; getId() is the attendee id, getUserId() the user id. */
public class Attendee extends User {
	/**
	 * Fixes the serialized form's version, so serialized copies stay readable as long as the
	 * fields stay compatible.
	 */
	private static final long serialVersionUID = 1L;

	private int userId;
	private int directoryOptout;
	private int functions;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}

	public int getDirectoryOptout() {
		return directoryOptout;
	}

	public void setDirectoryOptout(int directoryOptout) {
		this.directoryOptout = directoryOptout;
	}

	public int getFunctions() {
		return functions;
	}

	public void setFunctions(int functions) {
		this.functions = functions;
	}
}
