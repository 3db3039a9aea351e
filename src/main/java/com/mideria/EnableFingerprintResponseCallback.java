package com.mideria;

/**
 * Receives the outcome of enabling fingerprint authentication.
 */
public interface EnableFingerprintResponseCallback {
    public enum ResponseStatus
    {
        FingerprintEnabled,          // Fingerprint authentication is enabled
        NoCredentialsPresent,        // There are no credentials on the device
        PinLocked,                   // The user PIN is locked
        FingerprintConditionsNotMet, // The device does not meet the fingerprint conditions
        ConflictsWithPolicy,         // Fingerprint authentication conflicts with the PIN policy
        UserAborted                  // The user aborted the workflow
    }

    void OnEnableFingerprintFinished(ResponseStatus status);
}
