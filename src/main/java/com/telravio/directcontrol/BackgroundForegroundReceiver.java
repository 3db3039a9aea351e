package com.telravio.directcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.utilities.AppUtils;

/**
 * Told by TelravioApplication when the authenticated client moves between foreground and
 * background. Leaving the foreground counts as an app exit for the lock-on-exit policy and
 * starts the inactivity lock deadline; both are checked by AppUtils.isAppLocked when an activity
 * starts again.
 */
public class BackgroundForegroundReceiver extends BroadcastReceiver {
    private static final String TAG = "BackgroundForegroundReceiver";
    public static final String TO_FOREGROUND_ACTION = "TO_FOREGROUND_ACTION";
    public static final String TO_BACKGROUND_ACTION = "TO_BACKGROUND_ACTION";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogUtil.info(TAG, "onReceive, action: " + action);
        if (TO_BACKGROUND_ACTION.equals(action)) {
            TelravioPreferenceUtils.putBoolean("pref_app_exit", true);
            AppUtils.setAppInactivityTimestamp();
        }
    }
}
