/*
 * Sends the user's approve or deny answer to an MFA push request as a submitted OTP code, then
 * reports the outcome. handleMfaNotification packs the notification and the decision into Intent
 * extras and starts this wakeful service. doWakefulWork reads them back and skips submission when
 * the notification has expired; otherwise submitOtp computes and submits a code. The success flag
 * goes to NotificationController, and any failure text from getErrorMessage is shown as a toast.
 */
package com.telravio.directcontrol.mfanotification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.TelravioHttpException;
import com.telravio.android.JobIdConstants;
import com.telravio.android.rest.data.SubmitOTPResult;
import com.telravio.android.thread.RunOnUIThread;
import com.telravio.android.thread.ThreadModule;
import com.telravio.directcontrol.AbstractWakefulIntentService;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.command.notification.NotificationController;
import com.telravio.directcontrol.notification.MfaNotification;
import com.telravio.directcontrol.otp.OTPUtil;
import com.telravio.directcontrol.otp.OtpAccount;
import com.telravio.directcontrol.otp.OtpAccountManager;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;

/**
 * The service responsible for sending the server an OTP request.
 */

public final class MfaNotificationService extends AbstractWakefulIntentService {

	private static final String TAG = "MfaNotificationController";

	/**
	 * Extra key for the user's decision; getBoolean returns false when the extra is absent, which
	 * is read as a denial.
	 */
	public static final String USER_ACCEPTED = "user_accepted";

    /**
     * Handles the MFA action.
     *
     * @param notification - the MfaNotification to handle.
     * @param accepted      - whether the user approved or not.
     */
    public static void handleMfaNotification(final MfaNotification notification, final boolean accepted) {
    	final Context context = TelravioApplication.getAppInstance();
        // The job id is looked up by this class's simple name, so the JobIdConstants map key must
        // match it.
        startWakefulService(context, MfaNotificationService.class, JobIdConstants.jobIds.get(MfaNotificationService.class.getSimpleName()).intValue(),
                new Intent(context, MfaNotificationService.class)
                        .putExtra(USER_ACCEPTED, accepted)
                        .putExtra("NOTIFICATION", notification));
    }
	
	@Override
	protected void doWakefulWork(final Intent intent) {
		LogUtil.info(TAG, "MfaNotificationService started!");

		// A null intent, missing extras or missing notification ends the work with nothing
		// submitted, no result reported and no toast.
		final Bundle data = intent == null ? null : intent.getExtras();
		if (data != null) {
			final boolean userAccepted = data.getBoolean(USER_ACCEPTED);
			final MfaNotification notification = data.getParcelable("NOTIFICATION");

			if (notification != null) {
				final boolean isExpired = notification.isExpired();
				LogUtil.debug(TAG, "isExpired: " + isExpired);

				SubmitOTPResult submitOtpResult = null;

				if (!isExpired) {
					submitOtpResult = submitOtp(userAccepted, notification);
					// A null result, from no account, a blank code or a caught exception, is
					// reported as failure just like success being false.
					NotificationController.getInstance().handleNotificationResult(notification, submitOtpResult != null ? submitOtpResult.success : false);
				} else {
					NotificationController.getInstance().handleNotificationResult(notification, false);
				}

				// Computed on every path; it is null only when the notification has not expired
				// and the submission succeeded, so no toast appears then.
				final String errorMessage = getErrorMessage(submitOtpResult, isExpired, userAccepted);
				if (errorMessage != null) {
					showToast(errorMessage);
				}
			}
		}
	}

    /**
     * Computes a fresh code on the account with setOtpCodeAndRound, then submits it with the
     * notification's challenge answer. Returns null when there is no account, when the computed
     * code is blank (without logging), or when submission throws one of the three caught
     * exceptions, which are logged.
     */
    private SubmitOTPResult submitOtp(boolean accepted, MfaNotification notification) {
		SubmitOTPResult submitOtpResult = null;
		final OtpAccountManager otpAccountManager = TelravioApplication.getAppInstance().getOtpAccountManager();
		final OtpAccount account = otpAccountManager.getTelravioAccount();

		if (account != null) {
			// calculate otp
			OTPUtil.setOtpCodeAndRound(account);
			
			if (StringUtils.isNotBlank(account.getOtpCode())) {
				// submit otp code
				try {
					submitOtpResult = OTPUtil.submitOtpCode(this, account, accepted, notification.getChallengeAnswer());
				} catch (TelravioHttpException e) {
					LogUtil.error(TAG, "failed to submit otp code", e);
				} catch (IOException e) {
					LogUtil.error(TAG, "failed to submit otp code", e);
				} catch (JSONException e) {
					LogUtil.error(TAG, "failed to submit otp code", e);
				}
			}
        } else {
			LogUtil.error(TAG, "either the account is null or there is no otp code, this should not be possible");
		}

		return submitOtpResult;
	}
	
	/**
	 * Expiry wins over any result. On failure the server's message is preferred, and a blank one
	 * falls back to a local string chosen by the decision: for example, a denied request whose
	 * result has success false and message "" gives failed_to_deny_access_for_this_application.
	 */
	private String getErrorMessage(final SubmitOTPResult submitOtpResult, final boolean expired, final boolean userAccepted) {
		String title = null;
		
		if (expired) {
			title = getString(R.string.otp_submit_expired);
		} else if (submitOtpResult == null || !submitOtpResult.success) {
			
			title = submitOtpResult == null ? null : submitOtpResult.message;
			if (StringUtils.isBlank(title)) {
				title = userAccepted ? getString(R.string.otp_code_submit_failed) : getString(R.string.failed_to_deny_access_for_this_application);
			}
		}

		LogUtil.debug(TAG, "getErrorMessage " + title);
		
		return title;
	}
	
	private void showToast(final String msg) {
		// The Toast is built inside a task queued on ThreadModule whose run method is marked
		// RunOnUIThread, rather than directly in doWakefulWork, and it uses the application
		// context.
		ThreadModule.getInstance().enqueueTask(TelravioApplication.getAppInstance(), new Runnable() {
			
			@RunOnUIThread
			@Override
			public void run() {
				Toast.makeText(TelravioApplication.getAppInstance(), msg, Toast.LENGTH_LONG).show();
				
			}
		});
	}
}
