package com.mideria;

/**
 * Thrown when a provisioning link cannot be parsed.
 */
public class ProvisionLinkException extends Exception {

    private static final long serialVersionUID = 1L;

    public ProvisionLinkException() {
        super("The provisioning link is not valid");
    }

    public ProvisionLinkException(String message) {
        super(message);
    }
}
