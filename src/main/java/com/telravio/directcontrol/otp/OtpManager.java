/*
 * Runs OTP account operations against the cloud service as tasks queued on ThreadModule, and
 * reports each one to the UI through local broadcasts. Every operation ends with a completion
 * broadcast carrying a success flag and a message; the message starts as a localized failure
 * string and may be replaced by the server's message. All except submitOtpCode also send a start
 * broadcast when their task begins. Where an operation changes accounts, the shared
 * OtpAccountManager is updated before the completion broadcast, so receivers see current data. The
 * two loading paths share the mOtpInProgress flag, so only one load is queued or running at a
 * time, while save, delete and submit calls are not gated.
 */
package com.telravio.directcontrol.otp;

import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.TelravioHttpException;
import com.telravio.android.rest.TelravioRestService;
import com.telravio.android.rest.RestServiceFactory;
import com.telravio.android.rest.data.OTPEnrollResult;
import com.telravio.android.rest.data.OtpSaveProfilerResult;
import com.telravio.android.rest.data.RestResult;
import com.telravio.android.rest.data.SubmitOTPResult;
import com.telravio.android.thread.RunOnBackgroundThread;
import com.telravio.android.thread.ThreadModule;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.R;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Wrap the API to get or change OTP Account on
 * cloud service. Those API may take some time
 * so this class should run on background thread
 *
 */
public final class OtpManager {
	/**
	 * Each LOADING, ADDING, UPDATING or DELETING action is sent when a background task starts, and
	 * its paired LOADED, ADDED, UPDATED or DELETED action is sent when that task finishes.
	 */
	public static final String ACTION_OTP_ACCOUNT_LOADED = "com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_LOADED";
	public static final String ACTION_OTP_ACCOUNT_LOADING = "com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_LOADING";
	public static final String ACTION_OTP_ACCOUNT_ADDED = "com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_ADDED";
	public static final String ACTION_OTP_ACCOUNT_ADDING = "com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_ADDING";

	public static final String ACTION_OTP_ACCOUNT_UPDATED = "com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_UPDATED";
	public static final String ACTION_OTP_ACCOUNT_UPDATING = "com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_UPDATING";
	public static final String ACTION_OTP_ACCOUNT_DELETED = "com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_DELETED";
	public static final String ACTION_OTP_ACCOUNT_DELETING = "com.telravio.directcontrol.action.ACTION_APP_OTP_ACCOUNT_DELETING";
	public static final String ACTION_OTP_CODE_IS_SUBMITTED = "com.telravio.directcontrol.action.ACTION_APP_OTP_CODE_IS_SUBMITTED";

	/**
	 * These four strings are intent extra keys, not actions. Completion intents hold the boolean
	 * result under ACTION_OTP_RESULT_SUCCESS and the text under ACTION_OTP_RESULT_MESSAGE. Only
	 * loads add the caller's showToast flag, and only add or update completions add a challenge
	 * id.
	 */
	public static final String ACTION_OPT_RESULT_SHOW_TOAST = "opt_code_submit_result_show_toast";
	public static final String ACTION_OTP_RESULT_MESSAGE = "otp_code_submit_result_message";
	public static final String ACTION_OTP_RESULT_SUCCESS = "otp_code_submit_result_success";
	public static final String ACTION_OTP_RESULT_CHALLENGE_ID = "otp_code_submit_result_challenge_id";

	public static final String ACTION_OATH_OTP_SUBMITTING = "com.telravio.directcontrol.action.ACTION_OATH_OTP_SUBMITTING";
	public static final String ACTION_OATH_OTP_SUBMITTED = "com.telravio.directcontrol.action.ACTION_OATH_OTP_SUBMITTED";

	/**
	 * Created on the first getInstance call. The constructor reads the application instance and
	 * its OtpAccountManager at that moment, so the application must already exist.
	 */
	private static OtpManager mInstance;
	private TelravioApplication mTelravioApplication;
	private OtpAccountManager mOtpAccountManager;
	
