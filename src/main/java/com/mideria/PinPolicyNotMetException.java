package com.mideria;

/**
 * Thrown when a new PIN does not comply with the PIN policy.
 */
public class PinPolicyNotMetException extends Exception {

    private static final long serialVersionUID = 1L;

    public PinPolicyNotMetException() {
        super("The PIN does not meet the PIN policy");
    }
}
