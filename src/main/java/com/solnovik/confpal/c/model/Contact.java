/*
 * Adds only the contact's user id to the inherited User fields; toBean fills it from key
 * "user_id".
 */
package com.solnovik.confpal.c.model;

/** A contact of the current user; getId() and getUserId() are the contact's user id. */
public class Contact extends User {
	private static final long serialVersionUID = 1L;

	private int userId;

	public int getUserId() {
		return userId;
	}

	public void setUserId(int userId) {
		this.userId = userId;
	}
}
