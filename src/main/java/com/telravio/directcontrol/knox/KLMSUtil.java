/*
 * Drives Knox license activation and Knox container creation from an Activity, showing progress
 * and result dialogs. enableKnoxMode and userCreateContainer record the pending command, register
 * mLicenseActivationReceiver for two local broadcasts and start KnoxLicenseHandlingService. The
 * KLMS broadcast either ends the flow with an error or moves on to waiting for the ELM broadcast,
 * whose result finishes the command. Container creation may first run device attestation on a
 * background thread, blocking on mWaitObj until a preference listener sees the result or two
 * minutes pass, then posting back through mHandler. Static helpers read and write the Knox
 * activation flags in preferences.
 */
package com.telravio.directcontrol.knox;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Handler;
import android.support.v4.content.LocalBroadcastManager;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.knox.AbstractKnoxPolicyManager;
import com.telravio.agent.samsung.knox.auditlog.AbstractAuditLogPolicyManager;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.thread.RunOnBackgroundThread;
import com.telravio.android.thread.ThreadModule;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.ReleaseManager;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.UnenrollUtil;
import com.telravio.directcontrol.knox.attestation.AttestationUtil;
import com.telravio.directcontrol.knox.license.KnoxLicenseHandlingService;

/**
 * This class is to enable Knox mode and create a container.
 */
public final class KLMSUtil {
	/**
	 * Command to enable Knox mode
	 */
	public static final int ENABLE_KNOX_ACTION = 1;
	/**
	 * Pending command, either ENABLE_KNOX_ACTION or CREATE_CONTAINER_ACTION; it is read when the
	 * ELM result arrives to choose between the success dialog and container creation.
	 */
	private int mCurrentCommand;
	/**
	 * Command to create a container
	 */
	public static final int CREATE_CONTAINER_ACTION = 2;

	/**
	 * Extra keys read from the KLMS activation broadcast: a non-empty error message means failure,
	 * error code 0 moves on to the ELM step, and the network-error flag selects the retry dialog.
	 */
	public static final String KLMS_ERRORCODE="Klms_ErrorCode";
	public static final String KLMS_ERRORMSG="Klms_ErrorMessage";
	public static final String KLMS_NETWORKERROR="KLMS_NETWORK_ERROR";

	/**
	 * Local broadcast actions the receiver listens for; the KLMS one reports the first activation
	 * step and the ELM one the final step, after which the receiver is unregistered.
	 */
	public static final String ACTION_KLMS_ACTIVATION="com.telravio.mdm.samsung.klmsactivation";
	public static final String ACTION_ELM_KNOX_ACTIVATION="com.telravio.mdm.samsung.elmknoxactivation";
	/**
	 * Extra keys of the ELM broadcast; the code value selects success, retry, silent or plain
	 * error handling.
	 */
	public static final String ELM_ERRORCODE="Elm_ErrorCode";
	public static final String ELM_ERRORMSG="Elm_ErrorMessage";

	public enum LicenseChangeType {CheckForLicenseKey, Upgrade, Downgrade, NoChange}

	/**
	 * Context of the last public call, used by the receiver and dialogs; showAlert casts it to
	 * Activity, so it must be an Activity.
	 */
	private Context mCurrentContext;
	private static final String TAG="KLMSUtil";
	private ProgressDialog mProgressDialog;
	/**
	 * Monitor for the attestation wait; mAttestationResultWritten is set under it, so a result
	 * that arrives before wait() begins is not missed.
	 */
	private Object mWaitObj;
	private boolean mAttestationResultWritten;
	/**
	 * Created on the thread that calls createContainer, so the result runnable runs back on that
	 * thread; that thread needs a Looper.
	 */
	private android.os.Handler mHandler;

	public KLMSUtil(){
	}

