/*
 * Implements the host callbacks of a workflow engine by turning each request into an Android
 * activity, a main-thread dialog or a local broadcast. Prompts for PINs, answers, options and pass
 * phrases start an activity and then block in lock(). Once lock() returns, they recheck cancelled
 * and read shared fields such as credential, selectedOption or securityQuestions. Error and
 * completion callbacks build a Bundle or Intent with text from TranslateHelper, start
 * ErrorActivity or CompleteActivity, and return without waiting. The retry screen is coordinated
 * through LocalBroadcastManager notifications, one of which startingRetries blocks on until the
 * screen reports it is visible.
 */
package com.mideria.mcm;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.view.Gravity;
import android.widget.TextView;

import com.mideria.dialog.AlertDialogActivity;
import com.mideria.dialog.CompleteActivity;
import com.mideria.dialog.ErrorActivity;
import com.mideria.dialog.NewPinActivity;
import com.mideria.dialog.PinActivity;
import com.mideria.dialog.ProcessingActivity;
import com.mideria.dialog.ProvisionDeviceOTPActivity;
import com.mideria.dialog.QuestionActivity;
import com.mideria.dialog.RemoteUnlockActivity;
import com.mideria.dialog.RetryingNetworkConnectionActivity;
import com.mideria.dialog.SecurityQuestionsActivity;
import com.mideria.dialog.SelectMultiOptionActivity;
import com.mideria.i18n.TranslateHelper;
import com.mideria.mcm_framework.R;
import com.mideria.smartcard.ILogger;
import com.mideria.util.Logger;
import com.mideria.util.StringUtils2;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * Declares no fields of its own: credential, cancelled, selectedOption, securityQuestions,
 * logonName, remoteUnlockData and the serialized key and certificate all come from
 * HostApplication.
 */
public final class HostApplicationUI extends HostApplication {
	
	// Construction
	public HostApplicationUI(HostThread hostThread, ILogger logger, Context context) {
		
		this.hostThread = hostThread;
		this.logger = logger;
		this.context = context;
		this.securityQuestions = new ArrayList<String>();
	}
	
