package com.mideria;

/**
 * Thrown when there are no credential updates to collect.
 */
public class NoUpdatesAvailableException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoUpdatesAvailableException() {
        super("No updates are available");
    }
}
