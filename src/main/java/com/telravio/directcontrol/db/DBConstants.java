/*
 * Keeps the string names of database tables and columns, plus a few key values and int codes, as
 * compile-time constants in one interface, so every class that reads or writes this configuration
 * data spells each identifier the same way. Top-level constants are grouped loosely under comment
 * headers, and nested interfaces group the column names of one table each. Eleven of the thirteen
 * nested interfaces extend Android's BaseColumns, directly or through AppColumns, so they also
 * carry _ID ("_id") and _COUNT. Every field is implicitly public static final, so a class may
 * implement the interface or write DBConstants.X, and no state or call order is involved. String
 * literals here are constant expressions, so Java inlines them into each referencing class, and
 * changing a value means recompiling every user.
 */
package com.telravio.directcontrol.db;

import android.provider.BaseColumns;

/**
 * Constants for DirectControl configuration data.
 *
 */
public interface DBConstants {

    // Table name
    String PROFILE_TABLE = "profile";
    /**
     * The constant names end in _TABLE while the values follow no single pattern;
     * PROFILE_SUBSTATUS_TABLE's value even mixes case, so code must go by the constant and not
     * retype the string.
     */
    String EXCHANGE_ACCOUNT_TABLE = "exchangeaccount";
    String PROFILE_SUBSTATUS_TABLE = "policy_subValue_table";
    String TOUCHDOWN_REGISTRATION_TABLE = "registration";
    String VPN_TABLE = "vpn";

    // Table name
    String TABLE_APP_CMDS = "appcommands";
    /**
     * TABLE_APP_CMDS, TABLE_APP_SETTINGS and TABLE_SETTINGS_CHANGE_QUEUE line up by prefix with
     * the COL_AC_, COL_AS_ and COL_SCQ_ column groups below.
     */
    String TABLE_APP_SETTINGS = "appsettings";
    String TABLE_SETTINGS_CHANGE_QUEUE = "appsettings_changequeue";
    // Column name
    String COL_ID = "id";

    // Column name
    String COL_AC_ID = "id";
    /**
     * COL_AC_ID, COL_ID, COL_AS_ID, COL_SCQ_ID, COL_DCS_ID and COL_ENTERPRISE_VPN_ID all hold the
     * same string "id". The prefix only records which table the caller has in mind, so swapping
     * one for another changes nothing at run time.
     */
    String COL_AC_COMMAND = "command";
    String COL_AC_PACKAGENAME = "packagename";
    // Column name
    String COL_AS_ID = "id";
    /**
     * The package-name columns here and in the COL_AC_ and COL_SCQ_ groups all use "packagename".
     * The Knox and SSO groups further down use "package_name" instead, so the two spellings are
     * not interchangeable.
     */
    String COL_AS_PACKAGENAME = "packagename";
    String COL_AS_SETTING_KEY = "setting_key";
    String COL_AS_SETTING_VALUE = "setting_value";

    // Column name
    String COL_SCQ_ID = "id";
    String COL_SCQ_PACKAGENAME = "packagename";
    /**
     * The constant is named COL_SCQ_TIMSETAMP while the column string it holds is "timestamp", so
     * a text search for either one finds only its own spelling.
     */
    String COL_SCQ_TIMSETAMP = "timestamp";
    String COL_SCQ_SETTING_KEY = "setting_key";
    String COL_SCQ_SETTING_VALUE = "setting_value";

    // Column name
    String COL_DCS_ID = "id";
    /**
     * Config key and value columns are declared here, apart from TABLE_DEFAULT_CONFIG_SETTINGS
     * further down. CONFIG_KEY_ENROLLMENT_TYPE is an upper-case key string rather than a column
     * name.
     */
    String COL_DCS_CONFIG_KEY = "config_key";
    String COL_DCS_CONFIG_VALUE = "config_value";
    // Table ColumnName
    String COL_TARGET = "target";
    /**
     * This run of columns shares the ENTERPRISE_VPN prefix with TABLE_ENTERPRISE_VPN, which is
     * declared further down. Several of its strings, such as "ca_cert_path" and "user_cert_path",
     * are identical to the COL_GVPN_ ones.
     */
    String COL_ENTERPRISE_VPN_ID = "id";
    String COL_ENTERPRISE_VPN_TARGET = "target";
    String COL_ENTERPRISE_VPN_NAME = "name";
    String COL_ENTERPRISE_VPN_TYPE = "type";
    String COL_ENTERPRISE_VPN_HOST = "host";
    String COL_ENTERPRISE_VPN_USER_NAME = "user_name";
    String COL_ENTERPRISE_VPN_USER_CERT_PATH = "user_cert_path";
    String COL_ENTERPRISE_VPN_FORWARD_ROUTES = "forward_routes";
    String COL_ENTERPRISE_VPN_CA_CERT_PATH = "ca_cert_path";
    String COL_ENTERPRISE_VPN_GROUP_NAME = "group_name";
    String COL_ENTERPRISE_VPN_SPLIT_TUNNEL_TYPE = "split_tunnel_type";
    String COL_ENTERPRISE_VPN_P1MODE = "p1mode";
    String COL_ENTERPRISE_VPN_SUITE_B_TYPE = "suite_b_type";
    String COL_ENTERPRISE_VPN_AUTH_METHOD = "auth_method";
    String COL_ENTERPRISE_VPN_CERT_AUTH_MODE = "cert_auth_mode";
    String COL_ENTERPRISE_VPN_CERT_COMMON_NAME = "cert_common_name";
    String COL_ENTERPRISE_VPN_CERT_HASH = "cert_hash";
    String COL_ENTERPRISE_VPN_IKE_VERSION = "ike_version";
    String COL_ENTERPRISE_VPN_BACKUP_SERVER_ENABLED = "backup_server_enabled";
    String COL_ENTERPRISE_VPN_BACKUP_VPN_SERVER = "backup_vpn_server";
    String COL_ENTERPRISE_VPN_MOBIKE_ENABLED = "mobike_enabled";
    String COL_ENTERPRISE_VPN_IPSEC_ID_TYPE = "ipsec_id_type";
    String COL_ENTERPRISE_VPN_DEAD_PEER_DETECT = "dead_peer_detect";
    /**
     * The password, certificate-password and psk entries are only column names; this interface
     * holds no credential values.
     */
    String COL_ENTERPRISE_VPN_PASSWORD = "password";
    String COL_ENTERPRISE_VPN_USER_CERT_PWD = "user_cert_pwd";
    String COL_ENTERPRISE_VPN_CA_CERT_PWD = "ca_cert_pwd";
    String COL_ENTERPRISE_VPN_PSK = "psk";
    String COL_ENTERPRISE_VPN_IS_USER_AUTH_ENABLED = "is_user_auth_enabled";
    /**
     * The stored string is "is_default_troute_enabled" exactly as written, so any raw query text
     * has to use that spelling to reach the same column.
     */
    String COL_ENTERPRISE_VPN_IS_DEFAULT_ROUTE_ENABLED = "is_default_troute_enabled";
    String COL_ENTERPRISE_VPN_IS_SMARTCARD_ENABLED = "is_smartcard_enabled";
    String COL_ENTERPRISE_VPN_PFS = "pfs";
    String COL_ENTERPRISE_VPN_P1DH_GROUP = "p1dh_group";
    String COL_ENTERPRISE_VPN_STATUS = "status";

