/*
 * Static helpers for the Knox container: opening the Knox launcher, recognizing and stripping the
 * container package prefix, resolving a launch intent for a containerized package, reading the
 * container-create preference, removing the container and turning the container status into a
 * dialog message. Calls to the Knox agent service go through SamsungAgentManager and are skipped
 * when it returns null.
 */
package com.telravio.directcontrol.knox;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.RemoteException;

import com.telravio.agent.samsung.aidl.IKnoxAgentService;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.db.DBAdapter;

import java.util.List;

public final class KnoxUtils {
    private static final String TAG = "KnoxUtils";

    public static final int PASSWORD_QUALITY_FINGERPRINT = 0x00011000;

    private KnoxUtils() {
    }

    /**
     * Launch Knox container launcher app, which contains all the containerized apps.
     */
    public static void launchKnoxHome(Context context) {
        // Targets an explicit launcher component; any failure to start it, such as the activity
        // being absent, is logged and swallowed.
        Intent intent = new Intent(Intent.ACTION_MAIN);
        intent.addCategory(Intent.CATEGORY_LAUNCHER);
        intent.setComponent(new ComponentName("com.sec.android.app.knoxlauncher",
            "com.android.knoxlauncher.shortcut.Secure_Activity"));
        try {
            context.startActivity(intent);
        } catch (Exception e) {
            LogUtil.warning(TAG, e);
        }
    }

    /**
     * Determine if the app is a containerized or non-containerized app according to the package name prefix.
     *
     * @param packageName The package name of the app
     * @return true if this app is containerized apps, or false for non-containerized apps.
     */
    public static boolean isContainerizedApp(String packageName) {
        // Case-sensitive prefix test; a null name throws NullPointerException.
        return packageName.startsWith("sec_container_1.");
    }

    public static String removeContainerizedPackagePrefix(String packageName) {
        // Strips one leading prefix, so "sec_container_1.com.example.mail" becomes
        // "com.example.mail"; names without the prefix are returned unchanged.
        return packageName.startsWith("sec_container_1.") ? packageName.substring("sec_container_1.".length()) : packageName;
    }

    public static Intent getLaunchIntentForKnoxPackage(Context context, String packageName) {
        // Tries the container INFO category first and falls back to the container LAUNCHER
        // category only when nothing matches; returns null when neither resolves.
        Intent intentToResolve = new Intent(Intent.ACTION_MAIN);
        intentToResolve.addCategory("sec_container_1.android.intent.category.INFO");
        intentToResolve.setPackage(packageName);
        List<ResolveInfo> ris = context.getPackageManager().queryIntentActivities(intentToResolve, 0);
        if (ris == null || ris.size() <= 0) {
            intentToResolve.removeCategory("sec_container_1.android.intent.category.INFO");
            intentToResolve.addCategory("sec_container_1.android.intent.category.LAUNCHER");
            intentToResolve.setPackage(packageName);
            ris = context.getPackageManager().queryIntentActivities(intentToResolve, 0);
        }

        Intent result = null;
        if (ris != null && ris.size() > 0) {
            // Uses the first resolved activity, and setFlags replaces any earlier flags with
            // FLAG_ACTIVITY_NEW_TASK alone.
            result = new Intent(intentToResolve);
            result.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            result.setClassName(ris.get(0).activityInfo.packageName, ris.get(0).activityInfo.name);
        }

        return result;
    }

    /**
     * Check if Knox container create policy is pushed.
     *
     * @return true if Knox container create policy is present, or false otherwise.
     */
    public static boolean isKnoxContainerCreatePolicyPresent() {
        // Any nonzero stored value counts as present; a missing preference reads as 0.
        int createContainer = TelravioPreferenceUtils.getInt("KnoxContainerCreate", 0);
        return createContainer != 0;
    }

    /**
     * Remove Knox container.
     * Clear the app whitelist for appstore in SSO whitelist, then call service to remove the Knox container.
     */
    public static void removeKnoxContainer() {
        DBAdapter adapter = DBAdapter.getDBInstance();
        // Source "1" is the app-store whitelist source, so group-policy rows stay; this delete
        // runs even when the service turns out to be null.
        adapter.delete("app_whitelist", "source" + "=?", new String[]{"1"});

        try {
            IKnoxAgentService service = SamsungAgentManager.getInstance().getKnoxAgentService();
            if (service != null) {
                // The returned code is only logged.
                int result = service.removeContainer();
                LogUtil.debug(TAG, "Remove container:" + result);
            }
        } catch (RemoteException re) {
            LogUtil.debug(TAG, "Remove container failed", re);
        }
    }

    public static int isContainerAccessible() {
        // Returns a string resource id for the dialog, or 0 when the status matches none of the
        // listed codes, the service is null or the call throws.
        int result = 0;
        IKnoxAgentService service = SamsungAgentManager.getInstance().getKnoxAgentService();
        if (service != null) {
            try {
                if (service.getContainerStatus() == -1) {
                    LogUtil.debug(TAG,"Container doesn't exist");
                    result = R.string.appdetails_dialog_container_does_not_exist;
                } else if (service.getContainerStatus() == 93) {
                    LogUtil.debug(TAG,"Container creation in progress");
                    result = R.string.appdetails_dialog_container_creation_in_progress;
                } else if (service.getContainerStatus() == 95) {
                    LogUtil.debug(TAG,"Container is locked");
                    result = R.string.appdetails_dialog_container_locked;
                } else if (service.getContainerStatus() == 94) {
                    LogUtil.debug(TAG,"Container remove in progress");
                    result = R.string.appdetails_dialog_container_remove_in_progress;
                } else if (service.getContainerStatus() == 90) {
                    LogUtil.debug(TAG,"Container is inactive");
                    result = R.string.appdetails_dialog_container_inactive;
                }
            } catch (RemoteException ex) {
                LogUtil.warning(TAG, ex);
            }
        }
        return result;
    }
}
