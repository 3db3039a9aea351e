package com.telravio.directcontrol.umc;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.TextUtils;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;

/**
 * State and notifications for installs made by the UMC enrollment agent. UMCReceiver stores the
 * agent's launch data; the enrollment and unenrollment results are then sent back to the agent's
 * package as broadcasts carrying the device id and app secret it handed over.
 */
public final class UMCUtils {
    private static final String TAG = "UMCUtils";

    /** How the client was installed; stored under PREF_CLIENT_INSTALL_TYPE and sent at enrollment. */
    public enum InstallType {
        UNKNOWN,
        UMC
    }

    public static final String EXTRA_DEVICE_ID = "com.sec.enterprise.knox.intent.extra.DEVICE_ID";
    public static final String EXTRA_APP_SECRET = "com.sec.enterprise.knox.intent.extra.APP_SECRET";
    /** Package of the UMC agent that launched the client, given with the launch data. */
    public static final String EXTRA_UMC_PACKAGE = "com.telravio.directcontrol.umc.extra.UMC_PACKAGE";
    public static final String EXTRA_RESULT = "com.telravio.directcontrol.umc.extra.RESULT";
    public static final String EXTRA_MESSAGE = "com.telravio.directcontrol.umc.extra.MESSAGE";

    public static final String ACTION_UMC_ENROLLMENT_RESULT = "com.telravio.directcontrol.umc.action.ENROLLMENT_RESULT";
    public static final String ACTION_UMC_UNENROLLED = "com.telravio.directcontrol.umc.action.UNENROLLED";

    private static final String PREF_CLIENT_INSTALL_TYPE = "PREF_CLIENT_INSTALL_TYPE";
    private static final String PREF_UMC_DEVICE_ID = "pref_umc_device_id";
    private static final String PREF_UMC_APP_SECRET = "pref_umc_app_secret";
    private static final String PREF_UMC_PACKAGE = "pref_umc_package";

    private UMCUtils() {
    }

    /**
     * Stores what the UMC agent handed over and marks the install as made by UMC.
     */
    static void saveLaunchData(String deviceId, String appSecret, String umcPackage) {
        SharedPreferences.Editor editor = TelravioPreferenceUtils.getEditor();
        editor.putString(PREF_CLIENT_INSTALL_TYPE, InstallType.UMC.name());
        editor.putString(PREF_UMC_DEVICE_ID, deviceId);
        editor.putString(PREF_UMC_APP_SECRET, appSecret);
        editor.putString(PREF_UMC_PACKAGE, umcPackage);
        editor.commit();
    }

    public static InstallType getClientInstallType() {
        String type = TelravioPreferenceUtils.getString(PREF_CLIENT_INSTALL_TYPE, null);
        return InstallType.UMC.name().equals(type) ? InstallType.UMC : InstallType.UNKNOWN;
    }

    public static boolean isAppLaunchedByUMC() {
        return getClientInstallType() == InstallType.UMC;
    }

    /** The app secret the UMC agent handed over, or null when none is stored. */
    public static String getUMCSecret() {
        return TelravioPreferenceUtils.getString(PREF_UMC_APP_SECRET, null);
    }

    /**
     * Tells the UMC agent how enrollment ended. Does nothing for installs not made by UMC.
     */
    public static void notifyEnrolled(Context context, boolean success, String message) {
        if (!isAppLaunchedByUMC()) {
            return;
        }
        LogUtil.info(TAG, "notifyEnrolled: " + success);
        Intent intent = new Intent(ACTION_UMC_ENROLLMENT_RESULT)
                .putExtra(EXTRA_RESULT, success)
                .putExtra(EXTRA_MESSAGE, message);
        sendToUMC(context, intent, TelravioPreferenceUtils.getString(PREF_UMC_DEVICE_ID, null),
                getUMCSecret());
    }

    /**
     * Tells the UMC agent that the device identified by the given id and secret is unenrolled.
     */
    public static void notifyUnEnrolled(Context context, String deviceId, String appSecret) {
        LogUtil.info(TAG, "notifyUnEnrolled");
        sendToUMC(context, new Intent(ACTION_UMC_UNENROLLED), deviceId, appSecret);
    }

    /**
     * Same as the three-argument form, with the id and secret stored at launch.
     */
    public static void notifyUnEnrolled(Context context) {
        notifyUnEnrolled(context, TelravioPreferenceUtils.getString(PREF_UMC_DEVICE_ID, null),
                getUMCSecret());
    }

    public static void notifyUnEnrolledIfNeed(Context context) {
        if (isAppLaunchedByUMC()) {
            notifyUnEnrolled(context);
        }
    }

    /**
     * The secret is only sent to the agent's own package; without a known package or secret
     * nothing is sent.
     */
    private static void sendToUMC(Context context, Intent intent, String deviceId, String appSecret) {
        String umcPackage = TelravioPreferenceUtils.getString(PREF_UMC_PACKAGE, null);
        if (TextUtils.isEmpty(umcPackage) || TextUtils.isEmpty(appSecret)) {
            LogUtil.warning(TAG, "No UMC agent to notify for " + intent.getAction());
            return;
        }
        intent.setPackage(umcPackage)
                .putExtra(EXTRA_DEVICE_ID, deviceId)
                .putExtra(EXTRA_APP_SECRET, appSecret);
        context.sendBroadcast(intent);
    }
}
