package com.mideria;

/**
 * Thrown when the new PIN is the same as the current one.
 */
public class NewPinMustBeDifferentException extends Exception {

    private static final long serialVersionUID = 1L;

    public NewPinMustBeDifferentException() {
        super("The new PIN must be different from the current PIN");
    }
}
