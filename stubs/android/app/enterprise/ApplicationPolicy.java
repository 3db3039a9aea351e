// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package android.app.enterprise;

import android.app.ActivityManager;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStats;
import android.app.usage.UsageStatsManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * App black/white lists, modes and home shortcuts of one scope (the device, or one container),
 * kept in memory. Sizes, usage and starting/stopping apps go through the platform; installing,
 * updating, uninstalling and wiping app data act on the device's one store of installed packages,
 * com.samsung.android.knox.application.ApplicationPolicy's.
 */
public class ApplicationPolicy {
    private static final long MONTH_MS = 30L * 24 * 60 * 60 * 1000;

    private static final Map<String, Set<String>> sLists = new HashMap<>();
    private static final Map<String, Integer> sModes = new HashMap<>();

    private final Context mContext;
    private final int mScope;

    public ApplicationPolicy(Context context, int scope) {
        mContext = context;
        mScope = scope;
    }

    private Set<String> list(String name) {
        String key = mScope + "/" + name;
        Set<String> set = sLists.get(key);
        if (set == null) {
            set = new LinkedHashSet<>();
            sLists.put(key, set);
        }
        return set;
    }

    private boolean add(String name, Collection<String> values) {
        synchronized (ApplicationPolicy.class) {
            if (values == null) {
                return false;
            }
            list(name).addAll(values);
            return true;
        }
    }

    private boolean remove(String name, Collection<String> values) {
        synchronized (ApplicationPolicy.class) {
            return values != null && list(name).removeAll(values);
        }
    }

    /**
     * The lists are only recorded in memory per scope and nothing in this stub consults them, so a
     * blacklisted package can still be installed, unlike Knox, which blocks installing packages on
     * its blacklist.
     */
    public boolean addAppPackageNameToBlackList(String packageName) {
        return add("packageBlackList", Arrays.asList(packageName));
    }

    public boolean removeAppPackageNameFromBlackList(String packageName) {
        return remove("packageBlackList", Arrays.asList(packageName));
    }

    public boolean addAppPackageNameToWhiteList(String packageName) {
        return add("packageWhiteList", Arrays.asList(packageName));
    }

    public boolean removeAppPackageNameFromWhiteList(String packageName) {
        return remove("packageWhiteList", Arrays.asList(packageName));
    }

    public boolean addAppPermissionToBlackList(String permission) {
        return add("permissionBlackList", Arrays.asList(permission));
    }

    public boolean removeAppPermissionFromBlackList(String permission) {
        return remove("permissionBlackList", Arrays.asList(permission));
    }

    public String[] getAppPermissionsBlackList() {
        synchronized (ApplicationPolicy.class) {
            return list("permissionBlackList").toArray(new String[0]);
        }
    }

    public boolean addAppSignatureToBlackList(String signature) {
        return add("signatureBlackList", Arrays.asList(signature));
    }

    public boolean removeAppSignatureFromBlackList(String signature) {
        return remove("signatureBlackList", Arrays.asList(signature));
    }

    public boolean addAppSignatureToWhiteList(String signature) {
        return add("signatureWhiteList", Arrays.asList(signature));
    }

    public boolean removeAppSignatureFromWhiteList(String signature) {
        return remove("signatureWhiteList", Arrays.asList(signature));
    }

    public boolean addPackagesToForceStopBlackList(List<String> packages) {
        return add("forceStopBlackList", packages);
    }

    public boolean removePackagesFromForceStopBlackList(List<String> packages) {
        return remove("forceStopBlackList", packages);
    }

    public boolean addPackagesToForceStopWhiteList(List<String> packages) {
        return add("forceStopWhiteList", packages);
    }

    public boolean removePackagesFromForceStopWhiteList(List<String> packages) {
        return remove("forceStopWhiteList", packages);
    }

    public boolean addPackagesToNotificationBlackList(List<String> packages) {
        return add("notificationBlackList", packages);
    }

    public boolean removePackagesFromNotificationBlackList(List<String> packages) {
        return remove("notificationBlackList", packages);
    }

    public boolean addPackagesToNotificationWhiteList(List<String> packages) {
        return add("notificationWhiteList", packages);
    }

    public boolean removePackagesFromNotificationWhiteList(List<String> packages) {
        return remove("notificationWhiteList", packages);
    }

