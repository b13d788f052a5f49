/*
 * Plain checked exception that carries only its message string, nothing else.
 */
package com.lanvavik.sdk.im.exception;

public class NoAvailableUserException extends Exception {

    private static final long serialVersionUID = 1L;
    
    public NoAvailableUserException(String msg) {
        super(msg);
    }
}
