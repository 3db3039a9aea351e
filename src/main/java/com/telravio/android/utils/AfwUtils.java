/*
 * Checks and configures the managed-work setup: the app's device-owner or profile-owner status,
 * the enrollment state, the Google accounts on the device, runtime permission grant states and the
 * launcher alias. The two intent actions tie it together. enableCrossProfileCommunication
 * registers cross-profile filters for them, and isWorkProfileConfigured and
 * hasWorkProfileRemovalIntent then resolve those actions to detect the profile. Enrollment checks
 * combine a stored policy flag with the owner checks, so isAfwEnrolling is true only between the
 * policy being set and ownership being granted.
 */
package com.telravio.android.utils;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.util.Patterns;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public final class AfwUtils {
    private static final String TAG = "AfwUtils";

    private static final String GOOGLE_ACCOUNT_TYPE = "com.google";
    private static final String MANAGED_GOOGLE_ACCOUNT_TYPE = "com.google.work";

    /**
     * Intent action that is shared across profiles through a cross-profile filter, letting the
     * managed side's handler show up when the personal side queries it.
     */
    public static final String WORK_PROFILE_IDENTIFIER = "com.telravio.directcontrol.afw.configured";
    /**
     * Intent action forwarded from the parent profile into the managed one, used to detect that a
     * removal handler can be reached.
     */
    public static final String WORK_PROFILE_REMOVED = "com.telravio.directcontrol.afw.removed";

    public static final String AFW_ADMIN_PROVISIONED_USERNAME = "AFW_ADMIN_PROVISIONED_USERNAME";
    public static final String AFW_ADMIN_PROVISIONED_PASSSWORD = "AFW_ADMIN_PROVISIONED_PASSSWORD";

    public static final long AFW_GCM_DELAY_TIME = 15000;

    private AfwUtils() {

    }

    /**
     * Returns false below Lollipop, and otherwise asks the device policy service whether this
     * package is the device owner.
     */
    public static boolean isClientDeviceOwner(Context context) {
        LogUtil.debug(TAG, "isClientDeviceOwner-begin");
        boolean isOwner = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            isOwner = dpm.isDeviceOwnerApp(context.getPackageName());
        }
        LogUtil.debug(TAG, "isClientDeviceOwner-end isOwner: " + isOwner);
        return isOwner;
    }

    /**
     * Same check as isClientDeviceOwner but for profile ownership; false below Lollipop.
     */
    public static boolean isClientProfileOwner(Context context) {
        LogUtil.debug(TAG, "isClientProfileOwner-begin");
        boolean isOwner = false;
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            isOwner = dpm.isProfileOwnerApp(context.getPackageName());
        }
        LogUtil.debug(TAG, "isClientProfileOwner-end isOwner: " + isOwner);
        return isOwner;
    }

    /**
     * Short-circuits, so the profile-owner query and its logging are skipped when the app is
     * already device owner.
     */
    public static boolean isInAfwMode(Context context) {
        boolean isAfwEnv = isClientDeviceOwner(context) || isClientProfileOwner(context);
        LogUtil.debug(TAG, "App is in Afw mode:" + isAfwEnv);
        return isAfwEnv;
    }

    /**
     * Relies on the filter added by enableCrossProfileCommunication; without it only the local
     * handler resolves and the result stays false.
     */
    public static boolean isWorkProfileConfigured(Context context) {
        boolean isProfileConfigured = false;
        final PackageManager pm = context.getPackageManager();
        final Intent intent = new Intent(WORK_PROFILE_IDENTIFIER);
        List<ResolveInfo> activitiesLst = pm.queryIntentActivities(intent, 0);
        // More than one handler means the work profile side also answers this intent.
        if(activitiesLst != null && activitiesLst.size() > 1) {
            isProfileConfigured = true;
        }
        LogUtil.debug(TAG, "isWorkProfileConfigured " + isProfileConfigured);
        return isProfileConfigured;
    }

    /**
     * Any non-null resolution counts, so a single handler in either profile is enough to return
     * true.
     */
    public static boolean hasWorkProfileRemovalIntent(Context context) {
        final Intent intent = new Intent(AfwUtils.WORK_PROFILE_REMOVED);
        ResolveInfo resolveInfo = context.getPackageManager().resolveActivity(intent, 0);
        return resolveInfo != null;
    }

    /**
     * Both the stored policy flag and the device capability must hold; a null context gives false.
     */
    public static boolean isAFWEnrollment(Context context) {
        if(context ==null) {
            return false;
        }
        boolean isEnabled = TelravioPreferenceUtils.getBoolean("PREF_AFW_POLICY_ENABLED", false);
        return isEnabled & DeviceUtils.isAfwCapableDevice(context);
    }

    //check this device is in AFW enrollment process.
    public static boolean isAfwEnrolling(Context context) {
        if(context ==null) {
            return false;
        }
        return (isAFWEnrollment(context) && !isInAfwMode(context));
    }

    /**
     * Only account names that match the platform email pattern are kept, so accounts of this type
     * with other names are dropped; returns an empty list when there are none.
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    private static List<String> getLocalConfiguredGooglePlayAccount(Context context, String accountType) {
        List<String> configuredLocalAccounts = new ArrayList<String>();
        AccountManager acm = AccountManager.get(context);
        Account[] accounts = acm.getAccountsByType(accountType);
        if (accounts != null && accounts.length > 0) {
            Pattern emailPattern = Patterns.EMAIL_ADDRESS;
            for (Account account : accounts) {
                // Logs every account name at info level, including those later rejected.
                LogUtil.info(TAG, account.name);
                if (emailPattern.matcher(account.name).matches()) {
                    LogUtil.debug(TAG, "Configured account:" + account.name);
                    configuredLocalAccounts.add(account.name);
                }
            }
        }
        return configuredLocalAccounts;
    }

    //get configured accounts
    public static List<String> getConfiguredCloudGooglePlayAccounts(Context context, boolean isManagedType, List<String> cloudAccounts) {
        String accountType = isManagedType ? MANAGED_GOOGLE_ACCOUNT_TYPE : GOOGLE_ACCOUNT_TYPE;
        List<String> configuedLocalCloudAccounts = getLocalConfiguredGooglePlayAccount(context, accountType);
        //if it is managed google play store account, just return.
        //for regular google play store account, we only return the acount which is assigned to user.
        if (!isManagedType && cloudAccounts !=null && cloudAccounts.size() > 0) {
            if (StringUtils.equals(GOOGLE_ACCOUNT_TYPE, accountType)) {
                // Removes through the iterator so the list can shrink while it is walked; matching
                // is exact and case-sensitive, e.g. local [a@x, b@x] with cloud [b@x] leaves
                // [b@x].
                Iterator<String> configuredLocalCloudAccountItr = configuedLocalCloudAccounts.iterator();
                while(configuredLocalCloudAccountItr.hasNext()) {
                    String configuredLocalCloudAccount= configuredLocalCloudAccountItr.next();
                    boolean found = false;
                    for(String cloudAccount : cloudAccounts) {
                        if(StringUtils.equals(configuredLocalCloudAccount,cloudAccount)) {
                            found = true;
                            break;
                        }
                    }
                    if(!found) {
                        configuredLocalCloudAccountItr.remove();
                    }
                }
            }
            LogUtil.info(TAG, "Total configured google account:" + configuedLocalCloudAccounts.size());
        }
        return configuedLocalCloudAccounts;
    }

    //When AFW enrollment is common personal enrollment, we should know if user has setup play store account.
    public static boolean hasAfwPlaystoreSetup(Context context) {
        AccountManager acm = AccountManager.get(context);
        Account[] accounts = acm.getAccountsByType(GOOGLE_ACCOUNT_TYPE);
        return accounts.length > 0;
    }

    /**
     * Convenience overload that looks up the device policy service and grants every listed
     * permission.
     */
    public static void grantPermission(Context context, ComponentName admin, String packageName, String... permission) {
        DevicePolicyManager dpm = (DevicePolicyManager) context
                .getSystemService(Context.DEVICE_POLICY_SERVICE);
        grantPermission(dpm, admin, packageName, permission);
    }

    public static void grantPermission(DevicePolicyManager dpm, ComponentName admin, String packageName,  String... permission) {
       setPermissionSates(dpm, admin, packageName, DevicePolicyManager.PERMISSION_GRANT_STATE_GRANTED, permission);
    }

    @TargetApi(android.os.Build.VERSION_CODES.M)
    public static void setPermissionSates(DevicePolicyManager dpm, ComponentName admin, String packageName, int states, String... permission) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && permission != null) {
            // The try wraps the whole loop, so a SecurityException on one permission stops the
            // remaining ones from being set.
            try {
                for (String permissionItem : permission) {
                    boolean status = dpm.setPermissionGrantState(admin, packageName, permissionItem, states);
                    LogUtil.info(TAG, "Set permission: " + permissionItem + " states: " + states + " granted: " + status);
                }
            } catch(SecurityException e) {
                LogUtil.error(TAG, "Grant permission failed, Please make sure it's a device owner or profile owner ", e);
            }
        }
    }

    @TargetApi(android.os.Build.VERSION_CODES.LOLLIPOP)
    public static void enableCrossProfileCommunication(Context context, ComponentName admin) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            DevicePolicyManager dpm = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
            LogUtil.info(TAG, "enableCrossProfileCommunication work profile identifier.");
            // Lets intents fired in the managed profile resolve to handlers in the parent profile.
            dpm.addCrossProfileIntentFilter(admin, new IntentFilter(WORK_PROFILE_IDENTIFIER),
                    DevicePolicyManager.FLAG_MANAGED_CAN_ACCESS_PARENT);
            LogUtil.info(TAG, "enableCrossProfileCommunication work profile remove listener.");
            // Opposite direction: intents fired in the parent profile can reach handlers in the
            // managed profile.
            dpm.addCrossProfileIntentFilter(admin, new IntentFilter(WORK_PROFILE_REMOVED),
                    DevicePolicyManager.FLAG_PARENT_CAN_ACCESS_MANAGED);
        }
    }

    /**
     * Enables or disables the alias component by its class name; DONT_KILL_APP keeps the running
     * process alive while the change is applied.
     */
    public static void enableAFWAlias(Context context, boolean enabled) {
        int aliasEnabledState = enabled?PackageManager.COMPONENT_ENABLED_STATE_ENABLED:
                PackageManager.COMPONENT_ENABLED_STATE_DISABLED;
        LogUtil.info(TAG, "enableAFWAlias: "+ enabled);
        context.getPackageManager().setComponentEnabledSetting(
                new ComponentName(context, "com.telravio.directcontrol.TelravioAliasAfw"),
                aliasEnabledState,
                PackageManager.DONT_KILL_APP);
    }

}
