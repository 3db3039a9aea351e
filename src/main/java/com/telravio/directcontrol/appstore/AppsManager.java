/*
 * Works out whether each managed mobile app is installed, on the device or inside a Knox
 * container, and turns that into a status code stored in the "mobileapp" table, alongside static
 * helpers that build intents to install, uninstall, open or launch apps. reload and reloadAppInfo
 * fill two package caches from PackageManager or the container's ApplicationPolicy.
 * getAppPackageInfo picks the cache that fits the app, and getAppInstallStatus maps the result to
 * 0, 1 or 2. forceUpdateAllAppStatusToDB and updateDBAppStatus write those codes back, and
 * updateDBAppStatus then recalculates the badge, broadcasts the change and starts a status sync.
 * The caches start empty, so a reload has to run before any status is computed from them.
 */
package com.telravio.directcontrol.appstore;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.RemoteException;
import android.support.v4.content.FileProvider;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.aidl.IKnoxAgentService;
import com.telravio.agent.samsung.aidl.ISAFEAgentService;
import com.telravio.agent.samsung.knox.agent.AbstractNewKnoxManager;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.thread.RunOnBackgroundThread;
import com.telravio.android.thread.ThreadModule;
import com.telravio.android.utils.MDMUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.applicationpolicy.AppDownloadManager;
import com.telravio.directcontrol.certauth.DerivedCredentialManager;
import com.telravio.directcontrol.certauth.MideriaManager;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.db.DBUtils;
import com.telravio.directcontrol.db.ParserUtils;
import com.telravio.directcontrol.knox.KLMSUtil;
import com.telravio.directcontrol.knox.KnoxUtils;
import com.telravio.directcontrol.lightning.BrowserActivity;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.container.KnoxContainerManager;

import java.io.File;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A single instance holds the package caches. The static launch and install helpers use no
 * instance state.
 */
public final class AppsManager {

    private static final String TAG = "AppsManager";
    /**
     * Request code used only on pre-M devices, where launchAppInCBE starts the browser with
     * startActivityForResult.
     */
    public static final int REQUEST_CODE_CBE_BROWSER = 100;
    /**
     * Extra key set to true on the app-updated broadcast sent by updateDBAppStatus.
     */
    public static final String RESULT = "extra_result";
    private static AppsManager sInstance;
    /**
     * Keyed by package name. On the Knox 1 path it holds every installed device package. On the
     * Knox 2 path, reloadKnox2ContainerApps refills it with the apps inside the container instead.
     */
    private Map<String, PackageInfo> mAppMap = new HashMap<>();
    /**
     * Filled only on the Knox 2 path, where it holds installed device packages so they stay
     * separate from the container apps in mAppMap.
     */
    private Map<String, PackageInfo> mKnox2DeviceAppMap = new HashMap<>();
    private Context mContext;
    /**
     * The stored context supplies the PackageManager and this app's own package name.
     */
    private AppsManager(Context context) {
        mContext = context;
    }

    /**
     * The instance is created on the first call and keeps that first context. Contexts passed on
     * later calls are ignored.
     */
    public static AppsManager getInstance(Context context) {
        if (sInstance == null) {
            sInstance = new AppsManager(context);
        }

        return sInstance;
    }

    private static final String GOOGLE_PLAY_PKG_NAME = "com.android.vending";

    public static void redirectToGooglePlay(final Context context, String packageName) {
        String urlString = "market://details?id=" + packageName;
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(urlString));
        // NEW_TASK lets a non-Activity context start the store, but the fallback dialog in the
        // else branch still needs a context that can show windows.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.setPackage(GOOGLE_PLAY_PKG_NAME);

        // Resolving first avoids a failed launch on devices without the store. The catch still
        // covers an activity that disappears between the check and the start.
        boolean canStartGooglePlay = intent.resolveActivity(context.getPackageManager()) != null;

