/*
 * Defines string keys for Knox profile settings, numeric profile status codes, command names, and
 * a broadcast receiver that records how a profile update turned out. The receiver acts only on
 * ACTION_MDM_NOTIFICATION_UPDATE broadcasts, and only while the stored "STATUS" preference reads
 * "LOGGED IN SETTINGS". It writes the overall status for the profile id to DBAdapter, then one
 * status per key from an optional Boolean map. After that it refreshes the cache of the manager
 * that matches the id. A container certificate id is handled differently: it skips every database
 * write and only refreshes that manager's cache.
 */
package com.telravio.directcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.exchange.samsung.ExchangeManagerKnox;
import com.telravio.directcontrol.knox.billing.KnoxBillingManager;
import com.telravio.directcontrol.knox.containercertificate.KnoxContainerCertificateManager;
import com.telravio.directcontrol.knox.googleplay.GooglePlayController;
import com.telravio.directcontrol.knox.timakeystore.TIMAKeyStoreController;
import com.telravio.directcontrol.knox.vpn.KnoxVpn2Manager;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.telravio.directcontrol.profile.ProfileManager;
import com.telravio.directcontrol.vpn.samsung.KnoxEnterpriseVpnManager;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;

/**
 * MDM Notification Manager
 */
public final class MdmNotificationManager {
    /**
     * private constructor not to be called
     */
    private MdmNotificationManager() {
        // Do nothing
    }