    /**
     * Builds the CompleteActivity intent from the caption and a WorkflowType tag. Only three
     * workflow kinds get a tag, and pin unblock and remote unlock share one. When non-empty
     * serialized bytes are held, the private key and certificate are deserialized and added. If a
     * blob fails to deserialize, inflateObject returns null and that extra is left out.
     */
    private Intent buildCompleteIntent(String caption)
    {
    	Intent intent;
    	
		// SINGLE_TOP makes an existing CompleteActivity at the top receive this intent instead of
		// a second copy being stacked.
		intent = new Intent(context,CompleteActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		intent.putExtra("CaptionText",caption);
	    
		// Get the workflow which has just finished and include it in the intent.
	    WorkflowType workflowType = this.getWorkflowProperties().getWorkflowType();
	    if (workflowType == WorkflowType.eProvisionDevice)
	    {
	    	intent.putExtra("WorkflowType", "WorkflowTypeProvisionDone");
	    }
	    else if (workflowType == WorkflowType.eGetJobs)
	    {
	    	intent.putExtra("WorkflowType", "WorkflowTypeRenewalDone");
	    }
	    else if ((workflowType == WorkflowType.ePinUnblock) || (workflowType == WorkflowType.eRemotePinUnlock))
	    {
	    	intent.putExtra("WorkflowType", "WorkflowTypePinUnlockDone");
	    }

		// Each blob is inflated only when it is non-null and non-empty. An empty array would make
		// the ObjectInputStream constructor fail for lack of a stream header.
		PrivateKey privateKey = null;
		if ((this.mPrivateKeySerialization != null) && (this.mPrivateKeySerialization.length != 0))
			privateKey = (PrivateKey)inflateObject(this.mPrivateKeySerialization);
	    	
		X509Certificate certificate = null;
	    if ((this.mCertificateSerialization != null) && (this.mCertificateSerialization.length != 0))
	    	certificate = (X509Certificate)inflateObject(this.mCertificateSerialization);
   	
	    // PrivateKey and X509Certificate are both Serializable, so putExtra stores them as
	    // Serializable extras.
	    if (privateKey != null)
	    	intent.putExtra("com.mideria.mcm.EXTRA_IA_WIFI_PRIVATE_KEY", privateKey);

	    if (certificate != null)
	    	intent.putExtra("com.mideria.mcm.EXTRA_IA_WIFI_CERTIFICATE", certificate);
		
    	return intent;
    }
    
    /**
     * Caption order: status "503" gives the server-busy text, otherwise the contact-admin text is
     * used. A title of "891362" then overrides it, and an IA17018 or IA17019 diagnostic overrides
     * both. Message: a non-empty translation of sTitle wins; otherwise the given message is kept,
     * or, if it is empty, replaced by a formatted translation with a local-error fallback.
     * Example: ("Timeout", "X", "503", "IA17018") ends with the device-time caption and a null
     * message. All four arguments are dereferenced, so none may be null.
     */
    private Bundle buildErrorBundle(String sMessage, String sTitle, String sStatus, String sDiag)
    {
    	String sCaption;
    	
		if (sStatus.contentEquals("503"))
			sCaption = TranslateHelper.getFormattedTranslation(hostThread,"2000041",R.string.server_busy_try_later);
		else
			sCaption = TranslateHelper.getFormattedTranslation(hostThread,"891331",R.string.myid_contact_admin);
		
		if (sTitle.equalsIgnoreCase("891362"))
			sCaption = TranslateHelper.getFormattedTranslation(hostThread, "891363", R.string.myid_contact_admin);

		String sTranslated = TranslateHelper.getTranslationOrDefault(hostThread, sTitle);
		if (sTranslated.isEmpty())
		{
			if (sMessage.isEmpty())
				sMessage = TranslateHelper.getFormattedTranslation(hostThread,sTitle,R.string.myid_local_error);
		}
		else
		{
			sMessage = sTranslated;
		}
		// Runs after the translation step, so a 503 always ends with a null errorText whatever the
		// title translated to.
		if (sStatus.contentEquals("503"))
			sMessage = null;
		
		// Checked last, so the device-time caption wins over both the busy text and the title
		// override.
		if (sDiag.equalsIgnoreCase("IA17018") || sDiag.equalsIgnoreCase("IA17019"))
			sCaption = TranslateHelper.getFormattedTranslation(hostThread, "2000003", R.string.check_device_time);
		
    	Bundle bundle = new Bundle();
		
    	bundle.putString("errorText", sMessage);
		bundle.putString("CaptionText",sCaption);
		bundle.putString("HttpStatus", sStatus);
		bundle.putString("DiagnosticCode", sDiag);
		// Any reader of this bundle must use the same key spelling, RetryVisbility;
		// buildRemoteErrorBundle writes that key too.
		bundle.putBoolean("RetryVisbility", this.getWorkflowProperties().isRetryVisible());
    	
		return bundle;
    }

    /**
     * Message order for a server-side error: first a non-empty WorkflowMessages text for the
     * workflow type and error details, then a non-empty translation of the code, and finally the
     * server's own message. The caption is always the contact-administrator text, unlike
     * buildErrorBundle, which varies it.
     */
    private Bundle buildRemoteErrorBundle(String sExceptionType, String sMessage, String sCode, String sStatus, String sDiag)
    {
    	Bundle bundle;
    	String sCaption, sText;
    	
    	// The remap happens before both lookups, so WorkflowMessages and the translation both see
    	// the substituted code.
    	if (sCode.equals("90200052"))
    		sCode = "891315";
    	
    	sCaption = WorkflowMessages.getMessageForErrorDetails(this.getWorkflowProperties().getWorkflowType(), sExceptionType, sMessage, sCode);
    	if ((sCaption != null) && !sCaption.isEmpty())
    	{
    		sMessage = sCaption;
    	}
    	else
    	{
			sText = TranslateHelper.getTranslationOrDefault(hostThread, sCode);
			if (!sText.isEmpty())
			{
				sMessage = sText;
			}
    	}
		sText = TranslateHelper.getFormattedTranslation(hostThread, "881016", R.string.contact_your_administrator);

    	bundle = new Bundle();
		bundle.putString("CaptionText",sText);

    	bundle.putString("errorText",sMessage);
		bundle.putString("HttpStatus", sStatus);
		bundle.putString("DiagnosticCode", sDiag);
		bundle.putBoolean("RetryVisbility", this.getWorkflowProperties().isRetryVisible());
		return bundle;
    }

    /**
     * Deserializes with Java object serialization. Any exception is logged and turned into a null
     * return, which callers treat as "nothing stored".
     */
    private Object inflateObject (byte[] bytes)
    {
    	Object object;
    	
    	try
    	{
			ByteArrayInputStream byteStream = new ByteArrayInputStream(bytes);
			ObjectInputStream objStream = new ObjectInputStream(byteStream);
			object = objStream.readObject();
    	}
    	catch (Exception inflateException)
    	{
    	  	// Both branches yield null; only the logged text differs between a missing class and
    	  	// any other failure.
    	  	if (inflateException.getClass() ==  ClassNotFoundException.class)
    		  	Logger.error("inflateObjectFromSerialization throws ClassNotFoundException");   	
    		else
    		 	Logger.error("inflateObjectFromSerialization throws exception: " + inflateException.toString());   	   	
    	  	object = null;
    	}
    	
    	return object;
    }
    
    /**
     * Clears credential first, so a cancelled call returns null without showing anything.
     * Otherwise it shows RemoteUnlockActivity with the serial number, challenge, last error and
     * earlier attempt data, waits in lock(), and returns whatever credential holds afterwards.
     */
    private String promptRemotePinUnlock(String serialNumber, String unlockCode)
    {
    	String appName;
    	
    	appName = this.getAppName();

    	Logger.log("promptRemotePinUnlock start");

    	this.credential = null;		
		if (cancelled)
		{
			this.credential = null;
			Logger.log("promptRemotePinUnlock aborted");
		}
		else
		{			
			Bundle bundle = new Bundle();
			bundle.putString("workflowTitle", appName);
			bundle.putString("serialNumber", serialNumber);
			bundle.putString("unlockChallenge", unlockCode);
			bundle.putString("lastError", this.getLastError());
			bundle.putString("remoteUnlockPinAttempt", this.remoteUnlockData);
			Intent intent = new Intent(context,RemoteUnlockActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtras(bundle);		
			context.startActivity(intent);
		
			lock();
		
			// Cleared only after the wait, so the error just shown in the bundle is not shown
			// again by the next prompt.
			this.setLastError(null);
		
        	// A blank result is logged as the literal text null with end code -1. A non-blank one
        	// goes through writeLogSecret with end code 0.
        	if (StringUtils2.isBlank(credential))
        	{
        		if (logger.hostLogging())
    			{
        			logger.writeLog("::REMOTE_PIN_UNBLOCK::");
	    			logger.writeLog("null");
	    			logger.writeLog("::END::" + String.valueOf(-1));
	        	}        		
        	}
        	else
        	{
        		if (logger.hostLogging())
        		{
        			logger.writeLog("::REMOTE_PIN_UNBLOCK::");
	        		logger.writeLogSecret(credential);
	        		logger.writeLog("::END::" + String.valueOf(0));
        		}        		
        	}
				
			Logger.log("promptRemotePinUnlock finish");		
		}		
		return credential;		
	}
    					
	/**
	 * Ignores reason and exData and returns at once. CLEAR_TOP removes any activities above an
	 * existing WorkflowControlActivity, which is then started in the StartProvisionViaExitCancel
	 * mode.
	 */
	@Override
	public void abort(int reason, String exData) {
						
		Logger.log("Abort start");
				
		Intent controlActivity = (new Intent(context,WorkflowControlActivity.class)).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
		controlActivity.putExtra("com.mideria.mcm.WorkflowControlActivity.StartMode", WorkflowControlActivity.StartProvisionViaExitCancel);
		context.startActivity(controlActivity);	
	
		Logger.log("Abort finish");

	}
	
	// HostApplication Methods	
	
	
	@Override
	public void cardLayoutData(String workflowId, String layout, String cardType) 
	{
		// Only logs the layout length and stores nothing; layout must be non-null, or length()
		// throws.
		Logger.log("cardLayouts start");

		Logger.log("cardLayout", layout.length());

		Logger.log("cardLayouts finish");		
	}
	
	/**
	 * Does no UI work; it only logs its arguments at wtf level.
	 */
	@Override
	public void displayDialog(String exData, String message)
	{
		Log.wtf("com.mideria.mcm", "Using obsolete function displayDialog with title " + exData + ", message " + message);
	}
	
	/**
	 * Starts AlertDialogActivity with exData as the title and message under the
	 * WorkflowBaseActivity keys, then waits in lock(). Unlike the prompt methods, it checks
	 * cancelled neither before nor after the wait.
	 */
	@Override
	public void displayErrorDialog(String exData, String message)
	{
		Bundle bundle = new Bundle();
		
		bundle.putString(WorkflowBaseActivity.alertTitleIdName, exData);
		bundle.putString(WorkflowBaseActivity.messageIdName, message);
		Intent intent = new Intent(context,AlertDialogActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtras(bundle);			
    	context.startActivity(intent);    
		
		lock();
	}

	/**
	 * Holds the dialog text so it can run later on the main looper. The positive button sets
	 * selectedOption to 0 and the negative button to 1, and each then calls unlock() to release
	 * the thread waiting in displayPopup.
	 */
	private class DialogRunnable implements Runnable {
		private String title;
		private String message;
		private String positiveLabel;
		private String negativeLabel;

		public DialogRunnable(String title, String message, String positiveLabel, String negativeLabel) {
			this.title = title;
			this.message = message;
			this.positiveLabel = positiveLabel;
			this.negativeLabel = negativeLabel;
		}

		@Override
		public void run() {
			AlertDialog dlg = new AlertDialog.Builder(context)
					.setTitle(this.title)
					.setMessage(this.message)
					.setPositiveButton(this.positiveLabel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									// Set before unlock(), so the value is already in place when
									// the waiting thread resumes.
									selectedOption = 0;
									unlock();
								}
							}).setNegativeButton(this.negativeLabel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(
										DialogInterface dialog,
										int which) {
									selectedOption = 1;
									unlock();
								}
							}).show();

			// findViewById runs after show() because the dialog's views exist only once it has
			// been shown. The id is looked up in the android package, and a null view is skipped
			// so the dialog still works when that id is absent.
			TextView msgView = (TextView) dlg.findViewById(context.getResources().getIdentifier(WorkflowBaseActivity.messageIdName, "id", "android"));
			if (msgView != null) {
				msgView.setGravity(Gravity.CENTER);
			}

			TextView titleView = (TextView) dlg.findViewById(context.getResources().getIdentifier(WorkflowBaseActivity.alertTitleIdName, "id", "android"));
			if (titleView != null) {
				titleView.setGravity(Gravity.CENTER);
			}
		}
	}
	/**
	 * Labels fall back to the literals Now and Later when cancelOptionNextKeys has fewer than one
	 * or two entries, and any further entries are ignored. Example: a one-element array gives a
	 * translated positive label and Later as the negative. The dialog is posted to the main
	 * looper, and the thread waits in lock() for 0 from the positive button or 1 from the
	 * negative.
	 */
	@Override
	public int displayPopup(String cancelConfirmKey, String cancelPromptKey, String[] cancelOptionNextKeys)
	{
    	String title, message, cancel, ok;
		
		title = TranslateHelper.getFormattedTranslation(hostThread, cancelConfirmKey, R.string.btn_cancel);
		message = TranslateHelper.getFormattedTranslation(hostThread, cancelPromptKey, R.string.default_cancel_prompt);

		if (cancelOptionNextKeys.length > 0)
			cancel = TranslateHelper.getFormattedTranslation(hostThread, cancelOptionNextKeys[0], R.string.btn_yes);
		else
			cancel = "Now";
		
		if (cancelOptionNextKeys.length > 1)			
			ok = TranslateHelper.getFormattedTranslation(hostThread, cancelOptionNextKeys[1], R.string.btn_no);
		else
			ok = "Later";

		// The UI APIs are not available on this thread
        new Handler(Looper.getMainLooper()).post(new DialogRunnable(title, message, cancel, ok));
        
        // Wait for the user to respond in the dialog        
        selectedOption = -1;
	    lock();

	    // For this one confirm key, a positive choice also starts WorkflowControlActivity in the
	    // exit-spinner mode; the returned value stays 0.
	    if (cancelConfirmKey.equals("891367"))
	    	if (selectedOption == 0)
	    	{
	    		Intent intent = new Intent(context, WorkflowControlActivity.class);    		
	    		intent.putExtra("com.mideria.mcm.WorkflowControlActivity.StartMode", WorkflowControlActivity.StartProvisionViaExitDisplaySpinner); 
				context.startActivity(intent);
				selectedOption = 0;
	    	}
		
		return selectedOption;
	}

