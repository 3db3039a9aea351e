/*
 * Sets up push notifications for an enrolled device and handles the push messages it receives. The
 * push provider type is kept in preferences. Every manager-based call reads that type back to
 * choose the GCM or FCM manager singleton, so a type change must unregister under the old type
 * before the new one is stored and registered. handleMessage takes an incoming message bundle,
 * URL-decodes its value and dispatches on its data key to app lock, location, notification,
 * unenroll, derived credential, self-update, device log or command-fetch handlers, with a cloud
 * call-home report as the fallback. Unregistering disables the manager's component and clears the
 * stored key, token and type together.
 */
package com.telravio.directcontrol.pushnotification;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.JobIdConstants;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.cipher.CipherController;
import com.telravio.android.thread.RunOnBackgroundThread;
import com.telravio.android.thread.ThreadModule;
import com.telravio.directcontrol.AbstractWakefulIntentService;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.UnenrollUtil;
import com.telravio.directcontrol.activity.AppLockActivity;
import com.telravio.directcontrol.activity.PinOptionActivity;
import com.telravio.directcontrol.app.SelfUpdateService;
import com.telravio.directcontrol.certauth.DerivedCredentialManager;
import com.telravio.directcontrol.command.ClientCommandService;
import com.telravio.directcontrol.command.notification.NotificationController;
import com.telravio.directcontrol.passwordnotification.PasswordNotificationManager;
import com.telravio.directcontrol.reporting.LocationController;
import com.telravio.directcontrol.reporting.ReportingManager;
import com.telravio.directcontrol.utilities.AppUtils;
import com.telravio.directcontrol.utilities.DeviceLogUtils;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import org.apache.commons.lang3.StringUtils;

/**
 * The key constants are compared case-sensitively against a message's data_key in handleMessage.
 * FCM and GCM are the only type values getPushNotificationManager maps to a manager, so a stored
 * BAIDU type yields no manager, and every call then returns false or does nothing.
 */
public final class PushNotificationUtil {
    private static final String TAG = "PushNotificationUtil";
    public static final String PASSWORD_EXPIRY = "NotifyPasswordExpiryInfo";
    private static final String REMOVE_NOTIFICATION = "RemoveClientNotification";
    public static final String LOCK_CLIENT_APP = "LockClientApp";
    public static final String SEND_DEVICE_LOG = "SendDeviceLog";
    public static final String LOCK_CLINET_APP_BY_ADMIN = "LockClientAppByAdmin";
    public static final String UNLOCK_CLINET_APP_BY_ADMIN = "UnlockClientAppByAdmin";
    public static final String FORCE_UNENROLL = "ForceUnenroll";
    public static final String LOCATION = "Location";

    public static final String SEND_MESSAGE_NOTIFICATION = "SendMessageNotification";
    public static final String RESET_CLIENT_APP_LOCK = "ResetClientAppLockPin";
    private static final String SEND_PUBLICKEY_DERIVEDCREDS = "SendPublicKeyForDerivedCreds";
    private static final String SEND_CSR_DERIVED_CREDENTIAL = "SendCsrForDerivedCreds";
    public static final String FETCH_DERIVED_CREDENTIAL = "FetchDerivedCredential";
    public static final String FCM = "Fcm";
    public static final String GCM = "Gcm";
    public static final String BAIDU = "Baidu";
    /**
     * Bundle keys that handleMessage reads from each incoming message: the request key, its
     * payload and a notify time that is passed through to notification handling.
     */
    public static final String NOTIFY_TIME = "notify_time";
    public static final String DATA_KEY = "data_key";
    public static final String DATA_VALUE = "data_value";
    private static final String ENROLLMENT_ANNOUNCEMENT = "EnrollmentAnnouncement";
    private static final String GENERIC_NOTIFICATION = "GenericNotificationMessage";
    private static final String CLIENT_SELF_UPDATE = "UpdateMobileClient";
    public static final String MFA_NOTIFICATION = "SendCmaChallenge";
    private static final String CLIENT_APP_CALL_HOME = "ClientAppCallHome";

    private PushNotificationUtil(){}

