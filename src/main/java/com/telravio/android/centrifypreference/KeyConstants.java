/*
 * Holds a flat list of named String constants with no methods or state, so callers can write each
 * key once by name instead of repeating a literal. Most names begin with PREF_, but the values use
 * several styles: upper snake case, lower snake case, camel case and a dotted form. Any lookup
 * matches the value, not the name. Every field is a compile-time constant, so javac copies its
 * text into each class that reads it, and a changed value reaches a caller only after that caller
 * is recompiled.
 */
package com.telravio.android.centrifypreference;

/**
 * Fields declared in an interface are implicitly public, static and final, so the modifiers
 * written on each line add nothing, and their order (static final or final static) makes no
 * difference. A class can reach the constants as KeyConstants.NAME, or it can implement this
 * interface, which puts every name into its scope unqualified. Renaming a constant changes only
 * source code. Editing a value is different: any text saved earlier under the old value will no
 * longer be found under the new one.
 */
public interface KeyConstants {
	
	/**
	 * String comparison in Java is case-sensitive, so upper-case values such as GCM_ENABLED and
	 * lower-case ones such as pref_user_locked are distinct strings. A new entry has to match
	 * exactly the case that other code uses for the same text.
	 */
	public final static String PREF_GCM_ENABLED = "GCM_ENABLED";
	public final static String PREF_LOGIN_URL = "LOGINURL";
	public final static String PREF_USER_LOCKED = "pref_user_locked";
	public final static String PREF_C2DM_ID = "C2DMID";
	public final static String PREF_UNENROLLMENT_REASON = "pref_unenrollment_reason";
	public final static String PREF_MDM_CHECKINURL = "MDMCHECKIN";
	public final static String PREF_MDM_TOPIC = "MDMTOPIC";
	public final static String PREF_MDM_SERVERURL = "MDMSERVER";
	public final static String PREF_POD_URL = "POD_URL";
	public final static String PREF_LOCAL_REPORT = "LOCAL_REPORT";
	public final static String PREF_STATUS = "STATUS";
	public final static String PREF_ENROLLMENT_ERROR_TYPE = "ENROLLMENT_ERROR_TYPE";
	
	/**
	 * The value is SDCRARD_STATUS exactly as written, not the constant's name, so code that
	 * matches on the literal must use this spelling.
	 */
	public final static String PREF_SDCARD_INSERT_STATUS = "SDCRARD_STATUS";
	public final static String PREF_PROMPT_RESET_PWD = "PREF_PROMPT_RESET_PWD";
	
	public final static String PREF_SEND_LOG = "SEND_LOG";
	public final static String PREF_LOG_FILE_COUNT = "LOG_FILE_COUNT";
	public final static String PREF_LOG_LEVEL = "LOG_LEVEL";
	/**
	 * The value ULTOKEN is an abbreviation that shares no full word with the name, so searching
	 * stored text for the name will not find it.
	 */
	public final static String PREF_UNLOCK_TOKEN = "ULTOKEN";
	public final static String PREF_EMAIL_ADDRESS = "EMAIL_ADDRESS";
	
	/**
	 * ESERRORMESSAGE and ESERRORMESSAGETITLE share the ES prefix with ESMESSAGE, which is declared
	 * much further down as PREF_DIALOG_STATUS_MESSAGE. The title value is the message value with
	 * TITLE appended, so a prefix match on ESERRORMESSAGE returns both.
	 */
	public final static String PREF_ENROLLMENT_ERRORMESSAGE ="ESERRORMESSAGE";
	public final static String PREF_ENROLLMENT_ERRORMESSAGE_TITLE ="ESERRORMESSAGETITLE";
	public static final String PREF_ENROLLMENT_TIME = "ENROLLMENT_TIME";
	/**
	 * ENROLLMENTFLOW, ENROLLMENTPOSTPROCESSINGDONE and REGID_COMMUNICATED_STATUS are shortened or
	 * reworded from their names. Text found in stored data has to be traced back through these
	 * values, not through the identifiers.
	 */
	public final static String PREF_IS_ENROLL_FLOW = "ENROLLMENTFLOW";
	public final static String PREF_IS_ENROLL_POST_PROCESSING_DONE = "ENROLLMENTPOSTPROCESSINGDONE";
	public final static String PREF_REGID_STATUS = "REGID_COMMUNICATED_STATUS";
	