	/**
	 * Logs its arguments at wtf level and shows nothing; the completion screen is built in
	 * provisionDeviceDone.
	 */
	@Override
	public void done(int workflowType, String message, String fileName, String sDetail)
	{
		Logger.log("done start");
				
		Log.wtf("com.mideria.mcm", "Using obsolete function done with state " + workflowType + ", caption " + message + ", msg " + fileName + ", payload" + sDetail);		
		Logger.log("done finish");
	}

	/**
	 * CLEAR_TOP removes the retry screen from startingRetries when it sits above an existing
	 * ProcessingActivity in the task.
	 */
	@Override
	public void endingRetries() 
	{
		Intent intent = new Intent(context,ProcessingActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);			
    	context.startActivity(intent);    
	}
	
	/**
	 * Two question keys are answered without UI: 890050 returns the host thread's unlock code and
	 * 890051 its device name. Any other key is translated and shown in QuestionActivity with id as
	 * the type, and the method waits in lock(). A cancel during that wait returns null before
	 * anything is logged. The host log records -1 for a blank answer and 0 otherwise.
	 */
	@Override
	public String getAnswerToQuestion(String question, String key, String id) 
	{		
		Logger.log("getAnswerToQuestion start");
		
    	// Before we prompt the user check if we have already been cancelled and if so just return
	    if (cancelled) 
	    {
	    	this.credential = null;
			Logger.log("getAnswerToQuestion aborted");
	    }
	    else
	    {
	    	// Keeps the raw key for the two built-in answers; the key is translated only when a
	    	// question is actually shown.
	    	String sQuestion = question;		
			if (question.equalsIgnoreCase("890050"))
			{
				this.credential = this.hostThread.getUnlockCode();
			}
			else
			{
				if (question.equalsIgnoreCase("890051"))
				{
					this.credential = this.hostThread.getDeviceName();			
				}
				else
				{
					sQuestion = TranslateHelper.getTranslationOrDefault(hostThread, question);
	
			    	String appName = this.getAppName();					
			    	Bundle bundle = new Bundle();
					bundle.putString("title", appName);
					bundle.putString("question",sQuestion);
			    	bundle.putString("type",id);
					Intent intent = new Intent(context,QuestionActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtras(bundle);			
					context.startActivity(intent);	
					this.credential = null;
					
					lock();
					
					if (cancelled) 
				    {
				    	this.credential = null;
				    	Logger.log("getAnswerToQuestion aborted");
						return credential;
				    }
				}
			}
				
    		if (logger.hostLogging())
    		{
            	int returnValue;
            		if (StringUtils2.isBlank(credential))
            			returnValue = -1;
            		else
            			returnValue = 0;
    			logger.writeLog("::ANSWER TO QUESTION::");
            	logger.writeLogSecret(credential);
    			logger.writeLog("::END::" + String.valueOf(returnValue));
    		}
	    		
			Logger.log("getAnswerToQuestion finish");
	    }
		
		return credential;
	}
	
	
	/**
	 * Delegates unchanged to HostApplication.
	 */
	@Override
	protected String getMobileDeviceIdentifier() {
		return super.getMobileDeviceIdentifier();
	}
	
	/**
	 * Returns entry i of securityQuestions, which promptForPassPhrases clears before its prompt.
	 * An index past the stored entries throws IndexOutOfBoundsException.
	 */
	@Override
	public String getSecurityAnswer(int i) {
		return securityQuestions.get(i);
	}
	
	@Override
	public String loadFileContents(String fileName) {
		return super.loadFileContents(fileName);
	}
	
	/**
	 * Shows ErrorActivity and does not wait. With an empty title, status and diagnostic, none of
	 * buildErrorBundle's 503, title or device-time overrides apply, so the caption is the
	 * contact-admin text.
	 */
	@Override
	public void localError(int type, String message)
	{
		Logger.log("localError start");
	
		Bundle bundle = buildErrorBundle(message, "", "", "");
		Intent intent = new Intent(this.context,ErrorActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtras(bundle);			
    	context.startActivity(intent);	    	
    					
		Logger.log("localError finish");
	}

	/**
	 * Shows nothing when message is empty. Otherwise caption is passed as buildErrorBundle's
	 * message and message as its title key, so a found translation of message becomes the error
	 * text.
	 */
	@Override
	public void localError(int type, String caption, String message, String status, String diag)
	{
		Logger.log("localError start");
		
		Intent intent;
		
		if (!"".equals(message))
		{
			Bundle bundle = buildErrorBundle(caption, message, status, diag);
		    intent = new Intent(this.context,ErrorActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtras(bundle);			
	    	context.startActivity(intent);	    	
		}		
		
		Logger.log("localError finish");
	}
	
	/**
	 * Hands fSeconds straight to Thread.sleep. An interrupt is printed and not rethrown, so the
	 * method simply returns early.
	 */
	@Override
	public void pause(int fSeconds){
		try {
			Thread.sleep(fSeconds);
		} catch (InterruptedException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Of its arguments, only userName is used, to build the collect-mode caption. The completion
	 * intent carries any stored key and certificate, and the method does not wait.
	 */
	@Override
	public void provisionDeviceDone(String message, String details, String deviceName, String userName, boolean bWifiProfileInstalled)
	{
		Logger.logEnter();
				
		Intent intent;
		String caption;
		
		caption = WorkflowMessages.getMessageForWorkflowStep(this.getWorkflowProperties().getWorkflowType(), userName,HostThread.HomeMode.eCollectMode);		

		intent = buildCompleteIntent(caption);						
		context.startActivity(intent);	    
	}
	
	/**
	 * Shows ErrorActivity for a server-side error without waiting; the type argument plays no
	 * part.
	 */
	@Override
	public void remoteError(int type, String sExceptionType, String sMessage, String sCode, String sStatus, String sDiag)
	{
		Logger.log("remoteError start");

		Intent intent;
		
		Bundle bundle = buildRemoteErrorBundle(sExceptionType, sMessage, sCode, sStatus, sDiag);
		intent = new Intent(this.context,ErrorActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtras(bundle);			
    	context.startActivity(intent);	    		
		
		Logger.log("remoteError finish");
	}
	
	/**
	 * Blocks until the remote unlock prompt finishes; see promptRemotePinUnlock.
	 */
	@Override
	public String remotePinUnlock(String serialNumber, String unlockCode)
	{
		return promptRemotePinUnlock(serialNumber , unlockCode);
	}


	/**
	 * Only logs.
	 */
	@Override
	public void removeCardLayouts(String deviceSerialNumber, String cardType)
	{
		Logger.log("removeCardLayouts start");
		
		Logger.log("removeCardLayouts finish");
	}
	
	/**
	 * Reports that OTP retry is available, which promptForRetryOTP provides.
	 */
	@Override
	public boolean retryOtpSupported() 
	{	
		return true;
	}
	
	@Override
	public boolean saveFileContents(String fileName, String keysFile) {
		return super.saveFileContents(fileName, keysFile);
	}
	
	/**
	 * Logs its arguments at wtf level and shows nothing.
	 */
	@Override
	public void showExDialog(String title, String message, String buttons, int requestType) {
		Log.wtf("com.mideria.mcm", "Using obsolete function showExDialog with title " + title + ", message " + message + ", button " + buttons + " requestCode " + String.valueOf(requestType));
	}
	
	/**
	 * Same as passing a null bundle: the intent carries only the workflow title.
	 */
	@Override
	public void showProgressView() {
		this.showProgressView(null);
	}
	
	@Override
	public void showProgressView(Bundle bundle) {
		Intent intent = new Intent(context,ProcessingActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
		if (bundle != null)
			intent.putExtras(bundle);
		// Added after the caller's extras, so a workflow_title key in the caller's bundle is
		// overwritten.
		intent.putExtra("workflow_title", WorkflowMessages.getMessageForWorkflow(this.getWorkflowProperties().getWorkflowType(), R.string.provision_mobile_identity));
		context.startActivity(intent);
	}
	
	/**
	 * A one-shot latch built from a ReentrantLock and a Condition: onReceive sets received and
	 * signals, and await blocks until received is true. The while loop guards against spurious
	 * wakeups and returns at once if the broadcast came first. An interrupt ends the wait early.
	 */
	private static class VisibilityWaiter extends BroadcastReceiver {
		private Lock lock;
		private Condition condition;
		private boolean received;

		public VisibilityWaiter() {
			this.lock = new ReentrantLock();
			this.condition = lock.newCondition();
			this.received = false;
		}

		public void await() {
			lock.lock();
			try {
				while (!received)
					condition.await();
			} catch (InterruptedException e) {
				// Restores the interrupt flag, because catching InterruptedException clears it and
				// await still returns normally.
				Thread.currentThread().interrupt();
			} finally {
				lock.unlock();
			}
		}

		@Override
		public void onReceive(Context context, Intent intent) {
			lock.lock();
			try {
				// received is set under the same lock await checks it under, so the signal cannot
				// fall between the check and the wait.
				this.received = true;
				condition.signal();
			} finally {
				lock.unlock();
			}
		}
	}

	/**
	 * Registers the receiver before starting RetryingNetworkConnectionActivity, so a visibility
	 * notification sent right away is not lost. It then blocks until that notification arrives and
	 * unregisters; with no such broadcast, the thread stays blocked.
	 */
	@Override
	public void startingRetries() 
	{
    	// This is before showing the page so listen for the broadcasts
		// Start the dialog and wait for the visible notification
		VisibilityWaiter waiter = new VisibilityWaiter();
		
		LocalBroadcastManager.getInstance(context).registerReceiver(waiter, new IntentFilter("RetryingNetworkConnectionBecameVisibleNotification"));
		Intent intent = new Intent(context,RetryingNetworkConnectionActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);			
    	context.startActivity(intent);
		
		waiter.await();
		LocalBroadcastManager.getInstance(context).unregisterReceiver(waiter);
	}
	
	/**
	 * Returns -1 when cancelled before or during the wait, and otherwise returns selectedOption.
	 * Option labels are translations of buttonTypes, while buttonCaptions supplies only the count.
	 * buttonTypes must therefore be at least as long as buttonCaptions.
	 */
	@Override
	public int promptForSelectOption(String caption, String cancelTextKey, String defaultCaption, String[] buttonCaptions, String[] tags, String[] buttonTypes)
	{
		Logger.log("promptForSelectOption start");

		if (cancelled)
		{
			Logger.log("promptForSelectOption aborted");

			return -1;
		}
		else
		{
			String sCaption = TranslateHelper.getTranslationOrDefault(hostThread, cancelTextKey);
			String[] captions = new String[buttonCaptions.length];
			for (int i = 0; i < captions.length; i++)
				captions[i] = TranslateHelper.getTranslationOrDefault(hostThread, buttonTypes[i]);
	
			String header;
			String subHeader = null;
			
			// The header defaults to the cancelTextKey translation and is overridden for two keys.
			// Only 892013 adds a sub-header, so subHeader is null in every other case.
			header = TranslateHelper.getFormattedTranslation(hostThread,cancelTextKey,R.string.cancel_mobile_identity_reason);
			if (cancelTextKey.equalsIgnoreCase("890004"))
			{
				header = TranslateHelper.getFormattedTranslation(hostThread,"891343",R.string.cancel_mobile_identity_reason);
			}
			else
			{
				if (cancelTextKey.equals("892013"))
				{
					header = TranslateHelper.getFormattedTranslation(hostThread,"891384",R.string.select_an_option);
					subHeader = TranslateHelper.getFormattedTranslation(hostThread,"892013",R.string.system_not_fully_configured);
				}
			}
				
	    	Bundle bundle = new Bundle();
			bundle.putString("title", header);
			bundle.putString("subHeaderText", subHeader);
			bundle.putString("caption",sCaption);
	    	bundle.putString("style", defaultCaption);
			bundle.putStringArray("options",captions);
			Intent intent = new Intent(context,SelectMultiOptionActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtras(bundle);			
			context.startActivity(intent);
			
	        // Wait for the user to respond in the dialog        
	        selectedOption = -1;
		    // selectedOption was reset to -1 just before this wait, so -1 is the result if no
		    // choice gets recorded.
		    lock();
		    
		    if (cancelled) 
		    {
				Logger.log("promptForSelectOption aborted");
		    	return -1;
		    }   
		    else
		    {
				if ( logger.hostLogging() )
				{
					// Logs the index as plain text, e.g. "::SELECT OPTION::\n2", followed by an
					// end code of 0.
					logger.writeLog("::SELECT OPTION::\n"
						+ String.valueOf(selectedOption));
					logger.writeLog( "::END::0" );
				}
					
				Logger.log("promptForSelectOption finish");		
				return selectedOption;
		    }
		}
	}
		
	/**
	 * Receivers of this broadcast must read maximumNumberOfAttempts under RetryCount and
	 * numberOfAttemptsLeft under RetryLimit.
	 */
	@Override
	public void updateRetryCount(int maximumNumberOfAttempts, int numberOfAttemptsLeft)
	{		
		Intent intent = new Intent("RetryingNetworkConnectionUpdateNotification");
		intent.putExtra("RetryCount", maximumNumberOfAttempts);
		intent.putExtra("RetryLimit", numberOfAttemptsLeft);
		LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
	}
	
	/**
	 * Shows no prompt: it clears logonName and returns null, logging the call as aborted.
	 */
	@Override
	public String promptForLogonName()
	{
		Logger.log("promptForLogonName start");
		
	    logonName = null;
					
		Logger.log("promptForLogonName aborted");
			
		return logonName;
    }

	/**
	 * Always returns null.
	 */
	@Override
	public String promptForNewUserPinConfirm()
    {
    	Logger.log("promptForNewUserPinConfirm is deprecated no implemention");
    	
    	return null;
    }

	/**
	 * Passes the policy strings, length limits and XML to NewPinActivity unchanged, together with
	 * translated captions. It then waits in lock() and returns credential, or null when cancelled
	 * before or during the wait.
	 */
	@Override
	public String promptForNewUserPinWithConfirmAndPolicy(String lowerCaseCriteria, String UpperCaseCriteria, String numberCriteria, String symbolCriteria, String allowableSymbols, int minimumLength, int maximumLength, String policyXML)
    {
		Logger.log("promptForNewUserPinWithConfirmAndPolicy start");

	    // Before we prompt the user check if we have already been cancelled and if so just return
	    if ( cancelled ) 
	    {
	    	this.credential = null;
			Logger.log("promptForNewUserPinWithConfirmAndPolicy aborted");
	    }
	    else
	    {	
	    	String appName = this.getAppName();
	    	String newPinTitle = TranslateHelper.getTranslationOrDefault(this.hostThread, "891021");
	    	String pinRequirementTitle = TranslateHelper.getTranslationOrDefault(this.hostThread, "9000631");
	    	String newPinCaption = TranslateHelper.getTranslationOrDefault(this.hostThread, "891020");
	    	String confirmPinCaption = TranslateHelper.getTranslationOrDefault(this.hostThread, "891022");
	    	String showPinCaption = TranslateHelper.getTranslationOrDefault(this.hostThread, "883010");
        	
	    	credential ="";	    	
    	    Bundle bundle = new Bundle();
    	    bundle.putString("title", appName);
    	    bundle.putString("newPinText",newPinTitle);
    	    bundle.putString("pinPolicyRequirementsText",pinRequirementTitle);
    	    bundle.putString("newPinPrompt",newPinCaption);
    	    bundle.putString("confirmPinPrompt",confirmPinCaption);
    	    bundle.putString("showPinText",showPinCaption);
	    	bundle.putString("lowerPolicy",lowerCaseCriteria);
	    	bundle.putString("upperPolicy",UpperCaseCriteria);
	    	bundle.putString("numberPolicy",numberCriteria);
	    	bundle.putString("symbolPolicy",symbolCriteria);
	    	bundle.putString("allowedSymbolsPolicy",allowableSymbols);
	    	bundle.putInt("minLengthPolicy",minimumLength);
	    	bundle.putInt("maxLengthPolicy",maximumLength);
	    	bundle.putString("policyXML",policyXML);
	    	
	    	Intent intent = new Intent(context,NewPinActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtras(bundle);			
	    	context.startActivity(intent);
	    	credential = null;
	    	lock();
	    	
	    	// Check if we were cancelled whilst waiting for user input and if so just return
		    if ( cancelled ) 
		    {
		    	this.credential = null;
				Logger.log("promptForNewUserPinWithConfirmAndPolicy aborted");
		    }
	         else
	        { 
				if ( logger.hostLogging() )
				{
					logger.writeLog("::PIN Confirm::");
					logger.writeLogSecret(credential);
					logger.writeLog( "::END::0" );
				}
					
				Logger.log("promptForNewUserPinWithConfirmAndPolicy finish");				
	        }
	    }
	    
	     return credential;   
   }
																											
	/**
	 * Each question whose key is neither empty nor "0" is replaced, in the caller's qaList, by its
	 * translation when that is non-empty. Example: keys ["0","k"] keep question 0 and translate
	 * question 1. keys must be at least as long as qaList. The method returns -1 if cancelled and
	 * otherwise 0, leaving the answers in securityQuestions.
	 */
	@Override
	public int promptForPassPhrases(String prompt, String[] qaList,String[] keys)
	{
		Logger.log("promptForPassPhrases start");

		if ( cancelled )
		{
			Logger.log("promptForPassPhrases aborted");
			return -1;
		}
		else
		{
			if (keys != null)
			{
				int i;
				
				for (i = 0; i < qaList.length; i++)
				{
					String key = keys[i];
					if ((!key.isEmpty()) && (!key.equals("0")))
					{
						String translated = TranslateHelper.getTranslationOrDefault(this.hostThread, key);
						if (StringUtils2.hasText(translated))
							qaList[i] = translated;
					}
				}
				
			}
			// Cleared before the activity starts, so answers from an earlier prompt cannot be read
			// through getSecurityAnswer.
			securityQuestions.clear();
			Intent intent = new Intent(this.context,SecurityQuestionsActivity.class);
			intent.putExtra("title", prompt);
			intent.putExtra("questions", qaList);
			context.startActivity(intent);
			lock();
			if ( cancelled ) 
			{
		  		Logger.log("promptForPassPhrases aborted");
				return -1;
			}
			else
			{
				if (logger.hostLogging())
				{
					logger.writeLog("::PASS PHRASE::");
					// Only the first two answers are logged, and only when at least two were
					// stored.
					if (securityQuestions.size() >= 2)
					{
						logger.writeLogSecret(securityQuestions.get(0));
						logger.writeLogSecret(securityQuestions.get(1));
					}
					logger.writeLog("::END::" + String.valueOf(0));
				}
  					
  				Logger.log("promptForPassPhrases finish");
  				return 0;
			}
		}	
	}
	
	/**
	 * Starts ProvisionDeviceOTPActivity with the attempt limit and waits in lock(). It returns
	 * null when cancelled and otherwise whatever credential holds after the wait.
	 */
	@Override
	public String promptForRetryOTP(int maximumAttempts)
	{
	    int numberOfAttempts = maximumAttempts;
	    
	    Logger.log("promptForRetryOTP start");

	    if ( cancelled) 
		{
	    	Logger.log("promptForRetryOTP aborted");
			
			return null;
		}
	    else
	    {
	    	Bundle bundle = new Bundle();
	    	bundle.putInt("MaximumNumberOfAttempts", numberOfAttempts);	    
	    	Intent intent = new Intent(context,ProvisionDeviceOTPActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtras(bundle);			
	    	context.startActivity(intent);
	    	lock();
	
		    if ( cancelled ) 
		    {
		    	Logger.log("promptForRetryOTP aborted");
		    	
		    	return null;
		    }
			
	    	Logger.log("promptForRetryOTP finish");
			
	    	return credential;
	    }
	}
	
	/**
	 * Shows PinActivity with the translated title and prompt, the attempt count and the
	 * first-attempt flag, then waits in lock(). It returns credential, or null when cancelled
	 * before or during the wait. The PIN reaches the host log only through writeLogSecret.
	 */
	@Override
	public String promptForUserPin(int maximumAttempts, boolean isFirstAttempt)
	{
		Logger.log("promptForUserPin start");

	    // Before we prompt the user check if we have already been cancelled and if so just return
	    if ( cancelled ) 
	    {
	    	this.credential = null;
			Logger.log("promptForUserPin aborted");
	    }
	    else
	    {
	    	String appName = this.getAppName(); 
	    	String title = TranslateHelper.getFormattedTranslation(this.hostThread, "891353", R.string.pin_header_title);
	    	String prompt = TranslateHelper.getFormattedTranslation(this.hostThread, "891325", R.string.pin_title);

	    	this.credential = "";
	    	    
	    	Bundle bundle = new Bundle();
	    	bundle.putString("workflowTitle", appName);    	
	    	bundle.putString("title",title);
	    	bundle.putString("prompt",prompt);
	    	bundle.putInt("attempts",maximumAttempts);
	    	bundle.putBoolean("isFirstAttempt",isFirstAttempt);
	    	Intent intent = new Intent(context,PinActivity.class).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP).putExtras(bundle);			
	    	context.startActivity(intent);

	    	lock();

	    	// Check if we were cancelled whilst waiting for user input and if so just return
		    if ( cancelled ) 
		    {  		
		    	this.credential = null;
		  		Logger.log("promptForUserPin aborted");
		    }
		    else
		    {
				if ( logger.hostLogging() )
				{
					logger.writeLog("::User PIN::");
					logger.writeLogSecret(credential);
					logger.writeLog("::END::" + String.valueOf(0));
				}
					
					Logger.log("promptForUserPin finish");	
	        }
	    }
		
	    return credential;	    
	}
}