    // MDM profile key
    public static final String PROFILE_KNOX_GENERIC = "knox_generic";
    /**
     * Several of these keys are compared with the incoming id in MdmNotificationReceiver through
     * StringUtils.equals, which is case-sensitive. An id matches only when the sender uses the
     * exact value, including any mixed case such as the capital L in the sdcard whitelist key.
     */
    public static final String PROFILE_KNOX_APPLICATION = "knox_application";
    public static final String PROFILE_KNOX_APPLICATION_APP_INSTALL_WHITELIST = "knox_application_app_install_whitelist";
    public static final String PROFILE_KNOX_APPLICATION_APP_INSTALL_BLACKLIST = "knox_application_app_install_blacklist";
    public static final String PROFILE_KNOX_APPLICATION_DISABLED = "knox_application_disabled";
    public static final String PROFILE_KNOX_APPLICATION_INSTALL_APP_WHITELIST = "knox_application_install_app_whitelist";
    public static final String PROFILE_KNOX_APPLICATION_ALLOW_MOVE_APP_TO_CONTAINER = "knox_application_allow_move_app_to_container";
    public static final String PROFILE_KNOX_APPLICATION_CACHE_CLEARABLE_WHITELIST = "knox_application_cache_clearable_whitelist";
    public static final String PROFILE_KNOX_APPLICATION_CACHE_CLEARABLE_BLACKLIST = "knox_application_cache_clearable_blacklist";
    public static final String PROFILE_KNOX_APPLICATION_DATA_CLEARABLE_WHITELIST = "knox_application_data_clearable_whitelist";
    public static final String PROFILE_KNOX_APPLICATION_DATA_CLEARABLE_BLACKLIST = "knox_application_data_clearable_blacklist";
    public static final String PROFILE_KNOX_APPLICATION_ADD_HOME_SHORTCUT = "knox_application_add_home_shortcut";
    public static final String PROFILE_KNOX_APPLICATION_APP_UNINSTALL_DISALLOWED = "knox_application_app_uninstall_disallowed";
    public static final String PROFILE_KNOX_BILLING = "knox_billing";
    public static final String PROFILE_KNOX_BILLING_SETTING = "knox_billing_setting";
    public static final String PROFILE_KNOX_CERTIFICATE = "knox_certificate";
    public static final String PROFILE_KNOX_DEVICE_ACCOUNT = "knox_device_account";
    public static final String PROFILE_KNOX_DEVICE_ACCOUNT_WHITELIST = "knox_device_account_whitelist";
    public static final String PROFILE_KNOX_DEVICE_ACCOUNT_BLACKLIST = "knox_device_account_blacklist";
    public static final String PROFILE_KNOX_DEVICE_RESTRICTION = "knox_device_restriction";
    public static final String PROFILE_KNOX_DEVICE_RESTRICTION_ALLOW_ADMIN_APP_INSTALLATION = "knox_device_restriction_allowadminappinstallation";
    public static final String PROFILE_KNOX_DEVICE_VPN_NAME = "knox_device_vpn_name";
    public static final String PROFILE_KNOX_EMAIL_ACCOUNT = "knox_email_account";
    public static final String PROFILE_KNOX_EMAIL_ACCOUNT_NAME = "knox_email_account_name";
    public static final String PROFILE_KNOX_EMAIL_PERMISSION = "knox_email_permission";
    public static final String PROFILE_KNOX_EMAIL_PERMISSION_ADDITION = "knox_email_permission_addition";
    public static final String PROFILE_KNOX_EMAIL_PERMISSION_ALLOW_FORWARDING = "knox_email_permission_allow_forwarding";
    public static final String PROFILE_KNOX_EMAIL_PERMISSION_ALLOW_HTML = "knox_email_permission_allow_html";
    public static final String PROFILE_KNOX_PASSCODE = "knox_passcode";
    public static final String PROFILE_KNOX_PASSCODE_FINGERPRINT = "knox_passcode_fingerprint";
    public static final String PROFILE_KNOX_PASSCODE_FORBIDDEN_STRING = "knox_passcode_forbidden_string";
    public static final String PROFILE_KNOX_PASSCODE_LOCK_DELAY = "knox_passcode_lock_delay";
    public static final String PROFILE_KNOX_PASSCODE_MAX_ATTEMPT = "knox_passcode_max_attempt";
    public static final String PROFILE_KNOX_PASSCODE_MAX_CHAR_SEQ_LEN = "knox_passcode_max_char_seq_len";
    public static final String PROFILE_KNOX_PASSCODE_MAX_CHAR_OCCUR = "knox_passcode_max_char_occur";
    public static final String PROFILE_KNOX_PASSCODE_MAX_NUM_SEQ_LEN = "knox_passcode_max_num_seq_len";
    public static final String PROFILE_KNOX_PASSCODE_MIN_CHAR_CHANGE_LEN = "knox_passcode_min_char_change_len";
    public static final String PROFILE_KNOX_PASSCODE_MIN_COMPLEX_CHAR = "knox_passcode_min_complex_char";
    public static final String PROFILE_KNOX_PASSCODE_MIN_LENGTH = "knox_passcode_min_length";
    public static final String PROFILE_KNOX_PASSCODE_PWD_EXPIRED = "knox_passcode_pwd_expired";
    public static final String PROFILE_KNOX_PASSCODE_PWD_HISTORY = "knox_passcode_pwd_history";
    public static final String PROFILE_KNOX_PASSCODE_PWD_QUALITY = "knox_passcode_pwd_quality";
    public static final String PROFILE_KNOX_PASSCODE_VISIBILITY = "knox_passcode_visibility";
    public static final String PROFILE_KNOX_RESTRICTION = "knox_restriction";
    public static final String PROFILE_KNOX_RESTRICTION_ALLOW_CAMERA = "knox_restriction_allow_camera";
    public static final String PROFILE_KNOX_RESTRICTION_ENABLE_BLUETOOTH = "knox_restriction_enable_bluetooth";
    public static final String PROFILE_KNOX_RESTRICTION_ENABLE_NFC = "knox_restriction_enable_nfc";
    public static final String PROFILE_KNOX_RESTRICTION_USE_SECUREKEYPAD = "knox_restriction_use_securekeypad";
    public static final String PROFILE_KNOX_RESTRICTION_SET_SCREEN_CAPTURE = "knox_restriction_set_screen_capture";
    public static final String PROFILE_KNOX_RESTRICTION_ALLOW_OTHER_ADMIN_APP_INSTALLATION = "knox_restriction_allow_other_admin_app_installation";
    public static final String PROFILE_KNOX_RESTRICTION_ENABLE_USB_ACCESS = "knox_restriction_enable_usb_access";
    public static final String PROFILE_KNOX_RESTRICTION_ALLOW_CHNAGE_DATA_SYNC = "knox_restriction_set_allow_change_data_sync";
    public static final String PROFILE_KNOX_RESTRICTION_DISALLOW_CHNAGE_DATA_SYNC = "knox_restriction_set_disallow_change_data_sync";
    public static final String PROFILE_KNOX_RESTRICTION_ALLOW_CONTACTS_SHARING = "knox_restriction_allow_contacts_sharing";
    public static final String PROFILE_KNOX_RESTRICTION_ALLOW_SHARELIST = "knox_restriction_allow_sharelist";
    public static final String PROFILE_KNOX_RESTRICTION_ALLOW_SDCARD_WHITELIST = "knox_restriction_allow_sdcard_whiteList";
    public static final String PROFILE_KNOX_RESTRICTION_SET_ALLOW_MOVE_FILES_TO_OWNER = "knox_restriction_set_allow_move_files_to_owner";
    public static final String PROFILE_KNOX_RESTRICTION_SET_ALLOW_MOVE_FILES_TO_CONTAINER = "knox_restriction_set_allow_move_files_to_container";
    public static final String PROFILE_KNOX_VPN = "knox_vpn";
    public static final String PROFILE_KNOX_VPN_NAME = "knox_vpn_name";
    public static final String PROFILE_KNOX_VPN_ACCOUNT = "knox_vpn_account";
    public static final String PROFILE_KNOX_VPN_ACCOUNT_NAME = "knox_vpn_account_name";
    public static final String PROFILE_ADVANCED_RESTRICTIONS = "knox_advancedrestrictions";
    public static final String PROFILE_KNOX_DEVICE_ATTESTATION = "knox_device_attestation";
    public static final String PROFILE_ADVANCED_RESTRICTIONS_ODE_TRUSTED_BOOT_VERIFICATION = "knox_advancedrestrictions_ode_trusted_boot_verification";
    public static final String PROFILE_CONTAINER_SYNC_DATA_TYPE = "knox_sync_data_type";
    public static final String PROFILE_GOOGLE_PLAY = "knox_googleplay";
    public static final String PROFILE_GOOGLE_PLAY_ENABLED = "knox_googleplay_enable";
    public static final String PROFILE_KNOX_CONTAINER_CERTIFICATE = "knox_container_certificate";
    public static final String PROFILE_KNOX_EXCHANGE = "knox_exchange";
    public static final String PROFILE_KNOX_BROWSER_AUTOFILL = "knox_browser_autofill";
    public static final String PROFILE_KNOX_BROWSER_COOKIE = "knox_browser_cookie";
    public static final String PROFILE_KNOX_BROWSER_JAVSCRIPT = "knox_browser_javascript";
    public static final String PROFILE_KNOX_BROWSER_POPUP = "knox_browser_popup";
    public static final String PROFILE_KNOX_BROWSER_SMARTCARD = "knox_browser_smartcard";
    public static final String PROFILE_KNOX_BROWSER_FORCE_WARNING = "knox_browser_force_warning";
    public static final String PROFILE_KNOX_BROWSER = "knox_browser";
    public static final String PROFILE_KNOX_AUDITLOG = "knox_auditlog";
    public static final String PROFILE_KNOX_AUDITLOG_ENABLED = "knox_auditlog_enable";
    public static final String PROFILE_KNOX_SSO = "knox_sso";
    public static final String PROFILE_KNOX_SSO_WHITELIST = "knox_sso_whitelist";
    public static final String PROFILE_MULTI_FACTOR_AUTHENTICATION = "knox_multi_factor_authentication";
    public static final String PROFILE_MULTI_FACTOR_AUTHENTICATION_ENABLED = "knox_multi_factor_authentication_enable";
    public static final String PROFILE_TIMA_KEYSTORE = "knox_timakeystore";
    public static final String PROFILE_TIMA_KEYSTORE_ENABLED = "knox_timakeystore_enable";
    public static final String PROFILE_KNOX_FIREWALL = "knox_firewall";
    public static final String PROFILE_KNOX_FIREWALL_DENY_RULES = "knox_firewall_deny_rules";
    public static final String PROFILE_KNOX_FIREWALL_ALLOW_RULES = "knox_firewall_allow_rules";
    public static final String PROFILE_KNOX_FIREWALL_URL_FILTERING = "knox_firewall_url_filtering";
    public static final String PROFILE_KNOX_FIREWALL_URL_FILTERING_REPORT = "knox_firewall_url_filtering_report";
    public static final String PROFILE_KNOX_FIREWALL_REROUTE_RULES = "knox_firewall_reroute_rules";
    public static final String PROFILE_KNOX_FIREWALL_REDIRECT_EX_RULES = "knox_firewall_redirect_ex_rules";
    public static final String PROFILE_KNOX_ADVANCED_RESTRICTIONS_CC_MODE = "knox_advancedrestrictions_cc_mode";


