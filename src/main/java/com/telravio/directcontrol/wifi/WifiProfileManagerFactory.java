/*
 * Picks a Wi-Fi profile manager by OS level and builds a fresh instance on every call:
 * WifiProfileManagerNativeAPI18Minus below JELLY_BEAN_MR2, otherwise
 * WifiProfileManagerNativeAPI18Plus.
 */
package com.telravio.directcontrol.wifi;

import android.os.Build;

public final class WifiProfileManagerFactory {

    private WifiProfileManagerFactory() {

    }

    public static WifiProfileManagerInterface getWifiProfileManager() {

        return Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2 ? new WifiProfileManagerNativeAPI18Minus() : new WifiProfileManagerNativeAPI18Plus();
    }
}