	public final static String PREF_TRUSTALLCERTS = "TRUSTALLCERTS";
	
	
	/**
	 * pref_mdm_app_version is in lower snake case, while the two version values after it are in
	 * camel case and need their capitals matched exactly.
	 */
	public final static String PREF_MDM_APP_VERSION = "pref_mdm_app_version";
	public final static String PREF_APP_LATEST_VERSION = "AppLatestVersion";
	public final static String PREF_APP_MIN_VERSION = "AppMinVersion";
	public final static String PREF_IS_KNOX_POLICY_PRESENT = "PREF_IS_KNOX_POLICY_PRESENT";
    public final static String PREF_IS_KNOX_CONTAINER_POLICY_PRESENT = "PREF_IS_KNOX_CONTAINER_POLICY_PRESENT";
	public final static String PREF_KEY_KNOX_CONTAINER_MANAGEMENT = "KNOX_CONTAINER_MANAGEMENT";
	public static final String PREF_WAIT4RESET_PWD = "PREF_WAIT4RESET_PWD";
	public final static String PREF_NEED_ENFORCE_PWD_GP_CHANGED = "PREF_NEED_ENFORCE_PWD_GP_CHANGED";
	public final static String PREF_ENFORCE_LICENSING_CHECK = "PREF_ENFORCE_LICENSING_CHECK";
	public final static String PREF_PWD_ENFORCED = "PREF_PWD_ENFORCED";
	public final static String PREF_MM_LAST_REMIND_TIME = "PREF_MM_LAST_REMIND_TIME";
	public final static String PREF_REMIND_USER_UPGRADE_MM = "PREF_REMIND_USER_UPGRADE_MM";
	public final static String PREF_INSTALL_NON_MARKET_APP = "PREF_INSTALL_NON_MARKET_APP";
	public final static String PREF_BINDING_GOOGLE_COMPLETE = "binding_google_complete";
	public final static String PREF_CANCEL_ENROLLMENT_TIME = "CANCEL_ENROLLMENT_TIME";
	public final static String PREF_AGENT_LAST_REMIND_TIME = "PREF_AGENT_LAST_REMIND_TIME";
	public final static String PREF_FAILED_CONTACT_CLOUD_TIME = "PREF_FAILED_CONTACT_CLOUD_TIME";
	public final static String PREF_AGENT_TO_ELM_PROMPT = "AGENT_TO_ELM_PROMPT";
	public static final String PREF_REAPPLY_GP_NETWORK = "PREF_REAPPLY_GP_NETWORK";
	public static final String PREF_GOOGLE_PLAY_SETUP_COMPLETE = "google_play_setup_complete";
	public static final String PREF_TELRAVIO_AS_MDM = "PREF_TELRAVIO_AS_MDM";
	public static final String COPY_AGENT_APK_REQUIRED = "COPY_AGENT_APK_REQUIRED";
	/**
	 * The constant's name is used as it stands; its value is badge_number.
	 */
	public final static String PREF_BADGE_NEMBER= "badge_number";
	
	/**
	 * prefs_authentication is a prefix of the always_show value on the next line, so a prefix scan
	 * for it returns both strings and no other value in this list.
	 */
	public static final String PREF_AUTHENTICATION = "prefs_authentication";
	public static final String PREF_AUTHENTICATION_ALWAYS_SHOW = "prefs_authentication_always_show";

	/**
	 * The three advanced values extend prefs_otp with _advanced_ plus a suffix. A prefix match on
	 * prefs_otp therefore returns exactly these four strings.
	 */
	public static final String PREF_OTP_VALUE = "prefs_otp";
	public static final String PREF_OTP_ADVANCED_ALGORITHM = "prefs_otp_advanced_algorithm";
	public static final String PREF_OTP_ADVANCED_DIGITS = "prefs_otp_advanced_digits";
	public static final String PREF_OTP_ADVANCED_PERIOD = "prefs_otp_advanced_period";
	
	public static final String PREF_CLEAR_COOKIES = "CLEAR_COOKIES";
	/**
	 * All three default browser values start with prefs_default_browser, and the plain value is
	 * itself a prefix of the other two, so an exact match is needed to tell them apart.
	 */
	public static final String PREF_DEFAULT_BROWSER = "prefs_default_browser";
	public static final String PREF_DEFAULT_BROWSER_KEY = "prefs_default_browser_key";
	public static final String PREF_DEFAULT_BROWSER_RESET_KEY = "prefs_default_browser_reset_key";
	public final static String PREF_CUSTOMER_ID = "telravio_customer_id";
	/**
	 * The value p_s is only three characters long. Keep any new value distinct from it, because an
	 * equal literal elsewhere would be the same string.
	 */
	public final static String PREF_PREFERRED_SECRET = "p_s";
	
