package com.mideria;

/**
 * Thrown when no server address has been configured.
 */
public class NoServerUrlException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoServerUrlException() {
        super("No server address has been set");
    }
}