	/**
	 * Read and written only through the synchronized accessors. It is true from the moment a load
	 * request is accepted until its task finishes, so it also covers the time the task waits in
	 * the queue.
	 */
	private boolean mOtpInProgress;
	
	private static final String TAG = "OtpManager";

	private OtpManager() {
		mTelravioApplication = TelravioApplication.getAppInstance();
		mOtpAccountManager = mTelravioApplication.getOtpAccountManager();
	}
	
	public static OtpManager getInstance() {
		if(mInstance == null) {
			mInstance = new OtpManager(); 
		}
		
		return mInstance;
	}

	public synchronized boolean isOtpInProgress() {
		return mOtpInProgress;
	}

	private synchronized void setOtpInProgress(boolean otpInProgress) {
		this.mOtpInProgress = otpInProgress;
	}

	/**
	 * Get the OTP account list from the cloud server
	 */
	public void getProfileListForDevice() {
		// With no argument, the completion broadcast asks receivers to show a toast.
		getProfileListForDevice(true);
	}

	public void getProfileListForDevice(final boolean showToast) {
		// The check and the set are made together while holding this instance's lock. The flag is
		// cleared only by the background task below, so a second load request made while one is
		// queued or running is dropped and sends no broadcasts.
		synchronized (this) {
			if (isOtpInProgress()) {
				return;
			} else {
				setOtpInProgress(true);
			}
		}
		ThreadModule.getInstance().enqueueTask(new Runnable() {
			@RunOnBackgroundThread
			@Override
			public void run() {
				notifyUI(new Intent(ACTION_OTP_ACCOUNT_LOADING));
				boolean success = false;
				// This failure text stays in the extras even when success ends up true, so
				// receivers must check the success extra before showing the message.
				String errorMsg = mTelravioApplication.getString(R.string.otp_account_loading_failed);
				try {
					OTPEnrollResult result = OTPUtil.getProfileListForDevice(mTelravioApplication);
					// A null result, a false success flag or a missing account array all leave
					// success false. Only a non-blank server message replaces the default text.
					if (result != null) {
						if (result.success && result.otpAccounts != null) {
							List<OtpAccount> otpAccountList = new ArrayList<OtpAccount>();
							//Convert the cloud otpaccount data to otp account
							for (int i = 0; i < result.otpAccounts.length(); i++) {
								// Each entry is parsed in its own try block, so a malformed entry
								// is logged and skipped. For example, with 3 entries and one bad,
								// 2 accounts are synced, yet the debug line below still logs 3.
								try {
									otpAccountList.add(new OtpAccount(result.otpAccounts.getJSONObject(i)));
								} catch (JSONException e) {
									LogUtil.error(TAG, e);
								}
							}
							//Sync the local otp account data with server data (an empty list
							//leaves the accounts as they are and marks the manager initialised)
							mOtpAccountManager.syncWithCloud(otpAccountList);
							success = true;
							LogUtil.debug(TAG, "successfully got the otp accounts: " + result.otpAccounts.length());
						} else if (StringUtils.isNotBlank(result.message)) {
							errorMsg = result.message;
						}
					}
				} catch (TelravioHttpException e) {
					LogUtil.error(TAG, e);
				} catch (IOException e) {
					LogUtil.error(TAG, e);
				} catch (JSONException e) {
					LogUtil.error(TAG, e);
				}
				
				// The flag is cleared before LOADED is sent, so a receiver that reacts by
				// requesting another load is not dropped. The catches above do not rethrow, so
				// checked exceptions also reach this line.
				setOtpInProgress(false);
				Intent intent = new Intent(ACTION_OTP_ACCOUNT_LOADED);
				intent.putExtra(ACTION_OTP_RESULT_SUCCESS, success);
				intent.putExtra(ACTION_OTP_RESULT_MESSAGE, errorMsg);
				intent.putExtra(ACTION_OPT_RESULT_SHOW_TOAST, showToast);
				notifyUI(intent);
			}
		});
	}
	
