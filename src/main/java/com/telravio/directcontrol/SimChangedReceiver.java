/*
 * Handles Knox SIM change broadcasts on authenticated devices. It reads a SimChangeInfo from the
 * intent extra and checks its changeOperation code twice. One check runs a removal audit that
 * queues a SimCardRemoval device-activity entry and triggers a report. The other re-applies the
 * default APN through the APN policy controller. Afterwards the code is stored in preferences, so
 * the next broadcast's removal audit compares against the previous value. The handlers must
 * therefore run before that write.
 */
package com.telravio.directcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.apn.ApnController;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.telravio.directcontrol.profile.ProfileManager;
import com.telravio.directcontrol.reporting.ReportingManager;
import com.telravio.directcontrol.security.SecuritySafePolicyController;
import com.telravio.directcontrol.utilities.AppUtils;
import com.samsung.android.knox.deviceinfo.SimChangeInfo;

import java.util.HashSet;
import java.util.Set;

/**
 * Broadcast receiver for SIM change intent
 */

public class SimChangedReceiver extends BroadcastReceiver {
    private static final String TAG = SimChangedReceiver.class.getSimpleName();

    @Override
    public void onReceive(Context context, Intent intent) {
        // A null intent or an unauthenticated state does nothing, and the recorded SIM state is
        // left unchanged.
        if (intent == null || !AppUtils.isAuthenticated())
            return;

        LogUtil.info(TAG, "receiver action: " + intent.getAction());

        SimChangeInfo simChangeInfo = null;

        // The instanceof test keeps a missing or wrongly typed extra from reaching the handlers.
        // In that case neither handler runs and the stored state is kept.
        if (intent.hasExtra("com.samsung.android.knox.intent.extra.SIM_CHANGE_INFO")
                && intent.getParcelableExtra("com.samsung.android.knox.intent.extra.SIM_CHANGE_INFO") instanceof SimChangeInfo) {
            simChangeInfo = intent.getParcelableExtra("com.samsung.android.knox.intent.extra.SIM_CHANGE_INFO");

            // Runs before the preference write below so the audit sees the previous state. For
            // example, a stored 1 followed by a new 2 skips the audit, then 2 is stored.
            handleSimRemoval(simChangeInfo);
            handleDefaultAPN(simChangeInfo);
            //record the SIM state for later usage
            TelravioPreferenceUtils.putInt("pref_is_sim_card_removed", simChangeInfo
                    .changeOperation);
        }else{
            LogUtil.warning(TAG, "extra doesn't contain or the class not match SimChangeInfo");
        }

    }

    /**
     * Handle default APN after SIM changed
     */
    private void handleDefaultAPN(SimChangeInfo simChangeInfo) {
        // Code 2 satisfies both this check and isSimRemoved, so a single broadcast can both audit
        // a removal and re-apply the APN.
        if (isSimInsertedOrChanged(simChangeInfo)) {
            reApplyDefaultApnSettingOnly();
        }
    }

    private void handleSimRemoval(SimChangeInfo simChangeInfo) {
        // skip when the last recorded SIM state is 1, default 3 when nothing is recorded
        if (SecuritySafePolicyController.getInstance().isSimRemovalAuditEnabled() && isSimRemoved(simChangeInfo)
                && TelravioPreferenceUtils.getInt("pref_is_sim_card_removed", 3) != 1) {
            //audit sim card removed
            Set<String> deviceActivitiesReportItems = TelravioPreferenceUtils.getStringSet(
                    "pref_device_activities_need_report", new HashSet<>());

            // The entry is added and the report sent only when it is not already pending, so
            // repeated removals do not queue duplicates or resend.
            if(!deviceActivitiesReportItems.contains("SimCardRemoval")) {
                deviceActivitiesReportItems.add("SimCardRemoval");
                TelravioPreferenceUtils.putStringSet("pref_device_activities_need_report",deviceActivitiesReportItems);
                ReportingManager.getReportingInstance().sendReport(ReportingManager.ReportingEventType.DEVICE_ACTIVITIES);
            }
        }
    }

    private void reApplyDefaultApnSettingOnly() {
        // Looked up by policy id; a missing controller or one of another type skips the re-apply.
        AbstractPolicyController apnController = ProfileManager.getProfileController().getPolicyController("com.telravio.mobile.enterpriseapnsetting.safe");

        if (null != apnController && apnController instanceof ApnController) {
            ApnController apnCon = (ApnController)apnController;
            apnCon.reapplyDefaultAPN();
        }
    }

    /**
     * Returns true only for operation codes 2 and 3; a null info or any other code gives false.
     */
    private boolean isSimInsertedOrChanged(SimChangeInfo simChangeInfo) {
        boolean result = false;
        if (simChangeInfo != null) {
            LogUtil.info(TAG, "isSimInsertedOrChanged => SimChangeInfo operation: "
                    + simChangeInfo.changeOperation);
            switch (simChangeInfo.changeOperation) {
                case 2:
                case 3:
                    result = true;
                    break;
                default:
                    break;
            }
        }
        return result;
    }

    /**
     * Returns true only for operation codes 1 and 2; a null info is logged and gives false.
     */
    private boolean isSimRemoved(SimChangeInfo simChangeInfo) {
        boolean result = false;
        if(simChangeInfo == null) {
            LogUtil.info(TAG, "isSimRemoved => simChangeInfo is null");
            return result;
        }
        else{
            LogUtil.info(TAG, "isSimRemoved => SimChangeInfo operation: "
                    + simChangeInfo.changeOperation);
            switch (simChangeInfo.changeOperation) {
                case 1:
                case 2:
                    result = true;
                    break;
                default:
                    break;
            }
        }
        return result;
    }
}