	public final static String PREF_PREFERRED_URL = "PREFERRED_URL";
	public final static String PREF_IS_MIDERIA_PROVISIONED = "pref_is_mideria_provisioned";
	/**
	 * This prefix and the next one end with an underscore, so a caller appends only a suffix. For
	 * example, prefs_prefix_token_ plus abc gives prefs_prefix_token_abc, and the same suffix on
	 * the expired prefix gives prefs_prefix_expired_abc. The two strings built from one suffix
	 * stay distinct.
	 */
	public final static String PREF_PREFIX_TOKEN = "prefs_prefix_token_";
	public final static String PREF_PREFIX_EXPIRED = "prefs_prefix_expired_";
	/**
	 * Unlike the two prefixes above, this value has no trailing separator. Appending "abc" gives
	 * "telravio_saml_tokenabc", and a caller that expects an underscore has to add it itself.
	 */
	public final static String PREF_SAML_TOKEN_PREFIX = "telravio_saml_token";

	/**
	 * The bare value ROOTED carries neither a PREF nor a pref prefix, unlike the constant's name.
	 */
	public static final String PREF_ISDEVICE_ROOTED = "ROOTED";
	public static final String PREF_ALLOW_ROOTED_DEVICE = "pref_allow_rooted_device";

	public static final String PREF_DISPLAY_USER = "telravio_user";

	public static final String PREF_ATTESTATION_REQUIRED_GP = "ATTESTATION_VERIFICATION_REQUIRED_GP";
	public static final String PREF_ATTESTATION_NONCE = "ATTESTATION_NONCE";

	/**
	 * Four values in this list use a dotted lower-case form starting with edm.intent.extra.: this
	 * one and three declared further down. They combine knox_license or license with status or
	 * errorcode, giving four distinct strings that differ from one another only after the last dot
	 * or two.
	 */
	public static final String PREF_EXTRA_KNOX_LICENSE_STATUS = "edm.intent.extra.knox_license.status";

	public static final String APP_LOCK_SETTINGS = "APP_LOCK_SETTINGS";
	/**
	 * This value and the three container values after it are in camel case, so an equality lookup
	 * has to reproduce their capitals exactly.
	 */
	public static final String LAST_CLIENT_OS_VERSION = "LastclientOsVersion";
	public static final String PROFILE_LAST_UPDATE_TIME ="PROFILE_LAST_UPDATE_TIME";
	public static final String KNOX_CONTAINER_EXISTED = "KnoxContainerExisted";
	public static final String KNOX_CONTAINER_CREATE_AUTOMATICALLY = "KnoxContainerCreateAutomatically";
	public static final String KNOX_CONTAINER_CREATE = "KnoxContainerCreate";

	/**
	 * The value ENABLE_LOGGING does not repeat the constant's name. It is this text, not the name,
	 * that other readers of the setting must use.
	 */
	public final static String PREF_TELRAVIO_ENABLE_DEBUG_MODE = "ENABLE_LOGGING";
	public final static String PREF_ATTESTATION_RESULT = "ATTESTATION_RESULT";
	public static final String PREF_EXTRA_LICENSE_ERRORCODE = "edm.intent.extra.license.errorcode";
	public static final String PREF_EXTRA_LICENSE_STATUS = "edm.intent.extra.license.status";
	public static final String PREF_EXTRA_KNOX_LICENSE_ERRORCODE = "edm.intent.extra.knox_license.errorcode";
	public static final String IS_KNOX_LICENSED = "IS_KNOX_LICENSED";
	public static final String IS_SAFE_LICENSED = "IS_SAFE_LICENSED";
	public static final String IS_APPSTORE_DISABLED = "IS_APPSTORE_DISABLED";

