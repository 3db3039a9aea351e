/*
 * Acts as a host application with no UI of its own: prompts, errors and progress are forwarded to
 * the status listener held by HostThreadWrapper, and results come back through shared fields. Most
 * prompt methods follow one order. They check cancelled, translate texts through TranslateHelper,
 * reset a result field (credential, selectedOption or securityQuestions), call the listener, then
 * call lock(). They check cancelled again, write the result to logger when hostLogging() is on,
 * and return the field. Because each result is read only after lock() returns, the listener side
 * is expected to store its answer in that field before then. Obsolete dialog methods only write to
 * the Android log.
 */
package com.mideria.mcm;

import android.content.Context;
import android.os.Bundle;
import android.util.Log;

import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm_framework.R;
import com.mideria.smartcard.ILogger;

import java.util.ArrayList;

final public class HostApplicationHeadless extends HostApplication
{
	/**
	 * securityQuestions starts empty, so getSecurityAnswer fails with an index error until answers
	 * have been stored.
	 */
	public HostApplicationHeadless(HostThread hostThread, ILogger logger, Context context)
	{
		this.hostThread = hostThread;
		this.logger = logger;
		this.context = context;
		securityQuestions = new ArrayList<String>();
	}
	
	/**
	 * credential is cleared first, so a cancelled call or a listener that stores nothing yields
	 * null.
	 */
	private String runRemotePinUnlock(String cardNo, String token)
	{
		getAppName();
		Log.d("com.mideria.mcm", "promptRemotePinUnlock start");
		
		credential = null;
		
		if (cancelled)
		{
			credential = null;
			Log.i("com.mideria.mcm", "promptRemotePinUnlock aborted");
			return credential;
		}

		HostThreadWrapper.getInstance().getStatusListener().promptRemotePinUnlock(cardNo, token);
		
		lock();
		
		// The last error is cleared whether or not a PIN arrived.
		setLastError(null);
		
		// A null or empty reply is logged with end code -1 and a non-empty one with 0, but the
		// reply itself is returned either way.
		if ((credential != null) && !credential.isEmpty())
		{
			if (logger.hostLogging())
			{
				logger.writeLog("::REMOTE_PIN_UNBLOCK::");
				logger.writeLogSecret(credential);
				logger.writeLog("::END::" + "0");
      		}
		}
		else
		{
			if (logger.hostLogging())
			{
				logger.writeLog("::REMOTE_PIN_UNBLOCK::");
				logger.writeLog("null");
				logger.writeLog("::END::" + "-1");
			}
		}
		
		Log.d("com.mideria.mcm", "promptRemotePinUnlock finish");
		
		return credential;
	}

	@Override
	public void cardLayoutData(String cards, String cardNames, String Dis)
	{
	}

	@Override
	public void provisionDeviceDone(String smpName, String applicationName, String smpUrl, String hubUrl, boolean selfOnboard)
	{
		HostThreadWrapper.getInstance().getStatusListener().provisionDeviceDone();
	}

	@Override
	public void removeCardLayouts(String cards, String cardNames)
	{
	}

	@Override
	public void abort(int errorCode, String dialogMessage)
	{
		HostThreadWrapper.getInstance().getStatusListener().abort(errorCode, dialogMessage);
	}

    @Override
    public void displayDialog(String title, String message)
    {
        // Only logs at WTF level; nothing reaches the listener.
        Log.wtf("com.mideria.mcm", "Using obsolete function displayDialog with title " + title + ", message " + message);
    }

	@Override
	public void displayErrorDialog(String heading, String message)
	{
		HostThreadWrapper.getInstance().getStatusListener().displayErrorDialog(heading, message);
	}

	@Override
	public int displayPopup(String message, String title, String[] buttons)
	{
		// Returns 0 without asking the listener.
		Log.e("com.mideria.mcm", "displayPopup not implemented");
		return 0;
	}

    @Override
    public void done(int state, String overrideMessages, String overrideMessagesSrc, String identity)
    {
        Log.wtf("com.mideria.mcm", "Using obsolete function done with state " + state + ", caption " + overrideMessages + ", msg " + overrideMessagesSrc + ", payload" + identity);
    }

	@Override
	public void endingRetries()
	{
	}

