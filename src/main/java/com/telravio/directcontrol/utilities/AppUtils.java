/*
 * Static helpers for the device-management client, most of them reading or writing the shared
 * preference store. They track login and first-contact state, the app PIN and its lock rules (on
 * exit, on inactivity and forced PIN), the user and admin lock flags with a failed-unlock counter,
 * and the location and screen-capture settings. checkClientOsUpdate compares the stored client, OS
 * and Knox API levels with the current ones and runs one-time migration steps when any of them
 * rises. A fixed set of VPN packages is checked against the Knox container, and a container copy
 * that is missing or older is queued for install. handleUserLocked and handleAdminAppLock both
 * lead into handleAdminLock, which reads the foreground flag that setAppOnForeground keeps.
 */
package com.telravio.directcontrol.utilities;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.KeyguardManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.os.Build;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.view.Surface;
import android.view.WindowManager;
import android.webkit.URLUtil;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.AbstractNewKnoxManager;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.cipher.CipherController;
import com.telravio.android.rest.data.ReportResult;
import com.telravio.android.thread.RunOnBackgroundThread;
import com.telravio.android.thread.ThreadModule;
import com.telravio.android.utils.AfwUtils;
import com.telravio.android.utils.MDMUtils;
import com.telravio.android.utils.SecurityUtils;
import com.telravio.directcontrol.ADevice;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.TelravioNotificationManager;
import com.telravio.directcontrol.DAReceiver;
import com.telravio.directcontrol.PackageReceiver;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.activity.AdminAppLockActivity;
import com.telravio.directcontrol.activity.PinOptionActivity;
import com.telravio.directcontrol.activity.SendLogActivity;
import com.telravio.directcontrol.afw.AfwManager;
import com.telravio.directcontrol.applicationpolicy.ApplicationPolicyController;
import com.telravio.directcontrol.appmgmt.appshortcut.AppShortcutFactory;
import com.telravio.directcontrol.base.dagger2.BaseComponentHolder;
import com.telravio.directcontrol.command.notification.NotificationController;
import com.telravio.directcontrol.command.payload.ClientRestriction;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.exchange.ExchangeManager;
import com.telravio.directcontrol.kiosk.DeviceKioskManager;
import com.telravio.directcontrol.knox.KnoxCommandManager;
import com.telravio.directcontrol.knox.KnoxSSOManager;
import com.telravio.directcontrol.knox.multifactorauthentication.KnoxMultifactorAuthenticationController;
import com.telravio.directcontrol.passcode.PasscodeManager;
import com.telravio.directcontrol.passcode.PasscodeManagerFactory;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.telravio.directcontrol.profile.ProfileManager;
import com.telravio.directcontrol.pushnotification.PushNotificationUtil;
import com.telravio.directcontrol.reporting.LocationChangedReceiver;
import com.telravio.directcontrol.reporting.ReportingManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.container.KnoxContainerManager;

import java.util.Arrays;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Cannot be instantiated. All state lives in static fields or the preference store, so every
 * caller in the process sees the same values.
 */
public final class AppUtils {
    public static final String TELRAVIO_CLOUD_KIBBLE="kibble";
    public static final String RESP_DEV_SERVER_SIGNER_CERT="dev";
    /**
     * Preference key for the JSON written by handleAppLockPolicy and read by forceAppPinSet. The
     * next three constants are the field names inside that JSON.
     */
    public static final String APP_LOCK_SETTINGS = "APP_LOCK_SETTINGS";
    public static final String APP_LOCK_FORCE_PIN = "ForceAppPin";
    public static final String APP_LOCK_ON_EXIT = "AppLockOnExit";
    public static final String APP_LOCK_AUTO_LOCK = "AppAutoLockTimeOut";
    /**
     * Held only in memory: it starts empty and is empty again after each process start.
     */
    public static String mEnrollmentInviteId="";
    /**
     * Maps a vendor label to the package name of its VPN client and is filled once in the static
     * block. The map is public and mutable.
     */
    public static HashMap<String, String> genericVendorPackages = new HashMap<>();

    /**
     * Packages treated as VPN clients. The second set is a subset of the first and lists the
     * packages excluded from container install. Both are filled in the static block.
     */
    private static final Set<String> VPN_APPS;
    private static final Set<String> VPN_APPS_NOT_CLONE_TO_CONTAINER;

    private static final String TAG = "AppUtils";
    private static final char SLASH = '/';
    private static final String HTTP_SCHEME = "http://";
    private static final String HTTPS_SCHEME = "https://";
    private static final String PREF_ADMIN_LOCK_STATUS = "admin_lock_status";
    private static final String LAST_STORED_CLIENT_VERSION = "ClientVersion";
    private static final String LAST_STORED_ANDROID_OS_VERSION = "androidOSVersion";
    private static final String SAVED_KNOX_API = "saved_knox_api";
    public static final String LAST_CLIENT_OS_VERSION="LastclientOsVersion";
    /**
     * Failed-unlock count at which reachMaxAttempts turns true and getAttemptsRemaining reaches
     * zero.
     */
    private static final int MAX_UNLOCK_ATTEMPTS = 10;
    private static final String OWNER_TYPE_CORPORATE = "Corporate";
    private static final String OWNER_TYPE_PERSONAL = "Personal";

    /**
     * Values stored under PREF_ADMIN_LOCK_STATUS. isAdminAppLockEnabled treats any value above
     * zero as locked, so the three non-zero codes differ only in the reason they record.
     */
    public static final int ADMIN_LOCKED_NONE = 0;
    public static final int ADMIN_LOCKED_BY_ADMIN = 1;
    public static final int ADMIN_LOCKED_BY_EXCEED_MAX_ATTEMPTS = 2;
    public static final int ADMIN_LOCKED_BY_UNREACHABLE_CLIENT = 3;
    public static final int APP_LOCK_ATTEMPTS_REMAINED_TO_SHOW = 2;

    /**
     * Written by setAppOnForeground. handleAdminLock launches the lock screen only while it is
     * true.
     */
    private static boolean mIsForeground;
    /**
     * Never written to preferences. clearLoginCredentials empties it, and it is lost when the
     * process ends.
     */
    private static String mJsonLoginCredentials;

    private AppUtils() {
    }

    /**
     * Check if the user has logged in to the app
     */
    public static boolean isAuthenticated(){
        // Compares against one exact stored status string. An unset status reads as empty and
        // gives false.
        return TelravioPreferenceUtils.getString("STATUS", "").equals("LOGGED IN SETTINGS");
    }

    /**
     * Check if user's device had been enrolled into the Cloud, i.e. if there was
     * a valid first contact with server
     */
    public static boolean hasFirstContacted(){
        // The update time defaults to -1 when absent, so any stored value, zero included, counts
        // as a first contact.
        long lastProfileUpdatedTime = TelravioPreferenceUtils.getLong("PROFILE_LAST_UPDATE_TIME", -1);
        return lastProfileUpdatedTime > -1;
    }

