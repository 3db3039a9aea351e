package com.mideria;

/**
 * Thrown when the server does not accept this client version.
 */
public class InvalidClientVersionException extends Exception {

    private static final long serialVersionUID = 1L;

    public InvalidClientVersionException() {
        super("The client version is not valid for the server");
    }
}
