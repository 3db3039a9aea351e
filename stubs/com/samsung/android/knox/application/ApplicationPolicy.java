// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.application;

import android.app.ActivityManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;

import com.samsung.android.knox.AppIdentity;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Application rules kept in memory (lists, states, modes); until set, apps, components,
 * uninstalling and new admins are allowed. Packages installed through the policy are kept here by
 * their archive's package info (the device keeps one such store for both SDK namespaces);
 * questions about other packages are answered from the PackageManager.
 */
public class ApplicationPolicy {

    /** Results of the battery optimization calls. */
    private static final int ERROR_NONE = 0;
    private static final int ERROR_UNKNOWN = -1;

    private static final Map<String, Set<String>> sLists = new HashMap<>();
    private static final Map<String, Boolean> sFlags = new HashMap<>();
    private static final Map<String, Integer> sModes = new HashMap<>();
    /** Packages recorded by installApplication/updateApplication, with their archive's info. */
    private static final Map<String, PackageInfo> sInstalled = new LinkedHashMap<>();

    private final Context mContext;

    public ApplicationPolicy(Context context) {
        mContext = context;
    }

    // ---- in-memory store ----

    private static synchronized Set<String> list(String name) {
        Set<String> set = sLists.get(name);
        if (set == null) {
            set = new LinkedHashSet<>();
            sLists.put(name, set);
        }
        return set;
    }

    private static boolean addAll(String name, Collection<String> values) {
        synchronized (ApplicationPolicy.class) {
            list(name).addAll(values);
        }
        return true;
    }

    private static boolean removeAll(String name, Collection<String> values) {
        synchronized (ApplicationPolicy.class) {
            return list(name).removeAll(values);
        }
    }

    private static boolean add(String name, String value) {
        synchronized (ApplicationPolicy.class) {
            list(name).add(value);
        }
        return true;
    }

    private static boolean remove(String name, String value) {
        synchronized (ApplicationPolicy.class) {
            return list(name).remove(value);
        }
    }

    private static List<String> get(String name) {
        synchronized (ApplicationPolicy.class) {
            return new ArrayList<>(list(name));
        }
    }

    private static synchronized boolean setFlag(String key, boolean value) {
        sFlags.put(key, value);
        return true;
    }

    private static synchronized boolean getFlag(String key) {
        return !Boolean.FALSE.equals(sFlags.get(key));
    }

    private static synchronized boolean setMode(String key, int value) {
        sModes.put(key, value);
        return true;
    }

    private static synchronized int getMode(String key) {
        Integer value = sModes.get(key);
        return value != null ? value : 0;
    }

    private List<AppControlInfo> controlInfo(String name) {
        List<AppControlInfo> result = new ArrayList<>();
        List<String> entries = get(name);
        if (!entries.isEmpty()) {
            AppControlInfo info = new AppControlInfo();
            info.adminPackageName = mContext.getPackageName();
            info.entries = entries;
            result.add(info);
        }
        return result;
    }

    // ---- package name and signature lists ----

    public boolean addAppPackageNameToBlackList(String packageName) {
        // The package, signature, permission and other lists are only stored in this stub; nothing
        // is enforced, while the real policy blocks the installation or the actions of the listed
        // apps.
        return add("packageBlackList", packageName);
    }

    public boolean removeAppPackageNameFromBlackList(String packageName) {
        return remove("packageBlackList", packageName);
    }

    public List<AppControlInfo> getAppPackageNamesAllBlackLists() {
        return controlInfo("packageBlackList");
    }

    public boolean addAppPackageNameToWhiteList(String packageName) {
        return add("packageWhiteList", packageName);
    }

    public boolean removeAppPackageNameFromWhiteList(String packageName) {
        return remove("packageWhiteList", packageName);
    }

    public List<AppControlInfo> getAppPackageNamesAllWhiteLists() {
        return controlInfo("packageWhiteList");
    }

    public boolean addAppSignatureToBlackList(String signature) {
        return add("signatureBlackList", signature);
    }

    public boolean removeAppSignatureFromBlackList(String signature) {
        return remove("signatureBlackList", signature);
    }

    public List<AppControlInfo> getAppSignaturesAllBlackLists() {
        return controlInfo("signatureBlackList");
    }

    public boolean addAppSignatureToWhiteList(String signature) {
        return add("signatureWhiteList", signature);
    }

    public boolean removeAppSignatureFromWhiteList(String signature) {
        return remove("signatureWhiteList", signature);
    }