    public static String formatUrl(String url) {
        if (TextUtils.isEmpty(url)) {
            return null;
        }
        if (!url.startsWith(HTTP_SCHEME) && !url.startsWith(HTTPS_SCHEME)) {
            url = HTTPS_SCHEME + url;
        }
        char ch = url.charAt(url.length() - 1);
        if (ch != SLASH) {
            url += SLASH;
        }
        return url;
    }

    public static boolean isTablet(Context context) {
        // Reads a boolean resource, so the answer follows whichever resource qualifier matches the
        // device configuration.
        return context.getResources().getBoolean(R.bool.is_tablet);
    }

    /**
     * Read back by getAppCrashedTimestamp. isSendCrashLogInProgress treats an absent value (read
     * as -1) as meaning no crash is pending.
     */
    public static void setAppCrashedTimestamp(long timestamp) {
        TelravioPreferenceUtils.putLong("pref_app_crashed_timestamp", timestamp);
    }

    public static void setTenantEnabled(boolean enabled) {
        TelravioPreferenceUtils.putBoolean("pref_tenant_enabled", enabled);
    }

    public static boolean isTenantEnabled() {
        // Defaults to enabled when the flag was never stored.
        return TelravioPreferenceUtils.getBoolean("pref_tenant_enabled", true);
    }

    /**
     * Builds a PackageInfo from the container's application policy. It returns null when there is
     * no container manager or the package is not installed in the container. The cast requires
     * that the agent's Knox manager be an AbstractNewKnoxManager; any other type throws
     * ClassCastException.
     */
    private static PackageInfo getKnox2ContainerApp(String packageName){
        PackageInfo pkgInfo = null;

        KnoxContainerManager kcm = ((AbstractNewKnoxManager)(SamsungAgentManager.getInstance().getKnoxManager())).getKnoxContainerManager();
        if(kcm != null){

            ApplicationPolicy knoxAppManager = kcm.getApplicationPolicy();
            boolean appInstalled = knoxAppManager.isApplicationInstalled(packageName);

            if(appInstalled){
                String version = knoxAppManager.getApplicationVersion(packageName);
                int code = knoxAppManager.getApplicationVersionCode(packageName);
                LogUtil.debug("AppUtils", "package:"+packageName+",version:"+version+", versioncode"+code);

                // The object is built by hand so callers can compare its versionCode with the
                // device copy in the usual way. Fields other than name, version code and version
                // name keep their defaults.
                pkgInfo = new PackageInfo();
                pkgInfo.packageName = packageName;
                pkgInfo.versionCode = code;
                pkgInfo.versionName = version;

            }
        }

        return pkgInfo;
    }

    static {
        // Runs once when the class loads, before any method here can read the maps or sets.
        genericVendorPackages.put("CiscoAnyConnect","com.cisco.anyconnect.vpn.android.avf");
        genericVendorPackages.put("F5","com.f5.edge.client_ics");
        genericVendorPackages.put("Juniper","net.juniper.junos.pulse.android");

        // isVPNApp uses this whole set. The install checks use it minus the excluded set below.
        VPN_APPS = new HashSet<String>(Arrays.asList(
                "com.mocana.vpn.android"
                ,"com.mocana.vpn.android.gui"
                ,"com.f5.edge.client_ics"
                ,"net.juniper.junos.pulse.android"
                ,"com.cisco.anyconnect.vpn.android.avf"
        ));
        // VPN apps that are not cloned into the container
        VPN_APPS_NOT_CLONE_TO_CONTAINER = new HashSet<String>(
                Arrays.asList(
                        "com.cisco.anyconnect.vpn.android.avf"
                )
        );
    }

    /**
     * Queues a container install for one package only when all four conditions hold: Knox 2.0 or
     * later, a container owned by this client, the package is in VPN_APPS and not excluded, and
     * MDM is enabled. The install is queued when the container lacks the app or holds a lower
     * version code. For example, device code 120 against container code 110 queues an install,
     * while equal codes do nothing.
     */
    public static void checkIfVPNAppAndInstallToContainer(String packageName) {
        LogUtil.debug(TAG, "checkIfVPNAppAndInstallToContainer:" + packageName);
        boolean isKnox2 = KnoxVersionUtil.isKnox20OrPlus();
        boolean hasOwnContainers = TelravioPreferenceUtils.getBoolean("KnoxContainerOwned",false);
        boolean isVPNAppAndNeedInstallToContainer = VPN_APPS.contains(packageName)
                && !VPN_APPS_NOT_CLONE_TO_CONTAINER.contains(packageName);
        boolean isMDMEnabled = MDMUtils.isMDMEnabled();
        if (isKnox2 && hasOwnContainers && isVPNAppAndNeedInstallToContainer && isMDMEnabled) {
            TelravioApplication context = TelravioApplication.getAppInstance();
            PackageManager pm = context.getPackageManager();
            PackageInfo currentContainerApp = getKnox2ContainerApp(packageName);
            if(currentContainerApp == null){
                queueKnoxInstallAppCommand(packageName);
            }else{
                try {
                    // If the package is not installed on the device, the exception is logged and
                    // nothing is queued.
                    PackageInfo deviceAppInfo = pm.getPackageInfo(packageName,0);
                    if(deviceAppInfo.versionCode > currentContainerApp.versionCode ){
                        queueKnoxInstallAppCommand(packageName);
                    }
                } catch (PackageManager.NameNotFoundException e) {
                    LogUtil.warning(TAG,e.getMessage());
                }
            }
        } else {
            LogUtil.info(TAG, "Can't install device app to container :"+isKnox2+":"+hasOwnContainers+":"+isVPNAppAndNeedInstallToContainer+"isMDMEnabled: "+isMDMEnabled);
        }
    }

    /**
     * Applies only when the Knox level is exactly 2.0 (isKnox20, not the or-later check). If an
     * MFA policy exists on such a device, the policies are reset and the changed flag is set
     * before syncMFAPolicy runs.
     */
    public static void checkIfMFAIsEnabledOnUnsupportedKNOX2Device(){
        boolean isKnox2Only = KnoxVersionUtil.isKnox20();
        if (isKnox2Only) {
            KnoxMultifactorAuthenticationController controller = KnoxMultifactorAuthenticationController.getInstance();
            if (controller.existsMFAPolicy()) {
                LogUtil.info(TAG, "MFA policy exists in unsupported KNOX2.0 device, remove it and apply default disabled value.");
                controller.resetPolicies();
                KnoxProviderUtils.setMultiFactorAuthenticationPolicyChanged(true);
                controller.syncMFAPolicy();
            }
        }
    }

    /**
     * Looks up the APK path through the device package manager; if the package is not found,
     * nothing is queued. Otherwise it inserts an install command and calls apply() straight away,
     * so each call triggers its own apply.
     */
    private static void queueKnoxInstallAppCommand(String packageName) {
        String apkPath = null;
        try {
            apkPath = TelravioApplication.getAppInstance().getPackageManager().getApplicationInfo(packageName,0).sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.warning(TAG,e.getMessage());
        }

        if(apkPath!=null){
            LogUtil.info(TAG,"Queue knox install app command:"+packageName);
            KnoxCommandManager.getInstance().insertInstallAppCommand(apkPath,503,packageName);
            KnoxCommandManager.getInstance().apply();
        }
    }

