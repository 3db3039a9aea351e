package com.telravio.directcontrol.pushnotification;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.utilities.AppUtils;

/**
 * Provide logic to handle push notification device has received
 */
public class MessageNotificationManager {
    public static final String ACTION_SHOW_GENERAL_MESSAGE = "com.telravio.directcontrol.pushnotification.messagenotification";
    public static final String EXTRA_MESSAGE = "Message";
    private static final String TAG = "MessageNotificationManager";

    public MessageNotificationManager() {
    }
    
    /**
     * Entry point for a general notification payLoad; currently it only checks that the device is enrolled.
     *
     * @param payLoad The message of notification.
     */
    public static void handleGeneralNotification(String payLoad) {
        if(!AppUtils.isAuthenticated()) {
            LogUtil.warning(TAG, "device is not enrolled");
            return;
        }

    }
}
