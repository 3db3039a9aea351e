package com.mideria;

/**
 * Receives the steps and the outcome of {@link Authentication#offlineUnlockPin(OfflineUnlockCallback)},
 * on the main thread.
 */
public interface OfflineUnlockCallback {
    void onOfflineUnlockSuccess();

    void onOfflineUnlockFail(Exception error);

    /**
     * @param request the challenge to pass to the administrator
     * @param returnResponse where to hand back the unlock code and the new PIN
     * @param error why the previous attempt failed, or null
     */
    void onRequireChallengeResponseAndUserPin(UnlockPinRequest request, IReturnChallengeResponseAndUserPin returnResponse, Exception error);
}