    // Column name
    String COL_NAME = "name";
    String COL_SERVER = "server";
    String COL_DOMAIN = "domain";
    /**
     * The value "password" is shared by COL_WIFI_PASSWORD, COL_ENTERPRISE_VPN_PASSWORD,
     * COL_AFW_CERT_PASSWORD, CertColumns.PASSWORD and KnoxCertColumns.PASSWORD.
     */
    String COL_PASSWORD = "password";
    String COL_USERNAME = "username";
    String COL_USERID = "userid";
    String COL_EXCHANGE_TYPE = "exchangetype";
    String COL_ACCOUNTID = "accountid";
    String COL_ACTIVE = "active";
    String COL_CORRELATIONID = "correlationid";
    String COL_ACCEPTALLCERTFICATES = "acceptallcertificates";
    String COL_SIGNATURE = "signature";
    String COL_PREVENTMOVE = "preventmove";
    String COL_PREVENTAPPSHEET = "preventappsheet";
    String COL_WIPE = "wipe";
    // Column name
    String COL_VERSION = "version";
    /**
     * COL_VERSION, declared just above, holds "version", and so does DeviceColumns.OS_VERSION.
     */
    String COL_PASSEDSYNC = "passedsync";
    String COL_NOTIFY = "notify";
    String COL_SYNCCONTACTS = "synccontacts";
    String COL_SYNCCALENDAR = "synccalendar";
    String COL_SYNCTASKS = "synctasks";
    String COL_SYNCNOTES = "syncnotes";
    String COL_PERIOD_CALENDAR = "periodcalendar";
    String COL_RETRIEVE_SIZE = "retrievesize";
    /**
     * These three values are in mixed case, unlike most of their neighbours. Any lookup that
     * compares these names as text has to match the case exactly.
     */
    String COL_EMAIL_MAX_ATTACHMENT_SIZE = "EmailMaxAttachmentSize";
    String COL_ENABLE_TASKS = "EnableTasks";
    String COL_ENABLE_NOTES = "EnableNotes";
    String COL_PROTOCOLVERSION = "protocolversion";
    String COL_AUTO_JOIN = "autojoin";
    String COL_HIDDEN = "hidden";
    String COL_SECUIRTY_TYPE = "securitytype";
    String COL_PASSWORD_CONFIGURED = "passwordconfigured";
    String COL_PROXY_OPTION = "proxyoption";
    /**
     * The certificate alias columns also use mixed-case strings, and
     * COL_SMME_ENCRYPTION_CERTIFICATE_ALIAS keeps its own spelling of the prefix.
     */
    String COL_SMIME_SIGNING_CERTIFICATE_ALIAS = "SMimeSigningCertificateAlias";
    String COL_SMME_ENCRYPTION_CERTIFICATE_ALIAS = "SMimeEncryptionCertificateAlias";
    String COL_LOGIN_CERTIFICATE_ALIAS = "LoginCertificateAlias";
    String COL_DEVICEID = "deviceid";
    String COL_SSL = "ssl";
    String COL_TLS = "tls";
    /**
     * COL_TYPE's "type" recurs as AppTagColumns.TYPE, MobileAppColumns.TYPE, DeviceColumns.TYPE,
     * DeviceAccountPolicyColumns.TYPE, KnoxCertColumns.TYPE, COL_ENTERPRISE_VPN_TYPE and
     * COL_KNOX_COMMAND_TYPE.
     */
    String COL_TYPE = "type";
    String COL_SECRET = "secret";
    String COL_IDENTIFIER = "identifier";
    String COL_PRESHARED_KEY = "presharedkey";
    String COL_SILENTVIBRATEONEMAILNOTIFICATION = "silentvibrateonemailnotification";
    String COL_ALWAYSVIBRATEONEMAILNOTIFICATION = "alwaysvibrateonemailnotification";
    // Column name
    String COL_EAP_ERROR_IN_CONFIG = "erroroccuredinconfig";
    /**
     * The EAP columns sit beside the Wi-Fi password column and the TABLE_WIFI name further down.
     */
    String COL_EAP_TYPE = "eaptype";
    String COL_EAP_PROTOCOL_TYPE = "protocoltype";
    // Column name
    String COL_WIFI_PASSWORD = "password";
    // Table Name
    String TABLE_GENERIC_VPN = "genericvpn";
    // Column name
    String COL_PEAKSTARTMINUTE = "peakstartminute";
    /**
     * The peak start and end columns are named in minutes, and the three schedule columns follow.
     * This interface sets no range or unit for the values stored in them.
     */
    String COL_PEAKENDMINUTE = "peakendminute";
    String COL_PEAKDAYS = "peakdays";
    String COL_PEAKSYNCSCHEDULE = "peaksyncschedule";
    String COL_OFFPEAKSYNCSCHEDULE = "offpeaksyncschedule";
    /**
     * The string "roamingsyncSchedule" has an upper-case S, unlike the two schedule columns above
     * it.
     */
    String COL_ROAMINGSYNCSCHEDULE = "roamingsyncSchedule";

