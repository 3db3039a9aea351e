/*
 * Performs the login and registration step of enrollment and returns 0 on success or 1 on failure.
 * executeTask resets intermediate state and marks enrollment as processing. It then passes the
 * pre-registration document from workflow metadata to authenticate, which calls the SDK register
 * method while a listener posts progress messages. A JSON result is applied to push, work-profile
 * and preference settings and handed on through metadata. A null result means authenticate caught
 * an exception and left error strings in the fields, which are then published as metadata.
 */
package com.telravio.directcontrol.enrollment.flow;

import android.content.Context;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.TelravioAuthException;
import com.telravio.android.TelravioException;
import com.telravio.android.TelravioSDKFactory;
import com.telravio.android.RegisterStatusListener;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.retrofit.tools.retrofit.CertPinningRetryException;
import com.telravio.android.retrofit.tools.retrofit.CertVerificationException;
import com.telravio.android.utils.AfwUtils;
import com.telravio.android.workflow.task.AbstractTask;
import com.telravio.directcontrol.ADevice;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.Intermediate;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.afw.AfwManager;
import com.telravio.directcontrol.enrollment.EnrollUtils;
import com.telravio.directcontrol.pushnotification.PushNotificationUtil;
import com.telravio.directcontrol.utilities.AppUtils;

import java.io.IOException;
import java.net.UnknownHostException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONObject;

public class EnrollTask extends AbstractTask {
	private static final String TAG = "EnrollTask";
	public static final String META_LOGIN_AUTH = "meta_login_auth";
	public static final String META_LOGIN_RESULT = "meta_login_result";
	private Context mContext;
	private ADevice mDevice;
	private String mErrorType;
	private String mErrorMsgTitle;
	private String mErrorMsgBody;

	@Override
	public int executeTask() {
		// 0 on success, 1 on failure
		int nextStatus = 1;
		// The context, device and default title must be set before authenticate runs. Its listener
		// and catch blocks use mContext, and the SSL and pinning catches set only a body, so this
		// title stays in place for them.
		mContext = TelravioApplication.getAppInstance();
		Intermediate.removeAllIntermediateObject();
		mDevice = ADevice.getInstance(mContext);
		mErrorMsgTitle = mContext.getString(R.string.enrollment_failure);

		Intermediate.setIntermediateObject("STATUS", "PROCESSING");
		TelravioPreferenceUtils.putBoolean("PP_FORCEPIN", false);
		JSONObject result = authenticate(getMetaData(META_LOGIN_AUTH).toString());
		if (result != null) {
			//save push notification provider type and client api key
			String pushNotificationProvider = result.optString("PushNotificationProvider");
			String pushNotificationSenderId = result.optString("ClientApiKey");
			PushNotificationUtil.savePushInfo(pushNotificationProvider, pushNotificationSenderId);

			// optString gives an empty string when the key is absent, so a response without this
			// attribute takes the blank branch below.
			String afwGooglePlaySetupInfo = result.optString("AfwGooglePlaySetupInfo");
			if (AfwUtils.isInAfwMode(mContext)) {
				if (StringUtils.isBlank(afwGooglePlaySetupInfo)) {
					//This result is from old cloud service, the AfwGooglePlaySetupInfo is not giving in response, then we need to process the older attribute AfwLoginUsers
					LogUtil.info(TAG, "this is from cloud version < 17.7");
					String users = result.optString("AfwLoginUsers", "");
					AfwManager.getInstance().saveAfwGooglePlayGoogleAccountsForOldCloud(users);
				} else {
					//This result is from latest version cloud service which has updated the JSON attribute AfwLoginUsers with a new attribute AfwGooglePlaySetupInfo.
					LogUtil.info(TAG, "this is from cloud version >= 17.7");
					AfwManager.getInstance().saveAfwGooglePlaySetupInfo(afwGooglePlaySetupInfo);
				}

				AfwManager.getInstance().setupAFWWidgets(mContext);
			}

			// For device owner, wait 15 seconds before continuing.
			if(AfwUtils.isClientDeviceOwner(mContext)){
				try{
					// An interrupt ends the wait early; it is logged and enrollment carries on as
					// if the delay had finished.
					Thread.sleep(15*1000);
					LogUtil.info(TAG, "afw gcm delay time completed");
				}catch(InterruptedException e){
					LogUtil.error(TAG, "Failed to sleep", e);
				}
			}

			// Absent keys fall back to optInt's 0 and optBoolean's false, so a sparse response
			// writes 0 and false here rather than keeping earlier values.
			AppUtils.setAdminAppLockStatus(result.optInt("AdminAppLockedReason"));
			TelravioPreferenceUtils.putBoolean("pref_allow_rooted_device", result.optBoolean("AllowRootedDevice"));
			TelravioPreferenceUtils.putBoolean("DisableLocation", result.optBoolean("DisableLocation", false));
			// The whole result and its WelcomePageInfo object go to later tasks. optJSONObject
			// yields null when that object is missing, which WelcomeTask treats as nothing to
			// show.
			setMetaData(META_LOGIN_RESULT, result);
			setMetaData(WelcomeTask.META_WELCOME_INFO, result.optJSONObject("WelcomePageInfo"));
			nextStatus = 0;
		} else {
			LogUtil.debug(TAG, "Enroll failed, result is null");
			// These keys carry the error to the next task, which in EnrollmentFlow is an
			// EnrollFailedTask reached through status 1.
			setMetaData("meta_msg_type", mErrorType);
			setMetaData("meta_msg_title", mErrorMsgTitle);
			setMetaData("meta_msg_body", mErrorMsgBody);
		}
		return nextStatus;
	}

