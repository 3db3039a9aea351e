/*
 * Receives C2DM/GCM broadcasts and routes them by intent action. Registration responses go to
 * handleRegistration, and incoming messages hand their extras to
 * PushNotificationUtil.handleMessage. Any other action is only logged. A registration response is
 * acted on only while the configured push type is Gcm. A new registration ID is stored with
 * PushNotificationUtil.persistToken, and updateToken runs only when that call returns true.
 */
package com.telravio.directcontrol.pushnotification;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telravio.agent.samsung.utils.LogUtil;

import org.apache.commons.lang3.StringUtils;

/**
 * The GCMReceiver handles incoming notifications from Google servers and also responses from GCM Disable its
 * functionality when GCM is not being used.
 *
 */
public class GCMReceiver extends BroadcastReceiver {
    private static final String UNREGISTERED = "unregistered";
    private static final String REGISTRATION_ID = "registration_id";
    private static final String ERROR = "error";
    private static final String REGISTERED = "com.google.android.c2dm.intent.REGISTRATION";
    private static final String MESSAGE_RECEIVED = "com.google.android.c2dm.intent.RECEIVE";
    private static final String TAG = "GCMReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = null; // NOSONAR

        if (intent != null) {
            action = intent.getAction();
        }

        // A null intent leaves action null, so it takes this same early return.
        if (StringUtils.isEmpty(action)) {
            LogUtil.warning(TAG, "No action received");
            return;
        }

        LogUtil.info(TAG, "Incoming GCM message: " + action);
        if (StringUtils.equals(action, REGISTERED)) {
            handleRegistration(intent);
        } else if (StringUtils.equals(action, MESSAGE_RECEIVED)) {
            Bundle extras = intent.getExtras();
            PushNotificationUtil.handleMessage(extras);
        }
    }

    /**
     * handle registered response from GCM server
     * @param intent This intent should include registered id if registered successfully.
     */
    private void handleRegistration(Intent intent) {
        // The match ignores case, so "GCM" also passes; a null push type fails and returns here.
        if(!StringUtils.equalsIgnoreCase(PushNotificationUtil.getPushType(), "Gcm")) {
            LogUtil.info(TAG, "Push Notification is not Gcm, current type: " + PushNotificationUtil.getPushType());
            return;
        }

        String registrationId = intent.getStringExtra(REGISTRATION_ID);
        String error = intent.getStringExtra(ERROR);
        String unregistered = intent.getStringExtra(UNREGISTERED);

        // Extras are checked in the order error, unregistered, registration ID, so a response
        // carrying an error is only logged even if it also holds an ID.
        if (error != null) {
            LogUtil.warning(TAG, "registration failed: " + error);
        } else  if (unregistered != null) {
            LogUtil.warning(TAG, "unregistered successfully");
        } else if (registrationId != null) {
            LogUtil.info(TAG, "GCM REGISTRATION: ******");// NOSONAR
            // updateToken runs only when persistToken returns true, so an ID that persistToken
            // does not store is not sent on.
            if(PushNotificationUtil.persistToken(registrationId)) {
              PushNotificationUtil.updateToken(registrationId);
            }
        }
    }

}
