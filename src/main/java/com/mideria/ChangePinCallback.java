package com.mideria;

/**
 * Receives the outcome of the change PIN workflow.
 */
public interface ChangePinCallback {
    public enum ResponseStatus
    {
        Success,                // The PIN was changed
        Failure,                // The PIN could not be changed
        PinLocked,              // The PIN is locked
        UserAborted             // The user aborted the PIN change
    }

    void onComplete(ResponseStatus status);
}