    /**
     * Checks all non-excluded VPN packages in one pass. Unlike the single-package check, it tests
     * only the Knox 2.0-or-later level and does not look at container ownership or MDM state.
     */
    public static void checkIfAnyVPNAppAndInstallToContainer() {
        LogUtil.debug(TAG, "checkIfAnyVPNAppAndInstallToContainer");
        boolean isKnox2 = KnoxVersionUtil.isKnox20OrPlus();
        if (!isKnox2) {
            LogUtil.info(TAG, "Install device app to container is not required, is knox2:"+isKnox2);
        } else {
            TelravioApplication context = TelravioApplication.getAppInstance();
            PackageManager pm = context.getPackageManager();
            LogUtil.info(TAG, "checkIfAnyVPNAppAndInstallToContainer-getInstalledPackages: thread="+Thread.currentThread().getId()+", timestamp="+System.currentTimeMillis());
            // Lists every installed package, which can take time. The log lines before and after
            // it record the thread and timestamps of this call.
            List<PackageInfo> installedApps = pm.getInstalledPackages(0);
            LogUtil.info(TAG, "checkIfAnyVPNAppAndInstallToContainer-result: size="+installedApps.size()+", thread="+Thread.currentThread().getId()+", timestamp="+System.currentTimeMillis());

            // The packages are indexed by name, so each VPN entry is a map lookup instead of a
            // scan of the whole list.
            HashMap<String, PackageInfo> installedPackageNamesMap = new HashMap<String, PackageInfo>();
            for (PackageInfo packageInfo : installedApps) {
                installedPackageNamesMap.put(packageInfo.packageName, packageInfo);
            }

            for (String vpnApp : VPN_APPS) {
                if(VPN_APPS_NOT_CLONE_TO_CONTAINER.contains(vpnApp)){
                    continue;
                }

                if (installedPackageNamesMap.containsKey(vpnApp)) {
                    LogUtil.info(TAG, "VPN app found :" + vpnApp);

                    PackageInfo devAppInfo = installedPackageNamesMap.get(vpnApp);
                    // Same version rule as the single-package check: install when the app is
                    // missing from the container or the device copy has a higher version code.
                    PackageInfo containerAppInfo = getKnox2ContainerApp(vpnApp);
                    if(containerAppInfo==null){
                        queueKnoxInstallAppCommand(vpnApp);
                    }else{
                        if(devAppInfo.versionCode>containerAppInfo.versionCode){
                            queueKnoxInstallAppCommand(vpnApp);
                        }
                    }
                }
            }
        }
    }

    /**
     * Returns the display label from the package's application info, or an empty string when the
     * package is not installed.
     */
    public static String getAppName(String packageName){
        String appName = StringUtils.EMPTY;
        Context context = TelravioApplication.getAppInstance();
        PackageManager packageManager = context.getPackageManager();

        PackageInfo pkgInfo = null;
        try {
            pkgInfo = packageManager.getPackageInfo(packageName,0);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.warning(TAG,e.getMessage());
        }
        if(pkgInfo!=null) {
            appName = pkgInfo.applicationInfo.loadLabel(packageManager).toString();
        }
        return appName;

    }

    /**
     * Null or empty input gives false without consulting the set. Packages in the excluded set
     * still count as VPN apps here.
     */
    public static boolean isVPNApp(String packageName){
        boolean isVPNApp = false;
        if (!StringUtils.isEmpty(packageName)) {
            isVPNApp = VPN_APPS.contains(packageName);
        }

        return isVPNApp;
    }

    /**
     * True only when a crash timestamp is stored (zero or more) and the top activity of the most
     * recent task is the send-log screen. On newer platform levels, getRunningTasks is limited to
     * the caller's own tasks. Any exception is logged and the result is false.
     */
    public static boolean isSendCrashLogInProgress(Context context){
        boolean result = false;
        try {
            if(getAppCrashedTimestamp() < 0){
                LogUtil.info(TAG, "App crash timestamp doesn't exist, crash didn't happen or has been handled before.");
            }
            else{
                ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
                List<ActivityManager.RunningTaskInfo> tasks = am.getRunningTasks(1);
                if(tasks.size() > 0){
                    ActivityManager.RunningTaskInfo task = tasks.get(0);
                    ComponentName cn = task.topActivity;
                    if (cn.getClassName().equals(SendLogActivity.class.getName())){
                        LogUtil.info(TAG, "Send crash log activity is present, return true.");
                        result = true;
                    }
                    else{
                        LogUtil.debug(TAG, "Cannot find crash log activity, it's not in progress");
                    }
                }
            }
        } catch (Exception e) {
            LogUtil.error(TAG, e);
        }
        return result;
    }

    /**
     * Returns -1 when absent, which isSendCrashLogInProgress reads as no crash.
     */
    private static long getAppCrashedTimestamp(){
        return TelravioPreferenceUtils.getLong("pref_app_crashed_timestamp", -1);
    }

    /**
     * The stored levels are a JSON object under LAST_CLIENT_OS_VERSION. A blank record or a
     * missing key reads as zero, so the first run counts as an upgrade on every level. When any
     * current level is above its stored value, the new levels are saved first and then the client,
     * OS and Knox handlers run in that order. A malformed stored record throws JSONException,
     * which is logged, and then nothing is saved or run.
     */
    public static void checkClientOsUpdate(){
        int savedAndroidOsVersion = 0, savedClientVersion = 0,savedKnoxApiVersion=0;
        try{
            String savedClientOsVersion = TelravioPreferenceUtils.getString(LAST_CLIENT_OS_VERSION, "");
            if(StringUtils.isNotBlank(savedClientOsVersion)){
                JSONObject saved = new JSONObject(savedClientOsVersion);
                savedAndroidOsVersion = saved.optInt(LAST_STORED_ANDROID_OS_VERSION);
                savedClientVersion = saved.optInt(LAST_STORED_CLIENT_VERSION);
                savedKnoxApiVersion = saved.optInt(SAVED_KNOX_API);
            }

            Context context= TelravioApplication.getAppInstance();
            final int currentClientVersion = ADevice.getInstance(context).getClientVersionCode();
            final int currentAndroidOsVersion = Build.VERSION.SDK_INT;
            final int currentKnoxApiVersion = KnoxVersionUtil.getApiLevel();
            // A rise in any single level triggers all three handlers, and each handler makes its
            // own comparison. For example, when only the OS rises, checkClientUpdate receives
            // equal client versions and skips.
            if(currentAndroidOsVersion > savedAndroidOsVersion || currentClientVersion > savedClientVersion || currentKnoxApiVersion > savedKnoxApiVersion){
                JSONObject current = new JSONObject();
                current.put(LAST_STORED_CLIENT_VERSION, currentClientVersion);
                current.put(SAVED_KNOX_API, BaseComponentHolder.getBaseComponent().getDeviceProfile().getKnoxApiLevel());
                current.put(LAST_STORED_ANDROID_OS_VERSION, currentAndroidOsVersion);
                TelravioPreferenceUtils.putString(LAST_CLIENT_OS_VERSION, current.toString());

                checkClientUpdate(savedClientVersion, currentClientVersion);
                checkOsUpdate(savedAndroidOsVersion, currentAndroidOsVersion);
                checkKnoxApiVersionUpgraded(savedKnoxApiVersion, currentKnoxApiVersion);
            }
        }
        catch (JSONException ex){
            LogUtil.error(TAG, "Failed to update client os versions: ", ex);
        }
    }

