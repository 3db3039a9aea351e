/*
 * Holds the string ids, status codes, action name and command names that KNOX profile code uses to
 * report how a profile was applied. Every notify overload ends in notify(String, int, HashMap).
 * That method packs the profile id, an int status and optional per-setting details into an Intent
 * with ACTION_MDM_NOTIFICATION_UPDATE and broadcasts it within this app's own package. The boolean
 * overloads turn true or false into APPLIED or FAILED_TO_APPLIED, and the count overload picks
 * applied, failed or partial from how many sub-settings succeeded. The class keeps no state and
 * cannot be instantiated.
 */
package com.telravio.agent.samsung.knox;

import android.content.Intent;

import com.telravio.agent.samsung.SamsungAgent;

import java.util.HashMap;

/**
 * Utility class for KNOX related notifications
 */
public final class KnoxNotificationUtils {

    /**
     * Working status for each profile
     */
    public static final int STATUS_PENDING = 0;
    /**
     * Status codes travel as the int extra_status. The boolean notify overloads send 1 for true
     * and 3 for false, and the count overload sends 2 when only some sub-settings succeeded, so
     * receivers see exactly these numbers.
     */
    public static final int STATUS_APPLIED = 1;
    public static final int STATUS_PARTIALLY_APPLIED = 2;
    public static final int STATUS_FAILED_TO_APPLIED = 3;

    /**
     * Profile id
     */

    //APPLICATION
    public static final String PROFILE_KNOX_APPLICATION_ADD_HOME_SHORTCUT = "knox_application_add_home_shortcut";
    /**
     * Each profile id is sent unchanged as the extra_id string, so a receiver matches on the exact
     * value; keep values as written even where they read differently from the constant name.
     */
    public static final String PROFILE_KNOX_APPLICATION_ALLOW_MOVE_APP_TO_CONTAINER = "knox_application_allow_move_app_to_container";
    public static final String PROFILE_KNOX_APPLICATION_APP_UNINSTALL_DISALLOWED = "knox_application_app_uninstall_disallowed";
    /**
     * Cache and data clearing each have a whitelist id and a blacklist id, so each list can report
     * its own status.
     */
    public static final String PROFILE_KNOX_APPLICATION_CACHE_CLEARABLE_WHITELIST = "knox_application_cache_clearable_whitelist";
    public static final String PROFILE_KNOX_APPLICATION_CACHE_CLEARABLE_BLACKLIST = "knox_application_cache_clearable_blacklist";
    public static final String PROFILE_KNOX_APPLICATION_DATA_CLEARABLE_WHITELIST = "knox_application_data_clearable_whitelist";
    public static final String PROFILE_KNOX_APPLICATION_DATA_CLEARABLE_BLACKLIST = "knox_application_data_clearable_blacklist";
    public static final String PROFILE_KNOX_APPLICATION_DISABLED = "knox_application_disabled";
    /**
     * Its value reads install_app_whitelist, while the id declared just below reads
     * app_install_whitelist; they are separate ids and must not be swapped.
     */
    public static final String PROFILE_KNOX_APPLICATION_INSTALL_APP_WHITELIST = "knox_application_install_app_whitelist";

    // Installation white list and block list
    public static final String PROFILE_KNOX_APPLICATION_APP_INSTALL_WHITELIST = "knox_application_app_install_whitelist";
    /**
     * Paired with the app_install whitelist id just above; both carry the knox_application_ prefix
     * like the rest of this group.
     */
    public static final String PROFILE_KNOX_APPLICATION_APP_INSTALL_BLACKLIST = "knox_application_app_install_blacklist";

    //KNOX_RESTRICTION
    public static final String PROFILE_KNOX_RESTRICTION_SET_SCREEN_CAPTURE = "knox_restriction_set_screen_capture";
    /**
     * Restriction ids all begin with knox_restriction_, which is the value of
     * PROFILE_KNOX_RESTRICTION further down.
     */
    public static final String PROFILE_KNOX_RESTRICTION_USE_SECUREKEYPAD = "knox_restriction_use_securekeypad";
    public static final String PROFILE_KNOX_RESTRICTION_ALLOW_CAMERA = "knox_restriction_allow_camera";
    public static final String PROFILE_KNOX_RESTRICTION_ALLOW_SHARELIST = "knox_restriction_allow_sharelist";

