package com.mideria.mcm;

import android.content.Context;
import android.os.Build;
import android.os.Bundle;

import com.mideria.logging.ApplicationFile;
import com.mideria.mcm_framework.R;
import com.mideria.smartcard.ILogger;
import com.mideria.util.Logger;

import java.util.Collections;
import java.util.List;

/**
 * Primary handler class for GuiBridge callbacks received from native code.
 */
public class HostApplication
{
	protected HostThread hostThread;
	protected ILogger logger;
	protected String lastError = "";
	protected String logonName;
	protected String credential;
	protected byte[] mCertificateSerialization;
	protected byte[] mPrivateKeySerialization;
	protected List<String> securityQuestions;
	protected int selectedOption;
	protected String remoteUnlockData;
	protected Context context;
	protected boolean cancelled = false;
	private boolean unlockSignalled = false;

	protected static String getAppName() {
		return WorkflowMessages.getMessageForWorkflow(getWorkflowProperties().getWorkflowType(), R.string.app_name);
	}

	protected static WorkflowProperties getWorkflowProperties() {
		return HostThreadWrapper.getInstance().getWorkflowProperties();
	}


	public native static boolean hasCarrierPrivateKey();

	public native static void setPrivateKeyAndCertificate(byte[] privateKeySerialization, byte[] certificateSerialization);

	/**
	 * Initialise application
	 *
	 * Returns true if successful, false otherwise
	 */
	public final native boolean init();

	/**
	 * Cancel the current operation
	 */
	public void cancel()
	{
		cancelled = true;
	}

	/**
	 * Permitted error reporting before dialogs are present.
	 *
	 * N.B. Override to trap workflow specific errors and
	 * provide appopriate recovery or message handling.
	 *
	 * @param errorCode Result code as defined in HostTypes
	 * @param	message		Error message
	 */
	public void localError(int errorCode, String message)
	{
	}

	/**
	 * Permitted error reporting before dialogs are present.
	 *
	 * N.B. Override to trap workflow specific errors and
	 * provide appopriate recovery or message handling.
	 *
	 * @param errorCode Result code as defined in HostTypes
	 * @param attemptsRemaining Attempt remaining before card blocking
	 * @param	retryAttempts Total attempt limit before card blocking
	 * @param originalFailureCode Original failure code
	 * @param message Error message
	 */
	public void localError(int errorCode, String attemptsRemaining, String retryAttempts, String originalFailureCode, String message)
	{
	}

	/**
	 * Permitted error reporting during remote operations.
	 *
	 * N.B. Override to trap workflow specific errors and
	 * provide appopriate recovery or message handling.
	 *
	 * @param errorCode Result code as defined in HostTypes
	 * @param attemptsRemaining Attempt remaining before card blocking
	 * @param	retryAttempts Total attempt limit before card blocking
	 * @param originalFailureCode Original failure code
	 * @param message Error message
	 * @param type Type of error
	 */
	public void remoteError(int errorCode, String attemptsRemaining, String retryAttempts, String originalFailureCode, String message, String type)
	{
	}

	public String getLastError()
	{
		return lastError;
	}

	/**
	 * Set the last error message
	 *
	 * @param message Error message
	 */
	public void setLastError(String message)
	{
		lastError = message;
	}

	/**
	* Workflow completed but not necessarily successfully
	*
	* @param credentialID Unique card identifier
	* @param aid Application AID
	* @param cardApplet Card applet id      
	* @param operations Operations performed
    */
	public void done(int credentialID, String aid, String cardApplet, String operations)
	{
	}

	/**
	* Update card layout.
	*
	* @param aid Application AID
	* @param cardAppletId Card applet id
	* @param cardLayoutId Card layout id
	*/

	public void cardLayoutData(String aid, String cardAppletId, String cardLayoutId)
	{
	}

	/**
	* Remove card layouts for cardAppletId and cardLayoutId given.
	*
	* @param cardAppletId Card applet id
	* @param cardLayoutId Card layout id
	*/
	public void removeCardLayouts(String cardAppletId, String cardLayoutId)
	{
	}


	public void clearWorkflowAborted()
	{
		cancelled = false;
	}

	public void showExDialog(String msgText, String errorString, String dataUrl, int errorCode)
	{
	}

	public String loadFileContents(String filename)
	{
		Logger.log(new Object[]{"loadFileContents start"});
		String contents = new ApplicationFile(filename).readFromFile();
		Logger.log(new Object[]{"loadFileContents finish"});
		return contents;
	}