    public List<AppControlInfo> getAppSignaturesAllWhiteLists() {
        return controlInfo("signatureWhiteList");
    }

    public boolean addAppPermissionToBlackList(String permission) {
        return add("permissionBlackList", permission);
    }

    public boolean removeAppPermissionFromBlackList(String permission) {
        return remove("permissionBlackList", permission);
    }

    public String[] getAppPermissionsBlackList() {
        return get("permissionBlackList").toArray(new String[0]);
    }

    // ---- package lists ----

    public boolean addPackagesToClearCacheBlackList(List<String> packages) {
        return addAll("clearCacheBlackList", packages);
    }

    public boolean removePackagesFromClearCacheBlackList(List<String> packages) {
        return removeAll("clearCacheBlackList", packages);
    }

    public List<String> getPackagesFromClearCacheBlackList() {
        return get("clearCacheBlackList");
    }

    public boolean addPackagesToClearCacheWhiteList(List<String> packages) {
        return addAll("clearCacheWhiteList", packages);
    }

    public boolean removePackagesFromClearCacheWhiteList(List<String> packages) {
        return removeAll("clearCacheWhiteList", packages);
    }

    public List<String> getPackagesFromClearCacheWhiteList() {
        return get("clearCacheWhiteList");
    }

    public boolean addPackagesToClearDataBlackList(List<String> packages) {
        return addAll("clearDataBlackList", packages);
    }

    public boolean removePackagesFromClearDataBlackList(List<String> packages) {
        return removeAll("clearDataBlackList", packages);
    }

    public List<String> getPackagesFromClearDataBlackList() {
        return get("clearDataBlackList");
    }

    public boolean addPackagesToClearDataWhiteList(List<String> packages) {
        return addAll("clearDataWhiteList", packages);
    }

    public boolean removePackagesFromClearDataWhiteList(List<String> packages) {
        return removeAll("clearDataWhiteList", packages);
    }

    public List<String> getPackagesFromClearDataWhiteList() {
        return get("clearDataWhiteList");
    }

    public boolean addPackagesToForceStopBlackList(List<String> packages) {
        return addAll("forceStopBlackList", packages);
    }

    public boolean removePackagesFromForceStopBlackList(List<String> packages) {
        return removeAll("forceStopBlackList", packages);
    }

    public boolean addPackagesToForceStopWhiteList(List<String> packages) {
        return addAll("forceStopWhiteList", packages);
    }

    public boolean removePackagesFromForceStopWhiteList(List<String> packages) {
        return removeAll("forceStopWhiteList", packages);
    }

    public boolean addPackagesToNotificationBlackList(List<String> packages) {
        return addAll("notificationBlackList", packages);
    }

    public boolean removePackagesFromNotificationBlackList(List<String> packages) {
        return removeAll("notificationBlackList", packages);
    }

    public boolean addPackagesToNotificationWhiteList(List<String> packages) {
        return addAll("notificationWhiteList", packages);
    }

    public boolean removePackagesFromNotificationWhiteList(List<String> packages) {
        return removeAll("notificationWhiteList", packages);
    }

    public boolean addPackagesToWidgetBlackList(List<String> packages) {
        return addAll("widgetBlackList", packages);
    }

    public boolean removePackagesFromWidgetBlackList(List<String> packages) {
        return removeAll("widgetBlackList", packages);
    }

    public boolean addPackagesToWidgetWhiteList(List<String> packages) {
        return addAll("widgetWhiteList", packages);
    }

    public boolean removePackagesFromWidgetWhiteList(List<String> packages) {
        return removeAll("widgetWhiteList", packages);
    }

    public int addPackageToBatteryOptimizationWhiteList(AppIdentity app) {
        return app != null && add("batteryOptimizationWhiteList", app.getPackageName()) ? ERROR_NONE : ERROR_UNKNOWN;
    }

    public int removePackageFromBatteryOptimizationWhiteList(AppIdentity app) {
        return app != null && remove("batteryOptimizationWhiteList", app.getPackageName()) ? ERROR_NONE : ERROR_UNKNOWN;
    }

    // ---- home shortcuts ----

    public boolean addHomeShortcut(String packageName, String homePackageName) {
        // Only the package name is recorded here, and no shortcut appears on the launcher, unlike
        // the real call, which places one on the home screen.
        return add("homeShortcuts." + homePackageName, packageName);
    }

