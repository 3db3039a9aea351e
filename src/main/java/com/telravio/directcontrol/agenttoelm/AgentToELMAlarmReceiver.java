/*
 * Handles the broadcast that AgentToELMController's repeating alarm sends. When the intent carries
 * the controller's action and the stored STATUS preference is not empty, it asks the controller to
 * check the device again and post the update notification if it still applies.
 */
package com.telravio.directcontrol.agenttoelm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;

import org.apache.commons.lang3.StringUtils;

public class AgentToELMAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = "AgentToELMAlarmReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        LogUtil.info(TAG, "onReceive-begin");
        String action = intent.getAction();

        if (StringUtils.equals(action, AgentToELMController.AGENT_TO_ELM_ACTION)) {
            String status = TelravioPreferenceUtils.getString("STATUS", "");
            LogUtil.debug(TAG, "status: " + status);
            // An empty or missing STATUS skips the controller call, and the closing log line is
            // not written either.
            if ("".equals(status))
                return;
            AgentToELMController.getInstance().showUpdateNotificationIfNeeded();
        }
        LogUtil.info(TAG, "onReceive-end action: " + action);
    }

}