    /**
     * Skips when oldVersion is zero (no stored record) or when the version did not rise. Otherwise
     * it flags the saved profile for reapply and runs every migration whose threshold the old
     * version is below. Coming from 17000 runs all four steps; coming from 18050 runs only the
     * last two.
     */
    public static void checkClientUpdate(int oldVersion, int newVersion){
        // after a client upgrade, re-apply the locally saved profile
        if(oldVersion > 0 && newVersion > oldVersion){
            LogUtil.debug(TAG, "Reapply local saved profile due to client upgrade");
            TelravioPreferenceUtils.putBoolean("pref_reapply_local_profile", true);
            // The thresholds are client version codes. The checks are separate ifs, not else-if,
            // so a client that is old enough gets every later step, in ascending order.
            if(oldVersion < 17070){
                handleClientUpgradeTo177();
            }

            if(oldVersion < 18010){
                handleClientUpgradeTo18010();
            }

            if(oldVersion < 18100){
                handleClientUpgradeTo18040();
                handleClientUpgradeTo18070();
            }
        }
        else{
            LogUtil.info(TAG, String.format("new version %d should > old version %d, skip client update", newVersion, oldVersion));
        }
    }

    /**
     * Runs only when the stored OS level is below M (API 23), which includes zero on a first run.
     * Sensitive values are re-encrypted synchronously; shortcut policies are then reapplied on a
     * background task, and only if the current level is M or higher.
     */
    private static void checkOsUpdate(int oldOsVersion,final int newOsVersion){
        if(oldOsVersion < Build.VERSION_CODES.M){
            LogUtil.info(TAG, "upgrade client from OS oldVersion " + oldOsVersion);
            reEncryptSensitiveData();
            ThreadModule.getInstance().enqueueTask(new Runnable() {
                @Override
                @RunOnBackgroundThread
                public void run() {
                    if (newOsVersion >= Build.VERSION_CODES.M) {
                        AbstractPolicyController policyController = ProfileManager.getProfileController().getPolicyController("com.telravio.mobile.app.safe");
                        if (policyController instanceof ApplicationPolicyController) {
                            ((ApplicationPolicyController)policyController).reApplyApplicationShortCutPolicies();
                        }
                    }
                }
            });
        }
    }

    /**
     * Called whenever any level rose, not only the Knox level. On Knox 3.0 or later the SSO app
     * removal runs in the background whatever the two values are; the values themselves are only
     * logged.
     */
    public static void checkKnoxApiVersionUpgraded(int oldVersion, int newVersion) {
        LogUtil.info(TAG, "knox Api upgraded from: " + oldVersion + " to: " + newVersion);
        if (KnoxVersionUtil.isKnox30OrPlus()) {
            ThreadModule.getInstance().enqueueTask(new Runnable() {
                @Override
                @RunOnBackgroundThread
                public void run() {
                    KnoxSSOManager.getInstance().removeSSOAppWhileUpgrade();
                }
            });
        }
    }

    /**
     * Only an authenticated user can be locked. Three rules are checked in order: lock on exit
     * with a PIN set and an exit recorded, an inactivity deadline that has passed, or a forced
     * lock with a PIN set. When none applies, the exit flag, the force flag and the inactivity
     * deadline are cleared, so a leftover flag cannot lock a later check.
     */
    public static boolean isAppLocked() {
        boolean isAppLocked = false;
        if (AppUtils.isAuthenticated()) {
            boolean lockOnExit = TelravioPreferenceUtils.getBoolean("LOCK_ON_EXIT", false);
            boolean appExit = TelravioPreferenceUtils.getBoolean("pref_app_exit", false);
            boolean isAppPinSet = isAppPinSet();
            if (lockOnExit && isAppPinSet && appExit) {
                LogUtil.debug(TAG, "App Lock on exit");
                isAppLocked = true;
            }
            else if (isAppInactivityLocked(isAppPinSet)) {
                LogUtil.debug(TAG, "App Lock on inactivity");
                isAppLocked = true;
            }
            else {
                boolean appForcePinSet = TelravioPreferenceUtils.getBoolean("pref_app_force_lock", false);
                if (appForcePinSet && isAppPinSet) {
                    LogUtil.debug(TAG, "App Lock on force lock option");
                    isAppLocked = true;
                }
                else {
                    // make sure we always remove these preferences, except the app is locked.
                    TelravioPreferenceUtils.remove("pref_app_exit");
                    TelravioPreferenceUtils.remove("pref_app_force_lock");
                    removeAppInactivityTimestamp();
                }
            }
        }
        return isAppLocked;
    }

    /**
     * Locked when a PIN and a positive auto-lock timeout exist, the stored deadline is positive,
     * and the current time has reached it. A stored deadline of 0 never locks.
     */
    private static boolean isAppInactivityLocked(boolean isAppPinSet) {
        boolean isAppInactivityLocked = false;
        if (isAppPinSet && isAutoLockSet() && TelravioPreferenceUtils.contains("pref_app_lock_time_in_millis")) {
            long shouldLockAtMillis = TelravioPreferenceUtils.getLong("pref_app_lock_time_in_millis", 0);
            if (shouldLockAtMillis > 0 && Calendar.getInstance().getTimeInMillis() >= shouldLockAtMillis) {
                isAppInactivityLocked = true;
            }
        }
        return isAppInactivityLocked;
    }

    /**
     * The timeout is stored as a string of minutes. parseInt throws NumberFormatException if the
     * stored text is not numeric.
     */
    private static boolean isAutoLockSet() {
        String value = TelravioPreferenceUtils.getString("AUTOLOCK_TIME_OUT", "0");
        return Integer.parseInt(value) > 0;
    }

