/*
 * Checked exception carrying only a message, with a fixed serial id.
 */
package com.lanvavik.sdk.im.exception;

public class UNameOrPwdErrorException extends Exception {
	private static final long serialVersionUID = 1L;

	public UNameOrPwdErrorException(String message){
		super(message);
	}
}