    public static final String PROFILE_KNOX_RESTRICTION_SET_ALLOW_MOVE_FILES_TO_CONTAINER = "knox_restriction_set_allow_move_files_to_container";
    public static final String PROFILE_KNOX_RESTRICTION_SET_ALLOW_MOVE_FILES_TO_OWNER = "knox_restriction_set_allow_move_files_to_owner";
    public static final String PROFILE_KNOX_RESTRICTION_ALLOW_CONTACTS_SHARING = "knox_restriction_allow_contacts_sharing";
    /**
     * These two values contain a set_ segment that the constant names lack, so code that builds
     * the id from the name would not match.
     */
    public static final String PROFILE_KNOX_RESTRICTION_ALLOW_CHNAGE_DATA_SYNC = "knox_restriction_set_allow_change_data_sync";
    public static final String PROFILE_KNOX_RESTRICTION_DISALLOW_CHNAGE_DATA_SYNC = "knox_restriction_set_disallow_change_data_sync";
    public static final String PROFILE_KNOX_RESTRICTION_ENABLE_BLUETOOTH = "knox_restriction_enable_bluetooth";
    public static final String PROFILE_KNOX_RESTRICTION_ENABLE_NFC = "knox_restriction_enable_nfc";
    /**
     * The value contains an uppercase L in whiteList, and string matching is case-sensitive.
     */
    public static final String PROFILE_KNOX_RESTRICTION_ALLOW_SDCARD_WHITELIST = "knox_restriction_allow_sdcard_whiteList";
    /**
     * Not the same id as the device-level admin app installation id declared next, whose value is
     * knox_device_restriction_allowadminappinstallation.
     */
    public static final String PROFILE_KNOX_RESTRICTION_ALLOW_OTHER_ADMIN_APP_INSTALLATION = "knox_restriction_allow_other_admin_app_installation";
    public static final String PROFILE_KNOX_RESTRICTION_ENABLE_USB_ACCESS = "knox_restriction_enable_usb_access";

    //KNOX_DEVICE_RESTRICTION
    public static final String PROFILE_KNOX_DEVICE_RESTRICTION_ALLOW_ADMIN_APP_INSTALLATION = "knox_device_restriction_allowadminappinstallation";

    //PASSCODE
    public static final String PROFILE_KNOX_PASSCODE_VISIBILITY = "knox_passcode_visibility";
    /**
     * Passcode ids all begin with knox_passcode_, one id per password setting, under the overall
     * knox_passcode id below.
     */
    public static final String PROFILE_KNOX_PASSCODE_PWD_QUALITY = "knox_passcode_pwd_quality";
    public static final String PROFILE_KNOX_PASSCODE_MIN_LENGTH = "knox_passcode_min_length";
    public static final String PROFILE_KNOX_PASSCODE_MAX_ATTEMPT = "knox_passcode_max_attempt";
    public static final String PROFILE_KNOX_PASSCODE_MAX_NUM_SEQ_LEN = "knox_passcode_max_num_seq_len";
    public static final String PROFILE_KNOX_PASSCODE_MAX_CHAR_OCCUR = "knox_passcode_max_char_occur";
    public static final String PROFILE_KNOX_PASSCODE_MAX_CHAR_SEQ_LEN = "knox_passcode_max_char_seq_len";
    public static final String PROFILE_KNOX_PASSCODE_MIN_CHAR_CHANGE_LEN = "knox_passcode_min_char_change_len";
    public static final String PROFILE_KNOX_PASSCODE_PWD_HISTORY = "knox_passcode_pwd_history";
    public static final String PROFILE_KNOX_PASSCODE_MIN_COMPLEX_CHAR = "knox_passcode_min_complex_char";
    public static final String PROFILE_KNOX_PASSCODE_PWD_EXPIRED = "knox_passcode_pwd_expired";
    public static final String PROFILE_KNOX_PASSCODE_LOCK_DELAY = "knox_passcode_lock_delay";
    public static final String PROFILE_KNOX_PASSCODE_FORBIDDEN_STRING = "knox_passcode_forbidden_string";
    public static final String PROFILE_KNOX_PASSCODE_FINGERPRINT = "knox_passcode_fingerprint";

