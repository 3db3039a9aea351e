package com.mideria;

/**
 * Thrown when no user PIN has been set, e.g. nothing provisioned or provisioned for export.
 */
public class PinNotSetException extends Exception {

    private static final long serialVersionUID = 1L;

    public PinNotSetException() {
        super("No user PIN has been set");
    }
}