    /**
     * Writes only when the new type differs from the stored one ignoring case, and returns false
     * otherwise. For example, with "Fcm" stored, passing "fcm" writes nothing and keeps "Fcm".
     * This matters because getPushNotificationManager matches the stored value case-sensitively.
     */
    public static boolean savePushType(String pushType) {
        LogUtil.info(TAG, "savePushType-begin " + pushType);
        boolean ret = false;
        if (!StringUtils.equalsIgnoreCase(pushType, getPushType())) {
            LogUtil.info(TAG, "savePushType: push type changed to " + pushType);
            ret = TelravioPreferenceUtils.putString("pref_push_notification_type", pushType);
        }
        LogUtil.info(TAG, "savePushType-end ret: " + ret);
        return ret;
    }

    /**
     * Re-registers push with the new type and api key when the push type changes.
     */
    public static void savePushInfo(String pushType, String apiKey) {
        // The order is required. unRegister must run while the old type is still stored so it can
        // find the old manager, and it also clears the api key and type. Saving the key afterwards
        // keeps the new key from being wiped, and register then reads the new type. If the type is
        // unchanged, nothing happens even when apiKey differs.
        if (!StringUtils.equalsIgnoreCase(pushType, getPushType())) {
            LogUtil.info(TAG, "savePushInfo: push type changed to " + pushType);
            unRegister();
            savePushApiKey(apiKey);
            savePushType(pushType);
            register();
        }
    }

    /**
     * Returns null before any type is saved and after cleanPush has removed it.
     */
    public static String getPushType() {
        return TelravioPreferenceUtils.getString("pref_push_notification_type", null);
    }

    /**
     * A blank or null key is ignored and returns false, leaving any earlier key in place. A
     * non-blank key is stored in the encrypted form produced by CipherController.
     */
    public static boolean savePushApiKey(String apikey) {
        LogUtil.info(TAG, "savePushApiKey-begin");
        boolean ret = false;
        if (StringUtils.isNotBlank(apikey)) {
            LogUtil.info(TAG, "apikey is not blank");
            ret = TelravioPreferenceUtils.putString("pref_push_notification_api_key", CipherController.getInstance().encrypt(apikey));
        }
        LogUtil.info(TAG, "savePushApiKey-end ret: " + ret);
        return ret;
    }

    /**
     * The switch is an exact, case-sensitive match on "Gcm" or "Fcm". An empty, null or other
     * stored type, "Baidu" included, returns null, and each public caller treats null as failure
     * or a no-op.
     */
    private static PushNotificationManager getPushNotificationManager() {
        PushNotificationManager pushNotificationManager = null;
        String type = getPushType();
        LogUtil.info(TAG, "type: " + type);
        if (StringUtils.isEmpty(type)) {
            LogUtil.info(TAG, "null push type");
        } else {
            switch (type) {
                case GCM:
                    pushNotificationManager = PushNotificationGcm.getInstance();
                    break;
                case FCM:
                    pushNotificationManager = PushNotificationFcm.getInstance();
                    break;
                default:
                    LogUtil.info(TAG, "unknown push type: " + type);
                    break;
            }
        }
        return pushNotificationManager;
    }

    /**
     * Returns false without touching the manager while the device is not authenticated, or when no
     * manager matches the stored type.
     */
    public static boolean register() {
        boolean ret = false;
        if (AppUtils.isAuthenticated()) {
            PushNotificationManager pushNotificationManager = getPushNotificationManager();
            ret = pushNotificationManager != null && pushNotificationManager.register();
        }
        return ret;
    }

    /**
     * Unlike register, this runs without an authentication check and only needs a recognised
     * stored type.
     */
    public static boolean forceReregister() {
        PushNotificationManager pushNotificationManager = getPushNotificationManager();
        return pushNotificationManager != null && pushNotificationManager.forceReregister();
    }

    /**
     * The manager's unregister result is returned, but the component is disabled and the
     * preferences are cleared whatever that result is. Because the type is removed, later calls
     * find no manager until a type is saved again.
     */
    public static boolean unRegister() {
        boolean ret;
        PushNotificationManager pushNotificationManager = getPushNotificationManager();
        if (pushNotificationManager == null) {
            LogUtil.info(TAG, "unRegister: notificationManager is null");
            ret = false;
        } else {
            ret = pushNotificationManager.unRegister();
            pushNotificationManager.setComponentEnable(false);
            cleanPush();
        }
        return ret;
    }