    /**
     * Saves the three policy values as JSON. LOCK_ON_EXIT becomes true when the policy demands it
     * and otherwise follows the user's own choice. The timeout is stored only when positive, so a
     * zero from the server leaves any earlier timeout in place. If a PIN is forced but none is
     * set, the PIN screen opens in a new task.
     */
    public static void handleAppLockPolicy(ReportResult result, ReportingManager.ReportingEventType eventType) {
        JSONObject object = new JSONObject();
        try {
            object.put(APP_LOCK_FORCE_PIN, result.forceAppPin);
            object.put(APP_LOCK_ON_EXIT, result.isAppLockOnExit);
            object.put(APP_LOCK_AUTO_LOCK, result.appLockInactivityTimeOut);
            TelravioPreferenceUtils.putString(APP_LOCK_SETTINGS, object.toString());

            // fall back to the user's own lock-on-exit selection when the policy doesn't require it
            boolean lockOnExit = result.isAppLockOnExit ? true : TelravioPreferenceUtils.getBoolean("PREF_USER_APP_LOCK_EXIT_SELECTION", false);
            TelravioPreferenceUtils.putBoolean("LOCK_ON_EXIT", lockOnExit);

            if(result.appLockInactivityTimeOut > 0) {
                TelravioPreferenceUtils.putString("AUTOLOCK_TIME_OUT", String.valueOf(result.appLockInactivityTimeOut));
            }

            Context context = TelravioApplication.getAppInstance();
            if(result.forceAppPin && !isAppPinSet()){
                Intent in = new Intent(context, PinOptionActivity.class);
                // NEW_TASK is required because the start comes from the application context, not
                // from an activity. SINGLE_TOP keeps a second copy from opening when the PIN
                // screen is already on top.
                in.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                in.putExtra("FORCE_APP_PIN", true);
                context.startActivity(in);
            }
        }
        catch (JSONException ex){
            LogUtil.error(TAG, "Failed to update AppLockSettings: ", ex);
        }
    }

    /**
     * True only when the stored policy forces a PIN and no PIN is set yet. Missing or unparsable
     * settings count as not forced.
     */
    public static boolean forceAppPinSet() {
        boolean forceAppPin = false;
        String appLockSettings = TelravioPreferenceUtils.getString(APP_LOCK_SETTINGS, "");
        if(StringUtils.isNotEmpty(appLockSettings)) {
            try {
                JSONObject object = new JSONObject(appLockSettings);
                forceAppPin = object.optBoolean(APP_LOCK_FORCE_PIN);
            } catch (JSONException ex) {
                LogUtil.error(TAG, "Failed to parse stored AppLockSettings: ", ex);
            }
        }
        return forceAppPin && !isAppPinSet();
    }

    /**
     * Checks only that a stored value exists and is not blank; it does not decrypt anything.
     */
    public static boolean isAppPinSet() {
        return StringUtils.isNoneBlank(TelravioPreferenceUtils.getString("pref_app_lock_pin", null));
    }

    /**
     * Stores the already-hashed PIN, encrypted by the cipher controller, and returns the store's
     * success flag.
     */
    public static boolean setAppPinSha1(String pinSha1) {
        return TelravioPreferenceUtils.putString(
                "pref_app_lock_pin",
                CipherController.getInstance().encrypt(pinSha1)
        );
    }

    /**
     * Hashes the raw PIN with SHA-1 over its bytes in the platform default charset, then stores
     * it. Blank input stores nothing and returns false.
     */
    public static boolean setAppPin(String pin) {
        return StringUtils.isNoneBlank(pin) ? setAppPinSha1(SecurityUtils.sha1(pin.getBytes())) : false;
    }

    /**
     * Reverses setAppPinSha1. What happens when no PIN is stored depends on how the cipher
     * controller's decrypt handles null.
     */
    public static String getAppPinSha1() {
        return CipherController.getInstance().decrypt(TelravioPreferenceUtils.getString("pref_app_lock_pin", null));
    }

    /**
     * Compares the SHA-1 of the entered PIN with the decrypted stored hash. Blank input returns
     * false without decrypting. If the stored value decrypts to null, StringUtils.equals gives
     * false for any non-blank entry.
     */
    public static boolean isAppPinCorrect(String pin) {
        boolean isCorrect = false;
        if (StringUtils.isNoneBlank(pin)) {
            String sha1Pin = SecurityUtils.sha1(pin.getBytes());
            isCorrect = StringUtils.equals(sha1Pin, getAppPinSha1());
        }
        return isCorrect;
    }

    /**
     * Removes only the PIN; lock flags and attempt counts stay as they are.
     */
    public static boolean resetAppPin() {
        return TelravioPreferenceUtils.remove("pref_app_lock_pin");
    }

    /**
     * Web apps are shown by default and always when MDM is disabled. Only the MDM branch can turn
     * the result to false.
     */
    public static boolean checkForWebAppDisplaying() {
        TelravioApplication.getAppInstance();
        boolean webAppDisplay = true;
        if (MDMUtils.isMDMEnabled()) {
            // on Knox devices, web apps are hidden once a container has been created or exists
            int containerOwner = TelravioPreferenceUtils.getInt("KnoxContainerCreate", 0);
            boolean containerExist = TelravioPreferenceUtils.getBoolean("KnoxContainerExisted", false);
            webAppDisplay = !(SamsungAgentManager.getInstance().isKnoxDevice() && (containerOwner != 0 || containerExist));
            LogUtil.debug(TAG, "checkForWebAppDisplaying =" + containerOwner + "   doesExist=" + containerExist);
        }
        return webAppDisplay;
    }