    //KNOX Overall Profiles
    public static final String PROFILE_KNOX_APPLICATION = "knox_application";
    /**
     * Overall group ids; each is the shared prefix of its group's finer ids, for example
     * knox_restriction for knox_restriction_enable_nfc.
     */
    public static final String PROFILE_KNOX_RESTRICTION = "knox_restriction";
    public static final String PROFILE_KNOX_PASSCODE = "knox_passcode";

    //Device account
    public static final String PROFILE_KNOX_DEVICE_ACCOUNT = "knox_device_account";
    /**
     * The device account whitelist and blacklist get their own ids next to the overall
     * knox_device_account id.
     */
    public static final String PROFILE_KNOX_DEVICE_ACCOUNT_WHITELIST = "knox_device_account_whitelist";
    public static final String PROFILE_KNOX_DEVICE_ACCOUNT_BLACKLIST = "knox_device_account_blacklist";
    /**
     * Its value starts with knox_device_ and so is not a prefix of the knox_restriction_ ids,
     * which keeps the two groups apart.
     */
    public static final String PROFILE_KNOX_DEVICE_RESTRICTION = "knox_device_restriction";


    //Exchange
    public static final String PROFILE_KNOX_EXCHANGE = "knox_exchange";

    //EMAIL
    public static final String PROFILE_KNOX_EMAIL_ACCOUNT = "knox_email_account";
    public static final String PROFILE_KNOX_EMAIL_ACCOUNT_NAME = "knox_email_account_name";

    //EMAIL PERMISSION
    public static final String PROFILE_KNOX_EMAIL_PERMISSION = "knox_email_permission";
    /**
     * Email permission setting ids extend the overall knox_email_permission value with one suffix
     * per setting.
     */
    public static final String PROFILE_KNOX_EMAIL_PERMISSION_ALLOW_FORWARDING = "knox_email_permission_allow_forwarding";
    public static final String PROFILE_KNOX_EMAIL_PERMISSION_ALLOW_HTML= "knox_email_permission_allow_html";
    public static final String PROFILE_KNOX_EMAIL_PERMISSION_ADDITION= "knox_email_permission_addition";

    //VPN
    public static final String PROFILE_KNOX_VPN = "knox_vpn";
    public static final String PROFILE_KNOX_VPN_ACCOUNT = "knox_vpn_account";
    public static final String PROFILE_KNOX_VPN_ACCOUNT_NAME = "knox_vpn_account_name";
    /**
     * VPN has two name ids, knox_vpn_account_name and knox_vpn_name, and knox_device_vpn_name
     * below is a third, separate value.
     */
    public static final String PROFILE_KNOX_VPN_NAME = "knox_vpn_name";


    //SSO
    public static final String PROFILE_KNOX_SSO = "knox_sso";
    /**
     * SSO setting ids extend knox_sso with customer id, whitelist and customer info suffixes.
     */
    public static final String PROFILE_KNOX_SSO_CUSTOMER_ID = "knox_sso_customer_id";
    public static final String PROFILE_KNOX_SSO_WHITELIST = "knox_sso_whitelist";
    public static final String PROFILE_KNOX_SSO_CUSTOMER_INFO = "knox_sso_customer_info";

    //Device VPN
    public static final String PROFILE_KNOX_DEVICE_VPN_NAME = "knox_device_vpn_name";


    //Certificate
    public static final String PROFILE_KNOX_CONTAINER_CERTIFICATE = "knox_container_certificate";
    /**
     * The trusted CA id extends the overall knox_container_certificate value.
     */
    public static final String PROFILE_KNOX_CONTAINER_CERTIFICATE_TRUSTED_CA = "knox_container_certificate_trusted_ca";

    //BROWSER
    public static final String PROFILE_KNOX_BROWSER = "knox_browser";
    /**
     * Browser ids give one value per browser setting: javascript, autofill, force warning, popup,
     * cookie and smartcard.
     */
    public static final String PROFILE_KNOX_BROWSER_JAVSCRIPT = "knox_browser_javascript";
    public static final String PROFILE_KNOX_BROWSER_AUTOFILL = "knox_browser_autofill";
    public static final String PROFILE_KNOX_BROWSER_FORCE_WARNING = "knox_browser_force_warning";
    public static final String PROFILE_KNOX_BROWSER_POPUP = "knox_browser_popup";
    public static final String PROFILE_KNOX_BROWSER_COOKIE = "knox_browser_cookie";
    public static final String PROFILE_KNOX_BROWSER_SMARTCARD = "knox_browser_smartcard";