	/**
	 * LocalBroadcastManager delivers only to receivers registered in this app's process.
	 */
	private void notifyUI(Intent intent) {
		LocalBroadcastManager.getInstance(mTelravioApplication).sendBroadcast(intent);
	}

	public void initializeOtpAccountFromDbAndCloud() {
		initializeOtpAccountFromDbAndCloud(true);
	}

	public void initializeOtpAccountFromDbAndCloud(final boolean showToast) {
		synchronized (this) {
			if (isOtpInProgress()) {
				return;
			} else {
				setOtpInProgress(true);
			}
		}
		ThreadModule.getInstance().enqueueTask(new Runnable() {
			@RunOnBackgroundThread
			@Override
			public void run() {
				notifyUI(new Intent(ACTION_OTP_ACCOUNT_LOADING));

				// Accounts are read from the database before the cloud call, so they are in the
				// manager even when the request below fails.
				mOtpAccountManager.initializeAccountsFromDb();

				boolean success = false;
				String errorMsg = mTelravioApplication.getString(R.string.otp_account_loading_failed);
				try {
					OTPEnrollResult result = OTPUtil.getProfileListForDevice(mTelravioApplication);
					if (result != null) {
						if (result.success && result.otpAccounts != null) {
							List<OtpAccount> otpAccountList = new ArrayList<OtpAccount>();
							//Convert the cloud otpaccount data to otp account
							for (int i = 0; i < result.otpAccounts.length(); i++) {
								try {
									otpAccountList.add(new OtpAccount(result.otpAccounts.getJSONObject(i)));
								} catch (JSONException e) {
									LogUtil.error(TAG, e);
								}
							}
							//Sync the local otp account data with server data
							if (otpAccountList.size() > 0) {
								mOtpAccountManager.syncWithCloud(otpAccountList);
							}
							success = true;
							LogUtil.debug(TAG, "successfully got the otp accounts: " + result.otpAccounts.length());
						} else if (StringUtils.isNotBlank(result.message)) {
							errorMsg = result.message;
						}
					}
				} catch (TelravioHttpException e) {
					LogUtil.error(TAG, e);
				} catch (IOException e) {
					LogUtil.error(TAG, e);
				} catch (JSONException e) {
					LogUtil.error(TAG, e);
				}

				setOtpInProgress(false);
				Intent intent = new Intent(ACTION_OTP_ACCOUNT_LOADED);
				intent.putExtra(ACTION_OTP_RESULT_SUCCESS, success);
				intent.putExtra(ACTION_OTP_RESULT_MESSAGE, errorMsg);
				intent.putExtra(ACTION_OPT_RESULT_SHOW_TOAST, showToast);
				notifyUI(intent);
			}
		});
	}
	