    public boolean addPackagesToWidgetBlackList(List<String> packages) {
        return add("widgetBlackList", packages);
    }

    public boolean removePackagesFromWidgetBlackList(List<String> packages) {
        return remove("widgetBlackList", packages);
    }

    public boolean addPackagesToWidgetWhiteList(List<String> packages) {
        return add("widgetWhiteList", packages);
    }

    public boolean removePackagesFromWidgetWhiteList(List<String> packages) {
        return remove("widgetWhiteList", packages);
    }

    /** Packages listed per permission. */
    public boolean addPackagesToPermissionBlackList(String permission, List<String> packages) {
        if (permission == null || !add("permissionBlackList:" + permission, packages)) {
            return false;
        }
        return add("permissionBlackLists", Arrays.asList(permission));
    }

    public boolean addPackagesToPermissionWhiteList(String permission, List<String> packages) {
        if (permission == null || !add("permissionWhiteList:" + permission, packages)) {
            return false;
        }
        return add("permissionWhiteLists", Arrays.asList(permission));
    }

    public boolean clearPackagesFromPermissionBlackList() {
        synchronized (ApplicationPolicy.class) {
            return clearPerPermission("permissionBlackList");
        }
    }

    public boolean clearPackagesFromPermissionWhiteList() {
        synchronized (ApplicationPolicy.class) {
            return clearPerPermission("permissionWhiteList");
        }
    }

    private boolean clearPerPermission(String name) {
        for (String permission : list(name + "s")) {
            list(name + ":" + permission).clear();
        }
        list(name + "s").clear();
        return true;
    }

    public boolean setAsManagedApp(String packageName) {
        return add("managed", Arrays.asList(packageName));
    }

    public boolean deleteManagedAppInfo(String packageName) {
        return remove("managed", Arrays.asList(packageName));
    }

    public boolean installApplication(String apkFilePath, boolean installOnSDCard) {
        return installed().installApplication(apkFilePath, installOnSDCard);
    }

    private com.samsung.android.knox.application.ApplicationPolicy installed() {
        return new com.samsung.android.knox.application.ApplicationPolicy(mContext);
    }

    /** Shortcuts are kept per home screen package. */
    public boolean addHomeShortcut(String packageName, String homePackageName) {
        return add("shortcuts:" + homePackageName, Arrays.asList(packageName));
    }

    public boolean deleteHomeShortcut(String packageName, String homePackageName) {
        return remove("shortcuts:" + homePackageName, Arrays.asList(packageName));
    }

    public List<ComponentName> getHomeShortcuts(String homePackageName, boolean includeHotSeat) {
        synchronized (ApplicationPolicy.class) {
            List<ComponentName> shortcuts = new ArrayList<>();
            for (String packageName : list("shortcuts:" + homePackageName)) {
                shortcuts.add(new ComponentName(packageName, ""));
            }
            return shortcuts;
        }
    }

    public boolean setApplicationInstallationMode(int mode) {
        synchronized (ApplicationPolicy.class) {
            sModes.put(mScope + "/installation", mode);
            return true;
        }
    }

    public boolean setApplicationUninstallationMode(int mode) {
        synchronized (ApplicationPolicy.class) {
            sModes.put(mScope + "/uninstallation", mode);
            return true;
        }
    }

    public boolean setApplicationNotificationMode(int mode) {
        synchronized (ApplicationPolicy.class) {
            sModes.put(mScope + "/notification", mode);
            return true;
        }
    }

    public boolean setApplicationUninstallationDisabled(String packageName) {
        return add("uninstallDisabled", Arrays.asList(packageName));
    }

    public boolean setApplicationUninstallationEnabled(String packageName) {
        return remove("uninstallDisabled", Arrays.asList(packageName));
    }

    public boolean setDisableApplication(String packageName) {
        return add("disabled", Arrays.asList(packageName));
    }

    public boolean setEnableApplication(String packageName) {
        return remove("disabled", Arrays.asList(packageName));
    }

    /** Enables (true) or disables the packages; gives back the ones whose state changed. */
    public String[] setApplicationStateList(String[] packages, boolean enable) {
        synchronized (ApplicationPolicy.class) {
            List<String> changed = new ArrayList<>();
            for (String packageName : packages == null ? new String[0] : packages) {
                if (enable ? list("disabled").remove(packageName) : list("disabled").add(packageName)) {
                    changed.add(packageName);
                }
            }
            return changed.toArray(new String[0]);
        }
    }