	/**
	 * Two question codes are answered at once from hostThread, with no listener call and no
	 * lock(); any other question goes to the listener and blocks in lock(). For example, "890051"
	 * returns hostThread.getDeviceName() straight away.
	 */
	@Override
	public String getAnswerToQuestion(String question, String source, String partialCard)
	{
		Log.d("com.mideria.mcm", "getAnswerToQuestion start");
		
		if (cancelled)
		{
			credential = null;
			Log.i("com.mideria.mcm", "getAnswerToQuestion aborted");
			return credential;
		}
		
		// A null question throws here, because equalsIgnoreCase is called on it.
		if (question.equalsIgnoreCase("890050"))
		{
			credential = hostThread.getUnlockCode();
		}
		else if (question.equalsIgnoreCase("890051"))
		{
			credential = hostThread.getDeviceName();
		}
		else
		{
			String message = TranslateHelper.getTranslationOrDefault(hostThread, question);
			String methodname = getAppName();
		
			// Cleared before the listener call, so only the answer to this question is returned.
			credential = null;
			
			HostThreadWrapper.getInstance().getStatusListener().getAnswerToQuestion(methodname, message, partialCard);
			
			lock();
			
			if (cancelled)
			{
				credential = null;
				Log.i("com.mideria.mcm", "getAnswerToQuestion aborted");
				return credential;
			}
			
		}
		
		if (logger.hostLogging())
		{			
			// 0 when a non-empty answer exists, otherwise -1; the answer itself is still written
			// as a secret.
			int logResult = (credential != null && !credential.isEmpty() ? 0 : -1);
			logger.writeLog("::ANSWER TO QUESTION::");
			logger.writeLogSecret(credential);
			logger.writeLog("::END::" + logResult);
		}
		
		Log.d("com.mideria.mcm", "getAnswerToQuestion finish");
		
		return credential;
	}

	@Override
	protected String getMobileDeviceIdentifier()
	{
		return super.getMobileDeviceIdentifier();
	}

	@Override
	public String getSecurityAnswer(int questionType)
	{
		// questionType is a list index, so 0 returns the first answer stored by
		// setSecurityQuestions, and an index past the end throws IndexOutOfBoundsException.
		return securityQuestions.get(questionType);
	}

	@Override
	public String loadFileContents(String fid)
	{
		return super.loadFileContents(fid);
	}

	@Override
	public void localError(int errorCode, String errInfo)
	{
		HostThreadWrapper.getInstance().getStatusListener().localError(errorCode, errInfo);
	}

	@Override
	public void localError(int errorCode, String errorMessage, String source, String requestId, String errorInfo)
	{
		// A requestId of "0" is passed on as null, the same as a missing one; for example "0"
		// becomes null while "17" is passed through unchanged.
		String request = (requestId != null && requestId.compareTo("0") != 0) ? requestId : null;
		HostThreadWrapper.getInstance().getStatusListener().localError(errorCode, errorMessage, source, request, errorInfo);
	}

	@Override
	public void pause(int ms)
	{
		// An interrupt ends the sleep early; it is only printed, and the method then returns as
		// normal.
		try
		{
			Thread.sleep(ms);
		}
		catch (InterruptedException e)
		{
			e.printStackTrace();
		}
	}

	@Override
	public String promptForLogonName()
	{
		Log.e("com.mideria.mcm", "promptForLogonName");
		// Always returns null, so no logon name is supplied from here.
		return null;
	}

	@Override
	public String promptForNewUserPinConfirm()
	{
		Log.e("com.mideria.mcm", "promptForNewUserPinConfirm is deprecated no implemention");

		return null;
	}
	
	@Override
	public String promptForNewUserPinWithConfirmAndPolicy(String title, String pinTitle, String confirmPinTitle, String policyTitle, String policyDescription, int minimumRegexLength, int pinPolicyAlphanumericRequired, String cardLayoutId)
	{
		Log.d("com.mideria.mcm", "promptForNewUserPinWithConfirmAndPolicy start");
		
		if (cancelled)
		{
			credential = null;
			Log.i("com.mideria.mcm", "promptForNewUserPinWithConfirmAndPolicy aborted");
			return credential;
		}
		
		getAppName();
		
		String keyCode = TranslateHelper.getTranslationOrDefault(hostThread, "891021");
		String minchars = TranslateHelper.getTranslationOrDefault(hostThread, "9000631");
		String methodname = TranslateHelper.getTranslationOrDefault(hostThread, "891020");
		String confirmKeyCode = TranslateHelper.getTranslationOrDefault(hostThread, "891022");
		String pinpolicyTitle = TranslateHelper.getTranslationOrDefault(hostThread, "883010");
		
		// Cleared before the listener call, so only the PIN given for this prompt is returned.
		credential = null;
		
		// The listener receives the caller's own title and policy strings.
		HostThreadWrapper.getInstance().getStatusListener().promptForNewUserPinWithConfirmAndPolicy(title, pinTitle, confirmPinTitle, policyTitle, policyDescription, minimumRegexLength, pinPolicyAlphanumericRequired, cardLayoutId);
		
		lock();
		
		// A cancel during the wait wins over any PIN that was stored.
		if (cancelled)
		{
			credential = null;
			Log.i("com.mideria.mcm", "promptForNewUserPinWithConfirmAndPolicy aborted");
			return credential;
		}
		
		if (logger.hostLogging())
		{
			logger.writeLog("::PIN Confirm::");
			logger.writeLogSecret(credential);
			logger.writeLog("::END::" + "0");
		}

		Log.d("com.mideria.mcm", "promptForNewUserPinWithConfirmAndPolicy finish");
		
		return credential;
	}

