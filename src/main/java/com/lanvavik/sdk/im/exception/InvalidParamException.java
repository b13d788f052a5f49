/*
 * Checked exception that carries only a message and a fixed serial id.
 */
package com.lanvavik.sdk.im.exception;

public class InvalidParamException extends Exception {

	private static final long serialVersionUID = 1L;

	public InvalidParamException(String msg) {
		super(msg);
	}
}
