package com.mideria;

/**
 * Thrown when a server address is not a valid URL.
 */
public class InvalidURLException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidURLException() {
        super("The server address is not a valid URL");
    }
}
