package com.mideria;

/**
 * Thrown when biometric authentication cannot be enabled because it conflicts with the user PIN policy.
 */
public class BiometricAuthenticationConflictsWithPolicyException extends Exception {

    private static final long serialVersionUID = 1L;

    public BiometricAuthenticationConflictsWithPolicyException() {
        super("Biometric authentication conflicts with the PIN policy");
    }
}
