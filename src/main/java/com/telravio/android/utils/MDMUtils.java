/*
 * Reads a local MDM flag and a cloud MDM flag from preferences, each counting as true when unset,
 * and compares them to report whether MDM was switched.
 */
package com.telravio.android.utils;

import com.telravio.android.centrifypreference.TelravioPreferenceUtils;

public final class MDMUtils {

    private MDMUtils() {

    }

    public static boolean isMDMEnabled() {
        return TelravioPreferenceUtils.getBoolean("PREF_TELRAVIO_AS_MDM", true);
    }

    public static boolean isMDMEnabledInCloud() {
        return TelravioPreferenceUtils.getBoolean("PREF_TELRAVIO_AS_MDM_CLOUD", true);
    }

    /**
     * True whenever the flags differ, e.g. local unset (true) and cloud false gives true.
     */
    public static boolean isMDMFeatureChanged() {
        return TelravioPreferenceUtils.getBoolean("PREF_TELRAVIO_AS_MDM", true) !=
                TelravioPreferenceUtils.getBoolean("PREF_TELRAVIO_AS_MDM_CLOUD", true);
    }

    /**
     * Only the direction local false, cloud true counts; local true with cloud false returns
     * false.
     */
    public static boolean isMDMFeatureChangedFromDisabledToEnabled() {
        return !isMDMEnabled() && isMDMEnabledInCloud();
    }
}