    public boolean deleteHomeShortcut(String packageName, String homePackageName) {
        return remove("homeShortcuts." + homePackageName, packageName);
    }

    /** Launch components of the packages added for this launcher. */
    public List<ComponentName> getHomeShortcuts(String launcherPackageName, boolean includeHotSeat) {
        // includeHotSeat is ignored in this stub.
        List<ComponentName> result = new ArrayList<>();
        PackageManager pm = mContext.getPackageManager();
        for (String packageName : get("homeShortcuts." + launcherPackageName)) {
            Intent launch = pm.getLaunchIntentForPackage(packageName);
            if (launch != null && launch.getComponent() != null) {
                result.add(launch.getComponent());
            }
        }
        return result;
    }

    // ---- states and modes ----

    public boolean setApplicationComponentState(ComponentName component, boolean enable) {
        return setFlag("componentState." + component.flattenToString(), enable);
    }

    public boolean getApplicationComponentState(ComponentName component) {
        return getFlag("componentState." + component.flattenToString());
    }

    public boolean setEnableApplication(String packageName) {
        return setFlag("enabled." + packageName, true);
    }

    public boolean setDisableApplication(String packageName) {
        // Only a flag is stored here; the app stays launchable, while the real call disables the
        // package on the device.
        return setFlag("enabled." + packageName, false);
    }

    public boolean getApplicationStateEnabled(String packageName) {
        return getFlag("enabled." + packageName);
    }

    /** Sets the state of every package and returns the packages that were changed. */
    public String[] setApplicationStateList(String[] packageNames, boolean enable) {
        if (packageNames == null) {
            return new String[0];
        }
        for (String packageName : packageNames) {
            setFlag("enabled." + packageName, enable);
        }
        return packageNames.clone();
    }

    public void setApplicationUninstallationDisabled(String packageName) {
        setFlag("uninstallationEnabled." + packageName, false);
    }

    public void setApplicationUninstallationEnabled(String packageName) {
        setFlag("uninstallationEnabled." + packageName, true);
    }

    public boolean getApplicationUninstallationEnabled(String packageName) {
        return getFlag("uninstallationEnabled." + packageName);
    }

    public boolean setApplicationUninstallationMode(int mode) {
        return setMode("uninstallationMode", mode);
    }

    public int getApplicationUninstallationMode() {
        return getMode("uninstallationMode");
    }

    public boolean setApplicationInstallationMode(int mode) {
        return setMode("installationMode", mode);
    }

    public boolean setApplicationNotificationMode(int mode) {
        return setMode("notificationMode", mode);
    }

    public boolean preventNewAdminInstallation(boolean prevent) {
        return setFlag("newAdminInstallationEnabled", !prevent);
    }

    public boolean isNewAdminInstallationEnabled(boolean showMessage) {
        // showMessage is ignored here; the real method can show the user a message when new admins
        // are blocked.
        return getFlag("newAdminInstallationEnabled");
    }

    // ---- install, start, stop ----

    /**
     * Records the package of the archive as installed (an update replaces the recorded info);
     * false when the file is not an apk.
     */
    public boolean installApplication(String apkPath, boolean installOnSdCard) {
        // Nothing is installed in this stub: only the archive's package info is recorded in
        // memory, and installOnSdCard is ignored, while the real call installs the APK on the
        // device.
        return recordArchive(apkPath);
    }

    public boolean updateApplication(String apkPath) {
        return recordArchive(apkPath);
    }

    private boolean recordArchive(String apkPath) {
        if (apkPath == null || !new File(apkPath).isFile()) {
            return false;
        }
        PackageInfo info = mContext.getPackageManager().getPackageArchiveInfo(apkPath, 0);
        if (info == null) {
            return false;
        }
        info.applicationInfo.sourceDir = apkPath;
        info.applicationInfo.publicSourceDir = apkPath;
        synchronized (ApplicationPolicy.class) {
            sInstalled.put(info.packageName, info);
        }
        return true;
    }

    /** Only packages recorded by installApplication can be removed. */
    public boolean uninstallApplication(String packageName, boolean keepDataAndCache) {
        synchronized (ApplicationPolicy.class) {
            // Only packages recorded by installApplication or updateApplication can be removed
            // here, and keepDataAndCache is ignored; the real call uninstalls any installed
            // package from the device.
            return sInstalled.remove(packageName) != null;
        }
    }