        if (canStartGooglePlay) {
            try {
                context.startActivity(intent);
            } catch (ActivityNotFoundException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
        } else {
            new AlertDialog.Builder(context).setTitle(R.string.installation_error)
                    .setMessage(R.string.no_google_playstore_application)
                    .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.cancel()).create().show();
        }
    }

    /**
     * Opens the system uninstall prompt for a package: URI. No NEW_TASK flag is added, so a
     * non-Activity context cannot start it.
     */
    public static void uninstallApp(Context context, String packageName) {
        Uri packageURI = Uri.parse("package:" + packageName);
        Intent uninstallIntent = new Intent(Intent.ACTION_DELETE, packageURI);
        context.startActivity(uninstallIntent);
    }

    /**
     * Opens the system package installer for an APK on disk. The way the file is exposed depends
     * on the Android version.
     */
    public static void installApp(final Context context, String path) {
        final Intent promptInstall = new Intent(Intent.ACTION_VIEW);
        LogUtil.info(TAG, "apk path: " + path);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            // setFlags replaces all flags, so on N and later the intent carries no NEW_TASK and
            // the caller must pass an Activity context.
            promptInstall.setFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            try {
                // getUriForFile throws IllegalArgumentException when the file lies outside the
                // paths configured for that provider authority. In that case a dialog is shown and
                // nothing is started.
                Uri contentUri = FileProvider.getUriForFile(context, "com.samsung.knoxemm.mdm.provider", new File(path));
                promptInstall.setDataAndType(contentUri, "application/vnd.android.package-archive");
            } catch (IllegalArgumentException e) {
                LogUtil.error(TAG, e.getMessage());
                new AlertDialog.Builder(context).setTitle(R.string.installation_error)
                        .setMessage(R.string.appdetails_alert_download_msg)
                        .setPositiveButton(android.R.string.ok, (dialog, which) -> dialog.cancel()).create().show();
                return;
            }
        } else {
            promptInstall.setDataAndType(Uri.parse(path.startsWith("file://") ? path : "file://" + path), "application/vnd.android.package-archive");
            promptInstall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }

        context.startActivity(promptInstall);
    }

    /**
     * Runs the install on the ThreadModule background queue through the Samsung agent service,
     * without user prompts. The result is only logged. It stays false when the service is
     * unavailable or the remote call fails, and callers get no callback.
     */
    public void installAppSilently(final String path) {
        ThreadModule.getInstance().enqueueTask(new Runnable() {
            @RunOnBackgroundThread
            @Override
            public void run() {
                boolean result = false;
                SamsungAgentManager samsungAgentManager = SamsungAgentManager.getInstance();
                ISAFEAgentService service = samsungAgentManager.getAgentService();
                if (service != null) {
                    try {
                        result = service.installApplication(path, false);
                    } catch (RemoteException e) {
                        LogUtil.debug(TAG, e.getMessage());
                    }
                }
                LogUtil.debug(TAG, "installAppSilently result = " + result);
            }
        });
    }

    /**
     * Opens a web app in the in-app BrowserActivity with its name, row key, desktop-view setting
     * and cookies as extras. From M on, the URL goes in as an extra and the browser opens as its
     * own document, kept out of recents. Earlier versions pass the URL as intent data and start
     * the browser for a result.
     */
    public static void launchAppInCBE(Activity context, String appUrl, WebApp webApp, HashMap<String, String> cookies) {
        Intent intent = new Intent(context, BrowserActivity.class);
        intent.putExtra("appName", webApp.name);
        intent.putExtra("appRowKey", webApp.rowKey);
        intent.putExtra("desktopView", webApp.desktopView);
        intent.putExtra("cookie_string", cookies);
        // The cert-clearing extra is added only when true, so the browser sees it as absent rather
        // than false otherwise.
        if (isWebViewClearCertSelection(webApp)) {
            intent.putExtra("certClearingReq", true);
        }
        boolean isM = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
        if (isM) {
            intent.putExtra("appUrl", appUrl);
            intent.setFlags(Intent.FLAG_ACTIVITY_NEW_DOCUMENT | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS);
            context.startActivity(intent);
        } else {
            intent.setData(Uri.parse(appUrl));
            // REORDER_TO_FRONT brings an existing browser activity forward instead of stacking a
            // second one.
            intent.setFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            context.startActivityForResult(intent, REQUEST_CODE_CBE_BROWSER);
        }
    }

    /**
     * Certificate selection is cleared only when the app supports derived credentials, cert auth
     * is available, and either the DC flow is enabled or the Mideria flow is both enabled and
     * provisioned.
     */
    private static boolean isWebViewClearCertSelection (WebApp webApp) {
        DerivedCredentialManager manager = DerivedCredentialManager.getInstance();
        MideriaManager mideriaManager = MideriaManager.getInstance();
        boolean isMideriaFlow = mideriaManager.isMideriaFlowEnabled() && mideriaManager.isMideriaProvisioned();
        // Example: DC flow disabled and Mideria enabled but not provisioned gives isMideriaFlow
        // false and dcFlow false, so selection is not cleared even for a derived-credential app.
        boolean dcFlow = manager.isDCFlowEnabled() || isMideriaFlow;
        boolean clearCertAuth = webApp.isDerivedCredsSupported && dcFlow && manager.isCertAuthAvailable();
        LogUtil.info(TAG, "Clear Cert selection::" + clearCertAuth);
        return clearCertAuth;
    }

    /**
     * Sets an explicit component so only the given browser activity handles the URL. A missing
     * component is not caught here and reaches the caller.
     */
    public static void launchAppInExternalBrowser(Activity context, String url, ComponentName pkgAndActivity) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        intent.setComponent(pkgAndActivity);
        context.startActivity(intent);
    }

    public static void launchMobileApp(Context context, String packageName) {
        // This is null when the package is not installed or has no launcher activity. Either case
        // leads to the failure dialog.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            context.startActivity(intent);
        } else {
            new AlertDialog.Builder(context).setTitle(R.string.mobileapp_open_failed_title)
                    .setMessage(R.string.mobileapp_open_failed_msg).setPositiveButton(android.R.string.ok, null).create().show();
        }
    }

    /**
     * Chooses among three cases: the MDM app itself is ignored, device apps (installTarget 0)
     * launch through the package manager, and any other target is launched inside the Knox
     * container.
     */
    public static void launchAppsInKioskMode (final Context context, MobileApp mobileApp) {
        LogUtil.debug(TAG, "launchAppsInKioskMode called");
        String thisPackageName = context.getPackageName();
        if (thisPackageName.equals(mobileApp.packageName)) {
            //If the user is trying to open the MDM App, then just ignore
            LogUtil.info(TAG, "User tried to launch deployed MDM app in kiosk mode");
        } else if (mobileApp.installTarget == 0) {
            //launch device apps normally
            launchMobileApp(context, mobileApp.packageName);
        } else {
            //We got a container app launch request
            //Check if container is available to service a request
            int statusMsgId = KnoxUtils.isContainerAccessible();
            LogUtil.debug(TAG, "container app launch, container accessible code:" + statusMsgId);
            if (statusMsgId != 0) {
                // Only a missing container offers a fix: confirming starts container creation
                // through KLMSUtil. Every other error just shows an OK dialog.
                if (statusMsgId == R.string.appdetails_dialog_container_does_not_exist) {
                    new AlertDialog.Builder(context)
                            .setTitle(android.R.string.dialog_alert_title)
                            .setMessage(statusMsgId)
                            .setPositiveButton(android.R.string.yes, (dialog, which) -> {
                        KLMSUtil tkInstance = new KLMSUtil();
                        tkInstance.userCreateContainer(context);
                    })
                    .setNegativeButton(android.R.string.cancel, null)
                    .create()
                    .show();
                } else {
                    new AlertDialog.Builder(context)
                            .setTitle(android.R.string.dialog_alert_title)
                            .setMessage(statusMsgId)
                            .setPositiveButton(android.R.string.ok, null)
                            .create()
                            .show();
                }
            } else {
                //cleanContainer bundle is not required
                IKnoxAgentService knoxAgent = SamsungAgentManager.getInstance().getKnoxAgentService();
                if (null != knoxAgent) {
                    try {
                        // The containerized prefix is stripped so the agent receives the plain
                        // package name. The start result is only logged, and nothing happens when
                        // the Knox agent service is unavailable.
                        boolean startAppResult = knoxAgent.startApp(KnoxUtils.removeContainerizedPackagePrefix(mobileApp.packageName), null);
                        LogUtil.debug(TAG, "container app launch, start app:" + startAppResult);
                    } catch (RemoteException ex) {
                        LogUtil.warning(TAG, ex);
                    }
                }
            }
        }
    }

    /**
     * Returns null when the package has no launchable activity.
     */
    public static Intent getLaunchIntentForPackage(Context context, String packagename) {
        return context.getPackageManager().getLaunchIntentForPackage(packagename);
    }

    /**
     * Removes only the first entry whose package name matches this app, so the list passed in must
     * be mutable. The loop stops before removing, which avoids changing the list while iterating
     * over it.
     */
    public void removeSelfApp(List<MobileApp> mobileApps) {
        MobileApp selfApp = null;
        for (MobileApp mobileApp : mobileApps) {
            if (mobileApp.packageName.equals(mContext.getPackageName())) {
                selfApp = mobileApp;
                break;
            }
        }
        if (selfApp != null) { // remove self app
            mobileApps.remove(selfApp);
        }
    }

    /**
     * Rebuilds the caches only. Stored statuses stay unchanged until forceUpdateAllAppStatusToDB
     * or updateDBAppStatus runs.
     */
    public void forceReloadAllAppsStatus() {
        reload();
    }

    /**
     * Refreshes just this app's cache entry, leaving the rest of the cache as it was.
     */
    public void reloadAppStatus(MobileApp mobileApp) {
        reloadAppInfo(mobileApp);
    }

    /**
     * Statuses come from the in-memory caches, so without an earlier reload every app reads as 0
     * (not installed).
     */
    public void analyzeAppStatus(List<MobileApp> mobileApps) {
        for (MobileApp mobileApp : mobileApps) {
            mobileApp.status = getAppInstallStatus(mobileApp);
        }
    }

    /**
     * Runs a full rescan and database rewrite on the caller's thread. The caches are reloaded
     * first so that every row's status reflects what is currently installed. The server sync
     * starts only after all rows are updated.
     */
    public void forceUpdateAllAppStatusToDB() {
        forceReloadAllAppsStatus();
        DBAdapter dbAdapter = DBAdapter.getDBInstance();
        Map<String, MobileApp> allApps = dbAdapter.getMobileAppsMap(null, null, null, null);
        Set<String> packageNameList = allApps.keySet();
        MobileApp mobileApp;
        for (String packageName : packageNameList) {
            mobileApp = allApps.get(packageName);
            int status = getAppInstallStatus(mobileApp);
            ContentValues contentValues = new ContentValues();
            contentValues.put("status", status);
            // Each row is matched by package name, so rows that share a package name all receive
            // the same status.
            dbAdapter.update("mobileapp", contentValues, "package_name=?", new String[]{mobileApp.packageName});
        }
        AppsUpdateService.startAppSyncInstallStatus();
    }

    /**
     * On Knox 2 with the container-create policy, device-target apps are looked up in the device
     * map and container apps in mAppMap. Without that setup, mAppMap holds device packages and
     * serves every app.
     */
    private PackageInfo getAppPackageInfo(MobileApp app) {
        PackageInfo pi;
        if (KnoxVersionUtil.isKnox20OrPlus() && KnoxUtils.isKnoxContainerCreatePolicyPresent()
                && app.installTarget == 0) {
            //Look up Knox2Device app map in case of Knox2
            //and install target is device
            pi = mKnox2DeviceAppMap.get(app.packageName);
        } else {
            //Else look up device app map in case of
            //knox1 or if app install target = container
            pi = mAppMap.get(app.packageName);
        }
        return pi;
    }

    /**
     * Returns 0 when no cached package is found and 1 when one is. It returns 2 only for type 1
     * apps whose server version code is higher. Example: installed 5 and offered 7 gives 2, while
     * a cached versionCode of -1 is never compared and stays 1.
     */
    private int getAppInstallStatus(MobileApp mobileApp) {
        int status = 0;

        PackageInfo pi = getAppPackageInfo(mobileApp);

        if (pi != null) {
            status = 1;
            // can only check for a newer version with internal apps
            if (mobileApp.type == 1) {
                // the server offers a newer version than the installed one
                if (pi.versionCode != -1 && mobileApp.versionCode > pi.versionCode) {
                    status = 2;
                }
            }
        }

        return status;
    }

    /**
     * Reads the stored status of the first row matching the package name. It returns 0 when the
     * cursor is null or no row matches.
     */
    private int getAppStatusFromDB(MobileApp mobileApp) {
        int status = 0;

        DBAdapter dbAdapter = DBAdapter.getDBInstance();
        Cursor cursor = dbAdapter.query("mobileapp", null, "package_name=?", new String[]{mobileApp
                .packageName}, null);
        if (cursor != null) {
            if (cursor.moveToFirst()) {
                MobileApp currentMobileApp = ParserUtils.getMobileAppFromCursor(cursor);
                status = currentMobileApp.status;
            }
            cursor.close();
        }
        return status;
    }

    /**
     * Unlike the list overload, this reads the stored status and needs no cache reload.
     */
    public void analyzeAppStatus(MobileApp mobileApp) {
        mobileApp.status = getAppStatusFromDB(mobileApp);
    }


    /**
     * Refreshes one package end to end: rebuilds a MobileApp from its row, refreshes only that
     * package's cache entry, recomputes the status, writes it back and notifies the rest of the
     * app. Nothing happens when no row exists for the package.
     */
    public void updateDBAppStatus(String packageName) {

        DBAdapter dbAdapter = DBAdapter.getDBInstance();
        Cursor c = dbAdapter.query("mobileapp", null,
                "package_name=?", new String[]{packageName}, null);
        if (c != null) {
            if (c.moveToFirst()) {
                int type = c.getInt(DBUtils.getDBColumnIndex(c, "type"));
                int versionCode = c.getInt(DBUtils.getDBColumnIndex(c, "version_code"));
                String versionName = c.getString(DBUtils.getDBColumnIndex(c, "version_name"));
                int installTarget = c.getInt(DBUtils.getDBColumnIndex(c, "install_target"));
                MobileApp mobileApp = new MobileApp();
                mobileApp.packageName = packageName;
                mobileApp.installTarget = installTarget;
                mobileApp.type = type;
                mobileApp.versionCode = versionCode;
                mobileApp.versionName = versionName;
                // The cache entry has to be refreshed before the status is computed, or the status
                // would reflect the previous install state.
                reloadAppInfo(mobileApp);

                int status = getAppInstallStatus(mobileApp);
                ContentValues contentValues = new ContentValues();
                contentValues.put("status", status);
                dbAdapter.update("mobileapp", contentValues, "package_name=?",
                        new String[]{packageName});
                // update memory cache
                MobileApp dbMobileApp = ParserUtils.getMobileAppFromCursor(c);
                AppDownloadManager.getInstance().updateAppStatus(dbMobileApp, status);
                reCalculateBadge();
                //Send Broadcast notification of App Status update
                Intent appStatusIntent = new Intent("com.telravio.directcontrol.action.ACTION_APP_UPDATED");
                // Listeners identify the changed app by its row key. LocalBroadcastManager keeps
                // the broadcast inside this process.
                appStatusIntent.putExtra("row_key", dbMobileApp.rowKey);
                appStatusIntent.putExtra(RESULT, true);
                LocalBroadcastManager.getInstance(TelravioApplication.getAppInstance()).sendBroadcast(appStatusIntent);
                //Send request to enterprise appstore server to update App installation status
                AppsUpdateService.startAppSyncInstallStatus();
            }
        }
        // The cursor is closed whether or not a row was found.
        if (null != c) {
            c.close();
        }
    }

    /**
     * Recalculate the badges based on mobile apps from DB
     */
    @SuppressWarnings("ResultOfMethodCallIgnored")
    public void reCalculateBadge()
    {
        TelravioApplication.getAppInstance();
        // When MDM is disabled, the stored badge keeps its previous value.
        if(!MDMUtils.isMDMEnabled()) { // MDM not enabled, return
            return;
        }
        DBAdapter dbAdapter = DBAdapter.getDBInstance();

        //Get the current mobile apps from DB, sort by appName
        Cursor mobileAppsCursor = dbAdapter.query("mobileapp", null, null, null, "name");
        List<MobileApp> mobileApps =  ParserUtils.getMobileAppsFromCursor(mobileAppsCursor);


        // With no apps, the stored badge is left unchanged rather than reset to 0.
        if (mobileApps != null && !mobileApps.isEmpty()) {
            int badgeNumber = getAppBadge(mobileApps);
            if (badgeNumber > -1) {
                TelravioPreferenceUtils.putInt("badge_number", badgeNumber);
            }
        }
    }

    /**
     * Rebuilds the whole cache layout the current Knox setup needs. The same condition is used by
     * getAppPackageInfo and reloadAppInfo, so the maps written here are the ones read later.
     */
    private void reload() {

        // for knox 2.0 we need to create two maps, they will contain all the
        // managed apps along with their versioncodes, names, state etc.
        // one map is kept for Knox2 Device apps and another for Knox2 Container apps
        if (KnoxVersionUtil.isKnox20OrPlus() && KnoxUtils.isKnoxContainerCreatePolicyPresent()) {
            // Container apps go into mAppMap and device apps into mKnox2DeviceAppMap. Both maps
            // are needed because getAppPackageInfo reads from both on this path.
            reloadKnox2ContainerApps();
            reloadKnox2DeviceApps();
        } else { // knox 1.0, call reloadDeviceApps();
            reloadDeviceApps();
        }
    }

    /**
     * The installed-package query runs before the map is cleared, so the map is empty only while
     * it is being refilled. Passing 0 asks for basic package info with no extra flags.
     */
    private synchronized void reloadDeviceApps() {
        LogUtil.info(TAG, "reloadDeviceApps-getInstalledPackages: thread=" + Thread.currentThread().getId() + ", timestamp=" + System.currentTimeMillis());
        List<PackageInfo> pis = mContext.getPackageManager().getInstalledPackages(0);
        LogUtil.info(TAG, "reloadDeviceApps-result: size=" + pis.size() + ", thread=" + Thread.currentThread().getId() + ", timestamp=" + System
                .currentTimeMillis());
        mAppMap.clear();

        for (PackageInfo pi : pis) {
            mAppMap.put(pi.packageName, pi);
        }
    }

    // Knox 2 Device App management, note that this only deals with Knox device apps only
    private synchronized void reloadKnox2DeviceApps() {
        LogUtil.info(TAG, "reloadKnox2DeviceApps-getInstalledPackages: thread=" + Thread.currentThread().getId() + ", timestamp=" + System.currentTimeMillis());
        List<PackageInfo> pis = mContext.getPackageManager().getInstalledPackages(0);
        LogUtil.info(TAG, "reloadKnox2DeviceApps-result: size=" + pis.size() + ", thread=" + Thread.currentThread().getId() + ", timestamp=" + System
                .currentTimeMillis());
        mKnox2DeviceAppMap.clear();

        for (PackageInfo pi : pis) {
            mKnox2DeviceAppMap.put(pi.packageName, pi);
        }
    }

    /**
     * Counts visible apps that need attention. Hidden apps are skipped. Recommended apps count
     * when status is 0 or 2, and other apps only when status is 2. Example: recommended at 0,
     * recommended at 1 and non-recommended at 2 give 2. A null or empty list gives 0.
     */
    public synchronized int getAppBadge(List<MobileApp> mobileApps) {
        int count = 0;
        if (mobileApps != null && !mobileApps.isEmpty()) {
            for (MobileApp mobileApp : mobileApps) {
                if (!mobileApp.hide) {
                    boolean recommended = mobileApp.recommended;
                    boolean needsInstallation = mobileApp.status == 0 || mobileApp.status == 2;
                    boolean needsUpdate = mobileApp.status == 2;
                    if (recommended && (needsInstallation || needsUpdate)) {
                        count ++;
                    } else if (!recommended && needsUpdate) {
                        count ++;
                    }
                }
            }
        } else {
            LogUtil.debug(TAG, "No mobile apps to claculate the badge  number");
        }
        return count;
    }

    /**
     * Refreshes a single app's entry in whichever cache the current Knox setup uses.
     */
    private void reloadAppInfo(MobileApp mobileApp) {
        if (KnoxVersionUtil.isKnox20OrPlus() && KnoxUtils.isKnoxContainerCreatePolicyPresent()) { // 2.0
            reloadKnox2AppInfo(mobileApp);
        } else { // reloadDeviceAppInfo
            reloadDeviceAppInfo(mobileApp);
        }
    }

    /**
     * Looks the package up directly. When it is found the entry is cached. When it is missing, any
     * stale entry is removed, so an uninstalled app drops back to status 0.
     */
    private void reloadDeviceAppInfo(MobileApp mobileApp) {
        if (TextUtils.isEmpty(mobileApp.packageName)) {
            LogUtil.warning(TAG, "packageName is null!");
            return;
        }
        PackageManager pm = mContext.getPackageManager();
        PackageInfo packageInfo = null;
        try {
            packageInfo = pm.getPackageInfo(mobileApp.packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            LogUtil.debug(TAG, "packageInfo not found, user didn't install the app");
        }
        if (packageInfo != null) {
            mAppMap.put(packageInfo.packageName, packageInfo);
        } else {
            if (mAppMap.containsKey(mobileApp.packageName)) {
                mAppMap.remove(mobileApp.packageName);
            }
        }
    }

    /**
     * Rebuilds mAppMap from the container's ApplicationPolicy. Since container packages are not
     * visible to this app's PackageManager, each PackageInfo is built by hand with only package
     * name, version code and version name.
     */
    private synchronized void reloadKnox2ContainerApps() {
        try {
            AbstractNewKnoxManager knoxManager = (AbstractNewKnoxManager) SamsungAgentManager.getInstance().getKnoxManager();
            KnoxContainerManager km = knoxManager.getKnoxContainerManager();

            //the apps installed in the container are cached in mAppMap
            mAppMap.clear();
            // mAppMap was already cleared, so without a container manager every container app
            // reads as not installed.
            if (km != null) {
                ApplicationPolicy knoxAppMgr = km.getApplicationPolicy();
                String[] apps = knoxAppMgr.getInstalledApplicationsIDList();

                if (apps == null) {
                    LogUtil.debug(TAG, "container app list is null");
                } else {
                    for (String appId : apps) {
                        String versionName = knoxAppMgr.getApplicationVersion(appId);
                        int versionCode = knoxAppMgr.getApplicationVersionCode(appId);
                        PackageInfo pi = new PackageInfo();
                        pi.packageName = appId;
                        pi.versionCode = versionCode;
                        pi.versionName = versionName;
                        mAppMap.put(appId, pi);
                    }
                }
            }
        } catch (SecurityException se) { // container it self might have been deleted just now, catch the exception here
            LogUtil.warning(TAG, "security exception while getting apps");
        }
    }

    /**
     * installTarget 0 refreshes the device map from PackageManager and 1 refreshes mAppMap from
     * the container. Any other target changes neither cache.
     */
    private void reloadKnox2AppInfo(MobileApp mobileApp) {
        if (TextUtils.isEmpty(mobileApp.packageName)) {
            LogUtil.warning(TAG, "packageName is null!");
            return;
        }

        // For Knox2 device apps deal with device apps
        if (mobileApp.installTarget == 0) {
            //load the installed app. It may be null if not exists
            PackageManager pm = mContext.getPackageManager();
            PackageInfo packageInfo = null;
            try {
                packageInfo = pm.getPackageInfo(mobileApp.packageName, 0);
            } catch (PackageManager.NameNotFoundException e) {
                LogUtil.debug(TAG, "packageInfo not found, user didn't install the app");
            }
            if (packageInfo != null) {
                //cache the found installed app in knox2 device app map
                mKnox2DeviceAppMap.put(packageInfo.packageName, packageInfo);
            } else {
                if (mKnox2DeviceAppMap.containsKey(mobileApp.packageName)) {
                    mKnox2DeviceAppMap.remove(mobileApp.packageName);
                }
            }
        }

        // For container apps deal with container apps
        if (mobileApp.installTarget == 1) {
            try {
                // The Knox manager is cast to AbstractNewKnoxManager to reach the container
                // manager.
                AbstractNewKnoxManager knoxManager = (AbstractNewKnoxManager) SamsungAgentManager.getInstance().getKnoxManager();
                KnoxContainerManager km = knoxManager.getKnoxContainerManager();
                if (km == null) {
                    LogUtil.warning(TAG, "Container no longer exists");
                } else {
                    ApplicationPolicy knoxAppMgr = km.getApplicationPolicy();
                    //look up the app in the container's installed list. If found, it is installed inside container.
                    //if not found, it is not yet managed/installed in container.
                    String[] apps = knoxAppMgr.getInstalledApplicationsIDList();
                    if (apps == null) {
                        LogUtil.debug(TAG, "container app list is null");
                    } else {
                        Set<String> installedAppList = new HashSet<>();
                        // The container list is copied into a set for the membership check below.
                        Collections.addAll(installedAppList, apps);

                        //load the version name and versionCode
                        String versionName = knoxAppMgr.getApplicationVersion(mobileApp.packageName);
                        int versionCode = knoxAppMgr.getApplicationVersionCode(mobileApp.packageName);
                        //cache the found package in mAppMap
                        if (installedAppList.contains(mobileApp.packageName)) {
                            PackageInfo pi = new PackageInfo();
                            pi.packageName = mobileApp.packageName;
                            pi.versionCode = versionCode;
                            pi.versionName = versionName;
                            mAppMap.put(pi.packageName, pi);
                        } else {
                            // An app missing from the container list loses its cached entry, so
                            // its status drops to 0.
                            if (mAppMap.containsKey(mobileApp.packageName)) {
                                mAppMap.remove(mobileApp.packageName);
                            }
                        }
                    }
                }
            } catch (SecurityException e) {
                LogUtil.warning(TAG, "reloadKnox2AppInfo", e);
            }
        }
    }

    /**
     * Builds the APK file name from package name and version code, so "com.example.app" at version
     * 12 becomes "com.example.app_12.apk".
     */
    public static String getAppFileName(MobileApp mobileApp) {

        StringBuilder sb = new StringBuilder();
        sb.append(mobileApp.packageName).append("_").append(mobileApp.versionCode).append(".apk");
        return sb.toString();
    }
}
