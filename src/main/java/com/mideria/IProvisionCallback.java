package com.mideria;

/**
 * Receives the steps and the outcome of {@link IdentityWallet} provisioning, on the main thread.
 */
public interface IProvisionCallback {
    void onProvisionIdentitySuccess();

    void onProvisionIdentityFail(Exception error);

    void onProvisionIdentityRequireSetUserPin(PinPolicy pinPolicy, IReturnUserPin returnUserPin);

    void onProvisionIdentityDisplayHelpDialog(IReturnHelpDone returnHelpDone);
}
