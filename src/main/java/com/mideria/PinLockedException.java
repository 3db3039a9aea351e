/*
 * An exception for a locked user PIN that carries a technical summary beside its message.
 */
package com.mideria;

/**
 * Thrown when the user PIN is locked.
 */
public class PinLockedException extends Exception {

    private static final long serialVersionUID = 1L;

    private final String technicalSummary;

    /**
     * Uses an empty summary, so getTechnicalSummary returns non-null here.
     */
    public PinLockedException() {
        this("The user PIN is locked", "");
    }

    public PinLockedException(String message, String technicalSummary) {
        super(message);
        this.technicalSummary = technicalSummary;
    }

    public String getTechnicalSummary() {
        return technicalSummary;
    }
}