	/**
	 * In the ..._CHANGED group that follows, most values equal their constant's name. Three do
	 * not, and each of those is marked where it occurs.
	 */
	public static final String FIREWALL_DEFAULT_URLS = "firewall_default_urls";
	public static final String KNOX_CONTAINER_CERTIFICATE_CHANGED = "KNOX_CONTAINER_CERTIFICATE_CHANGED";
	/**
	 * Here the value leaves out the word POLICY that the name contains.
	 */
	public static final String KNOX_DEVICE_ACCOUNT_POLICY_CHANGED = "KNOX_DEVICE_ACCOUNT_CHANGED";
	/**
	 * The value spells TIME where the name has TIMA, so the two differ by one letter.
	 */
	public static final String KNOX_TIMA_KEYSTORE_CHANGED = "KNOX_TIME_KEYSTORE_CHANGED";
	public static final String KNOX_MULTI_FACTOR_AUTHENTICATION_POLICY_CHANGED = "KNOX_MULTI_FACTOR_AUTHENTICATION_POLICY_CHANGED";
	public static final String KNOX_APPLICATION_POLICY_CHANGED = "KNOX_APPLICATION_POLICY_CHANGED";
	public static final String KNOX_EXCHANGE_POLICY_CHANGED = "KNOX_EXCHANGE_POLICY_CHANGED";
	public static final String KNOX_VPN_POLICY_CHANGED = "KNOX_VPN_POLICY_CHANGED";
	public static final String KNOX_RESTRICTION_POLICY_CHANGED = "KNOX_RESTRICTION_POLICY_CHANGED";
	public static final String KNOX_DEVICE_RESTRICTION_POLICY_CHANGED = "KNOX_DEVICE_RESTRICTION_POLICY_CHANGED";
	public static final String KNOX_PASSCODE_POLICY_CHANGED = "KNOX_PASSCODE_POLICY_CHANGED";
	public static final String KNOX_BROWSER_POLICY_CHANGED = "KNOX_BROWSER_POLICY_CHANGED";
	public static final String KNOX_ADVANCED_RESTRICTION_POLICY_CHANGED = "KNOX_ADVANCED_RESTRICTION_POLICY_CHANGED";
	public static final String KNOX_SSO_POLICY_CHANGED = "KNOX_SSO_POLICY_CHANGED";
	public static final String KNOX_PREVIUM_VPN_POLICY_CHANGED = "KNOX_PREVIUM_VPN_POLICY_CHANGED";
	public static final String KNOX_GENERICVPN_POLICY_CHANGED = "KNOX_GENERICVPN_POLICY_CHANGED";
	public static final String KNOX_PERAPPVPN_POLICY_CHANGED = "KNOX_PERAPPVPN_POLICY_CHANGED";
	public static final String KNOX_PERDEVICEAPPVPN_POLICY_CHANGED = "KNOX_PERDEVICEAPPVPN_POLICY_CHANGED";
	public static final String KNOX_PERAPPVPN2_POLICY_CHANGED = "KNOX_PERAPPVPN2_POLICY_CHANGED";
	public static final String KNOX_PERDEVICEAPPVPN2_POLICY_CHANGED = "KNOX_PERDEVICEAPPVPN2_POLICY_CHANGED";
	public static final String KNOX_EMAILPERMISSION_POLICY_CHANGED = "KNOX_EMAILPERMISSION_POLICY_CHANGED";
	public static final String KNOX_FIREWALL_POLICY_CHANGED = "KNOX_FIREWALL_POLICY_CHANGED";
	public static final String KNOX_AUDITLOG_POLICY_CHANGED = "KNOX_AUDITLOG_POLICY_CHANGED";
	public static final String KNOX_EMAILACCOUNT_POLICY_CHANGED = "KNOX_EMAILACCOUNT_POLICY_CHANGED";
	/**
	 * As with the device account entry above, the value leaves out POLICY.
	 */
	public static final String KNOX_GOOGLE_PLAY_POLICY_CHANGED = "KNOX_GOOGLE_PLAY_CHANGED";
	public static final String KNOX_BILLING_SETTING_CHANGED = "KNOX_BILLING_SETTING_CHANGED";
	
