package com.telravio.directcontrol.cbe;

import android.content.Context;
import android.content.pm.PackageManager;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.utils.DeviceUtils;

/**
 * Helpers for the built-in browser (CBE): the stored user agent mode and the version check
 * against a web app's minimum browser version.
 */
public final class CBEUtils {
    private static final String TAG = "CBEUtils";

    /**
     * Values of the webapp table's user_agent column.
     */
    public static final int USER_AGENT_MOBILE = 0;
    public static final int USER_AGENT_DESKTOP = 1;

    private CBEUtils() {
    }

    public static int getUserAgent(boolean desktopView) {
        return desktopView ? USER_AGENT_DESKTOP : USER_AGENT_MOBILE;
    }

    public static boolean isDeskTopView(int userAgent) {
        return userAgent == USER_AGENT_DESKTOP;
    }

    /**
     * The built-in browser ships with this app, so its version is the app's version name. An
     * unknown version of this app counts as unsupported.
     */
    public static boolean isSupportedCBEVersion(Context context, String minCBEVersion) {
        String cbeVersion = null;
        try {
            cbeVersion = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.warning(TAG, "Unable to read own version: " + e.getMessage());
        }
        return DeviceUtils.isFirstVersionEqualOrLaterThanSecond(cbeVersion, minCBEVersion);
    }

    /**
     * Value of the X-TELRAVIO-NATIVE-CLIENT header sent with the app list request, telling the
     * cloud the list is for the native client and its built-in browser.
     */
    public static String getClientNativaHeader() {
        return "true";
    }
}
