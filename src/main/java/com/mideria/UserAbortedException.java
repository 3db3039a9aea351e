package com.mideria;

/**
 * Thrown when the user aborted the operation.
 */
public class UserAbortedException extends Exception {

    private static final long serialVersionUID = 1L;

    public UserAbortedException() {
        super("The operation was aborted by the user");
    }

    public UserAbortedException(String message) {
        super(message);
    }
}