    public static boolean isRegistered() {
        PushNotificationManager pushNotificationManager = getPushNotificationManager();
        return pushNotificationManager != null && pushNotificationManager.isRegistered();
    }

    /**
     * Returns false when no push type is stored; otherwise the manager's own persist result is
     * returned.
     */
    public static boolean persistToken(String token) {
        PushNotificationManager pushNotificationManager = getPushNotificationManager();
        return pushNotificationManager != null && pushNotificationManager.persistToken(token);
    }

    /**
     * The manager's token is decrypted only when it is non-empty. A null token, from no manager or
     * no stored token, or an empty token is returned as it is.
     */
    public static String getDecryptedToken() {
        PushNotificationManager pushNotificationManager = getPushNotificationManager();
        String token = pushNotificationManager == null ? null : pushNotificationManager.getToken();
        if (!StringUtils.isEmpty(token)) {
            token = CipherController.getInstance().decrypt(token);
        }
        return token;
    }

    /**
     * Messages are dropped before decoding while the device is not authenticated. The switch works
     * on a decoded copy of the bundle, so the caller's bundle keeps its raw value.
     */
    static void handleMessage(Bundle dataBundle) {
        if (!AppUtils.isAuthenticated()) {
            LogUtil.warning(TAG, "got the push message but the device is not enrolled, return...");
            return;
        }
        Bundle bundle = urlDecodeDataValue(dataBundle);
        String key = bundle.getString(DATA_KEY);
        String value = bundle.getString(DATA_VALUE);
        String notifyTime = bundle.getString(NOTIFY_TIME);
        Context appContext = TelravioApplication.getAppInstance();
        LogUtil.info(TAG, "handleMessage-key:" + key);
        // A missing or empty key triggers the same call-home report as an unrecognised key in the
        // default branch.
        if (StringUtils.isEmpty(key)) {
            LogUtil.info(TAG, "No extra request from cloud, just call home");
            ReportingManager.getReportingInstance().sendReport(ReportingManager.ReportingEventType.CLOUD_CALL_HOME);
        } else {
            switch (key) {
                case LOCK_CLIENT_APP: {
                    lockClientApp(appContext);
                    break;
                }
                case RESET_CLIENT_APP_LOCK: {
                    resetClientAppLock(appContext);
                    break;
                }
                // The admin lock and unlock keys differ only in the flag passed, 1 to lock and 0
                // to unlock.
                case LOCK_CLINET_APP_BY_ADMIN: {
                    AppUtils.handleAdminAppLock(1);
                    break;
                }
                case UNLOCK_CLINET_APP_BY_ADMIN: {
                    AppUtils.handleAdminAppLock(0);
                    break;
                }
                case LOCATION: {
                    handleLocationMessage();
                    break;
                }
                // All five notification-style keys, MFA included, share one handler. The key is
                // passed on so the older-cloud path can tell them apart.
                case SEND_MESSAGE_NOTIFICATION: {
                    handleNotificationMessage(key, value, notifyTime, appContext);
                    break;
                }
                case ENROLLMENT_ANNOUNCEMENT: {
                    handleNotificationMessage(key, value, notifyTime, appContext);
                    break;
                }
                case GENERIC_NOTIFICATION: {
                    handleNotificationMessage(key, value, notifyTime, appContext);
                    break;
                }
                case REMOVE_NOTIFICATION: {
                    handleNotificationMessage(key, value, notifyTime, appContext);
                    break;
                }
                // Unenrolling is queued on the background thread module, so handleMessage returns
                // without waiting for it.
                case FORCE_UNENROLL: {
                    LogUtil.debug(TAG, "Force Client to unenroll");
                    ThreadModule.getInstance().enqueueTask(new Runnable() {
                        @RunOnBackgroundThread
                        @Override
                        public void run() {
                            UnenrollUtil.unenroll(false);
                        }
                    });
                    break;
                }
                // The value handed over here is the URL-decoded payload.
                case PASSWORD_EXPIRY: {
                    LogUtil.debug(TAG, "Password expired " + value);
                    PasswordNotificationManager.getInstance().handleExpiryNotification(value);
                    break;
                }
                // The three derived credential keys each map to their own action string, which is
                // used only on the older-cloud path.
                case FETCH_DERIVED_CREDENTIAL: {
                    handleDerivedCredentialNotification(appContext, "com.telravio.directcontrol.action.FETCH_DERIVED_CREDENTIAL", value);
                    break;
                }
                case CLIENT_SELF_UPDATE: {
                    LogUtil.info(TAG, "Client self-update notification received.");
                    SelfUpdateService.forceUpdate(TelravioApplication.getAppInstance(), value);
                    break;
                }
                case SEND_DEVICE_LOG: {
                    DeviceLogUtils.sendDeviceLogViaCloudForPushMessage(value);
                    break;
                }
                case SEND_CSR_DERIVED_CREDENTIAL: {
                    handleDerivedCredentialNotification(appContext, "com.telravio.directcontrol.action.SEND_DC_CSR", value);
                    break;
                }
                case SEND_PUBLICKEY_DERIVEDCREDS: {
                    handleDerivedCredentialNotification(appContext, "com.telravio.directcontrol.action.SEND_DC_PUBLICKEY", value);
                    break;
                }
                case MFA_NOTIFICATION: {
                    handleNotificationMessage(key, value, notifyTime, appContext);
                    break;
                }
                // Starts ClientCommandService as a wakeful service, with its job id looked up by
                // the service's simple class name.
                case CLIENT_APP_CALL_HOME: {
                    LogUtil.debug(TAG, "Client app call home");
                    AbstractWakefulIntentService.startWakefulService(appContext, ClientCommandService.class, JobIdConstants.jobIds.get(ClientCommandService.class.getSimpleName()),new Intent(appContext, ClientCommandService.class));
                    break;
                }
                default: {
                    LogUtil.info(TAG, "unknown request from cloud, just call home");
                    ReportingManager.getReportingInstance().sendReport(ReportingManager.ReportingEventType.CLOUD_CALL_HOME);
                }
            }
        }
    }