	/**
	 * Returns the server's registration JSON, or null when any of the listed exceptions is caught,
	 * in which case the error fields hold what to show.
	 */
	private JSONObject authenticate(String preRegistDoc) {
		JSONObject result = null;
		RegisterStatusListener listener = new RegisterStatusListener() {
			@Override
			public void notifyStarted() {

			}

			@Override
			public void notifyStatus(int status) {
				// Only statuses 5 and 3 change the progress text; any other status leaves the
				// current message as it is.
				switch (status) {
					case 5:
						EnrollUtils.updateEnrollmentMsg(mContext.getString(R.string.getting_user_certificate));
						break;
					case 3:
						EnrollUtils.updateEnrollmentMsg(mContext.getString(R.string.updating_rooted_status));
						break;
                }
            }

			@Override
			public void notifyCompleted() {
				EnrollUtils.updateEnrollmentMsg(mContext.getString(R.string.authenticated));
			}
		};

		try {
			EnrollUtils.updateEnrollmentMsg(mContext.getString(R.string.logging_in_));
			LogUtil.debug(TAG, "Clear up MDM cert");
			// The password-enforced flag and the device's MDM info are changed before register, so
			// they stay changed even when registration then fails.
			TelravioPreferenceUtils.putBoolean("PREF_PWD_ENFORCED", true);
			mDevice.resetMDMInfos();
			String username = mDevice.username;
			String password = mDevice.password;
			result = TelravioSDKFactory.getSDK(mContext).register(null, username, password, preRegistDoc,
					listener);
			// Reached only when register returns without throwing, so cloud URLs are not saved for
			// a failed login.
			mDevice.saveCloudURLs();
		} catch (TelravioAuthException ex) {
			LogUtil.error(TAG, "TelravioAuthException statusCode: " + ex.getStatusCode() + ", message: " + ex.getMessage(), ex);
			mErrorMsgTitle = getTelravioExceptionMsgTitle(ex.getStatusCode());
			mErrorMsgBody = getTelravioExceptionMsg(ex);
		} catch (TelravioException ex) {
			LogUtil.error(TAG, "TelravioException statusCode: " + ex.getStatusCode() + ", message: " + ex.getMessage(), ex);
			mErrorMsgTitle = getTelravioExceptionMsgTitle(ex.getStatusCode());
			mErrorMsgBody = getTelravioExceptionMsg(ex);
		} catch (SSLHandshakeException ex) {
			LogUtil.error(TAG, ex.getMessage());
			mErrorMsgBody = mContext.getString(R.string.notrustedcertificatefounderrormessage);
		} catch (CertPinningRetryException ex) {
			LogUtil.error(TAG, ex.getMessage());
			mErrorMsgBody = mContext.getString(R.string.server_error_pinning);
		} catch (CertVerificationException ex) {
			LogUtil.error(TAG, ex.getMessage());
			mErrorMsgBody = mContext.getString(R.string.server_error_pinning);
		} catch (UnknownHostException ex) {
			LogUtil.error(TAG, ex.getMessage());
			mErrorMsgTitle = mContext.getString(R.string.login_error_title);
			mErrorMsgBody = mContext.getString(R.string.login_error_content);
		} catch (IllegalArgumentException ex) {
			LogUtil.error(TAG, ex.getMessage());
			mErrorMsgTitle = mContext.getString(R.string.login_error_title);
			mErrorMsgBody = mContext.getString(R.string.login_error_content);
		} catch (IOException ex) {
			LogUtil.error(TAG, ex.getMessage());
			mErrorType = "NETWORK_ERROR";
			mErrorMsgTitle = mContext.getString(R.string.login_error_title);
			mErrorMsgBody = mContext.getString(R.string.login_error_content);
		}
		return result;
	}

	/**
	 * Maps a status code to the body text: 1 and 3 give the generic login error, 2 and 4 pass
	 * through the exception's message, and any other code, such as 7, gives the default error
	 * message.
	 */
	private String getTelravioExceptionMsg(TelravioException ex) {
		String errorMsg;
		int statusCode = ex.getStatusCode();
		switch (statusCode) {
			case 1:
			case 3:
				errorMsg = mContext.getString(R.string.login_error_content);
				break;
			case 2:
			case 4:
				errorMsg = ex.getMessage();
				break;
			default:
				errorMsg = mContext.getString(R.string.defaulterrormessage);
				break;
		}
		return errorMsg;
	}

	/**
	 * Picks the title: 1 and 3 give the login error title, 4 gives the enrollment-failure title,
	 * and 2, like every other code, gives the unable-to-log-in title.
	 */
	private String getTelravioExceptionMsgTitle(int statusCode) {
		String errorMsg;
		switch (statusCode) {
			case 1:
			case 3:
				errorMsg = mContext.getString(R.string.login_error_title);
				break;
			case 4:
				errorMsg = mContext.getString(R.string.enrollment_failure);
				break;
			case 2:
				errorMsg = mContext.getString(R.string.unable_to_log_in);
				break;
			default:
				errorMsg = mContext.getString(R.string.unable_to_log_in);
				break;
		}
		return errorMsg;
	}

}
