/*
 * Holds only the message text of a result answer; toBean fills it from key "message".
 */
package com.solnovik.confpal.c.model;

/** A server answer carrying a result code and a message. */
public class SimpleResult {
	private String message;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