    String COL_DISPLAY_NAME = "displayName";
    String COL_EMAIL = "email";
    // Table name

    String TABLE_WIFI = "wifi";

    /**
     * Table names are followed by their AFW certificate columns.
     */
    String TABLE_AFW_PROFILE = "afw_profile_new";
    String TABLE_AFW_CERT_PROFILE = "afw_certs";
    String COL_AFW_CERT_ALIAS = "alias";
    String COL_AFW_CERT_STATUS = "status";
    String COL_AFW_CERT_CONTENT = "content";
    String COL_AFW_CERT_IS_CA = "iscacert";
    String COL_AFW_CERT_PASSWORD = "password";
    /**
     * COL_AFW_CERT_ID holds "_id", the same string as BaseColumns._ID, whereas the other id
     * constants at top level hold "id".
     */
    String COL_AFW_CERT_ID = "_id";
    String COL_AFW_ACCOUNTS = "accounts";
    String COL_AFW_APPNAME = "app_name";
    String COL_AFW_PACKAGENAME = "packagename";
    /**
     * COL_AFW_CERTNAME and CertColumns.NAME both hold "certname".
     */
    String COL_AFW_CERTNAME = "certname";
    String COL_AFW_RESTRICTION = "restrictions";
    String COL_AFW_ACCOUNT_MODE = "afw_account_mode";
    String COL_AFW_ENABLE = "enableAfw";
    String COL_AFW_ERROR_KEYS = "error_keys";
    String COL_IS_ZSO_CERT = "iszsocert";

    String COL_AGENTPACKNAME = "agentpackname";
    String COL_AGENTSERVICENAME = "agentservicename";

    /**
     * The kiosk columns are grouped with TABLE_DEVICE_KIOSK, which is declared further down.
     */
    String COL_KIOSK_TYPE = "kiosktype";
    String COL_KIOSK_PACKAGE = "package";
    String COL_KIOSK_APP_UPDATE_TIME = "appUpdateTime";
    String COL_KIOSK_DISABLE_UPDATE = "disableUpdate";
    String COL_KIOSK_MODE = "kioskmode";
    /**
     * COL_KIOSK_POLICY_STATE holds the bare "state", the same string as DeviceColumns.STATE.
     */
    String COL_KIOSK_POLICY_STATE = "state";
    String COL_VPN_CERT_COMMON_NAME = "certcommonname";
    String COL_VPN_DOMAIN = "domains";
    String COL_VPN_ENCRYPTION = "encryption";
    String COL_PROFILE_TYPE = "profiletype";
    /**
     * COL_POLICY_KEY holds "policykey" without an underscore, while ClientPolicyColumns.POLICY_KEY
     * holds "policy_key", so the two name different columns.
     */
    String COL_POLICY_KEY = "policykey";
    String COL_POLICY_VALUE = "policyvalue";
    String COL_POLICY_SUBVALUE = "policy_subvalue";
    String COL_POLICY_SUBVALUE_STATUS = "policy_subvalue_status";
    String COL_POLICY_SUPPORT = "policysupport";
    /**
     * COL_STATUS's "status" is repeated by many constants, among them COL_AFW_CERT_STATUS,
     * COL_DC_CERT_AUTH_STATUS, COL_ENTERPRISE_VPN_STATUS, COL_GVPN_STATUS and the STATUS members
     * of several nested interfaces.
     */
    String COL_STATUS = "status";
    String COL_POLICY_RESULT = "policyresult";
    String COL_VPN_VERIFY_VPN_SERVER = "verifyvpnserver";
    String COL_VPN_FORWARD_ROUTES = "forwardroutes";
    String COL_VPN_TYPE = "vpntype";
    String COL_VPN_ALLOW_ONLY_SECURECONNECTIONS = "allowonlysecureconnections";
    /**
     * The older VPN column set uses unprefixed strings such as "vpnstatus" and "certauthmode". The
     * COL_ENTERPRISE_VPN_ set uses snake_case strings instead.
     */
    String COL_VPN_STATUS = "vpnstatus";
    String COL_VPN_CERT_AUTH_MODE = "certauthmode";
    String COL_VPN_DNS_SERVERS = "dnsservers";
    String COL_VPN_DNS_DOMAINS = "dnsdomains";
    String COL_VPN_IPSEC_IDENTIFIER = "ipsecidentifier";
    // Column name
    String COL_WEP_KEY1 = "wepkey1";
    String COL_WEP_KEY2 = "wepkey2";
    String COL_WEP_KEY3 = "wepkey3";
    String COL_WEP_KEY4 = "wepkey4";
    // Column name
    String COL_SSO_APPS_PACKAGE_NAME = "package_name";
    /**
     * The SSO app columns come before their table constant, TABLE_SSO_APPS.
     */
    String COL_SSO_APPS_ALLOWED = "allowed";
    String COL_SSO_APPS_LAST_UPDATED = "last_updated";
    String COL_SSO_APPS_REAUTH_MINUTES = "reauth_minutes";
    String COL_SSO_APPS_THUMBPRINT = "app_thumbprint";
    String COL_SSO_APPS_UID = "app_uid";

