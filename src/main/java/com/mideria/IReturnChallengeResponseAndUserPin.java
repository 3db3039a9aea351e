package com.mideria;

/**
 * Hands the unlock code obtained for the challenge, and the new user PIN, back to the offline
 * unlock workflow.
 */
public interface IReturnChallengeResponseAndUserPin {
    void setResult(String unlockCode, String newPin);
}
