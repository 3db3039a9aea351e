package com.mideria;

/**
 * Thrown when no identity has been provisioned on the device.
 */
public class IdentityDoesNotExistException extends Exception {

    private static final long serialVersionUID = 1L;

    public IdentityDoesNotExistException() {
        super("No identity has been provisioned");
    }
}