	public final static String PREF_DA_RIGHT_ACTIVATION_CANCELLED = "PREF_DA_RIGHT_ACTIVATION_CANCELLED";
	public final static String PREF_USER_APP_LOCK_EXIT_SELECTION = "PREF_USER_APP_LOCK_EXIT_SELECTION";
	public final static String PREF_USER_APP_INACTIVITY_SELECTION = "PREF_USER_APP_INACTIVITY_SELECTION";
	/**
	 * The two checksum values use different styles. One is upper snake case with no prefix, and
	 * the other is lower case with pref_, so no shared prefix selects both.
	 */
	public final static String PREF_ELM_LICENSE_CHECKSUM = "ELM_LICENSE_CHECKSUM";
	public final static String PREF_KLMS_LICENSE_CHECKSUM = "pref_klms_checksum";
	public final static String PREF_KEY_DIAGNOSTIC_SAMSUNG_KNOX_SDK_VERSION = "SAMSUNG_KNOX_SDK_VERSION";
	public final static String PREF_KEY_DIAGNOSTIC_SAMSUNG_SAFE_KEY_VERSION = "SAMSUNG_SAFE_KEY_VERSION";
	public final static String PREF_KEY_DIAGNOSTIC_SAMSUNG_SAFE_SDK_VERSION = "SAMSUNG_SAFE_SDK_VERSION";
	public final static String PREF_CLIENT_INSTALL_TYPE = "PREF_CLIENT_INSTALL_TYPE";

	public final static String PREF_APP_LOCK_PIN = "pref_app_lock_pin";
	public final static String PREF_APP_LOCK_TIME_IN_MILLIS = "pref_app_lock_time_in_millis";
	public final static String PREF_APP_EXIT = "pref_app_exit";
	public final static String PREF_APP_FORCE_LOCK = "pref_app_force_lock";
	public final static String PREF_APP_CRASHED_TIMESTAMP = "pref_app_crashed_timestamp";
	public static final String PREF_DIAGNOSTIC_INFORMATION = "DIAGNOSTIC_INFORMATION";
	public static final String PREF_DEVICE_UDID = "DEVICE_UDID";
	public static final String PREF_TELRAVIO_AS_MDM_CLOUD = "PREF_TELRAVIO_AS_MDM_CLOUD";
	public static final String PREF_WIFI_PROFILES = "WIFI_PROFILES";

	/**
	 * LOCK_ON_EXIT and AUTOLOCK_TIME_OUT drop the PREF_APP_ wording of their names, while the tag
	 * and filter values on the next two lines keep it.
	 */
	public final static String PREF_APP_LOCK_ON_EXIT_KEY = "LOCK_ON_EXIT";
	public final static String PREF_APP_LOCK_AUTOLOCK_TIME_OUT_KEY = "AUTOLOCK_TIME_OUT";
	public final static String PREF_APP_TAG_KEY = "PREF_APP_TAG_KEY";
	public final static String PREF_APP_FILTER_KEY = "PREF_APP_FILTER_KEY";
	/**
	 * NONE and PIN are plain words with no prefix. Any other literal with the same text is the
	 * same string in an equality check, so new values should avoid these words.
	 */
	public final static String PREF_APP_NONE_KEY = "NONE";
	public final static String PREF_APP_PIN_KEY = "PIN";
	public final static String PREF_SSO_REAUTH_REQUIRED = "SSO_REAUTH_REQUIRED";
	/**
	 * Seven values in this block and the next start with LI_: user id, user name, display name,
	 * forest, customer, LI_WTEXT for the welcome entry, and the customer picture. No other value
	 * in this list begins with LI_, so a prefix scan on it selects exactly these seven.
	 */
	public final static String PREF_LOGIN_UESRID = "LI_USERID";
	public final static String PREF_LOGGEDIN_USERNAME = "LI_USERNAME";
	public final static String PREF_LOGGEDIN_DISPLAY_NAME = "LI_DISPLAY_NAME";
	public final static String PREF_LOGGEDIN_FOREST = "LI_FOREST";
	public final static String PREF_LOGGEDIN_CUSTOMER = "LI_CUSTOMER";
	public final static String PREF_LOGGEDIN_WELCOME = "LI_WTEXT";
	/**
	 * Unlike its neighbours, this value is a file name with a .png extension rather than an LI_
	 * string, so the LI_ prefix scan described above does not include it.
	 */
	public final static String PREF_LOGGEDIN_ICON = "welcomeimage.png";
	public static final String PREF_LOGGEDIN_CUSTOMER_PICTURE = "LI_CUSTOMER_PICTURE";
	public static final String PREF_LAST_RE_AUTH_TIME = "LAST_RE_AUTH_TIME";
	/**
	 * RESET_DEVICE is shorter than the constant's name, which also mentions settings.
	 */
	public static final String PREF_RESET_DEVICE_SETTINGS = "RESET_DEVICE";
	
