/*
 * Message-only checked exception; UserApi wrappers report it when account parsing fails.
 */
package com.lanvavik.sdk.im.exception;

public class ParseResponseException extends Exception {

	private static final long serialVersionUID = 1L;

	public ParseResponseException(String msg) {
		super(msg);
	}
}