    /**
     * TABLE_SSO_APPS pairs by name with the COL_SSO_APPS_ columns above it.
     */
    String TABLE_SSO_APPS = "sso_apps";
    // Column name
    String COL_CA_CERT = "cacert";
    String COL_TTLS_AUTHENTICATION = "ttlsinnerauthentication";
    String COL_OUTER_IDENTITY = "outeridentity";
    String COL_USER_CERT = "usercert";
    String COL_ROOT_CERT_PATH = "rootcertpath";
    String COL_PAYLOADDISPLAYNAME = "payloaddisplayname";

    /**
     * The network and DC certificate columns follow this table name. DC certificate columns carry
     * the "dc_" string prefix, and COL_DC_CERT_AUTH_SERIALNUMBER's string is
     * "dc_cert_serial_number".
     */
    String TABLE_DEFAULT_CONFIG_SETTINGS = "defaultconfigsettings";
    String COL_NETWORK_SUBNETWORK_MASK = "networksubnetmask";
    String COL_NETWORK_WEPKEY_ID = "networkwepkeyid";
    String COL_NETWORK_PRIMARY_DNS = "networkprimarydns";
    String COL_NETWORK_SECONDARY_DNS = "networksecondarydns";
    String COL_NETWORK_IP = "networkip";
    String COL_NETWORK_GATEWAY = "networkgateway";
    String COL_DC_CERT_AUTH_ISSUER = "dc_cert_auth_issuer";
    String COL_DC_CERT_AUTH_SERIALNUMBER = "dc_cert_serial_number";
    String COL_DC_CERT_AUTH_SUBJECT = "dc_cert_subject";
    String COL_DC_CERT_AUTH_DISPLAYNAME = "dc_cert_display_name";
    String COL_DC_CERT_AUTH_ALIAS = "dc_cert_alias";
    String COL_DC_CERT_AUTH_THUMBPRINT = "dc_cert_thumbprint";
    String COL_DC_CERT_AUTH_NOT_BEFORE_DATE = "dc_not_before_date";
    String COL_DC_CERT_AUTH_NOT_AFTER_DATE = "dc_not_after_date";
    /**
     * Unlike its siblings, COL_DC_CERT_AUTH_STATUS holds the plain "status", not a "dc_"-prefixed
     * name.
     */
    String COL_DC_CERT_AUTH_STATUS = "status";

    /**
     * TABLE_DC_CERT_AUTH_INFO names the table whose COL_DC_CERT_AUTH_ columns are listed just
     * above.
     */
    String TABLE_DC_CERT_AUTH_INFO = "dc_cert_auth_info";
    String COL_ROOT_CERT_NAME = "rootcertname";
    /**
     * The Knox status table keeps a key, a parent key, a result and a timestamp per row, with
     * every column prefixed "knox_".
     */
    String TABLE_KNOX_STATUS = "knox_status";
    String COL_KNOX_STATUS_KEY = "knox_key";
    String COL_KNOX_STATUS_PARENT_KEY = "knox_parent_key";
    String COL_KNOX_STATUS_RESULT = "knox_result";
    String COL_KNOX_STATUS_TIMESTAMP = "knox_timestamp";
    /**
     * CONFIG_KEY_ENROLLMENT_TYPE is a key string, not a column or table name, and it is the only
     * upper-case value among the top-level constants.
     */
    String CONFIG_KEY_ENROLLMENT_TYPE = "ENROLLMENT_TYPE";
    String TABLE_DEVICE_KIOSK = "kiosk";

    /**
     * Install-name and file-name columns exist for both the user certificate and the root
     * certificate.
     */
    String COL_USER_CERT_INSTALL_NAME = "usercertinstallname";

    String COL_USER_CERT_FILE_NAME = "usercertfilename";

    String COL_ROOT_CERT_INSTALL_NAME = "rootcertinstallname";

    String COL_ROOT_CERT_FILE_NAME = "rootcertfilename";

    /**
     * The columns for this table are in the PendingNotificationColumns interface, not at top
     * level.
     */
    String TABLE_PENDING_NOTIFICATION = "pending_notification_table";

    String COL_REMOVALDISALLOWED = "removalDisallowed";

    /**
     * TABLE_ENTERPRISE_VPN pairs by name with the COL_ENTERPRISE_VPN_ columns declared near the
     * top.
     */
    String TABLE_ENTERPRISE_VPN = "enterprise_vpn";
    // Container Column name
    String TABLE_CONTAINER_CONFIGURATION = "container_configuration";
    /**
     * The container columns belong with TABLE_CONTAINER_CONFIGURATION, declared just above.
     */
    String COL_CONTAINER_NAME = "container_name";
    String COL_CONTAINER_TYPE = "container_type";
    String COL_SMARTCARD_AUTH = "smartcardauthentication";
    String COL_CLIENT_CERT_PATH = "clientcertpath";
    String COL_CLIENT_CERT_PASSWORD = "clientcertpassword";

    // Knox app whitelist table
    String TABLE_KNOX_APP_WHITELIST = "app_whitelist";
    /**
     * The whitelist columns use "package_name" and "app_name", the same strings as
     * COL_KNOX_PERAPPVPN_PACKAGE_NAME and COL_AFW_APPNAME respectively.
     */
    String COL_KNOX_APP_WHITELIST_PACKAGE_NAME = "package_name";
    String COL_KNOX_APP_WHITELIST_APP_NAME = "app_name";
    String COL_KNOX_APP_WHITELIST_STATUS = "status";
    String COL_KNOX_APP_WHITELIST_SOURCE = "source";