	public boolean saveFileContents(String filename, String data)
	{
		Logger.log(new Object[]{"saveFileContents start"});
		boolean success = new ApplicationFile(filename).writeToFile(data);
		Logger.log(new Object[]{"saveFileContents finish: " + success});
		return success;
	}

	public void provisionDeviceDone(String dataUrl, String appId, String sessionCookie, String userId, boolean isAnonymousProvision)
	{
	}

	public void showProgressView(Bundle bundle)
	{
	}

	public void showProgressView()
	{
	}

	public void displayDialog(String msgText, String message)
	{
	}

	public int displayPopup(String msgText, String message, String[] options)
	{
		return 0;
	}

	public void lock()
	{
		synchronized (this)
		{
			try
			{
				while (!unlockSignalled)
				{
					wait();
				}
				unlockSignalled = false;
			}
			catch (InterruptedException e)
			{
				e.printStackTrace();
				Thread.currentThread().interrupt();
			}
		}
	}

	public void pause(int milliseconds)
	{

	}

	public final synchronized void unlock()
	{
		unlockSignalled = true;
		notify();
	}

	public void setRemoteUnlockPinData(String login, String pinData)
	{
		credential = login;
		remoteUnlockData = pinData;
	}

	public String remotePinUnlock(String url, String requestData)
	{
		return null;
	}

	public void clearRemoteUnlockPinData()
	{
		setLastError(null);
		remoteUnlockData = "";
	}

	public void endingRetries()
	{

	}

	public void displayErrorDialog(String msgText, String errorString)
	{

	}

	public void abort(int operationId, String workflowId1)
	{

	}

	public boolean retryOtpSupported()
	{
		return false;
	}

	public int promptForSelectOption(String _subHeaderText, String
			selectProviderQnCustomLabel, String selectProviderQnLabel,
									 String[] providerLabels, String[] providerDataUrls, String[] _providerNames)
	{
		return 0;
	}

	public String getAppVersion()
	{
		return hostThread.getDataUrl();
	}

	public String getDeviceModel()
	{
		return Build.MODEL + ", " + Build.MANUFACTURER;
	}

	public String getOSversion()
	{
		return "Android " + Build.VERSION.RELEASE;
	}

	protected String getMobileDeviceIdentifier()
	{
		return getWorkflowProperties().getCarrierId();
	}


	public String getAnswerToQuestion(String questionType, String subtypeName, String question)
	{
		return null;
	}


	public void queueMessage(int type, String msgStr)
	{
		if(cancelled == true) {
			hostThread.queueMessage(WorkflowType.eAbort, msgStr);
			clearWorkflowAborted();
		} else {
			hostThread.queueMessage(WorkflowType.values()[type], msgStr);
		}
	}


	public void queueMessage(int type, String param1, String param2, String param3)
	{
		if(cancelled == true) {
			hostThread.queueMessageWithParams(WorkflowType.eAbort, param1, param2, param3);
			clearWorkflowAborted();
		} else {
			hostThread.queueMessageWithParams(WorkflowType.values()[type], param1, param2, param3);
		}
	}

	public void startingRetries() {
	}

	public String getSecurityAnswer(int questionNumber)
	{
		return null;
	}


	public String promptForLogonName()
	{
		return null;
	}

	public void updateRetryCount(int currentTry, int maxTries)
	{
	}

	public String promptForRetryOTP(int minLength)
	{
		return null;
	}

	public String promptForNewUserPinConfirm()
	{
		return null;
	}

	public int promptForPassPhrases(String subHeaderText, String[] labels, String[] properties)
	{
		return 0;
	}

	public String promptForNewUserPinWithConfirmAndPolicy(String dataUrl,
														  String displayPin,
														  String pinWarning,
														  String label,
														  String checkbox,
														  int minLen,
														  int maxLen,
														  String reasons)
	{
		return null;
	}

	public String promptForUserPin(int charsets, boolean rescan)
	{
		return null;
	}

	public void setOTP(String otp)
	{
		this.credential = otp;
	}

	public void setLogonName(String logonName)
	{
		this.logonName = logonName;
	}

	public void setAnswer(String answer)
	{
		this.credential = answer;
	}

	public void setPin(String pin)
	{
		this.credential = pin;
	}

	public void setSelectedOption(int selectedOption)
	{
		this.selectedOption = selectedOption;
	}

	public void setSecurityQuestions(String[] questions)
	{
		Collections.addAll(securityQuestions, questions);
	}

}
