/*
 * Syncs the Knox container's device-account addition whitelist and blacklist with the lists in a
 * KnoxDeviceAccountPolicy, then reports the outcome through KnoxNotificationUtils. applyPolicy
 * reads the lists from the policy that loadPolicy stores through setPolicy. It clears and refills
 * the whitelist for every supported account type before doing the same for the blacklist. Only
 * after both passes does it purge rows marked for deletion and mark the policy applied; a
 * SecurityException sends a failure notification and skips both steps.
 */
package com.telravio.agent.samsung.knox.deviceaccount;

import android.support.annotation.NonNull;
import android.util.Log;

import com.telravio.agent.samsung.knox.AbstractKnoxPolicyManager;
import com.telravio.agent.samsung.knox.KnoxNotificationUtils;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.AbstractNewKnoxManager;
import com.telravio.agent.samsung.utils.LogUtil;
import com.samsung.android.knox.accounts.DeviceAccountPolicy;
import com.samsung.android.knox.container.KnoxContainerManager;

import java.util.HashMap;
import java.util.List;

public final class Knox2DeviceAccountPolicyManager extends AbstractKnoxPolicyManager<AbstractNewKnoxManager> {

    public Knox2DeviceAccountPolicyManager(@NonNull final AbstractNewKnoxManager knoxManager) {
        super(knoxManager);
    }

    @Override
    public void applyPolicy() {
        // The cast relies on loadPolicy having stored a KnoxDeviceAccountPolicy.
        KnoxDeviceAccountPolicy policy = (KnoxDeviceAccountPolicy) getPolicy();
        List<String> blackList = policy.blackList;
        List<String> whiteList = policy.whiteList;
        try {
            KnoxContainerManager containerMgr = getKnoxManger().getKnoxContainerManager();
            if (containerMgr != null) {
                DeviceAccountPolicy dap = containerMgr.getDeviceAccountPolicy();
                List<String> types = dap.getSupportedAccountTypes();
                boolean success;
                // Both counters grow by list entries per account type, not by calls. With 2 types
                // and a 3-entry whitelist, totalSize gains 6; if one type's clear or add fails,
                // successCount gains only 3.
                int successCount = 0;
                int totalSize = 0;
                // Holds one key per list, overwritten on each type, so each key ends up with the
                // result for the last type processed.
                HashMap<String, Boolean> statusDetails = new HashMap<String, Boolean>();
                for (String type : types) {
                    // First clear the white list
                    success = dap.clearAccountsFromAdditionWhiteList(type);
                    // The clear above runs for every type even when the whitelist is empty, so an
                    // empty whitelist leaves each type with no whitelist entries and adds nothing
                    // to the counts.
                    if (null != whiteList && whiteList.size() > 0) {
                        totalSize += whiteList.size();
                        if (success) {
                            // The add is attempted only when the clear succeeded; a failed clear
                            // still adds the entries to totalSize, so it shows up as a shortfall
                            // in successCount.
                            success = success && dap.addAccountsToAdditionWhiteList(type, whiteList);
                            Log.d(TAG, "add to addition whitelist with type: " + type + " result=" + success);
                        }
                        if (success) {
                            successCount += whiteList.size();
                        }
                        statusDetails.put("knox_device_account_whitelist", success);
                    }
                    LogUtil.debug(TAG, "clearAccountsFromAdditionWhiteList for the type: " + type);
                }

                // cleanup blacklist if it is not empty
                for (String type : types) {
                    // First clear the black list
                    success = dap.clearAccountsFromAdditionBlackList(type);
                    // Then add the black list
                    if (null != blackList && blackList.size() > 0) {
                        totalSize += blackList.size();
                        if (success) {
                            success = success && dap.addAccountsToAdditionBlackList(type, blackList);
                            Log.d(TAG, "add to addition blacklist with type: " + type + " result=" + success);
                        }
                        if (success) {
                            successCount += blackList.size();
                        }
                        Log.d(TAG, "add to addition blacklist with type: " + type + " result=" + success);
                    }
                    // This key is written even when the blacklist is empty, in which case it holds
                    // only the clear result of the last type.
                    statusDetails.put("knox_device_account_blacklist", success);
                }
                // notification
                KnoxNotificationUtils.notify("knox_device_account", totalSize, successCount, statusDetails);
            }
        } catch (SecurityException e) {
            Log.w(TAG, "SecurityException: " + e);
            // Reports plain failure with no counts, and the return below leaves the applied flag
            // unset.
            KnoxNotificationUtils.notify("knox_device_account", false);
            return;
        }

        // Firstly delete the items which are already set delete;  Then changed policy applied field.
        KnoxProviderUtils.deleteAdditionListWhichMarkedDelete();
        // Reached after a null container manager too, so the applied flag does not mean the lists
        // were set.
        getPolicy().setPolicyApplied(true);
    }

    /**
     * Each call replaces the stored policy with a new KnoxDeviceAccountPolicy instance.
     */
    @Override
    public void loadPolicy() {
        KnoxDeviceAccountPolicy policy = new KnoxDeviceAccountPolicy();
        setPolicy(policy);
    }
}
