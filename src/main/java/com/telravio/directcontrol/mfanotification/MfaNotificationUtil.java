/*
 * Chooses, from stored client policies, which local authentication an MFA approval needs and runs
 * it. getMobileAuthPolicy maps two boolean policies to NO_AUTH, FP_ONLY or FP_WITH_PIN_CODE, and
 * every other public method branches on that result. handleMFAAuth prompts through AppLockUtil and
 * calls the observer only after unlock. handleMFAApproveFromNotification either submits the
 * approval directly through MfaNotificationService or opens MainDrawerActivity so the user can
 * authenticate first. isMfaAuthDisplayExpired asks AppLockUtil whether a new authentication is
 * needed within the same validity window.
 */
package com.telravio.directcontrol.mfanotification;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.widget.Toast;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.directcontrol.command.Policy.ClientPolicy;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.fingerprint.FingerPrintManagerFactory;
import com.telravio.directcontrol.notification.MfaNotification;
import com.telravio.directcontrol.utilities.AppLockUtil;

import java.util.Map;

public final class MfaNotificationUtil {
    private final static String TAG = "MfaNotificationUtil";
    /**
     * 2 * 60 * 1000 = 120000 ms; the same window is passed to promptAppLock and to
     * checkIfAuthenticationReq, so the prompt and the check agree.
     */
    public static final long MFA_AUTH_VALIDITY = 2 * 60 * 1000L; //2 mins in ms;

    /**
     * Prompts for the authentication required by the mobile auth policy and notifies the observer on success.
     */
    public static void handleMFAAuth(Activity context, final MFAAuthResultObserver observer) {

        MOBILE_AUTH_FP_POLICY policy = getMobileAuthPolicy();

        // With no auth policy the observer is called at once, in the caller's thread, with no
        // prompt shown.
        if (policy == MOBILE_AUTH_FP_POLICY.NO_AUTH) {
            observer.mfaAuthValidated();
        } else {
            // Fingerprint and PIN flags are combined with bitwise OR into one operation mask for
            // the prompt.
            if (policy == MOBILE_AUTH_FP_POLICY.FP_WITH_PIN_CODE)
                promptAuth(context, AppLockUtil.AUTH_FP | AppLockUtil.AUTH_PIN, observer);
            else if (policy == MOBILE_AUTH_FP_POLICY.FP_ONLY) {
                boolean isFPsupported = FingerPrintManagerFactory.getFingerPrintManager().isFingerPrintSupportedDevice();

                // On a device without fingerprint support the user only sees a toast, and the
                // observer is never called.
                if(isFPsupported)
                    promptAuth(context, AppLockUtil.AUTH_FP, observer);
                else Toast.makeText(context, R.string.mfa_operation_not_supported, Toast.LENGTH_LONG).show();
            }
        }

    }

    /**
     * With no auth policy the approval is submitted directly; otherwise MainDrawerActivity
     * receives the notification and action extra, and FLAG_ACTIVITY_NEW_TASK is needed because the
     * context here need not be an Activity.
     */
    public static void handleMFAApproveFromNotification(Context context, MfaNotification mfaNotification) {
        MOBILE_AUTH_FP_POLICY policy = getMobileAuthPolicy();
        if (policy == MOBILE_AUTH_FP_POLICY.NO_AUTH) {
            MfaNotificationService.handleMfaNotification(mfaNotification, true);
        } else {
            //authenticate the user
            context.startActivity(new Intent(context, MainDrawerActivity.class)
                    .setAction("com.telravio.directcontrol.action.OPEN_NOTIFICATION")
                    .setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("NOTIFICATION", mfaNotification)
                    .putExtra("com.telravio.directcontrol.notification.extra.EXTRA_ACTION", 1));
        }
    }

