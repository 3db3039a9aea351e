package com.mideria;

/**
 * Receives the outcome of the collect updates workflow.
 */
public interface CollectUpdatesResponseCallback {
    public enum ResponseStatus
    {
        Success,                // The updates were collected
        Error,                  // An error occurred whilst collecting the updates
        UserAborted,            // The user aborted the collection
        NoCredentialsInstalled, // There are no credentials to update
        NoUpdatesAvailable,     // The server has no updates
        PinLocked               // The user PIN is locked
    }

    void onCollectUpdatesComplete(ResponseStatus status);
}