    /**
     * The PIN is reset whether or not the app is visible. The PIN screen opens only in the
     * foreground, with the force flag added when a PIN is required. FLAG_ACTIVITY_NEW_TASK is
     * needed because the activity is started from the application context rather than from an
     * activity.
     */
    private static void resetClientAppLock(Context appContext) {
        LogUtil.debug(TAG, "Client App Lock PIN reset command received");
        AppUtils.resetAppPin();
        if (AppUtils.isAppOnForeground()) {
            Intent in = new Intent(appContext, PinOptionActivity.class);
            if (AppUtils.forceAppPinSet()) {
                in.putExtra("FORCE_APP_PIN", true);
            }
            in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP );
            appContext.startActivity(in);
        }
    }

    /**
     * With a PIN set, the force-lock preference is written even when the app is in the background
     * and no lock screen opens. Without a PIN, nothing is stored and only a local broadcast
     * reports that no PIN is set.
     */
    private static void lockClientApp(Context appContext) {
        LogUtil.debug(TAG, "Client App Lock command received");
        if(AppUtils.isAppPinSet()) {
            LogUtil.debug(TAG, "PIN is set, proceed to lock client");
            TelravioPreferenceUtils.putBoolean("pref_app_force_lock", true);
            if (AppUtils.isAppOnForeground()) {
                Intent in = new Intent(appContext, AppLockActivity.class);
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                appContext.startActivity(in);
            }
        } else {
            Intent intent = new Intent("com.telravio.directcontrol.app.activity.behavior.ACTION_PIN_NOT_SET");
            LocalBroadcastManager.getInstance(appContext).sendBroadcast(intent);
        }
    }

    /**
     * The DisableLocation preference is cleared before updates are requested.
     */
    private static void handleLocationMessage() {
        TelravioPreferenceUtils.putBoolean("DisableLocation", false);
        LocationController.getInstance().requestLocationUpdates();
    }

    /**
     * On clouds that pass the 1611 version check, the push payload is not used.
     * ClientCommandService is started to fetch pending commands instead. Older clouds get a local
     * notification built from the key, value and notify time of the message.
     */
    private static void handleNotificationMessage(String key, String value, String notifyTime, Context context) {
        boolean is1611AboveCloud = com.telravio.android.utils.AppUtils.isCloud1611Above();
        if (is1611AboveCloud) {
            LogUtil.info(TAG, "asking mfa via non mdm channel");
            AbstractWakefulIntentService.startWakefulService(context, ClientCommandService.class, JobIdConstants.jobIds.get(ClientCommandService.class.getSimpleName()),new Intent(context, ClientCommandService.class));
        } else {
            NotificationController.getInstance().addNotification(key, value, notifyTime);
        }
    }

    /**
     * Same version split as notification handling, using the 182 check: newer clouds start
     * ClientCommandService, and older ones hand the action and payload to
     * DerivedCredentialManager.
     */
    private static void handleDerivedCredentialNotification(Context context, String action, String value) {
        boolean is182AboveCloud = com.telravio.android.utils.AppUtils.isCloud182Above();
        if (is182AboveCloud) {
            LogUtil.info(TAG,"asking commend non mdm channel.");
            AbstractWakefulIntentService.startWakefulService(context, ClientCommandService.class, JobIdConstants.jobIds.get(ClientCommandService.class.getSimpleName()),new Intent(context, ClientCommandService.class));
        } else {
            LogUtil.info(TAG,"old cloud, handle it via push.");
            DerivedCredentialManager.getInstance().handleDerivedCredentialAction(action, value);
        }

    }

    /**
     * The token itself is not stored here. An authenticated device with a non-blank token sets the
     * need-report flag and sends a token-only report. Otherwise nothing changes.
     */
    static void updateToken(String token) {
        TelravioApplication.getAppInstance();
        if (!AppUtils.isAuthenticated()) {
            LogUtil.info(TAG, "user is not authenticated");
        } else if (StringUtils.isNotBlank(token)) {
            TelravioPreferenceUtils.putBoolean("prefs_push_notification_token_need_report", true);
            ReportingManager.getReportingInstance().sendReport(ReportingManager.ReportingEventType.TOKEN_ONLY);
        }
    }

    /**
     * Removing the type is what makes getPushNotificationManager return null until a new type is
     * saved.
     */
    private static void cleanPush() {
        TelravioPreferenceUtils.remove("pref_push_notification_api_key");
        TelravioPreferenceUtils.remove("pref_push_notification_token");
        TelravioPreferenceUtils.remove("pref_push_notification_type");
    }

    /**
     * Does nothing beyond logging when no recognised push type is stored.
     */
    public static void enableComponent(boolean enable) {
        LogUtil.debug(TAG, "setComponentEnable-begin enable: " + enable);
        PushNotificationManager pushNotificationManager = getPushNotificationManager();
        if (pushNotificationManager == null) {
            LogUtil.debug(TAG, "null notificationManager");
        } else {
            pushNotificationManager.setComponentEnable(enable);
        }
    }

    /**
     * Copies the bundle and decodes only the data value; other keys are left untouched. For
     * example, "a%20b+c" becomes "a b c", since URLDecoder also turns "+" into a space. If
     * UnsupportedEncodingException is raised, the copy keeps the raw value. A malformed escape
     * such as "%zz" makes URLDecoder throw IllegalArgumentException, which is not caught here and
     * propagates to the caller.
     */
    private static Bundle urlDecodeDataValue(Bundle bundle){
        Bundle result = new Bundle(bundle);
        String value = result.getString(DATA_VALUE);
        if (value != null) {
            try {
                value = URLDecoder.decode(value, "UTF-8");
                result.putString(DATA_VALUE, value);
            } catch (UnsupportedEncodingException err) {
                LogUtil.error(TAG, "UrlDecodeDataValue Failed: ", err);
            }
        }
        return result;
    }

    /**
     * With no recognised type stored, both the GCM and FCM components are disabled. Otherwise only
     * the chosen manager initialises its component.
     */
    public static void initComponent() {
        PushNotificationManager pushNotificationManager = getPushNotificationManager();
        if(pushNotificationManager == null){
            LogUtil.debug(TAG, "No push type assigned");
            PushNotificationGcm.getInstance().setComponentEnable(false);
            PushNotificationFcm.getInstance().setComponentEnable(false);
        } else {
            pushNotificationManager.initComponent();
        }
    }
}
