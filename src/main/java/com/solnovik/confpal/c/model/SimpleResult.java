package com.solnovik.confpal.c.model;

/** A server answer carrying a result code and a message. */
public class SimpleResult {
	private int result;
	private String message;

	public int getResult() {
		return result;
	}

	public void setResult(int result) {
		this.result = result;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}
}
