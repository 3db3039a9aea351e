/*
 * Finds the device admin component this app should use, preferring one that is already active.
 */
package com.telravio.agent.samsung.utils;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.util.Log;

import com.telravio.agent.samsung.DAReceiver;

import java.util.List;

/**
 * All utilities for device administrator.
 */
public final class DAUtils {
    private static final String TAG = "DAUtils";

    private DAUtils() {

    }

    /**
     * Asks DevicePolicyManager for the active admins and returns the first whose package matches
     * this app's; with a null list or no match it falls back to DAReceiver, so a component is
     * returned on both paths.
     */
    public static ComponentName getActiveDA(Context context) {
        Log.d(TAG, "getActiveDA-begin");
        DevicePolicyManager dm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        List<ComponentName> list = dm.getActiveAdmins();
        if (null != list) {
            for (ComponentName name : list) {
                if (name.getPackageName().equals(context.getPackageName())) {
                    Log.d(TAG, "find an activated admin with same package " + name.getClassName());
                    // Builds the name from this context and the matched class name, so the result
                    // always carries this app's package.
                    return new ComponentName(context, name.getClassName());
                }
            }
        }

        Log.d(TAG, "Can't find an activated admin with current package");
        return new ComponentName(context, DAReceiver.class);
    }
}