	/**
	 * Returns 0 when at least one answer was stored after the prompt, and -1 when there are none
	 * or the prompt was cancelled.
	 */
	@Override
	public int promptForPassPhrases(String message, String[] questions, String[] questionIds)
	{
		Log.d("com.mideria.mcm", "promptForPassPhrases start");
		
		if (cancelled)
		{
			Log.i("com.mideria.mcm", "promptForPassPhrases aborted");
			return -1;
		}
		
		// Replace question texts with translations where a translation key is given
		if (questionIds != null)
		{
			for (int i = 0, l = questions.length; i < l; i++)
			{
				String code = questionIds[i];
				if (!code.isEmpty() && !code.equals("0"))
				{
					String text = TranslateHelper.getTranslationOrDefault(hostThread, code);
					if ((text != null) && !text.isEmpty())
					{
						questions[i] = text;
					}
				}
			}
		}
		
		// Old answers are dropped, so the size check below counts only answers stored during this
		// prompt, for example through setSecurityQuestions.
		securityQuestions.clear();
		
		HostThreadWrapper.getInstance().getStatusListener().promptForPassPhrases(message, questions);
		
		lock();

		if (cancelled)
		{
			Log.i("com.mideria.mcm", "promptForPassPhrases aborted");			
			return -1;
		}

		int x = (securityQuestions.size() > 0 ? 0 : -1);
	
		if (logger.hostLogging())
		{
			logger.writeLog("::PASS PHRASE::");
			// Answers are logged only when there are two or more, and then only the first two.
			if (securityQuestions.size() >= 2)
			{
				logger.writeLogSecret(securityQuestions.get(0));
				logger.writeLogSecret(securityQuestions.get(1));
			}
			logger.writeLog("::END::" + x);
		}
		Log.d("com.mideria.mcm", "promptForPassPhrases finish");
		return x;
	}

    @Override
    public boolean retryOtpSupported()
    {
        // Always false in headless mode.
        return false;
    }

    @Override
    public String promptForRetryOTP(int errorMessageId)
	{
		Log.d("com.mideria.mcm", "promptForRetryOTP start");
		if (cancelled)
		{
			Log.i("com.mideria.mcm", "promptForRetryOTP aborted");
			return null;
		}
		// No host logging is done for the OTP, and a cancel returns null even if a value was
		// stored.
		credential = null;
		HostThreadWrapper.getInstance().getStatusListener().onPromptForRetryOTP(errorMessageId);
		lock();
		if (cancelled)
		{
			Log.i("com.mideria.mcm", "promptForRetryOTP aborted");
			return null;
		}
		Log.d("com.mideria.mcm", "promptForRetryOTP finish");
		return credential;
	}

	/**
	 * Each entry of translations comes from actions at the same index, so actions must be at least
	 * as long as options; notes is not passed on.
	 */
	@Override
	public int promptForSelectOption(String message, String messageKey, String caption, String[] options, String[] notes, String[] actions)
	{
		Log.d("com.mideria.mcm", "promptForSelectOption start");
		
		if (cancelled)
		{
			Log.i("com.mideria.mcm", "promptForSelectOption aborted");
			return -1;
		}
		

 		String localPrompt = TranslateHelper.getTranslationOrDefault(hostThread, messageKey);
		
		String[] translations = new String[options.length];
		for (int i = 0; i < options.length; i++)
		{
			translations[i] = TranslateHelper.getTranslationOrDefault(hostThread, actions[i]);
		}

		String continueButton = TranslateHelper.getFormattedTranslation(hostThread, messageKey, R.string.cancel_mobile_identity_reason);
		
		// "890004" swaps in the button text of key "891343", and "892013" returns option 0 at once
		// without asking the listener or waiting.
		if (messageKey.equalsIgnoreCase("890004"))
		{
			continueButton = TranslateHelper.getFormattedTranslation(hostThread, "891343", R.string.cancel_mobile_identity_reason);
		}
		else if (messageKey.equals("892013"))
		{
			selectedOption = 0;
			return selectedOption;
		}

		// Reset before the listener call, so that -1 is returned if no choice is recorded.
		selectedOption = -1;
		HostThreadWrapper.getInstance().getStatusListener().promptForSelectOption(continueButton, null, localPrompt, caption, translations);
		lock();

		if (cancelled)
		{
			Log.i("com.mideria.mcm", "promptForSelectOption aborted");			
			return -1;
		}
		
		if (logger.hostLogging())
		{
			logger.writeLog("::SELECT OPTION::\n" + selectedOption);
			// '0' is a char, so string concatenation appends the digit 0.
			logger.writeLog("::END::" + '0');
		}
		Log.d("com.mideria.mcm", "promptForSelectOption finish");
		return selectedOption;
	}

