package com.telravio.directcontrol.pushnotification;

import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.cipher.CipherController;
import com.telravio.directcontrol.TelravioApplication;

import org.apache.commons.lang3.StringUtils;

/**
 * Implementation for registering/unregistering and handling messages from gcm
 *
 *
 */
final class PushNotificationGcm implements PushNotificationManager {
    private static final String TAG = "PushNotificationGcm";
    private final static String REGISTER = "com.google.android.c2dm.intent.REGISTER";
    private final static String UNREGISTER = "com.google.android.c2dm.intent.UNREGISTER";
    private final static String GSF_PACKAGE = "com.google.android.gsf";

    private Context mApplicationContext;
    private static PushNotificationGcm mInstance;
    private PushNotificationGcm () {
        mApplicationContext = TelravioApplication.getAppInstance();
    }
    public static PushNotificationGcm getInstance() {
        if(mInstance == null) {
            mInstance = new PushNotificationGcm();
        }

        return mInstance;
    }

    public boolean register() {
        boolean isRegistered = isRegistered();
        LogUtil.debug(TAG, "register-Begin isRegistered: " + isRegistered);
        boolean ret = false;
        String apiKey = getSenderId();
        if (!isRegistered && StringUtils.isNotBlank(apiKey)) {
            setComponentEnable(true);

            // send registration intent with the App id
            Intent registrationIntent = new Intent(REGISTER);
            registrationIntent.setPackage(GSF_PACKAGE);

            // Packages must send PendingIntent to receive a response,
            // and receive the response through onReceive in gcmreceiver
            registrationIntent.putExtra("app", PendingIntent.getBroadcast(
                    mApplicationContext, 0, new Intent(), 0));
            registrationIntent.putExtra("sender", CipherController.getInstance().decrypt(apiKey));
            mApplicationContext.startService(registrationIntent);
            ret = true;
        }

        LogUtil.debug(TAG, "register-end ret: " + ret);
        return ret;
    }

    public boolean forceReregister() {
        LogUtil.debug(TAG, "forceReregister-Begin");
        boolean ret = false;
        String apiKey = getSenderId();

        if (StringUtils.isNotBlank(apiKey)) {
            //remove gcm token
            removeToken();

            // send registration intent with the App id
            Intent registrationIntent = new Intent(REGISTER);
            registrationIntent.setPackage(GSF_PACKAGE);

            // Packages must send PendingIntent to receive a response,
            // and receive the response through onReceive in gcmreceiver
            registrationIntent.putExtra("app", PendingIntent.getBroadcast(
                    mApplicationContext, 0, new Intent(), 0));
            registrationIntent.putExtra("sender", CipherController.getInstance().decrypt(apiKey));
            mApplicationContext.startService(registrationIntent);
            ret = true;
        }

        LogUtil.debug(TAG, "forceReregister-end ret: " + ret);
        return ret;
    }

    public boolean unRegister() {
        boolean isRegistered = isRegistered();
        boolean ret = false;
        String apiKey = getSenderId();
        LogUtil.debug(TAG, "unRegister-Begin isRegistered: " + isRegistered + " apiKey: ******");// NOSONAR
        if (isRegistered && StringUtils.isNotBlank(apiKey)) {
            // Then unregister from Google GCM Servers
            Intent unregIntent = new Intent(UNREGISTER);
            unregIntent.setPackage(GSF_PACKAGE);

            // Packages must send PendingIntent to receive a response,
            // and receive the response through onReceive in gcmreceiver
            unregIntent.putExtra("app", PendingIntent.getBroadcast(
                    mApplicationContext, 0, new Intent(), 0));
            mApplicationContext.startService(unregIntent);
            ret = true;
        }

        LogUtil.debug(TAG, "unRegister-end ret: " + ret);
        return ret;
    }

    /**
     * Save registered token
     */
    public boolean persistToken(String token) {
        String oldTokenEncrypted = getToken();
        String oldToken = CipherController.getInstance().decrypt(oldTokenEncrypted);
        boolean ret = false;
        if(!StringUtils.equals(token, oldToken)) {
            ret = TelravioPreferenceUtils.putString("pref_push_notification_token", CipherController.getInstance().encrypt(token));
        } else {
            LogUtil.info(TAG, "token has no change, not save it");
        }
        return ret;
    }

    /**
     * Get registered token
     */
    public String getToken() {
        return TelravioPreferenceUtils.getString("pref_push_notification_token", null);
    }

    /**
     * Enable or disable GCMReceiver based on parameter
     *
     * @param enable
     *            Indicate if GCMReceiver should be enable or disable
     */
    public void setComponentEnable(boolean enable) {
        LogUtil.debug(TAG, "setComponentEnable-begin enable: " + enable);
        int flag = enable? PackageManager.COMPONENT_ENABLED_STATE_ENABLED: PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        Context context = TelravioApplication.getAppInstance();

        ComponentName receiver = new ComponentName(context, GCMReceiver.class);
        PackageManager pm = context.getPackageManager();
        pm.setComponentEnabledSetting(receiver, flag, PackageManager.DONT_KILL_APP);//NOSONAR
    }

    public void initComponent() {
        //do nothing here as initializeComponent is used for Firebase
    }

    /**
     * remove registered token
     */
    public void removeToken() {
        TelravioPreferenceUtils.remove("pref_push_notification_token");
    }

    private String getSenderId() {
        return TelravioPreferenceUtils.getString("pref_push_notification_api_key", null);
    }

    public boolean isRegistered() {
        return (StringUtils.isNotBlank(getToken()));
    }
}