	public static final String PREF_SSO_SERVICE_SETUP = "pref_sso_service_setup";
	public static final String PREF_SSO_SERVICE_INSTALLED = "pref_sso_service_installed";
	public static final String PREF_KNOX_MODE_ACTIVATED = "PREF_KNOX_MODE_ACTIVATED";
	public static final String PREF_KNOX_PREFS_ENFORCE_CONTAINER_PASSWORD_CHANGE = "KNOX_PREFS_ENFORCE_CONTAINER_PASSWORD_CHANGE";
	public static final String PREF_KNOX_CONTAINER_OWNED = "KnoxContainerOwned";
	/**
	 * The value has two underscores after WAS and ends in BEFORE rather than EVER. It must be
	 * copied as written, not rebuilt from the name.
	 */
	public static final String PREF_WAS_KNOX_MODE_EVER_ACTIVATED = "WAS__KNOX_MODE_ACTIVATED_BEFORE";
	public static final String PREF_MOBILE_AUTHENTICATOR_ENABLED = "PREF_MOBILE_AUTHENTICATOR_ENABLED";
	public static final String PREF_MOBILE_AUTHENTICATOR_ENABLED_BY_USER = "PREF_MOBILE_AUTHENTICATOR_ENABLED_BY_USER";
	public static final String PREF_DEBUG_CONTROL_BY_USER = "DEBUG_CONTROL_BY_USER";
	/**
	 * The value ends in set_by_set while the name ends in SET_BY_USER; lookups go by the value.
	 */
	public static final String PREF_CORPORATE_OWNED_SET_BY_USER = "pref_corporate_owned_set_by_set";

