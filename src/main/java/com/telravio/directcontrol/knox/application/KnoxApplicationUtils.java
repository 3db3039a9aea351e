/*
 * Holds the constants that link the application payload's plist keys to the integer policy_type
 * codes stored in knox_application and to the status-key prefixes results are looked up under,
 * plus the two row status codes. Each map builder returns a new HashMap on every call, so callers
 * may change it without affecting others. getKnoxProfileMap bundles the table name and both maps
 * into the single profile the manager serves.
 */
package com.telravio.directcontrol.knox.application;

import com.telravio.directcontrol.knox.KnoxPolicyProfile;

import java.util.HashMap;
import java.util.Map;

public class KnoxApplicationUtils {
    /**
     * Keys looked up in the payload dictionary; saveProfile reads each as an array of strings
     * except KEY_ALLOW_MOVE_APP_TO_CONTAINER, which it reads as a plist number.
     */
    public static final String KEY_DISABLED_APP = "DisableApplication";
    public static final String KEY_INSTALL_APPLICATION_WHITELIST = "InstallApplication";
    public static final String KEY_KNOX_ADD_HOME_SHORTCUT = "KnoxAddHomeShortcut";
    public static final String KEY_DATA_CLEARABLE_WHITELIST = "AppDataClearableWhitelist";
    public static final String KEY_CACHE_CLEARABLE_WHITELIST = "AppCacheClearableWhitelist";
    public static final String KEY_DATA_CLEARABLE_BLACKLIST = "AppDataClearableBlacklist";
    public static final String KEY_CACHE_CLEARABLE_BLACKLIST = "AppCacheClearableBlacklist";
    public static final String KEY_ALLOW_MOVE_APP_TO_CONTAINER = "AllowMoveAppToContainer";
    public static final String KEY_APP_INSTALL_WHITELIST = "AppInstallWhitelist";
    public static final String KEY_APP_INSTALL_BLACKLIST = "AppInstallBlacklist";
    public static final String KEY_APP_SIGNATURE_INSTALL_WHITELIST = "AppSignatureInstallWhitelist";
    public static final String KEY_APP_SIGNATURE_INSTALL_BLACKLIST = "AppSignatureInstallBlacklist";
    public static final String KEY_APP_UNINSTALLATION_DISABLED = "DisableApplicationUninstall";

    /**
     * Codes stored in policy_type and used as keys of the manager's grouped map. They are not in
     * declaration order: data-clearable blacklist is 5 and cache-clearable whitelist is 6, so code
     * must use the names rather than assume a sequence.
     */
    public static final int TYPE_DISABLED_APP = 1;
    public static final int TYPE_INSTALL_APPLICATION_WHITELIST = 2;
    public static final int TYPE_ADD_HOME_SHORTCUT = 3;
    public static final int TYPE_DATA_CLEARABLE_WHITELIST = 4;
    public static final int TYPE_CACHE_CLEARABLE_WHITELIST = 6;
    public static final int TYPE_DATA_CLEARABLE_BLACKLIST = 5;
    public static final int TYPE_CACHE_CLEARABLE_BLACKLIST = 7;
    public static final int TYPE_ALLOW_MOVE_APP_TO_CONTAINER = 8;
    public static final int TYPE_APP_INSTALL_WHITELIST = 9;
    public static final int TYPE_APP_INSTALL_BLACKLIST = 10;
    public static final int TYPE_APP_EXTRA_CONTAINER_APPS = 11;
    public static final int TYPE_APP_SIGNATURE_INSTALL_WHITELIST = 12;
    public static final int TYPE_APP_SIGNATURE_INSTALL_BLACKLIST = 13;
    public static final int TYPE_APP_UNINSTALLATION_DISABLED = 14;