    /**
     * Table storing application restrictions.
     */
    String TABLE_AFW_APP_RESTRICTION = "afw_apprestrictions";

    //Mobile App related constants
    String VAL_OF_PARTITION_KEY_FOR_GLOBAL_MOBILE_APPS = "global";

    // User info columns
    String VCOL_USERINFO_USERNAME = "username";
    /**
     * The VCOL_USERINFO_ constants use a VCOL prefix in place of COL. Their first value,
     * "username", equals COL_USERNAME and WebAppColumns.USERNAME.
     */
    String VCOL_USERINFO_USER_PASSWORD = "user_password";
    String VCOL_USERINFO_COMPANY = "company";
    String VCOL_USERINFO_CUSTOMER_ID = "customer_id";
    String VCOL_USERINFO_CUSTOMER_ICON = "customer_icon";

    /**
     * AppColumns is the shared base for MobileAppColumns and WebAppColumns, so its names and the
     * inherited _ID reach both through inheritance.
     */
    interface AppColumns extends BaseColumns {

        /**
         * ROW_KEY, NAME and the rest are inherited by both app column interfaces, so a rename here
         * changes both at once.
         */
        String ROW_KEY = "rowkey";
        String NAME = "name";
        String DISPLAYNAME = "displayname";
        String DESCRIPTION = "description";
        String HIDE = "hide";
        String ICON = "icon";
    }

    /**
     * AppTagColumns extends BaseColumns directly, not AppColumns. Its DIAPLAYNAME is
     * "display_name", while AppColumns.DISPLAYNAME is "displayname".
     */
    interface AppTagColumns extends BaseColumns {
        String NAME = "name";
        String DIAPLAYNAME = "display_name";
        String CATEGORY = "category";
        String TYPE = "type";
        String APPKEYS = "appKeys";
    }


    /**
     * Tables lists table names in one place, while most other table names are top-level TABLE_
     * constants.
     */
    interface Tables {
        String DEVICE = "device";
        String DEVICE_LAPM = "device_lapm";
        String ZSO_CERT = "zso_cert";
        String WEBAPP = "webapp";
        String MOBILEAPP = "mobileapp";
        String APPTAG = "app_tag";
        String CPS_RESOURCE = "cps_resource";
    }

    /**
     * CertColumns mixes column names with three POLICY_ status strings. HOST_NAME, PORT and
     * AUTHORITY_NAME equal the COL_ZSO_CERT_ constants.
     */
    interface CertColumns extends BaseColumns {
        String HOST_NAME = "zso_host";
        String PORT = "zso_port";
        String AUTHORITY_NAME = "zso_authority_name";
        String NAME = "certname";
        String CONTENT = "content";
        String IS_CA_CERT = "iscacert";
        String PASSWORD = "password";
        String ALIAS = "alias";

        /**
         * The static final modifiers repeat what an interface field already is, so removing them
         * changes nothing.
         */
        static final String POLICY_AFW_STATUS = "afw_status";
        static final String POLICY_SAFE_STATUS = "safe_status";
        static final String POLICY_CONTAINER_STATUS = "container_status";
    }

    /**
     * PendingNotificationColumns does not extend BaseColumns, so it has no _ID or _COUNT, unlike
     * most sibling interfaces.
     */
    interface PendingNotificationColumns {
        String GENERATED_DATE = "generated_date";
        String OPERATION = "operation";
        String RESULT = "result";
        String CMD_UID = "cmd_uid";
        String CONTENT = "content";
        String UDID = "udid";
        String SHOW_STATUS = "show_status";

    }

    /**
     * MobileAppColumns extends AppColumns, so it offers ROW_KEY, NAME, DISPLAYNAME, DESCRIPTION,
     * HIDE, ICON and _ID as well as its own members.
     */
    interface MobileAppColumns extends AppColumns {
        String TYPE = "type";
        String PACKAGE_NAME = "package_name";
        /**
         * The constant is PARTITON_KEY and its string is "patition_key".
         * VAL_OF_PARTITION_KEY_FOR_GLOBAL_MOBILE_APPS at top level holds "global" and is named for
         * this key.
         */
        String PARTITON_KEY = "patition_key";
        String VERSION_CODE = "version_code";
        String VERSION_NAME = "version_name";
        String INSTALL_TARGET = "install_target";
        String STATUS = "status";
        String RECOMMENDED = "recommended";
    }

    /**
     * WebAppColumns also inherits from AppColumns. WEB_APP_TYPE and WEB_UP_APP_TYPE are two
     * distinct columns, "base_web_app_type" and "web_app_type".
     */
    interface WebAppColumns extends AppColumns {
        String WEB_APP_TYPE = "base_web_app_type";
        String WEB_UP_APP_TYPE = "web_app_type";
        String URL = "url";
        String USER_AGENT = "user_agent";
        String NEED_MOBILE_BROWSER_PLUGIN = "need_mobile_browser_plugin";
        String NEED_BROWSER_EXTENSION = "need_browser_extension";
        String MIN_CBE_VERSION = "min_cbe_version";
        String IS_NEW_APP = "is_new_app";
        /**
         * The stored string is "is_unsupported_ceb_version" exactly as written, so raw query text
         * has to match it.
         */
        String IS_UNSUPPORTED_CBE_VERSION = "is_unsupported_ceb_version";
        String IS_PASSWORD_SET = "is_password_set";
        String IS_SHORTCUT_CREATED = "is_shortcut_created";
        String ADMIN_TAG = "admin_tag";
        String IS_USERNAME_SHARED = "is_username_shared";
        String IS_DERIVED_CREDS_SUPPORTED = "is_derived_creds_supported";
        String USERNAME = "username";
        String USERNAME_RO = "username_ro";
        String SHOWSTATE = "showstate";
        String LOCKREASON = "lockedreason";
        /**
         * WebAppColumns.CATEGORY and AppTagColumns.CATEGORY share the string "category".
         */
        String CATEGORY = "category";
    }

