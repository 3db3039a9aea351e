package com.telravio.android;

/**
 * Progress callbacks of TelravioSDK.register, called on the registering thread.
 */
public interface RegisterStatusListener {
    /**
     * Called once, before the enrollment request is sent.
     */
    void notifyStarted();

    /**
     * Called with the enrollment step reached: 1 before the request, 2 after a successful
     * response; callers also react to 3 and 5.
     */
    void notifyStatus(int status);

    /**
     * Called once the enrollment result has been stored.
     */
    void notifyCompleted();
}