    /**
     * Values of policy_status: rows saved from a payload start at GP_STATUS_INIT,
     * markProfileAsDeleted sets GP_STATUS_DELETE on every row, and both manager queries exclude
     * the latter.
     */
    public static final int GP_STATUS_INIT = 0;
    public static final int GP_STATUS_DELETE = 1;
    /**
     * Maps each of the thirteen KEY constants to its own distinct type code.
     */
    public static Map<String, Integer> getRecognizedKeyMap() {
        Map<String, Integer> recognizedKeys = new HashMap<>();
        recognizedKeys.put(KEY_DISABLED_APP, TYPE_DISABLED_APP);
        recognizedKeys.put(KEY_INSTALL_APPLICATION_WHITELIST, TYPE_INSTALL_APPLICATION_WHITELIST);
        recognizedKeys.put(KEY_KNOX_ADD_HOME_SHORTCUT, TYPE_ADD_HOME_SHORTCUT);
        recognizedKeys.put(KEY_DATA_CLEARABLE_WHITELIST, TYPE_DATA_CLEARABLE_WHITELIST);
        recognizedKeys.put(KEY_CACHE_CLEARABLE_WHITELIST, TYPE_CACHE_CLEARABLE_WHITELIST);
        recognizedKeys.put(KEY_DATA_CLEARABLE_BLACKLIST, TYPE_DATA_CLEARABLE_BLACKLIST);
        recognizedKeys.put(KEY_CACHE_CLEARABLE_BLACKLIST, TYPE_CACHE_CLEARABLE_BLACKLIST);
        recognizedKeys.put(KEY_ALLOW_MOVE_APP_TO_CONTAINER, TYPE_ALLOW_MOVE_APP_TO_CONTAINER);
        recognizedKeys.put(KEY_APP_INSTALL_WHITELIST, TYPE_APP_INSTALL_WHITELIST);
        recognizedKeys.put(KEY_APP_INSTALL_BLACKLIST, TYPE_APP_INSTALL_BLACKLIST);
        recognizedKeys.put(KEY_APP_SIGNATURE_INSTALL_WHITELIST, TYPE_APP_SIGNATURE_INSTALL_WHITELIST);
        recognizedKeys.put(KEY_APP_SIGNATURE_INSTALL_BLACKLIST, TYPE_APP_SIGNATURE_INSTALL_BLACKLIST);
        recognizedKeys.put(KEY_APP_UNINSTALLATION_DISABLED, TYPE_APP_UNINSTALLATION_DISABLED);
        return recognizedKeys;
    }

    /**
     * Gives each type the prefix that checkPolicyResult joins with an item value to find its
     * status. The signature whitelist and blacklist share the prefixes of the install whitelist
     * and blacklist, so for a given value one status entry answers both types.
     * TYPE_APP_EXTRA_CONTAINER_APPS has no entry, and a lookup for it returns null.
     */
    public static Map<Integer, String> getPolicyKeyToStatusKeyMap() {
        Map<Integer, String> policyToStatusKey = new HashMap<>();
        policyToStatusKey.put(TYPE_DISABLED_APP, "knox_application_disabled");
        policyToStatusKey.put(TYPE_INSTALL_APPLICATION_WHITELIST, "knox_application_install_app_whitelist");
        policyToStatusKey.put(TYPE_ADD_HOME_SHORTCUT, "knox_application_add_home_shortcut");
        policyToStatusKey.put(TYPE_DATA_CLEARABLE_WHITELIST, "knox_application_data_clearable_whitelist");
        policyToStatusKey.put(TYPE_CACHE_CLEARABLE_WHITELIST, "knox_application_cache_clearable_whitelist");
        policyToStatusKey.put(TYPE_DATA_CLEARABLE_BLACKLIST, "knox_application_data_clearable_blacklist");
        policyToStatusKey.put(TYPE_CACHE_CLEARABLE_BLACKLIST, "knox_application_cache_clearable_blacklist");
        policyToStatusKey.put(TYPE_ALLOW_MOVE_APP_TO_CONTAINER, "knox_application_allow_move_app_to_container");
        policyToStatusKey.put(TYPE_APP_INSTALL_WHITELIST, "knox_application_app_install_whitelist");
        policyToStatusKey.put(TYPE_APP_INSTALL_BLACKLIST, "knox_application_app_install_blacklist");
        policyToStatusKey.put(TYPE_APP_UNINSTALLATION_DISABLED, "knox_application_app_uninstall_disallowed");
        policyToStatusKey.put(TYPE_APP_SIGNATURE_INSTALL_WHITELIST, "knox_application_app_install_whitelist");
        policyToStatusKey.put(TYPE_APP_SIGNATURE_INSTALL_BLACKLIST, "knox_application_app_install_blacklist");
        return policyToStatusKey;
    }

    /**
     * Returns one entry, keyed by the payload type string, whose profile names the table and
     * carries freshly built copies of both maps above.
     */
    public static Map<String, KnoxPolicyProfile> getKnoxProfileMap() {
        Map<String, KnoxPolicyProfile> map = new HashMap<>();
        map.put("com.telravio.mobile.app.knox.payload", new KnoxPolicyProfile(
                "knox_application", KnoxApplicationUtils.getRecognizedKeyMap(), KnoxApplicationUtils.getPolicyKeyToStatusKeyMap()));
        return map;
    }
}
