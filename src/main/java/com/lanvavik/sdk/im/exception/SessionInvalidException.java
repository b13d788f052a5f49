/*
 * Extends Volley's AuthFailureError, so it is handled as an authentication failure carrying a
 * message.
 */
package com.lanvavik.sdk.im.exception;

import com.android.volley.AuthFailureError;

public class SessionInvalidException extends AuthFailureError {

	private static final long serialVersionUID = 1L;

	public SessionInvalidException(String msg) {
		super(msg);
	}
}
