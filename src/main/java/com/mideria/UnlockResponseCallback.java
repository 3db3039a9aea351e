package com.mideria;

/**
 * Receives the outcome of a PIN unlock attempt as a single ResponseStatus value.
 */
public interface UnlockResponseCallback {
    public enum ResponseStatus
    {
        PinNotLocked,           // No Pin was locked so response not required
        Success,                // Pin was successfully unlocked
        Error,                  // An error occurred whilst trying to unlock the pin
        UserAborted             // User aborted attempt to unlock pin
    }

    void OnUnlockFinished(ResponseStatus Status );
}
