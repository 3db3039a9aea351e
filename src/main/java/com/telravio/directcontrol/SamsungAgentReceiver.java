/*
 * Logs every broadcast it receives. Only when the action equals the deactivation action string
 * does it pass the context to Clean.removeDA; any other action is logged and ignored.
 */
package com.telravio.directcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telravio.agent.samsung.utils.LogUtil;

/**
 * Call back when Samsung agent de-activated
 */
public class SamsungAgentReceiver extends BroadcastReceiver {
    private static final String TAG = "SamsungAgentReceiver";
    private static final String ACTION_DA_DEACTIVATED = "com.telravio.agent.samsung.DA_DEACTIVATED";

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.info(TAG, "Receive broadcast: " + intent.getAction());
        if (intent.getAction().equals(ACTION_DA_DEACTIVATED)) {
            Clean.removeDA(context);
        }
    }
}
