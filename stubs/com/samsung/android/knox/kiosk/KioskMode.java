// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.kiosk;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;

import java.util.HashMap;
import java.util.Map;

/**
 * Kiosk state kept in memory. Enabling and disabling answer with the result broadcast the
 * receivers listen for. Until set, multi-window and the task manager are allowed and no bar is
 * hidden.
 */
public class KioskMode {

    private static final String ACTION_ENABLE_RESULT = "com.samsung.android.knox.intent.action.ENABLE_KIOSK_MODE_RESULT";
    private static final String ACTION_DISABLE_RESULT = "com.samsung.android.knox.intent.action.DISABLE_KIOSK_MODE_RESULT";
    private static final String EXTRA_RESULT = "com.samsung.android.knox.intent.extra.KIOSK_RESULT";
    private static final int RESULT_SUCCESS = 0;

    private static final Map<String, Boolean> sFlags = new HashMap<>();
    private static String sHomePackage;

    private final Context mContext;

    public KioskMode(Context context) {
        mContext = context;
    }

    private static synchronized boolean set(String key, boolean value) {
        sFlags.put(key, value);
        return true;
    }

    private static synchronized boolean get(String key, boolean unset) {
        Boolean value = sFlags.get(key);
        return value == null ? unset : value;
    }

    private void sendResult(String action) {
        Intent intent = new Intent(action);
        intent.setPackage(mContext.getPackageName());
        intent.putExtra(EXTRA_RESULT, RESULT_SUCCESS);
        mContext.sendBroadcast(intent);
    }

    public void enableKioskMode() {
        enableKioskMode(null);
    }

    public void enableKioskMode(String homePackage) {
        synchronized (KioskMode.class) {
            // Only the package name is recorded and success is broadcast at once; the Knox SDK
            // switches the device to the kiosk home application.
            sHomePackage = homePackage;
        }
        set("kioskMode", true);
        sendResult(ACTION_ENABLE_RESULT);
    }

    public void disableKioskMode() {
        synchronized (KioskMode.class) {
            sHomePackage = null;
        }
        set("kioskMode", false);
        sendResult(ACTION_DISABLE_RESULT);
    }

    public boolean isKioskModeEnabled() {
        return get("kioskMode", false);
    }

    public String getKioskHomePackage() {
        synchronized (KioskMode.class) {
            return sHomePackage;
        }
    }

    /** Takes the tasks the platform lists for this app out of the recent tasks. */
    public boolean wipeRecentTasks() {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        for (ActivityManager.AppTask task : am.getAppTasks()) {
            task.setExcludeFromRecents(true);
        }
        return true;
    }

    public boolean allowMultiWindowMode(boolean allow) {
        return set("multiWindowMode", allow);
    }

    public boolean isMultiWindowModeAllowed() {
        return get("multiWindowMode", true);
    }

    public boolean allowTaskManager(boolean allow) {
        return set("taskManager", allow);
    }

    public boolean isTaskManagerAllowed() {
        return get("taskManager", true);
    }

    public boolean hideNavigationBar(boolean hide) {
        // Only the flag changes here; no bar is hidden on screen as the Knox SDK would hide it.
        return set("navigationBarHidden", hide);
    }

    public boolean isNavigationBarHidden() {
        return get("navigationBarHidden", false);
    }

    public boolean hideStatusBar(boolean hide) {
        return set("statusBarHidden", hide);
    }

    public boolean isStatusBarHidden() {
        return get("statusBarHidden", false);
    }

    public boolean hideSystemBar(boolean hide) {
        return set("systemBarHidden", hide);
    }

    public boolean isSystemBarHidden() {
        return get("systemBarHidden", false);
    }
}
