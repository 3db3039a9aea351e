package com.mideria;

/**
 * Passed with the next challenge when the previous offline unlock attempt failed.
 */
public class FailedUnlockException extends Exception {

    private static final long serialVersionUID = 1L;

    public FailedUnlockException(String message) {
        super(message);
    }
}
