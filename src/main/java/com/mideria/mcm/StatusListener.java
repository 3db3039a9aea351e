package com.mideria.mcm;

import android.os.Bundle;

/**
 * Receives the prompts, errors and completion of a headless workflow from
 * {@link HostApplicationHeadless}. The workflow thread waits after each prompt until the listener
 * hands a result back and unlocks it.
 */
public interface StatusListener
{
	void provisionDeviceDone();

	void abort(int abortType, String abortReason);

	void showProgressView(Bundle messages);

	void displayErrorDialog(String errorTitle, String errorMessage);

	void localError(int errorCode, String errorMessage);

	void localError(int errorCode, String errorMessage, String errorId, String details, String technicalSummary);

	void remoteError(String errorTag, String title, String errorMessage, String technicalSummary);

	void onPromptForUserPin(int attemptsRemaining, boolean isFirstAttempt);

	void onPromptForRetryOTP(int attemptsRemaining);

	void promptForNewUserPinWithConfirmAndPolicy(String title, String newPinPrompt, String confirmNewPinPrompt,
												 String confirmPromptFormat, String errorMessage, int minLength,
												 int maxLength, String customMessage);

	void promptForPassPhrases(String title, String[] questions);

	void getAnswerToQuestion(String title, String question, String prompt);

	void promptForSelectOption(String title, String message, String select, String cancel, String[] options);

	void promptRemotePinUnlock(String serialNumber, String challenge);
}
