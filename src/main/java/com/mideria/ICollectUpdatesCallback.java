package com.mideria;

/**
 * Receives the steps and the outcome of
 * {@link IdentityWallet#collectUpdates(ICollectUpdatesCallback)}, on the main thread.
 */
public interface ICollectUpdatesCallback {
    void onCollectUpdatesSuccess();

    void onCollectUpdatesFail(Exception error);

    void onCollectUpdatesRequireUserPin(ICollectUpdatesReturnUserPin returnUserPin);
}
