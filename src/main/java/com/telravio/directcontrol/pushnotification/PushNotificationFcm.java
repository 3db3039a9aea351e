/*
 * Manages FCM registration through a lazily created singleton. register enables
 * DirectControlFcmListenerService and then requests a token asynchronously from
 * FirebaseInstanceId. A token that changed is stored encrypted under pref_push_notification_token
 * and forwarded through PushNotificationUtil. Registered means only that this preference is
 * non-empty. forceReregister deletes the instance ID, clears the stored token and registers again.
 * When no FirebaseApp exists, one is created from the app's resources.
 */
package com.telravio.directcontrol.pushnotification;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.cipher.CipherController;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.utilities.AppUtils;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseApp;
import com.google.firebase.FirebaseOptions;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;

import java.io.IOException;

import org.apache.commons.lang3.StringUtils;

/**
 * Implementation for registering/unregistering and handling messages from fcm
 *
 */
final class PushNotificationFcm implements PushNotificationManager {
    private static final String TAG = PushNotificationFcm.class.getSimpleName();
    private static PushNotificationFcm mInstance;
    private PushNotificationFcm () {}
    public static PushNotificationFcm getInstance() {
        if(mInstance == null) {
            mInstance = new PushNotificationFcm();
        }

        return mInstance;
    }

    /**
     * register api - sync with FCM server to get token.
     */
    public boolean register() {
        boolean ret;
        // Returns false without calling Firebase when a token is already stored. True only means
        // the asynchronous token request was started, not that it succeeded.
        if(isRegistered()) {
            LogUtil.debug(TAG, "already registered");
            ret = false;
        } else {
            LogUtil.debug(TAG, "register-Begin");
            enableFcmComponentAndGetToken();
            ret = true;
        }
        return ret;
    }

    /**
     * Order matters: removeToken must come before register, because register checks isRegistered
     * and would return early while the old token is still stored. The method returns true whatever
     * the steps return.
     */
    public boolean forceReregister() {
        LogUtil.debug(TAG, "forceReregister-Begin");
        //delete FCM ID if already registered
        unRegister();

        //remove stored FCM ID
        removeToken();

        //start register service
        register();

        return true;
    }

    /**
     * unregister api
     */
    public boolean unRegister() {
        LogUtil.debug(TAG, "unRegister-Begin isRegistered: " + isRegistered());
        boolean ret = false;
        try {
            // Initialization is tried only when no FirebaseApp exists. If it still fails, ret
            // stays false and no instance ID is deleted.
            if(isFirebaseAppInitialize() || initializeFirebaseApp()){
                FirebaseInstanceId.getInstance().deleteInstanceId();
                ret = true;
            }
        } catch (IOException e) {
            LogUtil.error(TAG, "unRegister", e);
        }

        LogUtil.debug(TAG, "unRegister-end ret: " + ret);
        return ret;
    }

    /**
     * Indicate if device is registered in push notification server
     * @return true if device has been register, otherwise return false
     */
    public boolean isRegistered() {
        // Checks only the local preference, not the FCM server, so after unRegister the device
        // still counts as registered until removeToken runs.
        return !TextUtils.isEmpty(getToken());
    }

    /**
     * Save registered token
     */
    public boolean persistToken(String regId) {
        String oldTokenEncrypted = getToken();
        // The stored value is encrypted, so it is decrypted before it is compared with the plain
        // token.
        String oldToken = CipherController.getInstance().decrypt(oldTokenEncrypted);
        boolean ret = false;

        // A token equal to the current one is not written and yields false; otherwise the result
        // is whatever putString reports.
        if(!StringUtils.equals(regId, oldToken)) {
            ret = TelravioPreferenceUtils.putString("pref_push_notification_token", CipherController.getInstance().encrypt(regId));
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

    private void enableFcmComponentAndGetToken() {
        setComponentEnable(true);
        getFCMToken();
    }

    public void setComponentEnable(boolean enable) {
        LogUtil.debug(TAG, "setComponentEnable-begin enable: " + enable);
        int flag = enable? PackageManager.COMPONENT_ENABLED_STATE_ENABLED: PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        Context context = TelravioApplication.getAppInstance();
        PackageManager pm = context.getPackageManager();
        enableFcmMessageService(flag, context, pm);
    }

    public void initComponent() {
        // Only authenticated devices get a FirebaseApp here, and only when none exists yet.
        if(AppUtils.isAuthenticated() && !isFirebaseAppInitialize()) {
            LogUtil.info(TAG, "FirebaseApp requires initialization");
            initializeFirebaseApp();
        }
    }

    public void removeToken() {
        TelravioPreferenceUtils.remove("pref_push_notification_token");
    }

    private void getFCMToken() {
        LogUtil.debug(TAG, "getFCMToken");
        // Without a FirebaseApp, initialization and the token request are posted to the main
        // looper, so they run later on the main thread instead of the caller's thread.
        if(!isFirebaseAppInitialize()) {
            new Handler(Looper.getMainLooper()).post(()-> {
                LogUtil.debug(TAG, "init on UI thread");
                if(initializeFirebaseApp()) {
                    getFcmTokenAndPersistIfNeed();
                }
                LogUtil.debug(TAG, "init finish on UI thread");
            });
        } else {
            getFcmTokenAndPersistIfNeed();
        }
    }

    private void getFcmTokenAndPersistIfNeed() {
        FirebaseInstanceId.getInstance().getInstanceId()
                .addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        // A failed task is only logged; nothing here retries the request.
                        if (!task.isSuccessful()) {
                            LogUtil.error(TAG, "getInstanceId failed", task.getException());
                            return;
                        }
                        // Get new Instance ID token
                        String token = task.getResult().getToken();
                        // Blank tokens are ignored. A non-blank token is forwarded through
                        // updateToken only when persistToken returns true.
                        if(!StringUtils.isBlank(token)) {
                            LogUtil.debug(TAG, "fcm token exist");
                            if(PushNotificationUtil.persistToken(token)) {
                                PushNotificationUtil.updateToken(token);
                            }
                        }
                    }
                });
    }

    private void enableFcmMessageService(int flag, Context context, PackageManager pm) {
        ComponentName componentName = new ComponentName(context, DirectControlFcmListenerService.class);
        // DONT_KILL_APP keeps the running process alive while the listener service is enabled or
        // disabled.
        pm.setComponentEnabledSetting(componentName, flag, PackageManager.DONT_KILL_APP);
    }

    private boolean isFirebaseAppInitialize() {
        boolean ret = false;
        try {
            // FirebaseApp.getInstance throws IllegalStateException when no default app exists, and
            // that case is mapped to false.
            if(FirebaseApp.getInstance() != null) {
                ret = true;
            }
        } catch (IllegalStateException e) {
            ret = false;
        }

        return ret;
    }

    private boolean initializeFirebaseApp() {
        try {
            LogUtil.info(TAG, "initialize FirebaseApp");
            // An IllegalStateException here is only logged. The return value checks again whether
            // a default app exists afterwards, and that decides success.
            FirebaseApp.initializeApp(TelravioApplication.getAppInstance(), FirebaseOptions.fromResource(TelravioApplication.getAppInstance()));
        } catch (IllegalStateException e) {
            LogUtil.warning(TAG, e);
        }
        return isFirebaseAppInitialize();
    }
}
