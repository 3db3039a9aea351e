package com.mideria;

/**
 * Receives the outcome of a provisioning workflow. Implementers override
 * {@link #response(ResponseStatus)}; the framework reports through
 * {@link #OnProvisionFinished(ResponseStatus)}, which hands the status on to it.
 */
public abstract class ProvisionResponseCallback {
    public enum ResponseStatus
    {
        Success,                // The identity was provisioned
        Error,                  // An error occurred whilst provisioning
        UserAborted             // The user aborted provisioning
    }

    public abstract void response(ResponseStatus responseStatus);

    public void OnProvisionFinished(ResponseStatus status) {
        response(status);
    }
}
