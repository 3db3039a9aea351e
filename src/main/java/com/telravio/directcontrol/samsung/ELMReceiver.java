/*
 * Receives the Knox license-status broadcast and routes the result depending on whether the STATUS
 * preference is set. When STATUS is empty and an ELM checksum has been saved, it stores the status
 * and error code through ELMUtils. It then signals the workflow engine, starts unenrollment
 * cleanup through MdmRetrieveService, or publishes an error for the enrollment screen, according
 * to the error code. When STATUS is set, it hands the error code and its message to
 * KnoxLicenseHandlingService. Any other action, or a result of type 801, is ignored.
 */
package com.telravio.directcontrol.samsung;

import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.JobIdConstants;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.workflow.WorkflowEngine;
import com.telravio.directcontrol.AbstractWakefulIntentService;
import com.telravio.directcontrol.Intermediate;
import com.telravio.directcontrol.MdmRetrieveService;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.knox.license.KnoxLicenseHandlingService;

import org.apache.commons.lang3.StringUtils;

/**
 * Enterprise License Manager broadcast receiver, we need to handle Basic ELM activation in this class also.
 *
 */
public class ELMReceiver extends BroadcastReceiver {

    private static final String TAG = "ELMReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or any action other than the license-status one is dropped before any
        // preference is read.
        if(intent == null || !StringUtils.equals(intent.getAction(), "com.samsung.android.knox.intent.action.LICENSE_STATUS")) {
            LogUtil.warning(TAG, "Unknown action received");
            return;
        }
        // An empty STATUS selects the enrollment path below; any non-empty value routes the result
        // to the Knox license service instead.
        String elmEnrollmentLicenseStatus = TelravioPreferenceUtils.getString("STATUS","");
        String elmLicenseActChecksum = TelravioPreferenceUtils.getString("ELM_LICENSE_CHECKSUM","");
        String elmLicenseStatus = intent.getStringExtra("com.samsung.android.knox.intent.extra.LICENSE_STATUS");
        LogUtil.info(TAG,"Status:" + elmLicenseStatus);
        // A missing result type defaults to 800, which is not 801, so such a broadcast is still
        // processed.
        int elmResultType = intent.getIntExtra("com.samsung.android.knox.intent.extra.LICENSE_RESULT_TYPE", 800);
        LogUtil.info(TAG,"resultType:" + elmResultType);
        // A missing error code defaults to 0, which the enrollment path treats as a successful
        // activation.
        int errorcode = intent.getIntExtra("com.samsung.android.knox.intent.extra.LICENSE_ERROR_CODE", 0);
        LogUtil.info(TAG,"Errorcode:" + errorcode);

