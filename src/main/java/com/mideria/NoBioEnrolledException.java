package com.mideria;

/**
 * Thrown when the biometric conditions of the device are not met, e.g. no fingerprint enrolled.
 */
public class NoBioEnrolledException extends Exception {

    private static final long serialVersionUID = 1L;

    public NoBioEnrolledException() {
        super("No biometric is enrolled on the device");
    }
}