    public boolean startApp(String packageName, String activityName) {
        Intent intent = activityName == null
                ? mContext.getPackageManager().getLaunchIntentForPackage(packageName)
                : new Intent().setClassName(packageName, activityName);
        if (intent == null) {
            return false;
        }
        try {
            mContext.startActivity(intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
            return true;
        } catch (RuntimeException e) {
            return false;
        }
    }

    public boolean stopApp(String packageName) {
        try {
            ((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE))
                    .killBackgroundProcesses(packageName);
            return true;
        } catch (SecurityException e) {
            return false;
        }
    }

    public boolean uninstallApplication(String packageName, boolean keepDataAndCache) {
        return installed().uninstallApplication(packageName, keepDataAndCache);
    }

    public boolean updateApplication(String apkFilePath) {
        return installed().updateApplication(apkFilePath);
    }

    public boolean wipeApplicationData(String packageName) {
        return installed().wipeApplicationData(packageName);
    }

    private ApplicationInfo info(String packageName) {
        try {
            return mContext.getPackageManager().getApplicationInfo(packageName, 0);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    private static long size(File file) {
        File[] children = file.listFiles();
        if (children == null) {
            return file.length();
        }
        long size = 0;
        for (File child : children) {
            size += size(child);
        }
        return size;
    }

    /** Sizes are -1 for an unknown package; data this process can't read counts as empty. */
    public long getApplicationCodeSize(String packageName) {
        ApplicationInfo info = info(packageName);
        return info == null ? -1 : new File(info.sourceDir).length();
    }

    public long getApplicationDataSize(String packageName) {
        ApplicationInfo info = info(packageName);
        return info == null ? -1 : size(new File(info.dataDir));
    }

    public long getApplicationCacheSize(String packageName) {
        ApplicationInfo info = info(packageName);
        return info == null ? -1 : size(new File(info.dataDir, "cache"));
    }

    public long getApplicationTotalSize(String packageName) {
        ApplicationInfo info = info(packageName);
        return info == null ? -1 : getApplicationCodeSize(packageName) + getApplicationDataSize(packageName);
    }

    /** Another app's CPU time isn't visible to a normal app: -1. */
    public long getApplicationCpuUsage(String packageName) {
        // Always -1 in this stub, while Knox reports the app's CPU usage.
        return -1;
    }

    /** Last use and foreground time over the last 30 days, from the platform's usage stats. */
    public AppInfoLastUsage[] getAllAppLastUsage() {
        UsageStatsManager manager = (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        List<AppInfoLastUsage> result = new ArrayList<>();
        for (UsageStats stats : manager.queryUsageStats(UsageStatsManager.INTERVAL_BEST, now - MONTH_MS, now)) {
            AppInfoLastUsage usage = new AppInfoLastUsage();
            usage.mPackageName = stats.getPackageName();
            usage.mLastLaunchTime = stats.getLastTimeUsed();
            usage.mLastAppUsage = stats.getTotalTimeInForeground();
            usage.mUsage = stats.getTotalTimeInForeground();
            result.add(usage);
        }
        return result.toArray(new AppInfoLastUsage[0]);
    }

    /** Launches (moves to the foreground) per app over the last 30 days. */
    public AppInfoLastUsage[] getAvgNoAppUsagePerMonth() {
        UsageStatsManager manager = (UsageStatsManager) mContext.getSystemService(Context.USAGE_STATS_SERVICE);
        long now = System.currentTimeMillis();
        Map<String, AppInfoLastUsage> result = new LinkedHashMap<>();
        UsageEvents events = manager.queryEvents(now - MONTH_MS, now);
        UsageEvents.Event event = new UsageEvents.Event();
        while (events != null && events.getNextEvent(event)) {
            if (event.getEventType() != UsageEvents.Event.MOVE_TO_FOREGROUND) {
                continue;
            }
            AppInfoLastUsage usage = result.get(event.getPackageName());
            if (usage == null) {
                usage = new AppInfoLastUsage();
                usage.mPackageName = event.getPackageName();
                result.put(usage.mPackageName, usage);
            }
            usage.mLaunchCountPerMonth++;
            usage.mLastLaunchTime = event.getTimeStamp();
        }
        return result.values().toArray(new AppInfoLastUsage[0]);
    }
}
