/*
 * Enforces a single device-wide setting, whether other admin apps may be installed, through the
 * ApplicationPolicy from EnterpriseDeviceManager. loadPolicy builds a DeviceRestrictionPolicy from
 * provider rows, and applyPolicy then compares that value with the device's current value. The
 * device is changed only when the two differ. The result goes to KnoxNotificationUtils as a
 * one-item count, and the provider's changed flag is cleared.
 */
package com.telravio.agent.samsung.knox.devicerestriction;

import android.support.annotation.NonNull;

import com.telravio.agent.samsung.knox.AbstractKnoxPolicyManager;
import com.telravio.agent.samsung.knox.KnoxNotificationUtils;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.AbstractNewKnoxManager;
import com.telravio.agent.samsung.utils.LogUtil;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;

import java.util.HashMap;
import java.util.Map;

public final class Device2RestrictionPolicyManager extends AbstractKnoxPolicyManager<AbstractNewKnoxManager> {

    public Device2RestrictionPolicyManager(@NonNull final AbstractNewKnoxManager knoxManager) {
        super(knoxManager);
    }

    /**
     * Returns false because this policy acts through the device-level EnterpriseDeviceManager
     * rather than a container manager.
     */
    @Override
    protected boolean isContainerPolicy() {
        return false;
    }

    @Override
    public void applyPolicy() {
        LogUtil.info(TAG, "Attempt to apply device restriction policy.");
        EnterpriseDeviceManager mDPM = getKnoxManger().getEnterpriseDeviceManager();

        ApplicationPolicy applicationPolicy = mDPM.getApplicationPolicy();
        // Returning here sends no notification and leaves the changed flag untouched.
        if (applicationPolicy == null) {
            LogUtil.debug(TAG, "AdvancedRestrictionPolicy is null return");
            return;
        }

        int total = 0;
        int successCount = 0;
        // Starts true so that a device already matching the policy counts as a success without any
        // call.
        boolean result = true;
        HashMap<String, Boolean> statusDetails = new HashMap<String, Boolean>();

        DeviceRestrictionPolicy policy = (DeviceRestrictionPolicy)getPolicy();

        boolean policyValue = policy.isAllowOtherAdminAppEnabled();
        boolean deviceValue = applicationPolicy.isNewAdminInstallationEnabled(false);

        LogUtil.info(TAG, String.format("device value: %s policyvalue: %s", deviceValue, policyValue));
        try {
            if (policyValue != deviceValue) {
                // The call takes the inverse of the allow setting. If the policy allows (true) and
                // the device reports false, this calls preventNewAdminInstallation(false).
                result = applicationPolicy.preventNewAdminInstallation(!policyValue);
                LogUtil.debug(TAG, "preventNewAdminInstallation result: " + result);
            } else {
                LogUtil.debug(TAG, "both device and policy values are the same, skip");
            }
            // Only one setting exists, so total is always 1 and successCount is 0 or 1.
            total++;

            if (result) {
                successCount++;
            }
            statusDetails.put("knox_device_restriction_allowadminappinstallation", result);
            // Clears the changed flag even when result is false, so a failed change is reported
            // but not marked pending.
            policy.setPolicyApplied(true);

            KnoxNotificationUtils.notify("knox_device_restriction", total, successCount, statusDetails);
        } catch (SecurityException e) {
            LogUtil.warning(TAG, "Failed to apply device restriction policy. \n" + e);
            // On a SecurityException the changed flag stays set.
            KnoxNotificationUtils.notify("knox_device_restriction", false);
        }
    }

    @Override
    public void loadPolicy() {
        Map<Integer, String> policyMap = KnoxProviderUtils.getKnoxDeviceRestrictionPolicies();
        // An empty map means no rows are stored, so the default of allowing other admin apps
        // applies.
        if (policyMap.size() == 0) {
            LogUtil.debug(TAG, "No policies defined, use default settings");
            setPolicy(new DeviceRestrictionPolicy());
        } else {
            DeviceRestrictionPolicy newPolcies = new DeviceRestrictionPolicy();
            // row id of the "allow other admin app installation" setting
            String strVal = policyMap.get(10001);
            // A missing row keeps the default true.
            if (strVal != null) {
                // Boolean.valueOf yields true only for "true" in any letter case, so "TRUE" gives
                // true but "1" or "yes" gives false.
                newPolcies.setAllowOtherAdminAppEnabled(Boolean.valueOf(strVal));
            }
            setPolicy(newPolcies);
        }
    }

}