	/**
	 * # Function to enable Knox Mode
	 * Starts the Knox license activation in KnoxLicenseHandlingService and waits for its result
 	 * @param context activity context
	 */
	public void enableKnoxMode(Context context){
		// The dialog is shown before the service starts so the receiver's dismiss call has a
		// dialog to close, and the receiver is registered first so an early broadcast is not
		// missed.
		LogUtil.debug(TAG,"enableKnoxMode begin");
		mCurrentContext=context;
		mCurrentCommand=ENABLE_KNOX_ACTION;
		showProgressDialog(mCurrentContext,context.getString(R.string.klms_activation_progress_msg));
		IntentFilter f= new IntentFilter(ACTION_KLMS_ACTIVATION);
		f.addAction(ACTION_ELM_KNOX_ACTIVATION);
		LogUtil.debug(TAG,"register  mLicenseActivationReceiver");
		LocalBroadcastManager.getInstance(mCurrentContext).registerReceiver(mLicenseActivationReceiver,f);
		LogUtil.debug(TAG,"Start Knox activation service");
		startLicenseActivation("com.telravio.directcontrol.activate.knoxlicense", context);
		LogUtil.debug(TAG,"enableKnoxMode end");
		
	}

	/**
	 * # Function to create container.
	 * If Knox mode is not activated yet, the Knox license activation is started first
 	 * @param context activity context
	 */
	public void userCreateContainer(Context context){
		LogUtil.debug(TAG,"userCreateContainer begin");
		mCurrentContext=context;
		mCurrentCommand=CREATE_CONTAINER_ACTION;

		// The stored flag, checked with a permission probe, decides whether the license steps can
		// be skipped; the activation branch reaches createContainer later through
		// handleELMKnoxActivation.
		boolean isKnoxModeActivated=isKLMSModeActivated();
		if(isKnoxModeActivated){
			LogUtil.debug(TAG,"knox Mode is already activated, continue with container creation only");
			createContainer(context);
		}else {
			LogUtil.debug(TAG,"knox Mode activation required before container creation");
			showProgressDialog(mCurrentContext, context.getString(R.string.klms_activation_progress_msg));

			IntentFilter f = new IntentFilter(ACTION_KLMS_ACTIVATION);
			f.addAction(ACTION_ELM_KNOX_ACTIVATION);
			LogUtil.debug(TAG, "register  mLicenseActivationReceiver");
			LocalBroadcastManager.getInstance(mCurrentContext).registerReceiver(mLicenseActivationReceiver, f);
			LogUtil.debug(TAG, "Start KLMS key from server");
			startLicenseActivation("com.telravio.directcontrol.activate.knoxlicense", context);
		}
		LogUtil.debug(TAG,"userCreateContainer end");
		
	}

