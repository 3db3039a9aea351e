package com.telravio.directcontrol.activity.utils;

/**
 * Interface to handle the results of MFA challenges.
 */
public interface MfaChallengeResultHandler {
	/**
	 * Called with the operation result of the MFA challenges.
	 * @param status Operation status.
	 * @param challengeResponse The challenge response from user
	 */
	void onResult(int status, String challengeResponse);
}
