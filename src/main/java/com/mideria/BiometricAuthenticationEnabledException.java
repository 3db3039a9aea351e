package com.mideria;

/**
 * Thrown when biometric authentication is already enabled.
 */
public class BiometricAuthenticationEnabledException extends Exception {

    private static final long serialVersionUID = 1L;

    public BiometricAuthenticationEnabledException() {
        super("Biometric authentication is already enabled");
    }
}