    /**
     * DeviceColumns pairs by name with Tables.DEVICE, and OS_VERSION stores under the plain string
     * "version".
     */
    interface DeviceColumns extends BaseColumns {
        String NAME = "name";
        String SIMPLE_NAME = "simple_name";
        String TYPE = "type";
        String SERIAL = "serial";
        String OS_VERSION = "version";
        String STATE = "state";
        String AVAILABLE_CAPACITY = "available_capacity";
        String CAPACITY = "capacity";
        String MODEL_NAME = "model_name";
        String PHONE_NUMBER = "phone_number";
        String IMAGE_PATH = "image_path";
        String LAST_SEEN = "last_seen";
    }

    /**
     * Every LAPM column string carries a "lapm_" prefix, so these names stay distinct from
     * DeviceColumns' names.
     */
    interface DeviceLapmColumns extends BaseColumns {
        String LAPM_IS_ALLOW_CHECKOUT = "lapm_is_allow_checkout";
        String LAPM_IS_CHECKOUT = "lapm_is_check_out";
        String LAPM_LOAN_DATE = "lapm_loan_date";
        String LAPM_DUE_DATE = "lapm_due_date";
        String LAPM_ACCOUNT_ID = "lapm_account_id";
        String LAPM_ADMIN_USER = "lapm_admin_username";
        String LAPM_CHECKOUT_ID = "lapm_checkout_id";
    }

    /**
     * DeviceAccountPolicyColumns holds three column names and two groups of int codes.
     */
    interface DeviceAccountPolicyColumns extends BaseColumns {
        String LIST = "list";
        String TYPE = "type";
        String STATUS = "status";
        /**
         * The list types are coded 1 for black list and 2 for white list, so each row needs only a
         * small int rather than a word.
         */
        int TYPE_BLACK_LIST = 1;
        int TYPE_WHITE_LIST = 2;

        /**
         * The status codes run from 1 to 4: new, success, fail and delete. No code uses 0.
         */
        int STATUS_NEW = 1;
        int STATUS_SUCCESS = 2;
        int STATUS_FAIL = 3;
        int STATUS_DELETE = 4;
    }

    /**
     * CPSResourceColumns pairs by name with Tables.CPS_RESOURCE, and its final static modifiers
     * add nothing to an interface field.
     */
    interface CPSResourceColumns extends BaseColumns {
        String NAME = "name";
        String FQDN = "fqdn";
        String PORT = "port";
        String IP_ADDRESS = "ip_address";
        String COMPUTER_CLASS = "computer_class";
        String USER_ID = "user_id";
        final static String DESCRIPTION = "description";
        final static String IS_FAVORITE = "is_favorite";
        final static String AGENT_VERSION = "agent_version";
        final static String JOINED = "joined";
        final static String LAST_STATE = "last_state";
        final static String OPERATING_SYSTEM = "operating_system";
        final static String ACCOUNTS = "accounts";
        final static String ALLOW_MULTIPLE_CHECKOUTS = "allow_multiple_checkouts";
        @Deprecated
        final static String ACTIVE_SESSIONS = "active_sessions";
        final static String ACTIVE_CHECKOUTS = "active_checkouts";
        final static String TOTAL_CHECKOUTS_COUNT = "total_checkouts_count";
        final static String DEFAULT_CHECKOUT_TIME = "default_checkout_time";
        final static String SESSION_TYPE = "session_type";
        final  static  String PROXY_USER_IS_MANAGED = "proxy_user_is_managed";
        final  static  String PROXY_USER = "proxy_user";

    }

    /**
     * ClientPolicyColumns pairs by name with TABLE_CLIENT_POLICY_PROFILE at the end of the file,
     * and its PAYLOAD_ID string is the mixed-case "payLoad_id".
     */
    interface ClientPolicyColumns extends BaseColumns {
        final static  String PAYLOAD_ID = "payLoad_id";
        final static  String PROFILE_ID = "profile_id";
        final static  String POLICY_KEY = "policy_key";
        final static  String POLICY_STATUS = "policy_status";
        final static String POLICY_UUID = "policy_uuid";
    }

    /**
     * KnoxCertColumns pairs by name with TABLE_KNOX_CERT and repeats several strings from
     * CertColumns, such as "alias", "password" and "content".
     */
    interface KnoxCertColumns extends BaseColumns {
        String TYPE = "type";
        String KEYSTORE = "keystore";
        String NAME = "name";
        String TARGET = "target";
        String ALIAS = "alias";
        String STATUS = "status";
        String PASSWORD = "password";
        String CONTENT = "content";
    }

    // Knox per-app VPN columns
    String COL_KNOX_PERAPPVPN_PACKAGE_NAME = "package_name";
    /**
     * The per-app and per-device VPN groups use identical strings: "package_name", "policy_status"
     * and "vpn_name".
     */
    String COL_KNOX_PERAPPVPN_VPN_POLICY_STATUS = "policy_status";
    String COL_KNOX_PERAPPVPN_VPN_NAME = "vpn_name";

    // Knox per-device app VPN columns
    String COL_KNOX_PERDEVICEAPPVPN_PACKAGE_NAME = "package_name";
    /**
     * These per-device constants hold the same strings as the per-app ones, so each of the four
     * tables from TABLE_KNOX_PERAPPVPN to TABLE_KNOX_PERDEVICEAPPVPN2 can use either set.
     */
    String COL_KNOX_PERDEVICEAPPVPN_VPN_POLICY_STATUS = "policy_status";
    String COL_KNOX_PERDEVICEAPPVPN_VPN_NAME = "vpn_name";