    //Firewall
    public static final String PROFILE_KNOX_FIREWALL = "knox_firewall";
    /**
     * Firewall ids cover URL filtering and its report separately, then one id per rule kind:
     * allow, deny, reroute and redirect_ex.
     */
    public static final String PROFILE_KNOX_FIREWALL_URL_FILTERING = "knox_firewall_url_filtering";
    public static final String PROFILE_KNOX_FIREWALL_URL_FILTERING_REPORT = "knox_firewall_url_filtering_report";
    public static final String PROFILE_KNOX_FIREWALL_ALLOW_RULES = "knox_firewall_allow_rules";
    public static final String PROFILE_KNOX_FIREWALL_DENY_RULES = "knox_firewall_deny_rules";
    public static final String PROFILE_KNOX_FIREWALL_REROUTE_RULES = "knox_firewall_reroute_rules";
    public static final String PROFILE_KNOX_FIREWALL_REDIRECT_EX_RULES = "knox_firewall_redirect_ex_rules";

    // Audit
    public static final String PROFILE_KNOX_AUDITLOG = "knox_auditlog";
    public static final String PROFILE_KNOX_AUDITLOG_ENABLE = "knox_auditlog_enable";

    // Advanced
    public static final String PROFILE_KNOX_ADVANCED_RESTRICTIONS = "knox_advancedrestrictions";
    /**
     * The overall value knox_advancedrestrictions has no underscore between its words, and both
     * sub-ids extend it exactly.
     */
    public static final String PROFILE_KNOX_ADVANCED_RESTRICTIONS_ODE_TRUSTED_BOOT_VERIFICATION = "knox_advancedrestrictions_ode_trusted_boot_verification";
    public static final String PROFILE_KNOX_ADVANCED_RESTRICTIONS_CC_MODE = "knox_advancedrestrictions_cc_mode";

    // Multi-factor authentication
    public static final String PROFILE_KNOX_MULTI_FACTOR_AUTHENTICATION = "knox_multi_factor_authentication";
    /**
     * Multi-factor authentication, Google Play, TIMA keystore and billing each follow the same
     * pattern: an overall id plus one setting id that extends it.
     */
    public static final String PROFILE_KNOX_MULTI_FACTOR_AUTHENTICATION_ENALBE = "knox_multi_factor_authentication_enable";

    //playstore
    public static final String PROFILE_KNOX_GOOGLEPLAY = "knox_googleplay";
    public static final String PROFILE_KNOX_GOOGLEPLAY_ENALBE = "knox_googleplay_enable";

    //knox timakeystore
    public static final String PROFILE_KNOX_TIMA_KEYSTORE = "knox_timakeystore";
    public static final String PROFILE_KNOX_TIMA_KEYSTORE_ENABLE = "knox_timakeystore_enable";

    // Knox billing
    public static final String PROFILE_KNOX_BILLING = "knox_billing";
    public static final String PROFILE_KNOX_BILLING_SETTING = "knox_billing_setting";

    /**
     * Action
     */
    public static final String ACTION_MDM_NOTIFICATION_UPDATE = "com.telravio.directcontrol.ACTION_MDM_NOTIFICATION_UPDATE";


    /**
     * Extra key id
     */
    private static final String EXTRA_ID = "extra_id";

    /**
     * Extra key status
     */
    private static final String EXTRA_STATUS = "extra_status";

    /**
     * Extra key details, for complex status comment for profile,
     * such as working status for each sub settings,
     * MUST be hashmap<string, bool>
     */
    private static final String EXTRA_DETAILS = "extra_details";


    /**
     * Extra for install app.
     */
    public static final String INSTALL_KNOX_APP_FINISHED = "com.telravio.mdm.knox.install";

    /**
     * Installation current package name
     */
    public static final String INSTALL_KNOX_APP_PACKAGE = "packageName";

    /**
     * Installation finished result
     */
    public static final String INSTALL_KNOX_APP_RESULT = "result";

