/*
 * Receives Knox license status broadcasts and routes them by result type. After checking the
 * action and logging the type, status and error-code extras, it stops if no enrollment status is
 * stored. Activation results are stored through KLMSUtil and forwarded, with a localized message
 * for listed error codes, to KnoxLicenseHandlingService. Validation results with certain codes
 * clear the stored activation flags, and deactivation results are only logged. getErrorMessage
 * maps each group of error codes to a string resource.
 */
package com.telravio.directcontrol.knox;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.knox.license.KnoxLicenseHandlingService;

import org.apache.commons.lang3.StringUtils;

/**
 *Receiver that handles Knox License Activation result
 */
public class KLMSReceiver extends BroadcastReceiver {
    private static final String TAG = "KLMReceiver";
    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.debug(TAG, "onReceive called");
        // A null intent or any other action is ignored before any extra is read.
        if (null == intent || !StringUtils.equals(intent.getAction(),
                "com.samsung.android.knox.intent.action.KNOX_LICENSE_STATUS")) {
            return;
        }
        String status;
        String currentStatus = TelravioPreferenceUtils.getString("STATUS", "");
        int errorCode;
        // A missing result type defaults to 800, so such a broadcast is handled as an activation.
        int resultTypeFlag = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_RESULT_TYPE", 800);
        LogUtil.info(TAG, "Result type:" + resultTypeFlag);
        status = intent.getStringExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_STATUS");
        LogUtil.info(TAG, "Status:" + status);
        // A missing error code reads as 0, which is in neither list in handleActivation, so the
        // forwarded intent then carries no message.
        errorCode = intent.getIntExtra("com.samsung.android.knox.intent.extra.KNOX_LICENSE_ERROR_CODE", 0);
        LogUtil.info(TAG, "Errorcode:" + errorCode);
        // The extras have already been logged here; with an empty stored status nothing else
        // happens.
        if (currentStatus == null || currentStatus.equals("")) {
            LogUtil.debug(TAG, "Seems to be in logged out state, so return");
            return;
        }
        // 800: activation, 801: validation, 802: deactivation
        switch (resultTypeFlag) {
        // Result types other than 800, 801 and 802 match no case and have no effect.
        case 800:
            handleActivation(intent, context, status, errorCode);
            break;
        case 801:
            handleValidation(errorCode);
            break;
        case 802:
            handleDeactivation(intent, status, errorCode);
            break;
        }
    }

    private void handleValidation(int errorCode) {
        // Only 701 and 203 reset both the activation state and the was-activated flag; other
        // validation codes change nothing.
        if (errorCode == 701 ||
                errorCode == 203) {
            LogUtil.info(TAG, "License removal notification, setting license activation to false:"+errorCode);
            KLMSUtil.markKLMSActivationState(false);
            KLMSUtil.markKnoxWasActivated(false);
        }

    }

    private void handleActivation(Intent intent, Context context, String status, int errorCode) {
        // Status and code are stored for every activation result, before the service is started.
        KLMSUtil.setKLMSLicenseStatus(status);
        KLMSUtil.setKLMSLicenseErrorCode(errorCode);
        Intent klmIntent = new Intent("com.telravio.directcontrol.knoxlicense.activationresult");
        // The code is always attached, so the service receives it even when no message is added
        // below.
        klmIntent.putExtra("Klms_ErrorCode", errorCode);
        // network related error codes
        if(errorCode == 102
            || errorCode == 301
            || errorCode == 401
            || errorCode == 502
            || errorCode == 501)
        {
            String errormsg = getErrorMessage(errorCode, context);
            klmIntent.putExtra("Klms_ErrorMessage", errormsg);
            // Only this group sets the network flag; the group below adds the message alone.
            klmIntent.putExtra("KLMS_NETWORK_ERROR", true);
        }
        else if ((errorCode == 201) ||
                 (errorCode == 203) ||
                 (errorCode == 701) ||
                 (errorCode == 702) ||
                 (errorCode == 101)) {
            String errormsg = getErrorMessage(errorCode, context);
            klmIntent.putExtra("Klms_ErrorMessage", errormsg);
        }
        // The explicit component makes the intent target KnoxLicenseHandlingService before it is
        // passed to startWakefulService.
        klmIntent.setComponent(new ComponentName(context, KnoxLicenseHandlingService.class));
        KnoxLicenseHandlingService.startWakefulService(context,klmIntent);
    }

    private void handleDeactivation(Intent intent, String status, int errorCode) {
        // Only the status and error code are logged; no stored state changes.
        LogUtil.info(TAG, "handleDeactivation Status:" + status);
        LogUtil.info(TAG, "handleDeactivation Errorcode:" + errorCode);
    }

    /**
     * Get error message for different error cases
     * @param errorCode
     * @param context
     * @return KLMError message
     */
    private String getErrorMessage(int errorCode, Context context) {
        String errormsg;
        // Codes are grouped as in handleActivation, e.g. 102 and 501 both give the network-error
        // text and 203 and 701 the expired-key text; any other code gets the default message.
        switch (errorCode) {
            case 101:
            case 201:
                errormsg = context.getString(R.string.klms_activation_failed_inavlid_key);
                break;
            case 102:
            case 301:
            case 401:
            case 501:
            case 502:
                errormsg = context.getString(R.string.klms_activation_failed_network_error);
                break;
            case 203:
            case 701:
                errormsg = context.getString(R.string.klms_activation_failed_expired_key);
                break;
            case 702:
                errormsg = context.getString(R.string.klms_activation_failed_no_more_registration);
                break;
            default:
                errormsg = context.getString(R.string.defaulterrormessage);
        }
        return errormsg;
    }


}
