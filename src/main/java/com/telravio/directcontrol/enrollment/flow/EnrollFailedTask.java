/*
 * Rolls back a failed enrollment as a workflow step. It reads the message type, title and body
 * from workflow metadata and publishes them as intermediate objects. unenroll then clears the
 * stored STATUS and picks a fallback body from the device-admin state. It notifies UMC, resets
 * policies, announces unenrollment to the cloud, unregisters from the SDK, resets data and
 * broadcasts an unenrollment update. Failures of the announce and unregister calls are only
 * logged, so later steps still run and executeTask always returns 0.
 */
package com.telravio.directcontrol.enrollment.flow;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.res.Resources;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.TelravioAuthException;
import com.telravio.android.TelravioException;
import com.telravio.android.TelravioHttpException;
import com.telravio.android.TelravioSDKFactory;
import com.telravio.android.NotRegisteredException;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.rest.TelravioRestService;
import com.telravio.android.rest.RestServiceFactory;
import com.telravio.android.workflow.task.AbstractTask;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.Clean;
import com.telravio.directcontrol.DAReceiver;
import com.telravio.directcontrol.Intermediate;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.base.dagger2.BaseComponentHolder;
import com.telravio.directcontrol.enrollment.EnrollUtils;
import com.telravio.directcontrol.umc.UMCUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.lang3.StringUtils;

public class EnrollFailedTask extends AbstractTask {
	public static final String META_MSG_TYPE = "meta_msg_type";
	public static final String META_MSG_TITLE = "meta_msg_title";
	public static final String META_MSG_BODY = "meta_msg_body";
	private static final String TAG = "EnrollFailedTask";
	private TelravioRestService mRestService;
	private Context mContext;
	private String mErrorType;
	private String mErrorMsgTitle;
	private String mErrorMsgBody;
	
	@Override
	public int executeTask() {
		mContext = TelravioApplication.getAppInstance();
		mErrorType = getStringMetaData(META_MSG_TYPE, null);
		// The title falls back to the enrollment_failure string; type and body default to null and
		// are published only when present.
		mErrorMsgTitle = getStringMetaData(META_MSG_TITLE, mContext.getString(R.string.enrollment_failure));
		mErrorMsgBody = getStringMetaData(META_MSG_BODY, null);
		
		Intermediate.setIntermediateObject("ESERRORMESSAGETITLE", mErrorMsgTitle);
		if (mErrorMsgBody != null) {
			Intermediate.setIntermediateObject("ESERRORMESSAGE", mErrorMsgBody);
		}
		if (mErrorType != null) {
			Intermediate.setIntermediateObject("ENROLLMENT_ERROR_TYPE", mErrorType);
		}
		// STATUS is set to PROCESSING and a resetting message is broadcast before the rollback
		// starts, so listeners see progress first.
		Intermediate.setIntermediateObject("STATUS", "PROCESSING");
		EnrollUtils.updateEnrollmentMsg(mContext.getString(R.string.resetting_to_original_settings));
		mRestService = RestServiceFactory.createRestService(mContext);
		// The rest service must exist before unenroll runs, since announceUnenroll uses
		// mRestService.
		unenroll();
		return 0;
	}
	
	/*
	 * Resets the device and unregisters it after a failed enrollment
	 */
	private void unenroll() {
		LogUtil.debug(TAG, "unenrollment request");
		// The stored STATUS preference is cleared only when non-empty; a missing value reads as
		// the empty string.
		String status = TelravioPreferenceUtils.getString("STATUS", "");
		LogUtil.debug(TAG, "status: " + status);
		if(!StringUtils.equals(status, "")){
			TelravioPreferenceUtils.putString("STATUS", "");
		}		
		Intermediate.setIntermediateObject("STATUS",
				"PROCESSING");
		Intermediate.setIntermediateObject("ESMESSAGE", mContext.getString(R.string.resetting_to_original_settings));			
		// With no body from metadata, the body comes from the device-admin state of DAReceiver:
		// inactive gives no_da_right, active gives defaulterrormessage. This value is what UMC is
		// notified with below.
		if (this.mErrorMsgBody == null) {
			DevicePolicyManager thisDPM = (DevicePolicyManager) this.mContext
					.getSystemService(Context.DEVICE_POLICY_SERVICE);
			ComponentName thisMDA = new ComponentName(this.mContext,
					DAReceiver.class);
			boolean active = thisDPM.isAdminActive(thisMDA);
			LogUtil.debug(TAG, "Do we have the DA right: " + active);

			if (active == false) {
				this.mErrorMsgBody = this.mContext.getString(R.string.no_da_right);
			} else {
				this.mErrorMsgBody = this.mContext
						.getString(R.string.defaulterrormessage);
			}
		}

		//Notify UMC
		UMCUtils.notifyEnrolled(mContext, false, mErrorMsgBody);
		//Clear and reset policies to the original
		Clean.resetPolicies(mContext);
		//Inform the cloud
		announceUnenroll();
		//Unregister from the SDK
		try {
			// Each listed SDK exception is logged as a warning, so the data reset and broadcast
			// below still run.
			TelravioSDKFactory.getSDK(mContext).unregister();
			LogUtil.info(TAG, "sdk unregister");
		} catch (TelravioAuthException e) {
			LogUtil.warning(TAG, e.getMessage());
		} catch (NotRegisteredException e) {
			LogUtil.warning(TAG, e.getMessage());
		} catch (TelravioException e) {
			LogUtil.warning(TAG, e.getMessage());
		} catch (IOException e) {
			LogUtil.warning(TAG, e.getMessage());
		}
		
		Clean.resetDataAfterAnnounceUnenroll(mContext);
		// A null message broadcasts ACTION_UNENROLLMENT without replacing ESMESSAGE.
		EnrollUtils.updateUnenrollmentMsg(null);
	}
	
	private void announceUnenroll() {
		LogUtil.info(TAG, "Inform cloud the device is unenrolling");
		
		try {
			// The device is identified by the UDID from the base component's device profile, and
			// the server reply is logged as returned.
			String resultStr = mRestService.announceUnenroll(BaseComponentHolder.getBaseComponent().getDeviceProfile().getDeviceUDID());
			LogUtil.info(TAG, resultStr);
		} catch (IllegalArgumentException e) {
			LogUtil.warning(TAG, "announceUnenroll-failed", e);
		} catch (Resources.NotFoundException e) {
			LogUtil.warning(TAG, "announceUnenroll-failed", e);
		} catch (UnsupportedEncodingException e) {
			LogUtil.warning(TAG, "announceUnenroll-failed", e);
		} catch (IllegalStateException e) {
			LogUtil.warning(TAG, "announceUnenroll-failed", e);
		} catch (SSLHandshakeException e) {
			LogUtil.warning(TAG, "announceUnenroll-failed", e);
			// Only a TLS handshake failure replaces ESERRORMESSAGE, with the untrusted-certificate
			// text; this catch must sit ahead of IOException, its superclass.
			Intermediate.setIntermediateObject("ESERRORMESSAGE", mContext.getString(R.string.notrustedcertificatefounderrormessage));
		} catch (TelravioHttpException e) {
			LogUtil.warning(TAG, "announceUnenroll-failed", e);
		} catch (IOException e) {
			LogUtil.warning(TAG, "announceUnenroll-failed", e);
		}
	}
}