    /**
     * Knox Commands
     */
    // command to start app
    public static final String COMMAND_KNOX_START_APP = "knox_start_app";
    // command to uninstall app
    public static final String COMMAND_KNOX_UNINSTALL_APP = "knox_uninstall_app";
    // command to write some data to file
    public static final String COMMAND_KNOX_WRITE_DATA = "knox_write_data";
    // command to install app
    public static final String COMMAND_KNOX_INSTALL_APP = "knox_install_app";

    /**
     * Commands to lock and unlock the container, and to reauthenticate SSO.
     */
    public static final String COMMAND_LOCK_CONTAINER = "lock_container";
    /**
     * Unlike the knox_ commands above, lock_container, unlock_container and
     * reset_container_password carry no knox_ prefix.
     */
    public static final String COMMAND_UNLOCK_CONTAINER = "unlock_container";
    /**
     * Reauthenticating SSO uses the knox_ prefix like the app commands.
     */
    public static final String COMMAND_KNOX_REAUTHENTICATE_SSO = "knox_reauthenticate_sso";
    /**
     * Command to reset the container password
     */
    public static final String COMMAND_KNOX_RESET_CONTAINER_PASSWORD = "reset_container_password";
    /**
     * Constructor, private to prevent instantiation
     */
    private KnoxNotificationUtils() {
        // Do nothing.
    }

    /**
     * Notification method for profile working status with optional status details for sub settings
     * @param id profile id
     * @param status working status
     * @param details complex status comment for sub settings
     */
    public static void notify(String id, int status, HashMap<String, Boolean> details) {
        // A fresh Intent is built on every call, so extras from one notification never carry into
        // the next.
        Intent intent = new Intent(ACTION_MDM_NOTIFICATION_UPDATE);
        intent.putExtra(EXTRA_ID, id);
        intent.putExtra(EXTRA_STATUS, status);
        // A null or empty details map is left out entirely, so receivers find no extra_details in
        // either case rather than an empty map.
        if(details!=null&&details.size()>0) {
            // HashMap is Serializable, so this goes through putExtra(String, Serializable), and
            // the map's Boolean values travel with it.
            intent.putExtra(EXTRA_DETAILS, details);
        }
        // Setting the package limits delivery to components inside this app's own package, so
        // other apps do not receive profile status.
        intent.setPackage(SamsungAgent.getApp().getPackageName());
        // The broadcast is sent through the same object that supplied the package name.
        SamsungAgent.getApp().sendBroadcast(intent);
    }

    /**
     * Notification method for profile working status
     * @param id profile id
     * @param status working status
     */
    public static void notify(String id, int status) {
       // Passing null details means the broadcast carries only the id and the status.
       notify(id, status, null);
    }

    /**
     * Notification method for type settings profile
     * @param id profile id
     * @param applied if applied
     */
    public static void notify(String id, boolean applied) {
        // Only two outcomes are possible here: true gives STATUS_APPLIED (1) and false gives
        // STATUS_FAILED_TO_APPLIED (3).
        notify(id, applied? KnoxNotificationUtils.STATUS_APPLIED:KnoxNotificationUtils.STATUS_FAILED_TO_APPLIED, null);
    }

    /**
     * Notification method for type settings profile
     * @param id profile id
     * @param applied if applied
     * @param details for profile settings more complex status
     */
    public static void notify(String id, boolean applied, HashMap<String, Boolean> details) {
        // Same true/false mapping as the two-argument form, with the details map passed through.
        notify(id, applied? KnoxNotificationUtils.STATUS_APPLIED:KnoxNotificationUtils.STATUS_FAILED_TO_APPLIED, details);
    }

    /**
     * Notification method for type settings profile, calculate the working status automatically
     * @param id profile id
     * @param total working count of sub settings
     * @param success number of setting which is succeeded
     * @param details for profile settings more complex status
     */
    public static void notify(String id, int total, int success, HashMap<String, Boolean> details) {
        // The equality check comes first, so total 0 with success 0 reports APPLIED rather than
        // failed.
        if(success == total) {
            notify(id, true, details);
        } else if(success == 0) {
            // Reached only when success differs from total; for example 0 of 4 reports
            // FAILED_TO_APPLIED.
            notify(id, false, details);
        } else {
            // Every other count lands here: 3 of 5 gives PARTIALLY_APPLIED (2), and so do
            // out-of-range counts such as 7 of 5 or a negative success.
            notify(id, KnoxNotificationUtils.STATUS_PARTIALLY_APPLIED, details);
        }
    }


}
