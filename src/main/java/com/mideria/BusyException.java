package com.mideria;

/**
 * Thrown when the library is already working on another operation.
 */
public class BusyException extends Exception {

    private static final long serialVersionUID = 1L;

    public BusyException() {
        super("The Identity Agent is busy with another operation");
    }
}