	/**
	 * Save one OTP account to server
	 * @param challengeId if this is not empty, we should ask API server
	 * for the OTP authorization using this challengeId first. This happen
	 * when API server return challenge ID to client. 
	 * @param account the OTP account to be saved
	 */
	public void saveProfile(final String challengeId, final OtpAccount account) {
		// A null account returns before anything is queued, so no ADDING, ADDED, UPDATING or
		// UPDATED broadcast is sent.
		if(account == null) {
			LogUtil.error(TAG, "The otpaccount to be saved is empty");
			return;
		}

		ThreadModule.getInstance().enqueueTask(mTelravioApplication,new Runnable() {
			@RunOnBackgroundThread
			@Override
			public void run() {
				// A non-blank uuid marks an existing account. This is decided before the uuid may
				// be set below, so the choice between UPDATED and ADDED follows the account as it
				// was passed in.
				boolean isUpdate = StringUtils.isNotBlank(account.getUuid());
				String errorMsg = null;
				//If this is updating account, change the action to ACTION_OTP_ACCOUNT_UPDATING
				//If this is adding account, change the action to ACTION_OTP_ACCOUNT_ADDING
				if (isUpdate) {
					errorMsg = mTelravioApplication.getString(R.string.otp_account_dialog_updating_failed);
					notifyUI(new Intent(ACTION_OTP_ACCOUNT_UPDATING));
				} else {
					errorMsg = mTelravioApplication.getString(R.string.otp_account_dialog_adding_failed);
					notifyUI(new Intent(ACTION_OTP_ACCOUNT_ADDING));
				}

				String challengeIdReturned = null;
				boolean success = false;
				try {
					// When the CMA value is 1, the server is not called. The account gets a fixed
					// uuid, is added locally through addThirdPartyAccount and is reported as a
					// success.
					if(account.getOtpAccountCma() ==1){
						LogUtil.debug(TAG,"The OATH OTP wanted to add is belong to current user, don't save it.");
						account.setUuid("Fake_oath_otp_uuid_from_UP_QR");
						mOtpAccountManager.addThirdPartyAccount(account);
						success = true;
					}
					else{
						OtpSaveProfilerResult result = OTPUtil.saveProfile(mTelravioApplication,challengeId, account);
						if(result != null && result.success){
							mOtpAccountManager.verifyAddAccount(account, result.result);
							success = true;
						} else {
							// A challenge id returned on failure is sent under
							// ACTION_OTP_RESULT_CHALLENGE_ID. saveProfile takes that same value as
							// its first argument.
							if(result != null && StringUtils.isNoneBlank(result.mChallengeId)){
								challengeIdReturned = result.mChallengeId;
							}
						}	

						// A non-blank server message replaces the default text even when the save
						// succeeded.
						if(result != null && StringUtils.isNotBlank(result.message)){
							errorMsg = result.message;
						}						
					LogUtil.info(TAG, "success: " + success + " challengeId: " + challengeIdReturned + " errorMsg: "+ errorMsg);	
				}
				} catch (JSONException e) {
					LogUtil.error(TAG, e);
				} catch (OtpException e) {
					LogUtil.error(TAG, e);
				} catch (TelravioHttpException e) {
					LogUtil.error(TAG, e);
				} catch (IOException e) {
					LogUtil.error(TAG, e);
				}
				
				// The challenge id extra is null when the server returned none and on the CMA
				// path.
				Intent intent = new Intent();
				if (isUpdate) {
					intent.setAction(ACTION_OTP_ACCOUNT_UPDATED);
				} else {
					intent.setAction(ACTION_OTP_ACCOUNT_ADDED);
				}
				intent.putExtra(ACTION_OTP_RESULT_SUCCESS, success);
				intent.putExtra(ACTION_OTP_RESULT_MESSAGE, errorMsg);
				intent.putExtra(ACTION_OTP_RESULT_CHALLENGE_ID, challengeIdReturned);
				notifyUI(intent);
			}
		});
	}
	
	/**
	 * Delete the OTP account
	 * 
	 * @param account
	 *            the OTP account to be deleted
	 */
	public void deleteProfiles(final OtpAccount account) {
		ThreadModule.getInstance().enqueueTask(mTelravioApplication, new Runnable() {
			@RunOnBackgroundThread
			@Override
			public void run() {
				notifyUI(new Intent(ACTION_OTP_ACCOUNT_DELETING));

				boolean success = false;
				
				// by default, we regard the deleting is failed.
				String errorMsg = mTelravioApplication.getString(R.string.otp_account_dialog_deleting_failed);
				try {
					JSONObject result = OTPUtil.deleteProfiles(mTelravioApplication, account);
					// getBoolean throws JSONException when "success" is missing or not a boolean.
					// That exception is caught below and the default failure text is sent. The
					// server's error text is read from the capitalised "Message" key.
					if(result != null && result.getBoolean("success")){
						// The account is removed locally only after the server confirms the
						// delete.
						mOtpAccountManager.removeAccount(account);
						success = true;
					}else if(result != null && !result.isNull("Message")){
						errorMsg = result.getString("Message");
					}
				} catch (JSONException e) {
					LogUtil.error(TAG, e);
				} catch (TelravioHttpException e) {
					LogUtil.error(TAG, e);
				} catch (IOException e) {
					LogUtil.error(TAG, e);
				} catch (OtpException e) {
					LogUtil.error(TAG, e);
				}
				
				Intent intent = new Intent(ACTION_OTP_ACCOUNT_DELETED);
				intent.putExtra(ACTION_OTP_RESULT_SUCCESS, success);
				intent.putExtra(ACTION_OTP_RESULT_MESSAGE, errorMsg);
				notifyUI(intent);
			}
		});
	}
	
