/*
 * Non-instantiable holder of a static feature flag; isNativeFPSupported always returns true.
 */
package com.telravio.agent.samsung.utils;

public final class NotYetFeatures {
    private static final String TAG = "NOT_YET_FEATURES";

    private NotYetFeatures() {
        //Class can't be instantiated.
    }

    public static boolean isNativeFPSupported() {
        return true;
    }
}
