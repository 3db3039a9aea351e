package com.mideria;

/**
 * Hands the user PIN back to the collect updates workflow and tells the caller how many attempts
 * are left.
 */
public interface ICollectUpdatesReturnUserPin extends IReturnUserPin {
    int getAttemptsRemaining();

    boolean getIsFirstAttempt();
}
