/*
 * Enforces whether other admin apps may be installed, through the older EnterpriseKnoxManager's
 * AdvancedRestrictionPolicy obtained for the agent's application. loadPolicy turns provider rows
 * into a DeviceRestrictionPolicy. applyPolicy compares that value with the device's current one
 * and changes the device only on a mismatch. It then sends a one-item result count to
 * KnoxNotificationUtils and clears the provider's changed flag.
 */
package com.telravio.agent.samsung.knox.devicerestriction;

import android.support.annotation.NonNull;

import com.telravio.agent.samsung.SamsungAgent;
import com.telravio.agent.samsung.knox.AbstractKnoxPolicyManager;
import com.telravio.agent.samsung.knox.KnoxNotificationUtils;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.Knox1Manager;
import com.telravio.agent.samsung.utils.LogUtil;
import com.sec.enterprise.knox.AdvancedRestrictionPolicy;
import com.sec.enterprise.knox.EnterpriseKnoxManager;

import java.util.HashMap;
import java.util.Map;

public final class DeviceRestrictionPolicyManager extends AbstractKnoxPolicyManager<Knox1Manager> {

    public DeviceRestrictionPolicyManager(@NonNull final Knox1Manager knoxManager) {
        super(knoxManager);
    }

    @Override
    protected boolean isContainerPolicy() {
        return false;
    }

    @Override
    public void applyPolicy() {
        LogUtil.info(TAG, "Attempt to apply device restriction policy.");
        EnterpriseKnoxManager ekm = getKnoxManger().getEnterpriseKnoxManager();
        AdvancedRestrictionPolicy restrictionPolicy = ekm.getAdvancedRestrictionPolicy(SamsungAgent.getInstance().getApplication());
        // Returning here sends no notification and leaves the changed flag set as it was.
        if (restrictionPolicy == null) {
            LogUtil.debug(TAG, "AdvancedRestrictionPolicy is null return");
            return;
        }

        int total = 0;
        int successCount = 0;
        // Starts true so that a device already matching the policy counts as one success.
        boolean result = true;
        HashMap<String, Boolean> statusDetails = new HashMap<String, Boolean>();

        DeviceRestrictionPolicy policy = (DeviceRestrictionPolicy)getPolicy();

        boolean policyValue = policy.isAllowOtherAdminAppEnabled();
        boolean deviceValue = restrictionPolicy.isNewAdminInstallationEnabled(false);

        LogUtil.info(TAG, String.format("device value: %s policyvalue: %s", deviceValue, policyValue));
        try {
            if (policyValue != deviceValue) {
                // The argument is the inverse of the allow setting. A policy value of false with a
                // device value of true calls preventNewAdminInstallation(true).
                result = restrictionPolicy.preventNewAdminInstallation(!policyValue);
                LogUtil.debug(TAG, "preventNewAdminInstallation result: " + result);
            } else {
                LogUtil.debug(TAG, "both device and policy values are the same, skip");
            }
            // With a single setting, total is always 1, so the notification reports either 1 of 1
            // or 0 of 1.
            total++;

            if (result) {
                successCount++;
            }
            statusDetails.put("knox_device_restriction_allowadminappinstallation", result);

            // Runs whether result is true or false, so a refused change still clears the changed
            // flag.
            policy.setPolicyApplied(true);
            KnoxNotificationUtils.notify("knox_device_restriction", total, successCount, statusDetails);
        } catch (SecurityException e) {
            LogUtil.warning(TAG, "Failed to apply device restriction policy. \n" + e);
            // The changed flag is not cleared here, so the policy still reads as unapplied.
            KnoxNotificationUtils.notify("knox_device_restriction", false);
        }
    }

    @Override
    public void loadPolicy() {
        Map<Integer, String> policyMap = KnoxProviderUtils.getKnoxDeviceRestrictionPolicies();
        // No stored rows means the default DeviceRestrictionPolicy is used, which allows other
        // admin apps.
        if (policyMap.size() == 0) {
            LogUtil.debug(TAG, "No policies defined, use default settings");
            setPolicy(new DeviceRestrictionPolicy());
        } else {
            DeviceRestrictionPolicy newPolcies = new DeviceRestrictionPolicy();
            // row id of the "allow other admin app installation" setting
            String strVal = policyMap.get(10001);
            // Without this row the default true is kept.
            if(strVal != null) {
                // Only the string "true", in any letter case, parses to true; any other value such
                // as "1" disables the setting.
                newPolcies.setAllowOtherAdminAppEnabled(Boolean.valueOf(strVal));
            }
            setPolicy(newPolcies);
        }
    }

}
