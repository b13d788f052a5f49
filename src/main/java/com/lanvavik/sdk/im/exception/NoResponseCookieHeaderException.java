/*
 * Checked exception holding only a message and a fixed serial id.
 */
package com.lanvavik.sdk.im.exception;

public class NoResponseCookieHeaderException extends Exception {

	private static final long serialVersionUID = 1L;

	public NoResponseCookieHeaderException(String msg) {
		super(msg);
	}
}
