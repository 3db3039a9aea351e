package com.mideria;

/**
 * Thrown when the Security Officer PIN is locked.
 */
public class SopinLockedException extends Exception {

    private static final long serialVersionUID = 1L;

    public SopinLockedException() {
        super("The Security Officer PIN is locked");
    }
}