	private SharedPreferences.OnSharedPreferenceChangeListener mAttestaionResultListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
		@Override
		public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
			// A removal of the key fails the contains check, so only a stored result wakes the
			// waiting thread.
			if (key.equals("ATTESTATION_RESULT") && sharedPreferences.contains(key)) {
				if(mWaitObj != null) {
					synchronized (mWaitObj) {
						mAttestationResultWritten = true;
						mWaitObj.notifyAll();
					}
				}
			}
		}
	};

	/**
	 * Blocks the background task for at most 2 * 60 * 1000 = 120000 ms; the flag check under the
	 * lock skips waiting when the result already arrived. A timeout or an interrupt falls through
	 * just as a result would.
	 */
	private void waitForAttestationResult() {
		if (mWaitObj != null) {
			synchronized (mWaitObj) {
				try {
					//Wait 2 min max
					if (!mAttestationResultWritten) {
						mWaitObj.wait(2 * 60 * 1000);
					}
				} catch (InterruptedException ex) {
					LogUtil.warning(TAG, "Interrupted:" + ex);
				}
			}
		}
		LogUtil.info(TAG, "attestation check ended");
	}

	private Runnable mAttestationCheckAndCreateContainerRunnable = new Runnable() {
		@Override
		public void run() {
			// Runs on mHandler's thread after the wait ends; the stored state is compared with
			// enum ordinals, and only Passed leads to container creation.
			dismissProgressDialog();
			boolean isCreateContainerAllowed = false;

			int currentDevAttestationState = AttestationUtil.getDeviceAttestationState();
			LogUtil.debug(TAG, "Current device Attestation state:" + currentDevAttestationState);
			if (AttestationUtil.AttestationResult.Passed.ordinal() == currentDevAttestationState) {
				isCreateContainerAllowed = true;
			} else if (AttestationUtil.AttestationResult.Unknown.ordinal() == currentDevAttestationState) {
				LogUtil.debug(TAG, "Display message to user as the attestation result is unknown");
				AlertDialog.Builder builder = new AlertDialog.Builder(mCurrentContext);
				builder.setMessage(mCurrentContext.getString(R.string.device_attestation_unknown_message)).setCancelable(false);

				// OK restarts attestation, but this path never calls createKnoxContainer.
				DialogInterface.OnClickListener sampleDialogListener = (dialog, id) -> {
					AttestationUtil.startAttestation();
					dialog.dismiss();
				};
				builder.setPositiveButton(mCurrentContext.getString(android.R.string.ok), sampleDialogListener);

				AlertDialog alert = builder.create();
				showAlert(alert, mCurrentContext);
			} else {
				LogUtil.debug(TAG, "Display message to user as device attestation failed");
				AlertDialog.Builder builder = new AlertDialog.Builder(mCurrentContext);
				builder.setMessage(mCurrentContext.getString(R.string.device_attestation_failed_message)).setCancelable(false);

				DialogInterface.OnClickListener sampleDialogListener = (dialog, id) -> {
					dialog.dismiss();
				};
				builder.setPositiveButton(mCurrentContext.getString(android.R.string.ok), sampleDialogListener);

				AlertDialog alert = builder.create();
				showAlert(alert, mCurrentContext);
			}

			if (isCreateContainerAllowed) {
				SamsungAgentManager.getInstance().createKnoxContainer();
			}
		}	
	};

	private void createContainer(Context context){
		LogUtil.debug(TAG,"createContainer begin");
		// With the attestation policy off, the container is created immediately.
		if (AttestationUtil.isAttestationCheckRequired()) {
			LogUtil.debug(TAG, "Attestation check required policy is set");

			showProgressDialog(context, context.getString(R.string.device_attestation_checking));
			// A fresh handler, monitor and flag on each call keep one run's state from leaking
			// into the next.
			mHandler = new Handler();
			mWaitObj = new Object();
			mAttestationResultWritten = false;
			ThreadModule.getInstance().enqueueTask(new Runnable() {
				@Override
				@RunOnBackgroundThread
				public void run() {
					// The old result is removed before the listener is registered and attestation
					// starts, so a stale value cannot count as the new result; the listener is
					// removed only after the wait ends.
					TelravioPreferenceUtils.remove("ATTESTATION_RESULT");
					TelravioPreferenceUtils.registerOnSharedPreferenceChangeListener(mAttestaionResultListener);
					AttestationUtil.startAttestation();
					waitForAttestationResult();
					TelravioPreferenceUtils.unregisterOnSharedPreferenceChangeListener(mAttestaionResultListener);
					mHandler.post(mAttestationCheckAndCreateContainerRunnable);
				}
			});
		} else {
			SamsungAgentManager.getInstance().createKnoxContainer();
		}
	}

	/**
	 * Each call replaces mProgressDialog, so dismissProgressDialog closes only the most recent
	 * one; the user cannot dismiss it by touch or back.
	 */
	private void showProgressDialog(Context context,String msg){
		LogUtil.debug(TAG,"showProgressDialog for create container-Begin");
		mProgressDialog=new ProgressDialog(context);
		LogUtil.debug(TAG,"mDialog != null");
		mProgressDialog.setIndeterminate(true);
		//Disable the outside touch to dismiss the dialog
		mProgressDialog.setCanceledOnTouchOutside(false);
		//Add this cancelable to prevent user to cancel dialog by tapping the back button
		mProgressDialog.setCancelable(false);
		mProgressDialog.setMessage(msg);
		showAlert(mProgressDialog,context);
		LogUtil.debug(TAG,"showProgressDialog-End");

	}

	private void dismissProgressDialog(){
		LogUtil.debug(TAG,"dismissProgressDialog-Begin");
		if(mProgressDialog!=null){
			try{
				LogUtil.debug(TAG,"mDialog.dismiss()");
				mProgressDialog.dismiss();
			}catch(Exception ex) {
				// An exception from dismissal is only logged, so the broadcast and attestation
				// callbacks continue.
				LogUtil.warning(TAG,ex.getMessage());
			}
		}
		LogUtil.debug(TAG,"dismissProgressDialog-End");
	}

	private BroadcastReceiver mLicenseActivationReceiver=new BroadcastReceiver(){

		@Override
 		public void onReceive(Context context, Intent intent) {
			// Both actions close the progress dialog first. The KLMS handler decides itself
			// whether to unregister, because on success the ELM broadcast is still to come; the
			// ELM result always ends the flow and unregisters.
			if(intent!=null && intent.getAction()!=null){
				if(intent.getAction().equals(KLMSUtil.ACTION_KLMS_ACTIVATION))
				{
					LogUtil.debug(TAG,"klms activation call back");
					dismissProgressDialog();
					handleKLMSActivation(intent,mCurrentContext);
				}
				else if(intent.getAction().equals(KLMSUtil.ACTION_ELM_KNOX_ACTIVATION)){
					LogUtil.debug(TAG,"knox elm activation call back");
					dismissProgressDialog();
					LocalBroadcastManager.getInstance(mCurrentContext).unregisterReceiver(mLicenseActivationReceiver);
					handleELMKnoxActivation(intent,mCurrentContext);
				}
			}
		}
	};

	private void handleKLMSActivation(Intent intent,Context context){
		LogUtil.debug(TAG,"handleKLMSActivation-Begin");
		// A non-empty message means failure regardless of the code: the receiver is dropped, then
		// a rebranded release unenrolls in the background, a network error offers retry, and
		// anything else gets a plain error dialog. With no message, code 0 (the default is -1 when
		// absent) shows the ELM progress dialog and keeps waiting.
		String errormsg=intent.getStringExtra(KLMS_ERRORMSG);
		boolean isNetwrokError = intent.getBooleanExtra(KLMSUtil.KLMS_NETWORKERROR,false);
		if(errormsg!=null && !errormsg.isEmpty() ){
			LogUtil.debug(TAG,"handleKLMSActivation errorMessage: "+errormsg );
			LocalBroadcastManager.getInstance(mCurrentContext).unregisterReceiver(mLicenseActivationReceiver);
			if (ReleaseManager.isSamsungRebrandedRelease()) {
				ThreadModule.getInstance().enqueueTask(new Runnable() {
					@Override
					@RunOnBackgroundThread
					public void run() {
						try {
							LogUtil.info(TAG, "Samsung Brand KLMS license failed, un-enrolling the user");
							UnenrollUtil.unenroll(true, 3);
						} catch (Exception ex) {
							LogUtil.error(TAG, "KLM License UnEnrolled Failed " + ex);
						}
					}
				});
			}
			else if(isNetwrokError){
				LogUtil.debug(TAG,"handleKLMSActivation-netowrk error");
				//display network error UI with retry or cancel button
				displayNetworkErrorDialog(errormsg,context);
			}
			else{
				displayErrorDialog(errormsg,context);
			}
		}//end if(errormsg!=null && !errormsg.isEmpty() )
		else{
			int errorcode=intent.getIntExtra(KLMS_ERRORCODE,-1);
			if(errorcode==0){
				LogUtil.debug(TAG,"handleKLMSActivation-display elm knox activation");
				//display elm message to user
				showProgressDialog(mCurrentContext,mCurrentContext.getString(R.string.elm_activation_progress_msg));
			}
		}
		LogUtil.debug(TAG,"handleKLMSActivation-end");
	}

	private void handleELMKnoxActivation(Intent intent,Context context){
		LogUtil.debug(TAG,"handleELMKnoxActivation-begin");
		int errorcode=intent.getIntExtra(ELM_ERRORCODE,-1);
		String errormsg=intent.getStringExtra(ELM_ERRORMSG);
		// Code 0 completes the command saved in mCurrentCommand; the listed codes offer a retry of
		// only the ELM step; 601 is logged and ignored; any other code, including -1 for a missing
		// extra, shows the message.
		if(errorcode==0){
			if(mCurrentCommand==ENABLE_KNOX_ACTION){
				//display dialog to enable knox mode in the UI thread			
 				displaySucessDialog(context.getString(R.string.emable_samsung_knox_mode_success),context);
			}//end if(mCurrentCommand==ENABLE_KNOX_ACTION)			
			else if(mCurrentCommand==CREATE_CONTAINER_ACTION){
 				createContainer(context);
			}//end else if(mCurrentCommand==CREATE_CONTAINER_ACTION)
		}
		// error codes for which the ELM activation can be retried
		else if (errorcode==102 ||
				errorcode==301 ||
				errorcode==401 ||
				errorcode==502 ||
				errorcode==501 ){
			displayNetworkELMErrorDialog(errormsg,context);
		}
		else if(errorcode==601){
			LogUtil.debug(TAG,"User cancelled license, do nothing");
		}
		else{
 			displayErrorDialog(errormsg,context);
		}
		LogUtil.debug(TAG,"handleELMKnoxActivation-end");
	}

	private void displaySucessDialog(String message,Context context){
		final AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setMessage(message).setCancelable(false);
		DialogInterface.OnClickListener sampleDialogListener = (dialog, id) -> {
			dialog.dismiss();
		};
		builder.setPositiveButton(context.getString(android.R.string.ok),sampleDialogListener);
		AlertDialog alert = builder.create();
		showAlert(alert,context);
		
	}

	private void displayNetworkErrorDialog(String errorMessage, Context context){
		AlertDialog.Builder builder;
 		builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.defaulterrormessagetitle);
		builder.setMessage(errorMessage).setCancelable(false);
 		builder.setPositiveButton(R.string.klms_activation_retry_option,(dialog,which)-> {
			dialog.dismiss();
			// enableKnoxMode overwrites mCurrentCommand with ENABLE_KNOX_ACTION, so the value is
			// saved and restored; a retry started during container creation therefore still
			// creates the container after ELM succeeds.
			int command = mCurrentCommand;
			enableKnoxMode(context);
			mCurrentCommand = command;
		}
		);
		builder.setNegativeButton(context.getString(android.R.string.cancel),(dialog, id)->{
			dialog.dismiss();
		});

		AlertDialog alert=builder.create();
		showAlert(alert,context);
	}

	private void displayNetworkELMErrorDialog(String errorMessage, Context context){
		AlertDialog.Builder builder;
		builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.defaulterrormessagetitle);
		builder.setMessage(errorMessage).setCancelable(false);

		builder.setPositiveButton(R.string.klms_activation_retry_option, (dialog,which)-> {
			dialog.dismiss();

			// Retry repeats only the ELM step: the receiver is registered for the ELM action alone
			// and the ELM service action is started.
			showProgressDialog(mCurrentContext, mCurrentContext.getString(R.string.elm_activation_progress_msg));

			IntentFilter f = new IntentFilter(KLMSUtil.ACTION_ELM_KNOX_ACTIVATION);
			//register  for knox elm activation
			LogUtil.debug(TAG, "register  mLicenseActivationReceiver");
			LocalBroadcastManager.getInstance(mCurrentContext).registerReceiver(mLicenseActivationReceiver, f);
			KLMSUtil.startLicenseActivation("com.telravio.directcontrol.activate.elm.knoxlicense", context);
		}
		);
		builder.setNegativeButton(context.getString(android.R.string.cancel),(dialog, id)->{
			dialog.dismiss();
		});


		AlertDialog alert=builder.create();
 		showAlert(alert,context);
	}

	private void displayErrorDialog(String errorMessage, Context context){
		AlertDialog.Builder builder;
 		builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.Error);
		builder.setMessage(errorMessage).setCancelable(false);
		DialogInterface.OnClickListener sampleDialogListener = (dialog, which) -> {
			dialog.dismiss();
		};
		builder.setPositiveButton(context.getString(android.R.string.ok),sampleDialogListener);

		AlertDialog alert=builder.create();
		showAlert(alert,context);

	}

	private void showAlert(AlertDialog alert, Context context){
		// A finishing Activity gets no dialog; a context that is not an Activity makes this cast
		// throw ClassCastException.
		boolean isActivityFinish=((Activity)context).isFinishing();
		LogUtil.debug(TAG,"isActivityFinish: "+ isActivityFinish);
		if(!isActivityFinish)
			alert.show();
	}

	/**
	 * Method to check if KnoxMode is activated or not
	 * @return true if activated
	 */
	public synchronized static boolean isKLMSModeActivated(){
		// Recovery applies when Knox was activated before and the Knox API level is 27 or 28.
		// Example: stored flag false, earlier flag true, level 28, probe succeeds, so true is
		// stored and returned; if the probe fails, false is stored (clearing the checksum) and
		// returned. With neither condition, the stored flag is returned unchecked.
		boolean isKnoxModeActivated= TelravioPreferenceUtils.getBoolean("PREF_KNOX_MODE_ACTIVATED", false);
		boolean wasKnoxModeActivatedBefore=TelravioPreferenceUtils.getBoolean("WAS__KNOX_MODE_ACTIVATED_BEFORE",false);
		boolean doINeedToRecover=(wasKnoxModeActivatedBefore && (KnoxVersionUtil.getApiLevel()==28 || KnoxVersionUtil.getApiLevel()==27));
		LogUtil.info(TAG,"doINeedToRecover: "+ doINeedToRecover);
		if(isKnoxModeActivated || doINeedToRecover) {
			boolean isKLMSPermPresent=isKLMSPermAvailable();
			if(isKLMSPermPresent){
			if(!isKnoxModeActivated){
				isKnoxModeActivated=true;
				markKLMSActivationState(true);
				LogUtil.info(TAG,"recovered changing isKnoxModeActivated value to "+isKnoxModeActivated);
			}}
			else{
				//revert isKnoxModeActivated flag if it is set
				isKnoxModeActivated=false;
				markKLMSActivationState(false);
			}

		}

		return isKnoxModeActivated;
	}

	private static boolean isKLMSPermAvailable(){
		// The audit log call's result is ignored; it serves as a probe, where a SecurityException
		// means the permission is missing. False also results when isKnox10OrPlus is false or the
		// manager is not an audit log manager.
		boolean isPermPresent=true;
		boolean isKnoxDev=KnoxVersionUtil.isKnox10OrPlus();
		if(!isKnoxDev){
			LogUtil.debug(TAG, "Not a knox device");
			isPermPresent=false;
		}
		else{
			try{
				AbstractKnoxPolicyManager knoxPolicyManager= SamsungAgentManager.getInstance().getKnoxManager().getAuditLogPolicyManager();
				if(knoxPolicyManager instanceof AbstractAuditLogPolicyManager){
					((AbstractAuditLogPolicyManager) knoxPolicyManager).getAuditLogService().isAuditLogEnabled();
					LogUtil.info(TAG,"isKLMSPermAvailable: worked");
				}
				else
					isPermPresent=false;
			}
			catch(SecurityException sec){
				LogUtil.warning(TAG, "isKLMSPermAvailable:"+sec);
				isPermPresent=false;
			}
		}
		return isPermPresent;
	}

	/**
	 * Method to save whether Knox mode is activated; the license checksum is cleared when deactivated
	 * @param value true for activation
	 */
	public static synchronized void markKLMSActivationState(boolean value ){
		TelravioPreferenceUtils.putBoolean("PREF_KNOX_MODE_ACTIVATED", value);
		 if(!value)
			 TelravioPreferenceUtils.remove("pref_klms_checksum");

	}


	/**
	 * Save the status of Knox license
	 * @param licenseStatus the license status to save
	 * @return result of saving the preference
	 */
	public static boolean setKLMSLicenseStatus(String licenseStatus) {
		return TelravioPreferenceUtils.putString("edm.intent.extra.knox_license.status", licenseStatus);
	}

	/***
	 * save the knox license Error code to preference
	 * @param errorCode the reported error code
 	 * @return result of saving the preference
	 */
	public static boolean setKLMSLicenseErrorCode(int errorCode){

		return TelravioPreferenceUtils.putInt("edm.intent.extra.knox_license.errorcode", errorCode);

	}

	/**
	 * Starts Knox License activation in service
	 *
	 */
	public static void startLicenseActivation(String action, Context context) {
		// The explicit component targets KnoxLicenseHandlingService, and the action string picks
		// the full KLMS flow or the ELM-only retry; the service is started through
		// startWakefulService.
		Intent intent = new Intent(action);
		intent.setComponent(new ComponentName(context, KnoxLicenseHandlingService.class));
		KnoxLicenseHandlingService.startWakefulService(context, intent);

	}

	/**
	 * Method will save is knox was activated before.
	 * @param value true for activation
	 */
	public static synchronized void markKnoxWasActivated(boolean value ){
		// Read by isKLMSModeActivated to allow recovery of the activated flag on API levels 27 and
		// 28.
		TelravioPreferenceUtils.putBoolean("WAS__KNOX_MODE_ACTIVATED_BEFORE", value);
	}
}