	/**
	 * Send the OTP code to the server if it is valid
	 * @param account the OTP account that is submitted
	 * @param okClicked OTP code is valid
	 * @param otpCode the OTP code to be submitted
	 */
	public void submitOtpCode(final OtpAccount account,
			final boolean okClicked, final String otpCode) {
		// No start broadcast is sent here, and the completion is sent straight through
		// LocalBroadcastManager, which is what notifyUI does.
		ThreadModule.getInstance().enqueueTask(mTelravioApplication, new Runnable() {

			@RunOnBackgroundThread
			@Override
			public void run() {
				boolean success = false;
				String errorMessage = mTelravioApplication.getString(R.string.otp_code_submit_failed);
				
				try {
					SubmitOTPResult result = OTPUtil.submitOtpCode(mTelravioApplication,account, okClicked, otpCode);
					if (result != null) {
						if(result.success){
							success = true;
						}else{
							/*If the submit error code is 2 , we should
							*request the OTP account list again, this would
							*remove the missing OTPAccount from client
							*/
							if(result.submitErrorCode == 2){
								LogUtil.error(TAG, "reenrollment required");
								getProfileListForDevice();
							}
							
							if(StringUtils.isNotBlank(result.message)){
								errorMessage = result.message;
							}
						}
					}
				} catch (TelravioHttpException e) {
					LogUtil.error(TAG, "failed to submit otp code",e);
				} catch (JSONException e) {
					LogUtil.error(TAG, "failed to submit otp code",e);
				} catch (IOException e) {
					LogUtil.error(TAG, "failed to submit otp code",e);
				} 

				Intent intent = new Intent(ACTION_OTP_CODE_IS_SUBMITTED);
				intent.putExtra(ACTION_OTP_RESULT_SUCCESS, success);
				intent.putExtra(ACTION_OTP_RESULT_MESSAGE, errorMessage);
				
				LocalBroadcastManager.getInstance(mTelravioApplication).sendBroadcast(intent);
			}
		});
	}

	/**
	 * OTPUtil builds a URL from the account, and a plain HTTP GET is sent to it. A null URL skips
	 * the request and reports failure with the default message.
	 */
	public void submitOathOtpCode(final OtpAccount account){
		ThreadModule.getInstance().enqueueTask(mTelravioApplication,new Runnable() {
			@RunOnBackgroundThread
			@Override
			public void run() {
				notifyUI(new Intent(ACTION_OATH_OTP_SUBMITTING));

				boolean success = false;
				String errorMessage = mTelravioApplication.getString(R.string.otp_code_submit_failed);
				try {
					String submitUrl = OTPUtil.getSubmitOtpUrl(account);
					if(submitUrl!=null)
					{
						TelravioRestService restService = RestServiceFactory.createRestService(mTelravioApplication);
						RestResult ret = restService.httpGetWithUrl(submitUrl);
						// The server's success flag is used as is, and a non-blank message
						// replaces the default even on success.
						success = ret.success;
						if (StringUtils.isNoneBlank(ret.message)) {
							errorMessage = ret.message;
						}
					}
				} catch (TelravioHttpException e) {
					LogUtil.error(TAG, "onSubmitCode",e);
				} catch (JSONException e) {
					LogUtil.error(TAG, "onSubmitCode",e);
				} catch (IOException e) {
					LogUtil.error(TAG, "onSubmitCode",e);
				}

				Intent intent = new Intent(ACTION_OATH_OTP_SUBMITTED)
						.putExtra(ACTION_OTP_RESULT_SUCCESS, success)
						.putExtra(ACTION_OTP_RESULT_MESSAGE, errorMessage);

				notifyUI(intent);
			}
		});

	}

}
