/*
 * Maps each SEAndroid policy id to the key it uses in a profile payload, and turns an AMS log
 * level number into a localized label. The manager uses the id map to pick policies out of a
 * payload and the level constants when resetting.
 */
package com.telravio.directcontrol.knox.seandroid;

import android.content.Context;

import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.R;

import java.util.HashMap;

public final class KnoxSEAndroidManagerUtility {

    private static final String TAG = "KnoxSEAndroidManagerUtility";
    private static final String SELINUX_ENFORCED = "SELinuxEnforced";
    private static final String AMS_ENFORCED = "AMSPolicyEnforced";
    public static final String APP_CTX = "AppContext";
    public static final String FILE_CTX = "FileContext";
    public static final String PRO_CTX = "PropertyContext";
    public static final String LINUX_CTX = "LinuxPolicy";
    private static final String AMS_LOG_LEVEL = "AMSLogLevel";
    public static final int AMS_LOGLEVEL_NONE = 0;
    public static final int AMS_LOGLEVEL_DENIAL_ALL = 1;
    /**
     * These three levels, 0, 1 and 2, are the values passed to amsSetLogLevel.
     */
    public static final int AMS_LOGLEVEL_ALL = 2;

    /**
     * Built on the first call and then shared by every caller.
     */
    private static HashMap<Integer, String> mSupportedSEAndroidPolicies;

    private KnoxSEAndroidManagerUtility() {
    }

    /**
     * Returns the same mutable map on each call, so a change made by a caller is seen by all later
     * callers.
     */
    public static HashMap<Integer, String> getSupportedSEAndroidPolicies() {
        if (mSupportedSEAndroidPolicies == null) {
            mSupportedSEAndroidPolicies = new HashMap<Integer, String>();
            mSupportedSEAndroidPolicies.put(5301, "AMSPolicyEnforced");
            mSupportedSEAndroidPolicies.put(5302, "SELinuxEnforced");
            mSupportedSEAndroidPolicies.put(5303, "AMSLogLevel");
            mSupportedSEAndroidPolicies.put(5304, "AppContext");
            mSupportedSEAndroidPolicies.put(5305, "FileContext");
            mSupportedSEAndroidPolicies.put(5307, "LinuxPolicy");
            mSupportedSEAndroidPolicies.put(5306, "PropertyContext");
        }
        return mSupportedSEAndroidPolicies;
    }

    /**
     * Any level other than 1 or 2, including negatives, falls back to the none label. For example,
     * 2 gives R.string.all and 7 gives ams_loglevel_none.
     */
    public static String getAmsLogLevelSummary(int logLevel) {
        int resId = R.string.ams_loglevel_none;
        if (logLevel == KnoxSEAndroidManagerUtility.AMS_LOGLEVEL_DENIAL_ALL) {
            resId = R.string.ams_loglevel_denial_all;
        } else if (logLevel == KnoxSEAndroidManagerUtility.AMS_LOGLEVEL_ALL) {
            resId = R.string.all;
        }
        Context context = TelravioApplication.getAppInstance();
        return context.getString(resId);
    }
}