        // 801 is the deactivation result type, which is not handled here
        if (elmResultType != 801) {
            //For KNOX activation we need not set license status or error code in shared pref.
            if (elmEnrollmentLicenseStatus.equals("")) {
                LogUtil.info(TAG,"elmLicenseChecksum: " + elmLicenseActChecksum);
                // Without a saved checksum the result is neither stored nor acted on.
                if (TextUtils.isEmpty(elmLicenseActChecksum)) {
                    LogUtil.info(TAG,"return as ELM checksum is empty.");
                    return;
                }

                LogUtil.info(TAG,"BASIC ELM activation during enrollment");
                // Status and code are stored before branching, so they are recorded even for codes
                // that match no branch below; those codes then end here with no event or
                // broadcast.
                ELMUtils.setELMLicenseStatus(elmLicenseStatus);
                ELMUtils.setELMLicenseErrorCode(errorcode);
                if (errorcode == 0) {
                    if (elmEnrollmentLicenseStatus.equals("")) {
                        WorkflowEngine.getInstance().getEventManager().
                                sendEvent("activate-elm", 0);
                    } else {
                        LogUtil.info(TAG,"we don't handle the ELM activation in other places rather than the enrollment");
                    }
                } else if (errorcode == 601){
                    // Code 601 stores a status message and starts MdmRetrieveService with
                    // unenrollment set to true. It then reports result 2 to the workflow, the same
                    // result the invalid-key branch sends.
                    Intermediate.setIntermediateObject("ESMESSAGE",context.getString(R.string.resetting_to_original_settings));
                    Intent mudIntent = new Intent(context, MdmRetrieveService.class);
                    mudIntent.putExtra("unenrollment", true);
                    AbstractWakefulIntentService.startWakefulService(context, MdmRetrieveService.class, JobIdConstants.jobIds.get(MdmRetrieveService.class.getSimpleName()), mudIntent);
                    //Send event after starting the cleanup.
                    WorkflowEngine.getInstance().getEventManager().
                            sendEvent("activate-elm", 2);
                } else if (errorcode == 102 ||
                        errorcode == 301 ||
                        errorcode == 401 ||
                        errorcode == 502 ||
                        errorcode == 501) {
                    //Show error
                    Intermediate.setIntermediateObject("ENROLLMENT_ERROR_TYPE", "ELM_NETWORK_ERROR");
                    // These are exactly the codes getErrorMessage maps to the network-error text.
                    // Unlike the other failure branches, no cleanup starts and no workflow event
                    // is sent, only an in-process broadcast for the enrollment screen.
                    Intermediate.setIntermediateObject("ESERRORMESSAGE", getErrorMessage(errorcode, context));
                    Intent enrollmentIntent = new Intent("ACTION_ENROLLMENT_UPDATE");
                    LocalBroadcastManager.getInstance(context).sendBroadcast(enrollmentIntent);
                } else if (errorcode == 201 ||
                        errorcode == 203 ||
                        errorcode == 101 ||
                        errorcode == 206) {
                    // invalid or expired license key
                    Intermediate.setIntermediateObject("ESERRORMESSAGE",getErrorMessage(errorcode,context));
                    // Invalid-key codes and the expired-key code 203 end the enrollment. After
                    // getErrorMessage supplies the matching message, the same unenrollment cleanup
                    // as code 601 runs.
                    Intent mudIntent = new Intent(context, MdmRetrieveService.class);
                    mudIntent.putExtra("unenrollment", true);
                    AbstractWakefulIntentService.startWakefulService(context, MdmRetrieveService.class, JobIdConstants.jobIds.get(MdmRetrieveService.class.getSimpleName()), mudIntent);
                    //Send event after starting the cleanup.
                    WorkflowEngine.getInstance().getEventManager().
                            sendEvent("activate-elm", 2);
                }

            } else {
                LogUtil.info(TAG,"KNOX ELM activation during KLMS activation");
                // Outside enrollment the code and its message are passed as extras to an intent
                // aimed explicitly at KnoxLicenseHandlingService. This path writes nothing to
                // preferences.
                Intent knoxElmActResIntent = new Intent("com.telravio.directcontrol.elm.knoxlicense.activationresult");
                knoxElmActResIntent.putExtra("Elm_ErrorCode", errorcode);
                String errorMessage = getErrorMessage(errorcode,context);
                knoxElmActResIntent.putExtra("Elm_ErrorMessage", errorMessage);
                knoxElmActResIntent.setComponent(new ComponentName(context, KnoxLicenseHandlingService.class));
                KnoxLicenseHandlingService.startWakefulService(context, knoxElmActResIntent);
            }
        }

    }

    /**
     * Maps an ELM error code to a localized string. For example, 301 yields the network-error
     * message and 203 the expired-key message. Any unlisted code, including 0 or 601, yields the
     * default error message.
     */
    private String getErrorMessage(int errorcode, Context context) {
        String errormessage;
        switch(errorcode){
            case 102:
            case 301:
            case 401:
            case 501:
            case 502:
                errormessage = context.getString(R.string.elm_activation_failed_network_error);
                break;
            case 101:
            case 201:
            case 206:
                errormessage = context.getString(R.string.elm_activation_failed_inavlid_key);
                break;
            case 203:
                errormessage = context.getString(R.string.elm_activation_failed_expired_key);
                break;
            default:
                errormessage = context.getString(R.string.defaulterrormessage);
                break;
        }
        return errormessage;
    }
}