    // Knox email permission columns
    String COL_KNOX_EMAIL_PERMISSION_TYPE = "permisson_type";
    /**
     * The permission type column's string is "permisson_type" as written, while its value column
     * uses "permission_value".
     */
    String COL_KNOX_EMAIL_PERMISSION_VALUE = "permission_value";

    // Knox email columns
    String COL_KNOX_EMAIL_ACCOUNT_ID = "account_id";
    /**
     * The Knox email columns come in mirrored incoming and outgoing sets of port, address, SSL,
     * TLS, accept-all-certificates, login and password.
     */
    String COL_KNOX_EMAIL_NAME = "name";
    String COL_KNOX_EMAIL_EMAIL_ADDRESS = "email_address";
    String COL_KNOX_EMAIL_SIGNATURE = "signature";
    String COL_KNOX_EMAIL_IS_DEFAULT = "is_default";
    String COL_KNOX_EMAIL_IS_NOTIFY = "is_notify";
    String COL_KNOX_EMAIL_INCOMING_PROTOCOL = "incoming_protocol";
    String COL_KNOX_EMAIL_INCOMING_SERVER_PORT = "incoming_server_port";
    String COL_KNOX_EMAIL_INCOMING_SERVER_ADDRESS = "incoming_server_address";
    String COL_KNOX_EMAIL_INCOMING_SERVER_USE_SSL = "incoming_server_use_ssl";
    String COL_KNOX_EMAIL_INCOMING_SERVER_USE_TLS = "incoming_server_use_tls";
    String COL_KNOX_EMAIL_INCOMING_SERVER_ACCEPT_ALL_CERTIFICATES = "incoming_server_accept_all_certificate";
    String COL_KNOX_EMAIL_INCOMING_SERVER_LOGIN = "incoming_server_login";
    String COL_KNOX_EMAIL_INCOMING_SERVER_PASSWORD = "incoming_server_password";
    String COL_KNOX_EMAIL_OUTGOING_PROTOCOL = "outgoing_protocol";
    String COL_KNOX_EMAIL_OUTGOING_SERVER_PORT = "outgoing_server_port";
    String COL_KNOX_EMAIL_OUTGOING_SERVER_ADDRESS = "outgoing_server_address";
    String COL_KNOX_EMAIL_OUTGOING_SERVER_USE_SSL = "outgoing_server_use_ssl";
    String COL_KNOX_EMAIL_OUTGOING_SERVER_USE_TLS = "outgoing_server_use_tls";
    String COL_KNOX_EMAIL_OUTGOING_SERVER_ACCEPT_ALL_CERTIFICATES = "outgoing_server_accept_all_certificate";
    String COL_KNOX_EMAIL_OUTGOING_SERVER_LOGIN = "outgoing_server_login";
    String COL_KNOX_EMAIL_OUTGOING_SERVER_PASSWORD = "outgoing_server_password";
    String COL_KNOX_EMAIL_TARGET = "target";
    String COL_KNOX_EMAIL_STATUS = "status";
    String COL_KNOX_EMAIL_ALWAYS_VIBRATE = "always_vibrate";
    String COL_KNOX_EMAIL_SILENT_VIBRATE = "silent_vibrate";
    String COL_KNOX_EMAIL_SENDER = "sender";

    // Knox firewall columns
    String COL_KNOX_FIREWALL_POLICY_TYPE = "policy_type";
    /**
     * The firewall and application groups share the strings "policy_type" and "policy_value".
     */
    String COL_KNOX_FIREWALL_POLICY_VALUE = "policy_value";

    // Knox application policy columns
    String COL_KNOX_APPLICATION_POLICY_TYPE = "policy_type";
    String COL_KNOX_APPLICATION_POLICY_VALUE = "policy_value";
    String COL_KNOX_APPLICATION_POLICY_STATUS = "policy_status";

    /**
     * The Knox table names are gathered after their columns, and per-app and per-device VPN each
     * have a base table and a "2" table.
     */
    String TABLE_KNOX_APPLICATION = "knox_application";
    String TABLE_KNOX_ACCOUNT_POLICY = "knox_account_policy";

    String TABLE_KNOX_FIREWALL = "knox_firewall";
    String TABLE_KNOX_EMAIL = "knox_email";
    String TABLE_KNOX_EMAIL_PERMISSION = "knox_email_permission";

    String TABLE_KNOX_PERAPPVPN = "per_app_vpn";
    String TABLE_KNOX_PERAPPVPN2 = "per_app_vpn2";
    String TABLE_KNOX_PERDEVICEAPPVPN = "per_device_app_vpn";
    String TABLE_KNOX_PERDEVICEAPPVPN2 = "per_device_app_vpn2";

    String TABLE_KNOX_COMMAND = "knox_command";
    String TABLE_KNOX_CERT = "knox_certs";

    /////////////////////////////ZSO related constants////////////////
    String COL_ZSO_CERT_AUTHORITY_NAME = "zso_authority_name";
    /**
     * COL_ZSO_CERT_HOST_NAME, COL_ZSO_CERT_PORT and the authority name above equal
     * CertColumns.HOST_NAME, PORT and AUTHORITY_NAME.
     */
    String COL_ZSO_CERT_HOST_NAME = "zso_host";
    String COL_ZSO_CERT_PORT = "zso_port";

