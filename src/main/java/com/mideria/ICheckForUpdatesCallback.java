package com.mideria;

/**
 * Receives the outcome of {@link IdentityWallet#checkForUpdates(ICheckForUpdatesCallback)}, on
 * the main thread.
 */
public interface ICheckForUpdatesCallback {
    void onCheckForUpdatesSuccess(boolean updatesAvailable);

    void onCheckForUpdatesFail(Exception error);
}