    /**
     * Fixes the requested orientation to the side the screen is on now, so the activity stops
     * rotating without flipping over. For portrait, rotation 90 or 180 maps to reverse portrait.
     * For landscape, rotation 0 or 90 maps to landscape and any other rotation to reverse
     * landscape. Any other orientation value changes nothing.
     */
    public static void lockActivityOrientation(Activity activity, int orientation){
        int rotation = activity
                .getWindowManager().getDefaultDisplay()
                .getRotation();
        switch (orientation) {
            case Configuration.ORIENTATION_PORTRAIT:
                if ((rotation == Surface.ROTATION_90)
                        || (rotation == Surface.ROTATION_180)) {
                    activity
                            .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_PORTRAIT);
                } else {
                    activity
                            .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                }
                break;

            case Configuration.ORIENTATION_LANDSCAPE:
                if ((rotation == Surface.ROTATION_0)
                        || (rotation == Surface.ROTATION_90)) {
                    activity
                            .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                } else {
                    activity
                            .setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_REVERSE_LANDSCAPE);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Either flag locks the device; the admin lock also requires an authenticated user.
     */
    public static boolean isDeviceLocked() {
        return isUserLocked() || isAdminAppLockEnabled();
    }

    public static boolean isUserLocked() {
        boolean locked = TelravioPreferenceUtils.getBoolean("pref_user_locked", false);
        LogUtil.debug(TAG, "isUserLocked: " + locked);
        return locked;
    }

    public static boolean setUserLocked(boolean locked) {
        boolean success = TelravioPreferenceUtils.putBoolean("pref_user_locked", locked);
        LogUtil.debug(TAG, "setUserLocked: " + locked + " success: " + success);
        return success;
    }

    /**
     * The flag is stored before handleAdminLock runs, so its isDeviceLocked check sees the new
     * value.
     */
    public static void handleUserLocked(boolean locked) {
        setUserLocked(locked);
        handleAdminLock();
    }

    /**
     * Any status above ADMIN_LOCKED_NONE counts, but only while the user is authenticated, so a
     * stored status has no effect after logout.
     */
    public static boolean isAdminAppLockEnabled() {
        int status = TelravioPreferenceUtils.getInt(PREF_ADMIN_LOCK_STATUS, ADMIN_LOCKED_NONE);
        LogUtil.debug(TAG, "isAdminAppLockEnabled: " + status);
        return status > ADMIN_LOCKED_NONE && AppUtils.isAuthenticated();
    }

    public static boolean setAdminAppLockStatus(int status) {
        boolean success = TelravioPreferenceUtils.putInt(PREF_ADMIN_LOCK_STATUS, status);
        LogUtil.debug(TAG, "setAdminAppLockStatus: " + status + " success: " + success);
        return success;
    }

    public static int getAdminAppLockStatus() {
        int status = TelravioPreferenceUtils.getInt(PREF_ADMIN_LOCK_STATUS, ADMIN_LOCKED_NONE);
        LogUtil.debug(TAG, "getAdminAppLockStatus: " + status);
        return status;
    }

    /**
     * Order matters: the status is stored first, then the lock UI and notifications are updated,
     * and last a report of the admin lock is sent.
     */
    public static void handleAdminAppLock(int status) {
        setAdminAppLockStatus(status);
        handleAdminLock();
        ReportingManager.getReportingInstance().sendReport(ReportingManager.ReportingEventType.ADMIN_APP_LOCK_ONLY);
    }

    /**
     * Whether the lock screen launches depends only on the foreground flag. The password-expiry
     * notice is cleared and notifications are adjusted only while a lock is active. Shortcuts are
     * refreshed on every call.
     */
    private static void handleAdminLock() {
        if (mIsForeground) {
            startAdminAppLockActivity();
        }
        if (isDeviceLocked()) {
            TelravioNotificationManager.getInstance().cancelPasswordExpriyNotification();
            NotificationController.getInstance().handleNotificationIfLocked();
        }
        AppShortcutFactory.getInstance().handleShortcutsWhenStatusChanged();
    }

    public static void startAdminAppLockActivity() {
        startAdminAppLockActivity(null);
    }

    /**
     * Copies all extras from src, when given, into the new intent. NEW_TASK is required because
     * the start comes from the application context.
     */
    public static void startAdminAppLockActivity(Intent src) {
        Context context = TelravioApplication.getAppInstance();
        Intent i = new Intent(context, AdminAppLockActivity.class);
        i.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (src != null) {
            i.putExtras(src);
        }
        context.startActivity(i);
    }

    /**
     * Below API 16 it returns false without checking. Otherwise it is true only when the keyguard
     * is secure, a passcode manager exists, and that manager reports the active password as
     * sufficient.
     */
    public static boolean isDeviceScreenLockSet(){
        boolean isActivePasswordSufficient = false;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) { // API level 16
            KeyguardManager km = (KeyguardManager) TelravioApplication.getAppInstance().getSystemService(Context.KEYGUARD_SERVICE);
            boolean isScreenLockSet = km.isKeyguardSecure();
            LogUtil.info(TAG, "Device screen lock set:" + isScreenLockSet);
            if (isScreenLockSet) {
                PasscodeManager passcodeManager = PasscodeManagerFactory.getPasscodeManager();
                isActivePasswordSufficient = passcodeManager != null && passcodeManager.isActivePasswordSufficient();
                LogUtil.info(TAG, "isDeviceScreenLockSet isActivePasswordSufficient:" + isActivePasswordSufficient);
            }
        }
        return  isActivePasswordSufficient;
    }

    /**
     * Returns the new count: a stored 3 becomes 4, and 4 is returned.
     */
    public static int incrementFailureAttempts() {
        int failureAttempts = TelravioPreferenceUtils.getInt("unlock_failure_attempts", 0) + 1;
        TelravioPreferenceUtils.putInt("unlock_failure_attempts", failureAttempts);
        return failureAttempts;
    }

    public static int getFailureAttempts() {
        int failureAttempts = TelravioPreferenceUtils.getInt("unlock_failure_attempts", 0);
        return failureAttempts;
    }

    public static boolean reachMaxAttempts() {
        return getFailureAttempts() >= MAX_UNLOCK_ATTEMPTS;
    }

    public static void resetFailureAttempts() {
        boolean success = TelravioPreferenceUtils.putInt("unlock_failure_attempts", 0);
        LogUtil.info(TAG, "The failure attempts has been successfully reset: " + success);
    }

    /**
     * Clamped at zero: with 12 failures recorded, 10 - 12 = -2 becomes 0.
     */
    public static int getAttemptsRemaining(){
    	 int attempsRemaining = MAX_UNLOCK_ATTEMPTS - getFailureAttempts();
         if(attempsRemaining < 0)
        	 attempsRemaining = 0;
         return attempsRemaining;
    }

    public static void setLoginCredentials(String credentials) {
        mJsonLoginCredentials = credentials;
    }

    public static String getLoginCredentials() {
        LogUtil.info(TAG, "Call for credentials");
        return mJsonLoginCredentials;
    }

    public static void clearLoginCredentials() {
        mJsonLoginCredentials = null;
    }

    /**
     * Starts lock task mode only when this client is device owner, no login status is stored yet,
     * and the lock task state reads as NONE. The stored flag records the pinned state so
     * getAppLockState can report it below M.
     */
    public static void pinApp(Activity ctx){
        String status = TelravioPreferenceUtils.getString("STATUS", "");
        LogUtil.info(TAG, "login status: " + status);
        // pin screen for afw only when first login
        if (AfwUtils.isClientDeviceOwner(ctx) && StringUtils.equals(status, "")) {
            int state = getAppLockState(ctx);
            LogUtil.info(TAG, "App pin state:" + state);
            if(state == ActivityManager.LOCK_TASK_MODE_NONE) {
                LogUtil.info(TAG, "Start lock task called");
                TelravioPreferenceUtils.putBoolean("pref_afw_screen_pin_mode_status", true);
                ctx.startLockTask();
            }
        }
    }

    /**
     * Unpins once any login status is stored, but only when this client is device owner and the
     * state reads as LOCKED. The stored flag is cleared before stopLockTask.
     */
    public static void unPinApp(Activity ctx){
        String status = TelravioPreferenceUtils.getString("STATUS", "");
        LogUtil.debug(TAG, "login status: " + status);
        // unpin screen for afw once a login status is stored
        if (AfwUtils.isClientDeviceOwner(ctx) && !StringUtils.equals(status, "")) {
            int state = getAppLockState(ctx);
            LogUtil.info(TAG, "App unpin state:" + state);
            if(state == ActivityManager.LOCK_TASK_MODE_LOCKED) {
                LogUtil.info(TAG, "Stop lock task called, coming out of pinned state");
                TelravioPreferenceUtils.putBoolean("pref_afw_screen_pin_mode_status", false);
                ctx.stopLockTask();
            }
        }
    }