	@Override
	public String promptForUserPin(int count, boolean bPinsDoNotMatch)
	{
		Log.d("com.mideria.mcm", "promptForUserPin start");
		
		if (cancelled)
		{
			credential = null;
			Log.i("com.mideria.mcm", "promptForUserPin aborted");
			return credential;
		}

		getAppName();			
		
		String currentPin = TranslateHelper.getFormattedTranslation(hostThread, "891353", R.string.pin_header_title);
		String pinMessage = TranslateHelper.getFormattedTranslation(hostThread, "891325", R.string.pin_title);
		
		// Set to an empty string, not null, so an answer with no PIN returns "", and null means
		// the prompt was cancelled.
		credential = "";

		HostThreadWrapper.getInstance().getStatusListener().onPromptForUserPin(count, bPinsDoNotMatch);
		lock();
		
		if (cancelled)
		{
			credential = null;
			Log.i("com.mideria.mcm", "promptForUserPin aborted");
			return credential;
		}
		
		if (logger.hostLogging())
		{
			logger.writeLog("::User PIN::");
			logger.writeLogSecret(credential);
			logger.writeLog("::END::" + '0');
		}
		
		Log.d("com.mideria.mcm", "promptForUserPin finish");
		
		return credential;
	}

	/**
	 * requestId must not be null, since equals is called on it.
	 */
	@Override
	public void remoteError(int errorCode, String errorMessage, String source, String requestId, String errorDetails, String errInfo)
	{
		String invalidCredentialsCode = "90200052";
		String invlaidLogonName = "891315";
		// The invalid-credentials code is remapped, so the message is looked up under the
		// invalid-logon-name key instead.
		if (requestId.equals(invalidCredentialsCode))
		{
			requestId = invlaidLogonName;
		}

		// The message is chosen in order: a workflow-specific message, then a translation of
		// requestId, and otherwise the caller's errorMessage unchanged.
		String overrideMessage = WorkflowMessages.getMessageForErrorDetails(getWorkflowProperties().getWorkflowType(), errorMessage, source, requestId);

		if ((overrideMessage != null) && !overrideMessage.isEmpty())
		{
			errorMessage = overrideMessage;
		}
		else
		{
			// i18n text from android strings
			overrideMessage = TranslateHelper.getTranslationOrDefault(hostThread, requestId);
			if (!overrideMessage.isEmpty())
			{
				errorMessage = overrideMessage;
			}
		}

		String prefix = TranslateHelper.getFormattedTranslation(hostThread, "881016", R.string.contact_your_administrator); // Contact your administrator

		HostThreadWrapper.getInstance().getStatusListener().remoteError(prefix, errorMessage, errorDetails, errInfo);
	}

	@Override
	public String remotePinUnlock(String cardNo, String token)
	{
		// Delegates unchanged to runRemotePinUnlock.
		return runRemotePinUnlock(cardNo, token);
	}

	@Override
	public boolean saveFileContents(String fid, String contents)
	{
		return super.saveFileContents(fid, contents);
	}

	/**
	 * Replaces all stored answers; a null array leaves the list empty.
	 */
	@Override
	public void setSecurityQuestions(String[] questions)
	{
		securityQuestions.clear();
		if (questions != null)
		{
			for (String question : questions)
			{
				securityQuestions.add(question);
			}
		}
	}

	@Override
	public void showExDialog(String windowCaption, String message, String buttonTxt, int role)
	{
		Log.wtf("com.mideria.mcm", "Using obsolete function showExDialog with title " + windowCaption + ", message " + message + ", button " + buttonTxt + " requestCode " + String.valueOf(role));
	}

	@Override
	public void showProgressView()
	{
		// The overload without a Bundle only logs; the Bundle overload below forwards to the
		// listener.
		Log.e("com.mideria.mcm", "showProgressView() not implemented for headless");
	}

	@Override
	public void showProgressView(Bundle message)
	{
		HostThreadWrapper.getInstance().getStatusListener().showProgressView(message);
	}

	@Override
	public void startingRetries()
	{
	}

	@Override
	public void updateRetryCount(int currentRetry, int maxRetry)
	{
	}
}
