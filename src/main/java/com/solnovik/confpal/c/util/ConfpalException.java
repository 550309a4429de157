/*
 * Carries the reason a request failed as its message, taken from the server's error text, a parse
 * failure or Volley.
 */
package com.solnovik.confpal.c.util;

/**
 * A failed server request, handed to the screens' failure callbacks; getMessage() says why.
 */
public class ConfpalException extends Exception {

	private static final long serialVersionUID = 1L;

	public ConfpalException(String message) {
		super(message);
	}
}