    /**
     * Below M the state comes only from the stored flag. From M onward the value from
     * getLockTaskModeState replaces it.
     */
    private static int getAppLockState(Context context) {
        int state = ActivityManager.LOCK_TASK_MODE_NONE;

        if(TelravioPreferenceUtils.getBoolean("pref_afw_screen_pin_mode_status", false))
            state = ActivityManager.LOCK_TASK_MODE_LOCKED;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            final ActivityManager am = (ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE);
            state = am.getLockTaskModeState();
            LogUtil.info(TAG, "App unpin state:" + state);
        }
        return state;
    }

    public static boolean setNotAllowedToChangePassword(boolean isNotAllowed) {
        boolean success = TelravioPreferenceUtils.putBoolean("pref_not_allowed_to_change_password", isNotAllowed);
        LogUtil.debug(TAG, "setNotAllowedToChangePassword: " + isNotAllowed + " success: " + success);
        return success;
    }

    public static boolean isNotAllowedToChangePassword(){
        boolean isNotAllowed = TelravioPreferenceUtils.getBoolean("pref_not_allowed_to_change_password", false);
        LogUtil.debug(TAG, "isNotAllowedToChangePassword: " + isNotAllowed);
        return isNotAllowed;
    }

    /**
     * True only for a non-empty value that URLUtil.isValidUrl accepts.
     */
    public static boolean urlValidation(String value) {
        if (!TextUtils.isEmpty(value) && URLUtil.isValidUrl(value)) {
            return true;
        }
        return false;
    }

    public static void setEnrollmentInviteId(String enrollmentInviteId){
        mEnrollmentInviteId = enrollmentInviteId;
    }

    public static String getEnrollmentInviteId(){
        return mEnrollmentInviteId;
    }

    /**
     * Returns null when the platform has no installer recorded for this app.
     */
    public static String getPackageInstaller(){
        Context context = TelravioApplication.getAppInstance();
        PackageManager myapp = context.getPackageManager();
        String installer = myapp.getInstallerPackageName(context.getPackageName());
        LogUtil.debug(TAG, "getInstallerPackageName::" + installer);
        return installer;
    }

    /**
     * Maps the stored owner type to a localized label. Only exact, case-sensitive matches of
     * Corporate or Personal are recognized; anything else, including an unset value, gives the
     * unknown label.
     */
    public static String getDeviceOwnerType(){
        TelravioApplication context = TelravioApplication.getAppInstance();
        String ownerTypeString =  context.getString(R.string.owner_settings_unknown);
        String ownerType=TelravioPreferenceUtils.getString("pref_owner_type", "");
        if(TextUtils.equals(ownerType,OWNER_TYPE_CORPORATE)){
            ownerTypeString = context.getString(R.string.owner_settings_corporate);
        }else if(TextUtils.equals(ownerType,OWNER_TYPE_PERSONAL)){
            ownerTypeString = context.getString(R.string.owner_settings_personal);
        }
        return ownerTypeString;
    }

    /**
     * Needs both a tracking mode other than disable and a stored user opt-in. An unset mode
     * defaults to disable, so in that case the result is false.
     */
    public static boolean isAdminLocationTrackingEnabled() {
        String adminLocationStatus = TelravioPreferenceUtils.getString("AdminLocationTrackingEnabled",ClientRestriction.AdminLocationTracking.disable.name());
        return ( !(TextUtils.equals(adminLocationStatus,ClientRestriction.AdminLocationTracking.disable.name()))
                && TelravioPreferenceUtils.getBoolean("pref_admin_location_user_opt_in",false) );
    }


    /**
     * Reports whether the admin tracking mode is opt_in, compared case-insensitively. The user's
     * own choice is not read here.
     */
    public static boolean isAdminLocationUserOptIn(){
        String adminLocationStatus = TelravioPreferenceUtils.getString("AdminLocationTrackingEnabled",ClientRestriction.AdminLocationTracking.disable.name());
        return adminLocationStatus.equalsIgnoreCase(ClientRestriction.AdminLocationTracking.opt_in.name());
    }

    /**
     * Stores the user's choice and sends a report only when the mode is opt_in; in any other mode
     * the call does nothing.
     */
    public static void enableAdminLocationTracking(boolean enable) {
        if(isAdminLocationUserOptIn()){
            TelravioPreferenceUtils.putBoolean("pref_admin_location_user_opt_in", enable);
            ReportingManager.getReportingInstance().sendReport(ReportingManager.ReportingEventType.ADMIN_LOCATION_TRACKING_STATUS_ONLY);
        }
    }

    /**
     * False when no kiosk controller is registered or it is not a DeviceKioskManager; the
     * instanceof test also covers null.
     */
    public static boolean isMdmInKioskMode(){
        boolean isMdmInKioskMode=false;
        final AbstractPolicyController controller = ProfileManager.getProfileController().getPolicyController("com.telravio.mobile.kiosk");
        if (controller != null && controller instanceof DeviceKioskManager) {
            DeviceKioskManager kioskManager = (DeviceKioskManager)controller;
            isMdmInKioskMode = kioskManager.isMDMInKioskMode();
        }
        return isMdmInKioskMode;
    }

    /**
     * Reporting stays on unless cloud location is disabled. Even then, admin tracking with the
     * user's opt-in turns it back on.
     */
    public static boolean isUserDevLocationReportingEnabled() {
        boolean isCloudLocationReportingDisabled = TelravioPreferenceUtils.getBoolean("DisableLocation", false);
        boolean isUserOptInEnabled = isAdminLocationTrackingEnabled();
        return !isCloudLocationReportingDisabled || isUserOptInEnabled;
    }

    public static void setAppOnForeground(boolean appOnForeground) {
        mIsForeground = appOnForeground;
    }

    public static boolean isAppOnForeground() {
        return mIsForeground;
    }

    /**
     * Re-enables the push, location and package receivers. DONT_KILL_APP keeps the running process
     * alive while component state changes.
     */
    public static void enableReceiversAfterCrash(Context packageContext) {

        PushNotificationUtil.enableComponent(true);
        PackageManager packageManager = packageContext.getPackageManager();
        ComponentName componentName = new ComponentName(packageContext, LocationChangedReceiver.class);
        packageManager.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

        componentName = new ComponentName(packageContext, PackageReceiver.class);
        packageManager.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_ENABLED, PackageManager.DONT_KILL_APP);

    }

    /**
     * Inverse of enableReceiversAfterCrash, so the two methods must list the same components.
     */
    public static void disableReceiversDuringCrash(Context packageContext) {

        PushNotificationUtil.enableComponent(false);
        PackageManager packageManager = packageContext.getPackageManager();
        ComponentName componentName = new ComponentName(packageContext, LocationChangedReceiver.class);
        packageManager.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

        componentName = new ComponentName(packageContext, PackageReceiver.class);
        packageManager.setComponentEnabledSetting(componentName,
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED, PackageManager.DONT_KILL_APP);

    }

    /**
     * Sets a deadline only when auto-lock is on and no deadline exists yet, so repeated calls keep
     * the first deadline instead of pushing it later. The timeout is in minutes: with 5 stored,
     * the deadline is now plus five minutes. The method synchronizes on the class together with
     * removeAppInactivityTimestamp, so a removal cannot fall between the check and the write.
     */
    public static synchronized void setAppInactivityTimestamp(){
        if (isAutoLockSet() && !TelravioPreferenceUtils.contains("pref_app_lock_time_in_millis"))
        {
            int inactivityInterval = Integer.parseInt(TelravioPreferenceUtils.getString("AUTOLOCK_TIME_OUT", "0"));
            if (inactivityInterval > 0) {
                Calendar calendar = Calendar.getInstance();
                calendar.add(Calendar.MINUTE, inactivityInterval);
                TelravioPreferenceUtils.putLong("pref_app_lock_time_in_millis", calendar.getTimeInMillis());
            }
        }
    }

    /**
     * Once the deadline is cleared, the next setAppInactivityTimestamp call starts a fresh one.
     */
    public static synchronized void removeAppInactivityTimestamp(){
        TelravioPreferenceUtils.remove("pref_app_lock_time_in_millis");
    }
    /**
     * Sets active_checkouts to 0 in every row of cps_resource, since the selection is null. Any
     * failure is logged and ignored.
     */
    private static void handleClientUpgradeTo18070(){
        LogUtil.debug(TAG, "handleClientUpgradeTo187");

        try {
            DBAdapter dbAdapter = DBAdapter.getDBInstance();
            ContentValues values = new ContentValues();
            values.put("active_checkouts", 0);
            dbAdapter.updateColumn("cps_resource", values, null, null);
        } catch (Exception ex) {
            LogUtil.error(TAG, "Failed to clear 'ACTIVE_CHECKOUTS' column in CPS table: ", ex);
        }
    }

    /**
     * Sets up the AFW widgets only in AFW mode, on the calling thread.
     */
    private static void handleClientUpgradeTo18040(){
        LogUtil.debug(TAG, "handleClientUpgradeTo184");

        final boolean isInAfwMode = AfwUtils.isInAfwMode(TelravioApplication.getAppInstance());
        if (isInAfwMode) {
            AfwManager.getInstance().setupAFWWidgets(TelravioApplication.getAppInstance());
        }
    }

    /**
     * When the older inactive flag is set, the deadline is written as the current time. The next
     * isAppInactivityLocked check, with a PIN and auto-lock set, then locks at once. The old flag
     * is not removed.
     */
    private static void handleClientUpgradeTo177(){
        LogUtil.debug(TAG, "handleClientUpgradeTo177");

        // migrate previous inactivity lock record to new lock time record
        if(TelravioPreferenceUtils.getBoolean("pref_app_inactive", false)){
            TelravioPreferenceUtils.putLong("pref_app_lock_time_in_millis", System.currentTimeMillis());
        }

        // AFW upgrading check
        Context context = TelravioApplication.getAppInstance();
        // Only a device already in AFW mode with a play store setup is marked as setup and binding
        // complete.
        if(AfwUtils.isInAfwMode(context) && AfwUtils.hasAfwPlaystoreSetup(context)){
            AfwManager.getInstance().setGooglePlaySetupComplete(true);
            AfwManager.getInstance().setBindingGoogleComplete();
        }
    }

    /**
     * Runs as a background task, so checkClientUpdate returns before the deletion finishes.
     */
    private static void handleClientUpgradeTo18010(){
        ThreadModule.getInstance().enqueueTask(new Runnable() {
            @Override
            @RunOnBackgroundThread
            public void run() {
                LogUtil.debug(TAG, "handleClientUpgradeTo181");

                // remove touchdown exchange accounts without a display name, then reset the touchdown policy
                DBAdapter dbAdapter = DBAdapter.getDBInstance();
                // Selects rows whose display name is empty and whose target is 0.
                String where = "payloaddisplayname=? AND target=?";
                String whereArgs[]= {"",String.valueOf(0)};
                long ret = dbAdapter.delete("exchangeaccount", where, whereArgs);
                LogUtil.info(TAG, "remove all touchdown exchange account without display name, ret: " + ret);
                AbstractPolicyController controller = ProfileManager.getProfileController().getPolicyController("com.telravio.mobile.exchange.eas.touchdown.");
                if (controller instanceof ExchangeManager) {
                    ((ExchangeManager) controller).resetAll();
                }
            }
        });
    }

    /**
     * Each value is decrypted and encrypted again with the current cipher, then stored in place;
     * the push token is decrypted through PushNotificationUtil. The PIN is rewritten through
     * setAppPinSha1. The OTP account upgrade runs on a background task after the synchronous
     * steps.
     */
    public static void reEncryptSensitiveData(){
        String pushToken = PushNotificationUtil.getDecryptedToken();
        TelravioPreferenceUtils.putString("pref_push_notification_token", CipherController.getInstance().encrypt(pushToken));

        String pushApiKey = TelravioPreferenceUtils.getString("pref_push_notification_api_key", null);
        pushApiKey = CipherController.getInstance().decrypt(pushApiKey);
        TelravioPreferenceUtils.putString("pref_push_notification_api_key", CipherController.getInstance().encrypt(pushApiKey));

        String pinSha1 = getAppPinSha1();
        setAppPinSha1(pinSha1);

        ThreadModule.getInstance().enqueueTask(new Runnable() {
            @Override
            @RunOnBackgroundThread
            public void run() {
                TelravioApplication.getAppInstance().getOtpAccountManager().upgradeEncryptedType();
            }
        });

    }


    /**
     * The default comes from a boolean resource. When capture is off, FLAG_SECURE is set, which
     * blocks screenshots of the window; otherwise the flag is cleared.
     */
    public static void setActivityWindowSecureFlag(@NonNull Activity activity){
        boolean enableScreenCapture = TelravioPreferenceUtils.getBoolean("pref_enable_screen_capture", activity.getResources().getBoolean(R.bool.default_screen_capture_enabled));
        if(!enableScreenCapture){
            LogUtil.info(TAG, "setActivityWindowSecureFlag: disable screen capture");
            activity.getWindow().setFlags(WindowManager.LayoutParams.FLAG_SECURE, WindowManager.LayoutParams.FLAG_SECURE);
        }
        else{
            LogUtil.info(TAG, "setActivityWindowSecureFlag: allow screen capture");
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_SECURE);
        }
    }

    /**
     * True only outside AFW mode and while the device admin is active.
     */
    public static boolean checkIfMDMEnabledAndNonAFWMode(Context context) {
        boolean enabledAndNonAfw = (!AfwUtils.isInAfwMode(context)) && DAReceiver.isAdminActive();
        return enabledAndNonAfw;
    }
}