	// MCM support
	public static final String MCM_ENROLLMENT_SESSION_ID = "MCM_ENROLLMENT_SESSION_ID";
	public static final String PREF_ENABLE_CERT_PINNING = "ENABLE_CERT_PINNING";
	public static final String PREF_AFW_DEFAULT_SYSTEM_APPS = "pref_afw_default_system_apps";
	/**
	 * The value contains nfc, which the name does not, and keeps the usrname spelling from the
	 * name.
	 */
	public static final String PREF_AFW_PROVISIONING_USRNAME = "pref_afw_nfc_provisioning_usrname";
	public static final String PREF_IS_OPIESERVER = "PREF_IS_OPIESERVER";
	public static final String PREF_AFW_NFC_USRNAME_PASSWORD = "pref_afw_nfc_usrname_password";
	public static final String PREF_AFW_SCREEN_PIN_MODE_STATUS = "pref_afw_screen_pin_mode_status";
	/**
	 * The name says ALLOW while the value says enable, so a search for either word finds only one
	 * of the two forms.
	 */
	public static final String PREF_ALLOW_SCREEN_CAPTURE = "pref_enable_screen_capture";
	public static final String PREF_CTS_PROFILE_MATCH = "pref_cts_profile_match";
	public static final String PREF_SKIP_ATTESTATION = "PREF_SKIP_ATTESTATION";
	public static final String PREF_AFW_POLICY_ENABLED = "PREF_AFW_POLICY_ENABLED";
	/**
	 * The value pref_afw_check_req does not follow the name, which speaks of account sync. The
	 * timer value two lines below does follow its name.
	 */
	public static final String PREF_AFW_ACCOUNT_SYNC_REQ = "pref_afw_check_req";
	public static final String PREF_CONTAINER_CREDENTIAL_STORAGE_STATUS = "container_credential_storage_status";
	public static final String PREF_AFW_ACCOUNT_SYNC_TIMER = "pref_afw_account_sync_timer";
	public static final String PREF_ALLOW_AFW_PROVISIONING = "pref_allow_afw_provisioning";
	/**
	 * ESMESSAGE joins the two ES-prefixed enrollment message values near the top of the interface,
	 * and a prefix scan on ES picks up all three.
	 */
	public static final String PREF_DIALOG_STATUS_MESSAGE = "ESMESSAGE";
	public static final String PREF_EMAIL_SYSTEM_ENABLED = "pref_email_system_enabled";
	public static final String PREF_AFW__DEVICE_ID = "pref_afw_device_id";
	public static final String PREF_RESTRICTIONPOLICY_VERSION = "RP_Version";
	public static final String PREF_KEY_KNOX_REMOVE_CONTAINER = "KNOX_REMOVE_CONTAINER";
	public static final String PREF_DEVICE_INFO_FREQUENCY = "pref_device_info_frequency";
	public static final String PREF_PUSH_NOTIFICATION_TYPE = "pref_push_notification_type";
	public static final String PREF_SHUT_DOWN_TIME = "PREF_SHUT_DOWN_TIME";
	public static final String PREF_PIN_PROD_SERVER = "PIN_PROD_SERVER";
	public static final String PREF_REAPPLY_LOCAL_PROFILE = "pref_reapply_local_profile";
	public static final String PREF_DISABLE_DERIVED_CREDENTIAL = "pref_disable_derived_credential";
	/**
	 * Restriction policy values use RP_, and the set values use RPS_. Each of the two RPS_ values
	 * here (display name and camera) has an RP_ twin with the same suffix declared further down,
	 * so only the prefix tells a pair apart.
	 */
	public static final String PREF_RESTRICTIONPOLICYSET_PROFILE = "RPS_DisplayName";
	public static final String PREF_RESTRICTIONPOLICYSET_ALLOW_CAMERA = "RPS_ALLOWCAMERA";
	public static final String PREF_CURRENT_CLOUD_VERSION = "pref_cloud_version";
	public static final String PREF_SHOW_CPS_ON_MOBILE = "pref_show_cps_on_mobile";
	public static final String PREF_UMC_SECRET = "pref_umc_secret";
    public static final String PREF_UMC_ELM_STATUS = "pref_umc_elm_status";
    public static final String PREF_UMC_KLM_STATUS = "pref_umc_klm_status";
    public static final String PREF_UMC_LAUNCH_APP = "pref_umc_launch_app";
	public static final String PREF_PUSH_NOTIFICATION_API_KEY = "pref_push_notification_api_key";
	public static final String PREF_PUSH_NOTIFICATION_TOKEN_NEED_REPORT = "prefs_push_notification_token_need_report";
	public static final String PREF_SHOW_ALL_WEBAPP = "PREF_SHOW_ALL_WEBAPP";
	public static final String PREF_SHOW_GROUP_VIEW = "PREF_SHOW_GROUP_VIEW";
	public static final String PREF_WEBAPP_ALLOW_PASSWORD_VIEW = "PREF_WEBAPP_ALLOW_PASSWORD_VIEW";
	public static final String PREF_WEBAPP_CATEGORY_KEY = "WEBAPP_CATEGORY_KEY";
	public static final String PREF_LAST_SECOND_OPENED_WEBAPP = "pref_last_second_opened_web_app";
	public static final String PREF_LAST_OPENED_WEBAPP = "pref_last_opened_web_app";
	public static final String PREF_RESTRICTIONPOLICY_ALLOW_CAMERA = "RP_ALLOWCAMERA";
	public static final String PREF_RESTRICTIONPOLICY_DISPLAY_NAME = "RP_DisplayName";
	public static final String PREF_RESTRICTIONPOLICY_REMOVAL_DISALLOWED = "RP_RemovalDisallowed";
	public static final String PREF_RESTRICTIONPOLICY_IDENTIFIER = "RP_Identifier";
	public static final String PREF_OWNER_TYPE = "pref_owner_type";
	/**
	 * Password policy values use PP_. Each of the seven PPS_ values in this block has a PP_ twin
	 * with the same suffix, for example PP_PEXPT and PPS_PEXPT. DisplayName is in mixed case in
	 * both prefixes, so PP_DisplayName and PP_DISPLAYNAME would be different strings.
	 */
	public static final String PREF_PASSWORDPOLICY_VERSION = "PP_Version";
	public static final String PREF_PASSWORDPOLICY_PASSWORD_EXPIRATION_TIMEOUT = "PP_PEXPT";
	public static final String PREF_PASSWORD_EXPIRY_INFO = "password_expiry_info";
	public static final String PREF_NOT_ALLOWED_TO_CHANGE_PASSWORD = "pref_not_allowed_to_change_password";
	public static final String PREF_PASSWORDPOLICY_FORCE_PIN = "PP_FORCEPIN";
	public static final String PREF_PASSWORDPOLICYSET_PASSWORD_EXPIRATION_TIMEOUT = "PPS_PEXPT";
	public static final String PREF_PASSWORDPOLICY_HISTORY_LENGTH = "PP_HISTORYLEN";
	public static final String PREF_PASSWORDPOLICYSET_HISTORY_LENGTH = "PPS_HISTORYLEN";
	public static final String PREF_PASSWORDPOLICY_PASSWORD_QUALITY = "PP_PQUALITY";
	public static final String PREF_PASSWORDPOLICY_MINIMUM_SYMBOLS = "PP_MINSYM";
	public static final String PREF_PASSWORDPOLICYSET_MINIMUM_SYMBOLS = "PPS_MINSYM";
	public static final String PREF_PASSWORDPOLICY_MAXIMUM_FAILED_PASSWORDS_FOR_WIPE = "PP_MAXFPFW";
	public static final String PREF_PASSWORDPOLICYSET_MAXIMUM_FAILED_PASSWORDS_FOR_WIPE = "PPS_MAXFPFW";
	/**
	 * The name says PROFILE, but the value is PPS_DisplayName, the same suffix as PP_DisplayName
	 * two lines below.
	 */
	public static final String PREF_PASSWORDPOLICYSET_PROFILE = "PPS_DisplayName";
	public static final String PREF_PASSWORDPOLICYSET_MAXIMUM_TIME_TO_LOCK = "PPS_MAXTTL";
	public static final String PREF_PASSWORDPOLICY_DISPLAY_NAME = "PP_DisplayName";
	public static final String PREF_PASSWORDPOLICY_MAXIMUM_TIME_TO_LOCK = "PP_MAXTTL";
	public static final String PREF_PASSWORDPOLICY_REMOVAL_DISALLOWED = "PP_RemovalDisallowed";
	public static final String PREF_PASSWORDPOLICY_IDENTIFIER = "PP_Identifier";
	public static final String PREF_PASSWORDPOLICYSET_PASSWORD_MINIMUM_LENGTH = "PPS_PMINLENGTH";
	public static final String PREF_PASSWORDPOLICY_PASSWORD_MINIMUM_LENGTH = "PP_PMINLENGTH";
	public static final String PREF_DEVICE_ACTIVITIES_NEED_REPORT = "pref_device_activities_need_report";
	public static final String PREF_LAST_LOCATION_TIME_REPORTED = "pref_last_location_time_reported";
	public static final String PREF_SHOW_LAPM_ON_MOBILE = "pref_show_lapm_on_mobile";
	public static final String PREF_LAST_APP_LIST_REPORTED = "pref_last_apps_reported";
	public static final String PREF_LAST_REPORT_CONTENT = "pref_last_report_content";
	/**
	 * AdminLocationTrackingEnabled and DisableLocation are in camel case with no prefix, unlike
	 * the pref_ values beside them, and their capitals have to match exactly.
	 */
	public static final String PREF_ADMIN_LOCATION_TRACKING_ENABLED = "AdminLocationTrackingEnabled";
	public static final String PREF_ADMIN_LOCATION_USER_OPT_IN = "pref_admin_location_user_opt_in";
	public static final String PREF_ADMIN_LOCK_STATUS = "admin_lock_status";
	public static final String PREF_DISABLE_LOCATION = "DisableLocation";
	public static final String PREF_DC_INPROGRESS_REQUEST_IDS = "pref_dc_inprogress_request_ids";
	public static final String PREF_TENANT_ENABLED = "pref_tenant_enabled";
	/**
	 * pref_registered_tags has no nfc although the name does, and two lines down
	 * pref_is_sim_card_removed does not follow a name that speaks of the last SIM change
	 * operation.
	 */
	public static final String PREF_NFC_REGISTERED_TAGS = "pref_registered_tags";
	public static final String PREF_UNLOCK_FAILURE_ATTEMPTS = "unlock_failure_attempts";
	public static final String PREF_LAST_SIM_CHANGE_OPERATION = "pref_is_sim_card_removed";
	public static final String PREF_LIST_OF_BOOKMARKS_ALREADY_CREATED = "pref_list_of_bookmarks_already_created";
	/**
	 * Two push token values exist: this one, and prefs_push_notification_token_need_report above,
	 * which begins with prefs_ rather than pref_. A prefix scan on pref_push_notification_token
	 * would therefore miss that other value.
	 */
	public static final String PREF_PUSH_NOTIFICATION_TOKEN = "pref_push_notification_token";
}
