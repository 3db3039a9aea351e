package com.telravio.android;

/**
 * Thrown by SDK calls that need a registered user when the device has none.
 */
public class NotRegisteredException extends TelravioException {

    private static final long serialVersionUID = 1L;

    public NotRegisteredException(String message) {
        super(message);
    }
}
