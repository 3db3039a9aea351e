package com.telravio.directcontrol.pushnotification;

import android.os.Bundle;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.utilities.AppUtils;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public class DirectControlFcmListenerService extends FirebaseMessagingService {
    private static final String TAG = DirectControlFcmListenerService.class.getSimpleName();
    public DirectControlFcmListenerService () {
        super();
    }

    /**
     * Called when a new token for the default Firebase project is generated.
     * @param token This method will also be called if the token is changed. we may need to re-enroll device
     */
    @Override
    public void onNewToken(String token) {
        super.onNewToken(token);
        LogUtil.info(TAG, "onNewToken called");
        if(!AppUtils.isAuthenticated()) {
            LogUtil.info(TAG, "Got token but not yet authenticated");
            return;
        }

        if(StringUtils.isBlank(PushNotificationUtil.getPushType())) {
            LogUtil.info(TAG, "Push Notification type is null");
            return;
        }

        if(!StringUtils.equalsIgnoreCase(PushNotificationUtil.getPushType(), "Fcm")) {
            LogUtil.info(TAG, "Got token but push type isn't FCM");
            return;
        }

        LogUtil.info(TAG, "FCM Refreshed token: ******");// NOSONAR

        if(PushNotificationUtil.persistToken(token)) {
            PushNotificationUtil.updateToken(token);
        }
    }

    /**
     * Called when message is received.
     * <p>
     * @param message Object representing the message received from Firebase Cloud Messaging.
     */
    @Override
    public void onMessageReceived(RemoteMessage message) {
        LogUtil.info(TAG, "onMessageReceived");
        Map<String, String> data = message.getData();
        Bundle extras = new Bundle();
        extras.putString("data_key", data.get("data_key"));
        extras.putString("data_value", data.get("data_value"));
        extras.putString("notify_time", data.get("notify_time"));
        PushNotificationUtil.handleMessage(extras);
    }

}
