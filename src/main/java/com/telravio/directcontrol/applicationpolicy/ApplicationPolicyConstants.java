/*
 * Holds the names and values used by the application policy payload. In mRecognizedPolicyKeys it
 * maps the payload id to a table from each policy name to its integer policy key. The static block
 * fills that table once, when the class loads.
 */
package com.telravio.directcontrol.applicationpolicy;

import java.util.HashMap;
import java.util.Map;

public final class ApplicationPolicyConstants {
    /**
     * Outer key of mRecognizedPolicyKeys, under which the table below is stored.
     */
    public static final String APPLICATION_POLICY_ID = "com.telravio.mobile.app.safe.payload";
    public static final String ADD_HOME_SHORTCUT = "AddHomeShortcut";
    public static final String DELETE_HOME_SHORTCUT = "DeleteHomeShortcut";
    public static final String INSTALLATION_MODE = "InstallationMode";
    public static final String UNINSTALLATION_MODE = "UninstallationMode";
    /**
     * Per-package sub-value status codes: 1 applied, 0 failed, 2 ignored.
     * ApplicationPolicyControllerMDM57 writes 2 for packages that are not installed and treats any
     * stored 0 as a failed policy.
     */
    public static final int APPLICATION_SUBVALUE_APPLIED = 1;
    public static final int APPLICATION_SUBVALUE_APPLY_FAILED = 0;
    public static final int APPLICATION_SUBVALUE_IGNORE = 2;
    public static final String APP_WHITELIST = "AppWhitelist";
    public static final String APP_BLACKLIST = "AppBlacklist";
    public static final String APP_SIGNATURE_BLACKLIST = "AppSignatureBlacklist";
    public static final String APP_SIGNATURE_WHITELIST = "AppSignatureWhiteList";
    public static final String FORCE_STOP_BLACKLIST = "ForceStopBlackList";
    public static final String FORCE_STOP_WHITELIST = "ForceStopWhiteList";
    public static final String NOTIFICATION_BLACKLIST = "NotificationBlackList";
    public static final String NOTIFICATION_WHITELIST = "NotificationWhiteList";
    public static final String APPLICATION_STATE_LIST_ENABLE = "ApplicationStateListEnable";
    public static final String APPLICATION_STATE_LIST_DISABLE = "ApplicationStateListDisable";
    public static final String DISABLE_APPLICATION = "DisableApplication";
    public static final String ENABLE_APPLICATION = "EnableApplication";
    public static final String WIDGET_BLACKLIST = "WidgetBlackList";
    public static final String WIDGET_WHITELIST = "WidgetWhiteList";
    public static final String PERMISSION_BLACKLIST = "PermissionBlackList";
    public static final String PERMISSION_WHITELIST = "PermissionWhiteList";
    //set as managed app in the work profile
    public static final String SET_AS_MANAGED_APP = "SetAsManagedApp";
    // Deny permission for blacklist apps
    public static final String APP_PERMISSION_BLACKLIST = "AppPermissionBlackList";

    public static final String APPLICATION_UNINSTALLATION_DISABLED = "ApplicationUninstallationDisabled";
    public static final String APPLICATION_UNINSTALLATION_ENABLED = "ApplicationUninstallationEnabled";
    public static final String APPLICATION_NOTIFICATION_MODE = "ApplicationNotificationMode";
    /**
     * Notification modes and the allow or disallow flags for installation and uninstallation are
     * kept as strings, not ints.
     */
    public static final String NOTIFICATION_MODE_BLOCK_ALL = "2";
    public static final String NOTIFICATION_MODE_BLOCK_TEXT = "3";
    public static final String NOTIFICATION_MODE_BLOCK_TEXT_AND_SOUND = "4";
    public static final String APPLICATION_INSTALLATION_MODE_ALLOW = "1";
    public static final String APPLICATION_INSTALLATION_MODE_DISALLOW = "0";
    public static final String APPLICATION_UNINSTALLATION_MODE_ALLOW = "1";
    public static final String APPLICATION_UNINSTALLATION_MODE_DISALLOW = "0";
    /**
     * Package-private, unlike the other names, so only code in this package can use it.
     */
    static final String BATTERY_OPTIMIZATION_WHITELIST = "AppBatteryOptWhiteList";
    /**
     * The outer key is the payload id; the inner map goes from policy name to the integer key, the
     * same kind of number ApplicationPolicyControllerMDM57 switches on as mPolicyName.
     */
    public static Map<String, Map<String, Integer>> mRecognizedPolicyKeys = new HashMap<>();

    static {
        // policy name to cloud db policy key
        final Map<String, Integer> policyInfo = new HashMap<>();
        // A second put with the same name would overwrite its key, so each name must appear once.
        policyInfo.put(APPLICATION_NOTIFICATION_MODE, 822);
        policyInfo.put(APP_PERMISSION_BLACKLIST, 824);
        policyInfo.put(SET_AS_MANAGED_APP, 823);

        policyInfo.put(INSTALLATION_MODE, 800);
        policyInfo.put(UNINSTALLATION_MODE, 801);
        policyInfo.put(APP_WHITELIST, 803);
        policyInfo.put(APP_BLACKLIST, 802);
        policyInfo.put(APPLICATION_UNINSTALLATION_DISABLED, 811);
        policyInfo.put(APPLICATION_UNINSTALLATION_ENABLED, 810);
        policyInfo.put(APP_SIGNATURE_BLACKLIST, 804);
        policyInfo.put(APP_SIGNATURE_WHITELIST, 805);
        policyInfo.put(FORCE_STOP_BLACKLIST, 806);
        policyInfo.put(FORCE_STOP_WHITELIST, 807);
        policyInfo.put(NOTIFICATION_BLACKLIST, 808);
        policyInfo.put(NOTIFICATION_WHITELIST, 809);
        policyInfo.put(APPLICATION_STATE_LIST_ENABLE, 820);
        policyInfo.put(APPLICATION_STATE_LIST_DISABLE, 821);
        policyInfo.put(ENABLE_APPLICATION, 812);
        policyInfo.put(DISABLE_APPLICATION, 813);
        policyInfo.put(WIDGET_BLACKLIST, 814);
        policyInfo.put(WIDGET_WHITELIST, 815);
        policyInfo.put(ADD_HOME_SHORTCUT, 816);
        policyInfo.put(DELETE_HOME_SHORTCUT, 817);
        policyInfo.put(PERMISSION_BLACKLIST, 818);
        policyInfo.put(PERMISSION_WHITELIST, 819);

        // Must stay equal to POLICY_KEY_BATTERY_OPTIMIZATION_WHITELIST in
        // ApplicationPolicyControllerMDM57, which switches on 826 directly.
        policyInfo.put(BATTERY_OPTIMIZATION_WHITELIST, 826);
        mRecognizedPolicyKeys.put(ApplicationPolicyConstants.APPLICATION_POLICY_ID, policyInfo);
    }

    /**
     * Never instantiated; all members are static.
     */
    private ApplicationPolicyConstants() {
    }
}
