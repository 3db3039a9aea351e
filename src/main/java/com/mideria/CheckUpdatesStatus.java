package com.mideria;

/**
 * Outcome of a check for credential updates.
 */
public enum CheckUpdatesStatus
{
    UpdatesPresent,     // Updates are waiting to be collected
    NoUpdates,          // There is nothing to collect
    NoCredentials,      // No credentials are installed
    NoServerURL,        // No server address has been set
    NoNetwork,          // The server could not be reached
    InvalidClient,      // The server does not accept this client
    UserAborted         // The user aborted the check
}