    ////////////////////GVPN related constants///////////////////////
    String COL_GVPN_AUTO_RETRY = "auto_retry";
    /**
     * Several GVPN strings, such as "ca_cert_path", "user_cert_path" and "status", equal the
     * enterprise VPN ones. Only the table separates them.
     */
    String COL_GVPN_CA_CERT_PATH = "ca_cert_path";
    String COL_GVPN_PROFILE_JSON = "profile_json";
    String COL_GVPN_PROFILE_NAME = "profile_name";
    String COL_GVPN_SERVER_CERT_VALIDATION = "server_cert_validation";
    String COL_GVPN_SERVER_CERT_VALIDATION_CONDITION = "server_cert_validation_condition";
    String COL_GVPN_SERVER_CERT_VALIDATION_FREQUENCY = "server_cert_validation_frequency";
    String COL_GVPN_STATUS = "status";
    String COL_GVPN_USER_CERT_PASSWORD = "user_cert_password";
    String COL_GVPN_USER_CERT_PATH = "user_cert_path";
    String COL_GVPN_VENDOR_PKG_NAME = "vendor_pkg_name";
    String COL_GVPN_VENDOR_TYPE = "vendor_type";
    String COL_GVPN_VPN_MODE_OF_OPERATION = "vpn_mode_of_operation";
    ////////////////////GVPN related constants ends////////////////

    //////////////////Knox related constants starts////////////////
    String COL_KNOX_COMMAND_TYPE = "type";
    /**
     * The Knox command columns pair by name with TABLE_KNOX_COMMAND. The type column is the plain
     * "type".
     */
    String COL_KNOX_COMMAND_PARAMETER = "command_parameter";
    String COL_KNOX_COMMAND_TIME_CREATED = "time_created";
    //////////////////Knox related constants ends////////////////

    ////////////////////OTP related constants starts////////////////
    String TABLE_OTP_ACCOUNT = "otp_accounts";
    /**
     * The OTP columns all begin with "otp_", and COL_OTP_URI_QR_CODE holds "otp_url_qr_code".
     */
    String COL_OTP_ACCOUNT = "otp_account";
    String COL_OTP_UUID = "otp_uuid";
    String COL_OTP_SECRET_ENCRYPT_TYPE = "otp_secret_encrypt_type";
    String COL_OTP_URI_QR_CODE = "otp_url_qr_code";
    ////////////////////OTP related constants ends////////////////
    ////////////////////Policy status related constants starts////////////////
    String VCOL_POLICIES_STATUS_KNOX_DEVICE_RESTRICTION_POLICY_CHANGED = "knox_device_restriction_policy_changed";
    /**
     * All twenty-five VCOL/VOCL policy status strings end in "_policy_changed" and no two are
     * equal.
     */
    String VCOL_POLICIES_STATUS_KNOX_BILLING_CHANGED = "knox_billing_policy_changed";
    String VCOL_POLICIES_STATUS_GOOGLEPLAY_POLICY_CHANGED = "googleplay_policy_changed";
    String VCOL_POLICIES_STATUS_GENERICVPN_POLICY_CHANGED = "genericvpn_policy_changed";
    String VCOL_POLICIES_STATUS_SSO_POLICY_CHANGED = "sso_policy_changed";
    String VCOL_POLICIES_STATUS_PREMIUM_VPN_POLICY_CHANGED = "premium_vpn_policy_changed";
    String VCOL_POLICIES_STATUS_APPLICATION_POLICY_CHANGED = "application_policy_changed";
    String VCOL_POLICIES_STATUS_BROWSER_POLICY_CHANGED = "browser_policy_changed";
    String VCOL_POLICIES_STATUS_PASSCODE_POLICY_CHANGED = "passcode_policy_changed";
    String VCOL_POLICIES_STATUS_DEVICE_ACCOUNT_POLICY_CHANGED = "device_account_policy_changed";
    String VCOL_POLICIES_STATUS_EXCHANGE_POLICY_CHANGED = "exchange_policy_changed";
    String VCOL_POLICIES_STATUS_EMAILACCOUNT_POLICY_CHANGED = "emailaccount_policy_changed";
    String VCOL_POLICIES_STATUS_EMAILPERMISSION_POLICY_CHANGED = "emailpermission_policy_changed";
    String VCOL_POLICIES_STATUS_RESTRICTION_POLICY_CHANGED = "restriction_policy_changed";
    String VCOL_POLICIES_STATUS_FIREWALL_POLICY_CHANGED = "firewall_policy_changed";
    String VCOL_POLICIES_STATUS_PERAPPVPN_POLICY_CHANGED = "perappvpn_policy_changed";
    String VCOL_POLICIES_STATUS_PERAPPVPN2_POLICY_CHANGED = "perappvpn2_policy_changed";
    String VCOL_POLICIES_STATUS_PERDEVICEAPPVPN_POLICY_CHANGED = "perdeviceappvpn_policy_changed";
    String VCOL_POLICIES_STATUS_PERDEVICEAPPVPN2_POLICY_CHANGED = "perdeviceappvpn2_policy_changed";
    String VCOL_POLICIES_STATUS_ADVANCED_RESTRICTIONS_POLICY_CHANGED = "advancedrestrictions_policy_changed";
    String VCOL_POLICIES_STATUS_VPN_POLICY_CHANGED = "vpn_policy_changed";
    /**
     * The prefix here is VOCL_ rather than VCOL_, so code has to refer to the constant by exactly
     * this name.
     */
    String VOCL_POLICIES_STATUS_KNOX_CONTAINER_CERT_CHANGED = "knox_container_certificate_policy_changed";
    String VCOL_POLICIES_STATUS_MULTI_FACTOR_AUTHENTICATION_POLICY_CHANGED = "multi_factor_authentication_policy_changed";
    String VCOL_POLICIES_STATUS_AUDITLOG_POLICY_CHANGED = "auditlog_policy_changed";
    String VCOL_POLICIES_STATUS_TIMAKEYSTORE_POLICY_CHANGED = "timakeystore_policy_changed";
    ////////////////////Policy status related constants ends////////////////

    // Client policy profile table
    String TABLE_CLIENT_POLICY_PROFILE = "client_policy_profile_table";

}
