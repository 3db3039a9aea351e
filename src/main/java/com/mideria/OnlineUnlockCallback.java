package com.mideria;

/**
 * Receives the steps and the outcome of {@link Authentication#onlineUnlockPin(OnlineUnlockCallback)},
 * on the main thread.
 */
public interface OnlineUnlockCallback {
    void onOnlineUnlockSuccess();

    void onOnlineUnlockFail(Exception error);

    void onOnlineUnlockAnswerSecurityQuestions(IReturnSecurityAnswers returnAnswers, String[] questions);

    void onOnlineUnlockCreateNewPin(IReturnUserPin returnUserPin, PinPolicy pinPolicy);
}
