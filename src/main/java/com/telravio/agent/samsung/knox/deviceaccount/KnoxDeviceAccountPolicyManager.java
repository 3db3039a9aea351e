/*
 * Syncs the device-account addition blacklist and whitelist from a KnoxDeviceAccountPolicy into
 * the older EnterpriseContainerManager's DeviceAccountPolicy. For each supported account type,
 * applyPolicy clears and refills the blacklist, then clears and refills the whitelist. Per-type
 * results are only logged and no notification is sent. After the loop it purges rows marked for
 * deletion and marks the policy applied. A SecurityException returns before either of those steps.
 */
package com.telravio.agent.samsung.knox.deviceaccount;

import android.app.enterprise.DeviceAccountPolicy;
import android.support.annotation.NonNull;
import android.util.Log;

import com.telravio.agent.samsung.knox.AbstractKnoxPolicyManager;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.Knox1Manager;
import com.sec.enterprise.knox.EnterpriseContainerManager;

import java.util.List;

public final class KnoxDeviceAccountPolicyManager extends AbstractKnoxPolicyManager<Knox1Manager> {

    public KnoxDeviceAccountPolicyManager(@NonNull final Knox1Manager knoxManager) {
        super(knoxManager);
    }

    @Override
    public void applyPolicy() {
        // The cast relies on loadPolicy having stored a KnoxDeviceAccountPolicy.
        KnoxDeviceAccountPolicy policy = (KnoxDeviceAccountPolicy)getPolicy();
        List<String> blackList = policy.blackList;
        List<String> whiteList = policy.whiteList;
        try {
            EnterpriseContainerManager containerMgr = getKnoxManger().getEnterpriseContainerManager();
            if (containerMgr != null) {
                DeviceAccountPolicy dap = containerMgr.getDeviceAccountPolicy();
                List<String> types = dap.getSupportedAccountTypes();
                // A null type list skips the loop but still falls through to the purge and the
                // applied flag below.
                if (types != null) {
                    Log.d(TAG, "types is not null, continue");
                    boolean success;
                    for (String type : types) {
                        // 1. clear black list if it is not empty
                        success = dap.clearAccountsFromAdditionBlackList(type);
                        Log.d(TAG, "clear blackList:" + success);

                        // 2. add black list it is not null
                        if (success && null != blackList && blackList.size() > 0) {
                            success = dap.addAccountsToAdditionBlackList(type, blackList);
                            Log.d(TAG, "add to addition blacklist with type: " + type + " result=" + success);
                        }
                        Log.d(TAG, "handle addition blacklist with type: " + type + " result=" + success);

                        // 3. clear whiteList if it is not empty
                        success = dap.clearAccountsFromAdditionWhiteList(type);
                        Log.d(TAG, "clear whiteList:" + success);
                        // 4. add white list item
                        if (success && null != whiteList && whiteList.size() > 0) {
                            success = dap.addAccountsToAdditionWhiteList(type, whiteList);
                            Log.d(TAG, "add to addition whitelist with type: " + type + " result=" + success);
                        }
                        Log.d(TAG, "handle addition whitelist with type: " + type + " result=" + success);
                    }
                }
            }
        } catch (SecurityException e) {
            // Returning here skips both the purge of marked rows and setting the applied flag.
            Log.w(TAG, "SecurityException: " + e);
            return;
        }

        // Firstly delete the items which are already set delete;  Then changed policy applied field.
        KnoxProviderUtils.deleteAdditionListWhichMarkedDelete();
        // Set even when no container manager is available.
        getPolicy().setPolicyApplied(true);
    }

    @Override
    public void loadPolicy() {
        // Each call replaces the stored policy with a new KnoxDeviceAccountPolicy instance.
        KnoxDeviceAccountPolicy policy = new KnoxDeviceAccountPolicy();
        setPolicy(policy);
    }
}
