/*
 * Extends Volley's AuthFailureError, so it travels Volley's authentication-failure path.
 */
package com.lanvavik.sdk.im.exception;

import com.android.volley.AuthFailureError;

public class NoCertificateException extends AuthFailureError {
    public NoCertificateException(String msg) {
        super(msg);
    }
}