    public boolean isApplicationInstalled(String packageName) {
        return packageInfo(packageName) != null;
    }

    public String[] getInstalledApplicationsIDList() {
        Set<String> ids = new LinkedHashSet<>();
        for (ApplicationInfo info : mContext.getPackageManager().getInstalledApplications(0)) {
            ids.add(info.packageName);
        }
        synchronized (ApplicationPolicy.class) {
            ids.addAll(sInstalled.keySet());
        }
        return ids.toArray(new String[0]);
    }

    public boolean startApp(String packageName, String className) {
        Intent intent;
        if (className != null) {
            intent = new Intent(Intent.ACTION_MAIN).setClassName(packageName, className);
        } else {
            intent = mContext.getPackageManager().getLaunchIntentForPackage(packageName);
        }
        if (intent == null) {
            return false;
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        try {
            mContext.startActivity(intent);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public boolean stopApp(String packageName) {
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        try {
            // This stub only kills background processes, so an app in the foreground keeps
            // running; the real stopApp stops the application outright.
            am.killBackgroundProcesses(packageName);
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    /** Deletes what the package's data directory holds; false for a package not installed. */
    public boolean wipeApplicationData(String packageName) {
        PackageInfo info = packageInfo(packageName);
        if (info == null) {
            return false;
        }
        File[] children = info.applicationInfo.dataDir == null ? null : new File(info.applicationInfo.dataDir).listFiles();
        for (File child : children == null ? new File[0] : children) {
            delete(child);
        }
        return true;
    }

    private static void delete(File file) {
        File[] children = file.listFiles();
        for (File child : children == null ? new File[0] : children) {
            delete(child);
        }
        file.delete();
    }

    // ---- package information ----

    private PackageInfo packageInfo(String packageName) {
        synchronized (ApplicationPolicy.class) {
            if (sInstalled.containsKey(packageName)) {
                return sInstalled.get(packageName);
            }
        }
        try {
            return mContext.getPackageManager().getPackageInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public String getApplicationName(String packageName) {
        PackageInfo info = packageInfo(packageName);
        return info == null ? null : String.valueOf(info.applicationInfo.loadLabel(mContext.getPackageManager()));
    }

    public String getApplicationVersion(String packageName) {
        PackageInfo info = packageInfo(packageName);
        return info == null ? null : info.versionName;
    }

    @SuppressWarnings("deprecation")
    public int getApplicationVersionCode(String packageName) {
        PackageInfo info = packageInfo(packageName);
        return info == null ? -1 : info.versionCode;
    }

    public long getApplicationCodeSize(String packageName) {
        PackageInfo info = packageInfo(packageName);
        return info == null ? -1 : new File(info.applicationInfo.sourceDir).length();
    }

    public long getApplicationDataSize(String packageName) {
        return ownDirectorySize(packageName, false);
    }

    public long getApplicationCacheSize(String packageName) {
        return ownDirectorySize(packageName, true);
    }

    public long getApplicationTotalSize(String packageName) {
        long code = getApplicationCodeSize(packageName);
        long data = getApplicationDataSize(packageName);
        return code < 0 || data < 0 ? -1 : code + data;
    }

    /** Sizes of another application's directories are not readable; -1 then. */
    private long ownDirectorySize(String packageName, boolean cache) {
        // Sizes here come only for the caller's own package, and any other package gives -1, while
        // the real method reports sizes for installed packages in general.
        if (!mContext.getPackageName().equals(packageName)) {
            return -1;
        }
        return size(cache ? mContext.getCacheDir() : new File(mContext.getApplicationInfo().dataDir));
    }

    private static long size(File file) {
        if (file == null || !file.exists()) {
            return 0;
        }
        if (file.isFile()) {
            return file.length();
        }
        long total = 0;
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                total += size(child);
            }
        }
        return total;
    }

    /** The stand-in does not sample CPU use; -1 means not known. */
    public long getApplicationCpuUsage(String packageName) {
        // Always -1 in this stub; the real method reports the package's CPU usage.
        return -1;
    }

    /** No launches are recorded by the stand-in. */
    public AppInfoLastUsage[] getAllAppLastUsage() {
        // Always empty here; the real method returns the last-usage records of the applications.
        return new AppInfoLastUsage[0];
    }

    public AppInfoLastUsage[] getAvgNoAppUsagePerMonth() {
        // Always empty in this stub, while the real method returns per-app usage averages.
        return new AppInfoLastUsage[0];
    }
}