    /**
     * Status of profile being updated
     */
    public static final int STATUS_PENDING = 0;
    /**
     * The receiver uses STATUS_PENDING (0) when a broadcast carries no status extra. Each details
     * entry maps true to STATUS_APPLIED (1) and false to STATUS_FAILED_TO_APPLIED (3).
     * STATUS_PARTIALLY_APPLIED (2) is stored only when a sender supplies it as the overall status.
     */
    public static final int STATUS_APPLIED = 1;
    public static final int STATUS_PARTIALLY_APPLIED = 2;
    public static final int STATUS_FAILED_TO_APPLIED = 3;

    // Supported operation
    public static final String COMMAND_CREATE_CONTAINER = "create_container";
    public static final String COMMAND_LOCK_CONTAINER = "lock_container";
    public static final String COMMAND_UNLOCK_CONTAINER = "unlock_container";
    public static final String COMMAND_REMOVE_CONTAINER = "remove_container";
    public static final String COMMAND_KNOX_INSTALL_APP = "knox_install_app";
    public static final String COMMAND_KNOX_UNINSTALL_APP = "knox_uninstall_app";
    public static final String COMMAND_KNOX_START_APP = "knox_start_app";
    public static final String COMMAND_KNOX_STOP_APP = "knox_stop_app";
    public static final String COMMAND_KNOX_WRITE_DATA = "knox_write_data";