    /**
     * Returns AppLockUtil's "authentication required" answer for the policy's flags; NO_AUTH
     * always yields false.
     */
    public static boolean isMfaAuthDisplayExpired() {
        boolean authIsRequired = false;
        MOBILE_AUTH_FP_POLICY policy = getMobileAuthPolicy();

        if (policy == MOBILE_AUTH_FP_POLICY.NO_AUTH) {
            authIsRequired = false;
        } else if (policy == MOBILE_AUTH_FP_POLICY.FP_ONLY) {
            authIsRequired = AppLockUtil.checkIfAuthenticationReq(AppLockUtil.AUTH_FP, MFA_AUTH_VALIDITY);
        } else if (policy == MOBILE_AUTH_FP_POLICY.FP_WITH_PIN_CODE) {
            authIsRequired = AppLockUtil.checkIfAuthenticationReq(AppLockUtil.AUTH_FP | AppLockUtil.AUTH_PIN, MFA_AUTH_VALIDITY);
        }

        LogUtil.debug(TAG, "isMfaAuthDisplayExpired:" + authIsRequired);
        return authIsRequired;
    }

    /**
     * Shows the app lock prompt with the given auth flags and notifies the observer once unlocked.
     */
    private static void promptAuth(Activity context, int operation, final MFAAuthResultObserver observer) {
        // Cancelling only logs, so the observer gets no callback and the caller cannot tell a
        // cancel from a pending prompt.
        AppLockUtil.promptAppLock(context, new AppLockUtil.AppLockUtilObserver() {
            @Override
            public void appLockIsUnlocked() {
                LogUtil.info(TAG, "FP/Pin auth successful..");
                observer.mfaAuthValidated();
            }

            @Override
            public void appLockIsCancelled() {
                LogUtil.info(TAG, "FP/Pin auth ignored");
            }
        }, operation, MFA_AUTH_VALIDITY);
    }

    /**
     * FP_ONLY needs the fingerprint policy to hold Boolean true, and the PIN fallback policy is
     * consulted only then. For example, fingerprint true and PIN false gives FP_ONLY, while
     * fingerprint false and PIN true gives NO_AUTH. Missing rows, a null or empty map, or
     * non-Boolean values also give NO_AUTH.
     */
    public static MOBILE_AUTH_FP_POLICY getMobileAuthPolicy() {
        MOBILE_AUTH_FP_POLICY policyConfigured = MOBILE_AUTH_FP_POLICY.NO_AUTH;
        String whereClause = "policy_key =? OR policy_key=?";

        // The two placeholders in the where clause are bound to the two policy keys, and the
        // resulting map is read back by those same key strings.
        Map<String, ClientPolicy> authPolicies = DBAdapter.getDBInstance().getClientPolicyByKey(whereClause, new String[]{"ForceFingerprintForMobileAuthenticator", "ForceFingerprintForMobileAuthenticatorAllowFallbackAppPin"});

        ClientPolicy fpPolicy = (authPolicies != null && authPolicies.size() > 0 ? authPolicies.get("ForceFingerprintForMobileAuthenticator") : null);

        // The instanceof check guards the unboxing cast, so a stored value of another type is
        // treated as false instead of throwing.
        if (fpPolicy != null && fpPolicy.getValue() instanceof Boolean && (boolean) fpPolicy.getValue()) {
            policyConfigured = MOBILE_AUTH_FP_POLICY.FP_ONLY;

            ClientPolicy fpPinPolicy = (authPolicies != null && authPolicies.size() > 0 ? authPolicies.get("ForceFingerprintForMobileAuthenticatorAllowFallbackAppPin") : null);

            if (fpPinPolicy != null && fpPinPolicy.getValue() instanceof Boolean && (boolean) fpPinPolicy.getValue()) {
                policyConfigured = MOBILE_AUTH_FP_POLICY.FP_WITH_PIN_CODE;
            }
        }

        LogUtil.info(TAG, "Mobile auth policy:" + policyConfigured);

        return policyConfigured;
    }

    /**
     * Observer notified about the MFA auth result.
     */
    public interface MFAAuthResultObserver {
        /**
         * Method to be called if MFA auth is successful.
         */
        void mfaAuthValidated();
    }

    public enum MOBILE_AUTH_FP_POLICY {NO_AUTH, FP_ONLY, FP_WITH_PIN_CODE}

}
