package com.solnovik.confpal.c.model;

/** A server answer carrying a message. */
public class SimpleMessage {
	private String message;

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