    /**
     * A broadcast with any other action, or a null intent, is not processed and only produces a
     * warning log.
     */
    public static final String ACTION_MDM_NOTIFICATION_UPDATE = "com.telravio.directcontrol.ACTION_MDM_NOTIFICATION_UPDATE";

    /**
     * These extra names are private, so the receiver below is their only reader in this class. A
     * broadcast must use the same literal names for the profile id, its status and its per-key
     * details, or those values read as missing.
     */
    private static final String EXTRA_ID = "extra_id";
    private static final String EXTRA_STATUS = "extra_status";
    private static final String EXTRA_DETAILS = "extra_details";

    /**
     * Each matching broadcast updates at most one profile id. Database writes happen before the
     * cache refresh for that id, and the order of steps inside each branch is kept as written.
     */
    public static class MdmNotificationReceiver extends BroadcastReceiver {
        private static final String TAG = "MdmNotificationReceiver";

        @Override
        public void onReceive(Context context, Intent intent) {
            // StringUtils.equals is null-safe, so an intent with no action compares as not equal
            // and falls to the warning branch instead of throwing.
            if (intent != null && StringUtils.equals(intent.getAction(), ACTION_MDM_NOTIFICATION_UPDATE)) {
                // The preference is read with a default of "", so a missing STATUS value counts as
                // not logged in. In that case the broadcast is dropped without any log entry and
                // without touching the database.
                if (!TelravioPreferenceUtils.getString("STATUS", "").equals("LOGGED IN SETTINGS")) {
                    return;
                }
                // A missing id extra gives null. Null matches none of the profile comparisons
                // below but is still passed to updateKnoxStatus as the key.
                final String id = intent.getStringExtra(EXTRA_ID);
                // Container certificate updates return before the status and details extras are
                // read, so nothing about them is written to the database.
                if (StringUtils.equals(id, PROFILE_KNOX_CONTAINER_CERTIFICATE)){
                    KnoxContainerCertificateManager.getInstance().updateCache();
                    return;
                }
                // When the extra is absent, the status defaults to STATUS_PENDING, and that
                // pending value is written for the profile.
                final int status = intent.getIntExtra(EXTRA_STATUS, STATUS_PENDING);
                DBAdapter db = DBAdapter.getDBInstance();

                // The row for the profile itself is written with null as the first argument. The
                // per-key rows below pass the profile id in that position and the detail key
                // second.
                db.updateKnoxStatus(null, id, status);

                // The details extra is optional; when it is absent, only the overall row is
                // written. When present, it must be a HashMap<String, Boolean>, because any other
                // Serializable type fails the cast with a ClassCastException.
                Serializable object = intent.getSerializableExtra(EXTRA_DETAILS);
                if (object != null) {
                    HashMap<String, Boolean> details = (HashMap<String, Boolean>) object;
                    Set<String> knoxKeys = details.keySet();
                    for (String key : knoxKeys) {
                        // The Boolean value is unboxed, so a null value in the map throws a
                        // NullPointerException and stops the loop partway. For example, id
                        // knox_passcode with details {knox_passcode_min_length: true,
                        // knox_passcode_pwd_history: false} writes (knox_passcode,
                        // knox_passcode_min_length, 1) and (knox_passcode,
                        // knox_passcode_pwd_history, 3).
                        db.updateKnoxStatus(id, key, details.get(key) ? STATUS_APPLIED : STATUS_FAILED_TO_APPLIED);
                    }
                }

                // refresh the cached state of the profile that was updated
                if (StringUtils.equals(id, PROFILE_KNOX_BILLING)) {
                    // Only one branch of this chain can run. Ids with no branch here, such as
                    // knox_passcode, still get their database rows but no cache refresh.
                    KnoxBillingManager.getInstance().updateCache();
                } else if (StringUtils.equals(id, PROFILE_TIMA_KEYSTORE)) {
                    TIMAKeyStoreController.getInstance().updateCache();
                    // The policy controller is looked up by a fixed string only after the TIMA
                    // keystore cache has been refreshed, so loadPolicy runs after that refresh. If
                    // no controller is registered under that string, the lookup returns null and
                    // the reload is skipped.
                    AbstractPolicyController cont = ProfileManager.getProfileController().getPolicyController(
                            "com.telravio.mobile.certificate.androidforwork.devicezso.");
                    if(cont != null) {
                        cont.loadPolicy();
                    }
                } else if (StringUtils.equals(id, PROFILE_GOOGLE_PLAY)) {
                    GooglePlayController.getInstance().updateCache();
                } else if (StringUtils.equals(id, PROFILE_KNOX_EXCHANGE)) {
                    ExchangeManagerKnox.getInstance().updateCache();
                } else if (StringUtils.equals(id, PROFILE_KNOX_VPN_ACCOUNT)) {
                    // Both VPN managers are refreshed before the notifications are sent. The two
                    // ACTION_GROUP_POLICY_UPDATE intents differ only in their "content type"
                    // extra.
                    KnoxEnterpriseVpnManager.getInstance().updateCache();
                    KnoxVpn2Manager.getInstance().updateCache();
                    Intent vpnIntent = new Intent("ACTION_GROUP_POLICY_UPDATE");
                    vpnIntent.putExtra("content type", 116);
                    // LocalBroadcastManager delivers these intents only to receivers registered
                    // with it inside this app process, not to other apps.
                    LocalBroadcastManager.getInstance(context).sendBroadcast(vpnIntent);
                    Intent wifiIntent = new Intent("ACTION_GROUP_POLICY_UPDATE");
                    wifiIntent.putExtra("content type", 108);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(wifiIntent);                }

            } else {
                // Reached for a null intent or any action other than
                // ACTION_MDM_NOTIFICATION_UPDATE. A broadcast rejected by the login check returns
                // earlier and never logs here.
                LogUtil.warning(TAG, "Unknown action received");
            }
        }
    }
}
