/*
 * Gathers the agent's database table names, column names and a few stored int codes as
 * compile-time constants, grouped under comments that name a table. Every field in an interface is
 * implicitly public, static and final, so the explicit modifiers on some lines change nothing.
 * Callers read each value as DBConstants.X or by implementing the interface. The nested interfaces
 * group the columns of further tables, and those extending BaseColumns also inherit its _ID and
 * _COUNT names. Many constants share one string, so a column's table is fixed by the query that
 * uses it, not by the constant.
 */
package com.telravio.agent.samsung.knox;

import android.provider.BaseColumns;

/**
 * Interface for constant fields for database table definitions
 *
 */
public interface DBConstants {
	// Constants for 'profile' table
	String PROFILE_TABLE = "profile"; // table name
	/**
	 * Compile-time String constants are copied into every class that reads them. After changing a
	 * value here, recompile those classes too, or they keep the old name.
	 */
	String COL_PROTOCOL_VERSION = "protocolversion";
	String COL_POLICY_KEY = "policykey";
	String COL_NAME = "name";
	String COL_VERSION = "version";
	String COL_TYPE = "type";
	String COL_REMOVALDISALLOWED = "removalDisallowed";
	String COL_STATUS = "status";
	String COL_ID = "id";
	String COL_IDENTIFIER = "identifier";
	/**
	 * The profile group ends here. COL_ID ("id") and COL_STATUS ("status") are reused word for
	 * word by later groups.
	 */
	String COL_PROFILE_TYPE = "profiletype";

	// Constants for Vendor Specific Policies status columns
	public static final String VCOL_POLICIES_STATUS_GENERICVPN_POLICY_CHANGED = "genericvpn_policy_changed";
	/**
	 * The VCOL_ constants hold only column names. Nothing here ties them to a table, so the code
	 * that builds the query picks the table.
	 */
	public static final String VCOL_POLICIES_STATUS_PASSCODE_POLICY_CHANGED = "passcode_policy_changed";
	public static final String VCOL_POLICIES_STATUS_FIREWALL_POLICY_CHANGED = "firewall_policy_changed";
	public static final String VCOL_POLICIES_STATUS_SSO_POLICY_CHANGED = "sso_policy_changed";
	public static final String VCOL_POLICIES_STATUS_GOOGLE_PLAY_POLICY_CHANGED = "googleplay_policy_changed";
	public static final String VCOL_POLICIES_STATUS_PERAPPVPN_POLICY_CHANGED = "perappvpn_policy_changed";
	public static final String VCOL_POLICIES_STATUS_PERAPPVPN2_POLICY_CHANGED = "perappvpn2_policy_changed";
	public static final String VCOL_POLICIES_STATUS_TIMA_KEYSTORE_POLICY_CHANGED = "timakeystore_policy_changed";
	public static final String VCOL_POLICIES_STATUS_KNOX_BILLING_CHANGED = "knox_billing_policy_changed";
	/**
	 * Its value follows the same "_policy_changed" pattern as its neighbours. Code should refer to
	 * it by this exact identifier, since no differently spelled alias exists.
	 */
	public static final String VOCL_POLICIES_STATUS_KNOX_CONTAINER_CERT_CHANGED = "knox_container_certificate_policy_changed";
	public static final String VCOL_POLICIES_STATUS_PREMIUM_VPN_POLICY_CHANGED = "premium_vpn_policy_changed";
	public static final String VCOL_POLICIES_STATUS_DEVICE_ACCOUNT_POLICY_CHANGED = "device_account_policy_changed";
	public static final String VCOL_POLICIES_STATUS_ADVANCED_RESTRICTIONS_POLICY_CHANGED = "advancedrestrictions_policy_changed";
	public static final String VCOL_POLICIES_STATUS_MULTI_FACTOR_AUTHENTICATION_POLICY_CHANGED = "multi_factor_authentication_policy_changed";
	public static final String VCOL_POLICIES_STATUS_EMAILPERMISSION_POLICY_CHANGED = "emailpermission_policy_changed";
	public static final String VCOL_POLICIES_STATUS_EMAILACCOUNT_POLICY_CHANGED = "emailaccount_policy_changed";
	public static final String VCOL_POLICIES_STATUS_AUDIT_LOG_POLICY_CHANGED = "auditlog_policy_changed";
	public static final String VCOL_POLICIES_STATUS_KNOX_DEVICE_RESTRICTION_POLICY_CHANGED = "knox_device_restriction_policy_changed";
	public static final String VCOL_POLICIES_STATUS_RESTRICTION_POLICY_CHANGED = "restriction_policy_changed";
	public static final String VCOL_POLICIES_STATUS_APPLICATION_POLICY_CHANGED = "application_policy_changed";
	public static final String VCOL_POLICIES_STATUS_PERDEVICEAPPVPN2_POLICY_CHANGED = "perdeviceappvpn2_policy_changed";
	public static final String VCOL_POLICIES_STATUS_PERDEVICEAPPVPN_POLICY_CHANGED = "perdeviceappvpn_policy_changed";
	public static final String VCOL_POLICIES_STATUS_EXCHANGE_POLICY_CHANGED = "exchange_policy_changed";
	public static final String VCOL_POLICIES_STATUS_VPN_POLICY_CHANGED = "vpn_policy_changed";
	public static final String VCOL_POLICIES_STATUS_BROWSER_POLICY_CHANGED = "browser_policy_changed";

	// Constants for 'wifi' table
	String WIFI_TABLE = "wifi"; // table name
	/**
	 * COL_SIGNATURE has the same value as COL_KNOX_EMAIL_SIGNATURE, so either name resolves to the
	 * column "signature".
	 */
	String COL_NOTIFY = "notify";
	String COL_SIGNATURE = "signature";

	// Constants for 'vpn' table
	String VPN_TABLE = "vpn"; // table name
	/**
	 * The vpn group shares several values with later groups. COL_PASSWORD equals
	 * COL_ENTERPRISE_VPN_PASSWORD and KnoxCertColumns.PASSWORD, and COL_USERNAME equals
	 * WebAppColumns.USERNAME and VCOL_USERINFO_USERNAME.
	 */
	String COL_POLICY_VALUE = "policyvalue";
	String COL_SERVER = "server";
	String COL_SECRET = "secret";
	String COL_USERNAME = "username";
	String COL_PASSWORD = "password";
	String COL_VPN_DOMAIN = "domains";
	String COL_VPN_ENCRYPTION = "encryption";
	String COL_VPN_TYPE = "vpntype";
	String COL_VPN_STATUS = "vpnstatus";

	// Constants for 'registration' table
	String TOUCHDOWN_REGISTRATION_TABLE = "registration";
	String COL_EMAIL = "email";
	String COL_SYNCCALENDAR = "synccalendar";
	String COL_SYNCCONTACTS = "synccontacts";
	String COL_SYNCNOTES = "syncnotes";
	String COL_SYNCTASKS = "synctasks";
	String COL_PASSWORD_CONFIGURED = "passwordconfigured";
	/**
	 * COL_PROTOCOLVERSION has the same string as COL_PROTOCOL_VERSION in the profile group. Both
	 * names produce the identical column name "protocolversion".
	 */
	String COL_PROTOCOLVERSION = "protocolversion";
	String COL_OFFPEAKSYNCSCHEDULE = "offpeaksyncschedule";
	String COL_PEAKSYNCSCHEDULE = "peaksyncschedule";
	/**
	 * This value mixes case ("roamingsyncSchedule") where its neighbours are all lower case. Any
	 * SQL text or cursor lookup must use the same string, so read it through the constant.
	 */
	String COL_ROAMINGSYNCSCHEDULE = "roamingsyncSchedule";
	String COL_PEAKDAYS = "peakdays";
	/**
	 * These only name the columns. The units and ranges of the stored values are set by whatever
	 * code writes them, not here.
	 */
	String COL_PEAKSTARTMINUTE = "peakstartminute";
	String COL_PEAKENDMINUTE = "peakendminute";
	String COL_RETRIEVALSIZE = "retrievesize";
	String COL_PREVENTAPPSHEET = "preventappsheet";
	String COL_PREVENTMOVE = "preventmove";
	String COL_ALWAYSVIBRATEONEMAILNOTIFICATION = "alwaysvibrateonemailnotification";
	String COL_SILENTVIBRATEONEMAILNOTIFICATION = "silentvibrateonemailnotification";
	String COL_PASSEDSYNC = "passedsync";
	String COL_USERID = "userid";

	// Constants for 'exchangeaccount' table
	String EXCHANGE_ACCOUNT_TABLE = "exchangeaccount";
	/**
	 * COL_DOMAIN ("domain") differs from COL_VPN_DOMAIN ("domains"), so the two cannot be swapped.
	 */
	String COL_DOMAIN = "domain";
	String COL_POLICY_SUPPORT = "policysupport";
	String COL_ACCOUNTID = "accountid";
	String COL_CORRELATIONID = "correlationid";

	// Constants for 'genericvpn' table
	String TABLE_GENERIC_VPN = "genericvpn";
	/**
	 * The genericvpn group uses underscore-separated names, unlike the run-together names of the
	 * profile and registration groups.
	 */
	String COL_GVPN_PROFILE_NAME = "profile_name";
	String COL_GVPN_PROFILE_JSON = "profile_json";
	String COL_GVPN_AUTO_RETRY = "auto_retry";
	String COL_GVPN_SERVER_CERT_VALIDATION_FREQUENCY = "server_cert_validation_frequency";
	/**
	 * COL_GVPN_CA_CERT_PATH and COL_GVPN_USER_CERT_PATH have the same values as
	 * COL_ENTERPRISE_VPN_CA_CERT_PATH and COL_ENTERPRISE_VPN_USER_CERT_PATH.
	 */
	String COL_GVPN_CA_CERT_PATH = "ca_cert_path";
	String COL_GVPN_USER_CERT_PATH = "user_cert_path";
	String COL_GVPN_USER_CERT_PASSWORD = "user_cert_password";
	String COL_GVPN_SERVER_CERT_VALIDATION = "server_cert_validation";
	String COL_GVPN_VENDOR_PKG_NAME = "vendor_pkg_name";
	String COL_GVPN_VPN_MODE_OF_OPERATION = "vpn_mode_of_operation";
	String COL_GVPN_SERVER_CERT_VALIDATION_CONDITION = "server_cert_validation_condition";
	/**
	 * COL_GVPN_STATUS has the same value as COL_STATUS. In a join of these tables the column has
	 * to be qualified with its table name to be unambiguous.
	 */
	String COL_GVPN_STATUS = "status";
	String COL_GVPN_VENDOR_TYPE = "vendor_type";

	// Constants for 'enterprise vpn' table
	String TABLE_ENTERPRISE_VPN = "enterprise_vpn";
	/**
	 * COL_ENTERPRISE_VPN_ID and COL_ID are both "id". This is a plain column name, distinct from
	 * BaseColumns._ID used by the nested interfaces below.
	 */
	String COL_ENTERPRISE_VPN_ID = "id";
	String COL_ENTERPRISE_VPN_NAME = "name";
	String COL_ENTERPRISE_VPN_TYPE = "type";
	String COL_ENTERPRISE_VPN_HOST = "host";
	String COL_ENTERPRISE_VPN_USER_NAME = "user_name";
	String COL_ENTERPRISE_VPN_PASSWORD = "password";
	String COL_ENTERPRISE_VPN_CERT_AUTH_MODE = "cert_auth_mode";
	String COL_ENTERPRISE_VPN_GROUP_NAME = "group_name";
	String COL_ENTERPRISE_VPN_USER_CERT_PATH = "user_cert_path";
	String COL_ENTERPRISE_VPN_USER_CERT_PWD = "user_cert_pwd";
	String COL_ENTERPRISE_VPN_CA_CERT_PATH = "ca_cert_path";
	String COL_ENTERPRISE_VPN_CA_CERT_PWD = "ca_cert_pwd";
	String COL_ENTERPRISE_VPN_IKE_VERSION = "ike_version";
	String COL_ENTERPRISE_VPN_AUTH_METHOD = "auth_method";
	String COL_ENTERPRISE_VPN_P1MODE = "p1mode";
	String COL_ENTERPRISE_VPN_PFS = "pfs";
	String COL_ENTERPRISE_VPN_PSK = "psk";
	String COL_ENTERPRISE_VPN_IPSEC_ID_TYPE = "ipsec_id_type";
	String COL_ENTERPRISE_VPN_SPLIT_TUNNEL_TYPE = "split_tunnel_type";
	/**
	 * Code that reads or writes this column must use this exact string, so go through the constant
	 * instead of retyping the text.
	 */
	String COL_ENTERPRISE_VPN_IS_DEFAULT_ROUTE_ENABLED = "is_default_troute_enabled";
	String COL_ENTERPRISE_VPN_DEAD_PEER_DETECT = "dead_peer_detect";
	String COL_ENTERPRISE_VPN_FORWARD_ROUTES = "forward_routes";
	String COL_ENTERPRISE_VPN_P1DH_GROUP = "p1dh_group";
	String COL_ENTERPRISE_VPN_MOBIKE_ENABLED = "mobike_enabled";
	String COL_ENTERPRISE_VPN_SUITE_B_TYPE = "suite_b_type";
	String COL_ENTERPRISE_VPN_IS_SMARTCARD_ENABLED = "is_smartcard_enabled";
	String COL_ENTERPRISE_VPN_CERT_HASH = "cert_hash";
	String COL_ENTERPRISE_VPN_CERT_COMMON_NAME = "cert_common_name";
	String COL_ENTERPRISE_VPN_IS_USER_AUTH_ENABLED = "is_user_auth_enabled";
	String COL_ENTERPRISE_VPN_BACKUP_SERVER_ENABLED = "backup_server_enabled";
	String COL_ENTERPRISE_VPN_BACKUP_VPN_SERVER = "backup_vpn_server";
	String COL_ENTERPRISE_VPN_STATUS = "status";
	/**
	 * COL_ENTERPRISE_VPN_TARGET has the same value "target" as COL_TARGET, COL_KNOX_EMAIL_TARGET
	 * and KnoxCertColumns.TARGET.
	 */
	String COL_ENTERPRISE_VPN_TARGET = "target";

	// Constants for 'User Certificate DB'
	String COL_TARGET = "target";
	String COL_ACTIVE = "active";
	String COL_HIDDEN = "hidden";

	// Additional column names
	String COL_ACCEPTALLCERTFICATES = "acceptallcertificates";
	String COL_AGENTPACKNAME = "agentpackname";
	String COL_AGENTSERVICENAME = "agentservicename";
	String COL_CA_CERT = "cacert";
	String COL_CLIENT_CERT_PASSWORD = "clientcertpassword";
	String COL_CLIENT_CERT_PATH = "clientcertpath";
	String COL_DISPLAY_NAME = "displayName";
	String COL_EAP_ERROR_IN_CONFIG = "erroroccuredinconfig";
	String COL_EAP_PROTOCOL_TYPE = "protocoltype";
	String COL_EAP_TYPE = "eaptype";
	String COL_EXCHANGE_TYPE = "exchangetype";
	String COL_OUTER_IDENTITY = "outeridentity";
	String COL_PAYLOADDISPLAYNAME = "payloaddisplayname";
	String COL_PERIODCALENDAR = "periodcalendar";
	String COL_POLICY_RESULT = "policyresult";
	/**
	 * COL_POLICY_SUBVALUE is "policy_subvalue". The related COLO_POLICY_SUBVALUE_STATUS further
	 * down adds a "_status" suffix, so the two are separate columns.
	 */
	String COL_POLICY_SUBVALUE = "policy_subvalue";
	String COL_PRESHARED_KEY = "presharedkey";
	String COL_ROOT_CERT_NAME = "rootcertname";
	String COL_ROOT_CERT_PATH = "rootcertpath";
	String COL_SECUIRTY_TYPE = "securitytype";
	String COL_SMARTCARD_AUTH = "smartcardauthentication";
	String COL_SSL = "ssl";
	String COL_TLS = "tls";
	String COL_TTLS_AUTHENTICATION = "ttlsinnerauthentication";
	String COL_USER_CERT = "usercert";
	String COL_WIPE = "wipe";

	// Constants for 'container_configuration' table
	String TABLE_CONTAINER_CONFIGURATION = "container_configuration";
	/**
	 * The container_configuration group declares only these two column names.
	 */
	String COL_CONTAINER_NAME = "container_name";
	String COL_CONTAINER_TYPE = "container_type";

	// Constants for 'knox_firewall' table
	String TABLE_KNOX_FIREWALL = "knox_firewall";
	/**
	 * knox_firewall and knox_application both use the column strings "policy_type" and
	 * "policy_value", so one piece of code can address either table by passing the table name
	 * alone.
	 */
	String COL_KNOX_FIREWALL_POLICY_VALUE = "policy_value";
	String COL_KNOX_FIREWALL_POLICY_TYPE = "policy_type";

	// Constants for 'knox_application' table
	String TABLE_KNOX_APPLICATION = "knox_application";
	String COL_KNOX_APPLICATION_POLICY_TYPE = "policy_type";
	String COL_KNOX_APPLICATION_POLICY_VALUE = "policy_value";
	/**
	 * "policy_status" is also the value of COL_KNOX_PERAPPVPN_VPN_POLICY_STATUS and
	 * COL_KNOX_PERDEVICEAPPVPN_VPN_POLICY_STATUS.
	 */
	String COL_KNOX_APPLICATION_POLICY_STATUS = "policy_status";

	// Constants for 'knox_account_policy' table
	public static final String TABLE_KNOX_ACCOUNT_POLICY = "knox_account_policy";
	/**
	 * These two columns are grouped under TABLE_KNOX_ACCOUNT_POLICY. The next group,
	 * TABLE_KNOX_EMAIL_PERMISSION, declares no columns of its own.
	 */
	public static final String COL_KNOX_EMAIL_PERMISSION_TYPE = "permisson_type";
	public static final String COL_KNOX_EMAIL_PERMISSION_VALUE = "permission_value";

	// Constants for 'knox_email_permission' table
	public static final String TABLE_KNOX_EMAIL_PERMISSION = "knox_email_permission";

	// Constants for 'knox_email' table
	public static final String TABLE_KNOX_EMAIL = "knox_email";
	/**
	 * The knox_email group gives the incoming and outgoing server settings one parallel set of
	 * column names each, differing only by prefix.
	 */
	public static final String COL_KNOX_EMAIL_ACCOUNT_ID = "account_id";
	public static final String COL_KNOX_EMAIL_TARGET = "target";
	public static final String COL_KNOX_EMAIL_NAME = "name";
	public static final String COL_KNOX_EMAIL_EMAIL_ADDRESS = "email_address";
	public static final String COL_KNOX_EMAIL_SIGNATURE = "signature";
	public static final String COL_KNOX_EMAIL_SENDER = "sender";
	public static final String COL_KNOX_EMAIL_IS_DEFAULT = "is_default";
	public static final String COL_KNOX_EMAIL_INCOMING_SERVER_ADDRESS = "incoming_server_address";
	public static final String COL_KNOX_EMAIL_INCOMING_SERVER_PORT = "incoming_server_port";
	public static final String COL_KNOX_EMAIL_INCOMING_SERVER_LOGIN = "incoming_server_login";
	public static final String COL_KNOX_EMAIL_INCOMING_SERVER_PASSWORD = "incoming_server_password";
	public static final String COL_KNOX_EMAIL_INCOMING_SERVER_USE_SSL = "incoming_server_use_ssl";
	public static final String COL_KNOX_EMAIL_INCOMING_SERVER_USE_TLS = "incoming_server_use_tls";
	/**
	 * The stored string ends in "certificate", singular, while the constant name ends in
	 * CERTIFICATES. Use the constant, not a retyped string.
	 */
	public static final String COL_KNOX_EMAIL_INCOMING_SERVER_ACCEPT_ALL_CERTIFICATES = "incoming_server_accept_all_certificate";
	public static final String COL_KNOX_EMAIL_OUTGOING_SERVER_ADDRESS = "outgoing_server_address";
	public static final String COL_KNOX_EMAIL_OUTGOING_SERVER_PORT = "outgoing_server_port";
	public static final String COL_KNOX_EMAIL_OUTGOING_SERVER_LOGIN = "outgoing_server_login";
	public static final String COL_KNOX_EMAIL_OUTGOING_SERVER_PASSWORD = "outgoing_server_password";
	public static final String COL_KNOX_EMAIL_OUTGOING_SERVER_USE_SSL = "outgoing_server_use_ssl";
	public static final String COL_KNOX_EMAIL_OUTGOING_SERVER_USE_TLS = "outgoing_server_use_tls";
	public static final String COL_KNOX_EMAIL_OUTGOING_SERVER_ACCEPT_ALL_CERTIFICATES = "outgoing_server_accept_all_certificate";
	public static final String COL_KNOX_EMAIL_INCOMING_PROTOCOL = "incoming_protocol";
	public static final String COL_KNOX_EMAIL_OUTGOING_PROTOCOL = "outgoing_protocol";
	public static final String COL_KNOX_EMAIL_ALWAYS_VIBRATE = "always_vibrate";
	public static final String COL_KNOX_EMAIL_SILENT_VIBRATE = "silent_vibrate";
	public static final String COL_KNOX_EMAIL_STATUS = "status";
	public static final String COL_KNOX_EMAIL_IS_NOTIFY = "is_notify";

	// Constants for 'knox_command' table
	public static final String TABLE_KNOX_COMMAND = "knox_command";
	/**
	 * The knox_command group uses "type", the same value as COL_TYPE, alongside its own creation
	 * time and parameter columns.
	 */
	public static final String COL_KNOX_COMMAND_TIME_CREATED = "time_created";
	public static final String COL_KNOX_COMMAND_TYPE = "type";
	public static final String COL_KNOX_COMMAND_PARAMETER = "command_parameter";

	// Constants for 'Application policy'
	public static final String TABLE_KNOX_APP_WHITELIST = "app_whitelist";
	/**
	 * "package_name" is shared by the whitelist, both per-app VPN groups and
	 * MobileAppColumns.PACKAGE_NAME.
	 */
	public static final String COL_KNOX_APP_WHITELIST_PACKAGE_NAME = "package_name";
	public static final String COL_KNOX_APP_WHITELIST_APP_NAME = "app_name";
	public static final String COL_KNOX_APP_WHITELIST_STATUS = "status";
	public static final String COL_KNOX_APP_WHITELIST_SOURCE = "source";

	// Constants for 'Per-App VPN'
	public static final String TABLE_KNOX_PERAPPVPN = "per_app_vpn";
	/**
	 * Per-App VPN and Per-Device-App VPN declare identical column strings and differ only in table
	 * name. The table constant is the only thing that selects between them.
	 */
	public static final String COL_KNOX_PERAPPVPN_PACKAGE_NAME = "package_name";
	public static final String COL_KNOX_PERAPPVPN_VPN_NAME = "vpn_name";
	public static final String COL_KNOX_PERAPPVPN_VPN_POLICY_STATUS = "policy_status";

	// Constants for 'Per-Device-App VPN'
	public static final String TABLE_KNOX_PERDEVICEAPPVPN = "per_device_app_vpn";
	public static final String COL_KNOX_PERDEVICEAPPVPN_PACKAGE_NAME = "package_name";
	public static final String COL_KNOX_PERDEVICEAPPVPN_VPN_NAME = "vpn_name";
	public static final String COL_KNOX_PERDEVICEAPPVPN_VPN_POLICY_STATUS = "policy_status";

	/**
	 * This is a stored value, not a column name. Presumably it is compared against or written into
	 * MobileAppColumns.PARTITON_KEY, but nothing shown here links the two.
	 */
	public static final String VAL_OF_PARTITION_KEY_FOR_GLOBAL_MOBILE_APPS = "global";

	/**
	 * COLO_POLICY_SUBVALUE_STATUS is a column name, despite its COLO prefix.
	 */
	public static final String COLO_POLICY_SUBVALUE_STATUS = "policy_subvalue_status"; // in
																						// db
																						// for
																						// knox
																						// apps

	public interface AppColumns extends BaseColumns {
		/**
		 * AppColumns extends BaseColumns, so every interface extending it also gets _ID and
		 * _COUNT. The "name" here has the same value as COL_NAME.
		 */
		String ICON = "icon";
		String NAME = "name";
		String DESCRIPTION = "description";
		String ROW_KEY = "rowkey";
	}

	/**
	 * DeviceAccountPolicyColumns holds column names plus the int codes that sit beside them.
	 */
	public interface DeviceAccountPolicyColumns extends BaseColumns {

		/**
		 * The TYPE_ codes (1–2) and the STATUS_ codes (1–4) overlap. TYPE_BLACK_LIST equals
		 * STATUS_NEW, so a bare value of 1 does not say which group it came from. Read it from the
		 * matching column.
		 */
		int TYPE_BLACK_LIST = 1;
		int TYPE_WHITE_LIST = 2;

		String TYPE = "type";
		String LIST = "list";

		/**
		 * The STATUS_ codes are consecutive from 1 to 4. Adding a code with an existing number
		 * would make two states indistinguishable in storage.
		 */
		int STATUS_NEW = 1;
		int STATUS_SUCCESS = 2;
		int STATUS_FAIL = 3;
		int STATUS_DELETE = 4;

		String STATUS = "status";
	}

	public interface MobileAppColumns extends AppColumns {
		/**
		 * The identifier PARTITON_KEY and its value "patition_key" are used as they stand. Any
		 * query must use this exact column string.
		 */
		String PARTITON_KEY = "patition_key";
		String PACKAGE_NAME = "package_name";
		String VERSION_CODE = "version_code";
		String VERSION_NAME = "version_name";
		/**
		 * MobileAppColumns inherits NAME, ICON, DESCRIPTION and ROW_KEY from AppColumns, and _ID
		 * from BaseColumns. STATUS and TYPE here are the same strings as COL_STATUS and COL_TYPE.
		 */
		String STATUS = "status";
		String TYPE = "type";
		String RECOMMENDED = "recommended";
	}

	/**
	 * WebAppColumns shares only the AppColumns and BaseColumns names with MobileAppColumns. Its
	 * own columns are separate.
	 */
	public interface WebAppColumns extends AppColumns {
		String IS_PASSWORD_SET = "is_password_set";
		String URL = "url";
		String WEB_APP_TYPE = "web_app_type";
		String USERNAME = "username";
	}

	/**
	 * These are the table names for the MobileAppColumns and WebAppColumns groups.
	 */
	public interface Tables {
		String MOBILEAPP = "mobileapp";
		String WEBAPP = "webapp";
	}

	public interface KnoxCertColumns extends BaseColumns {

		/**
		 * The final modifier is implied for interface fields, so these behave exactly like the
		 * unmodified constants above.
		 */
		final String NAME = "name";
		final String ALIAS = "alias";
		final String KEYSTORE = "keystore";
		final String TARGET = "target";
		final String STATUS = "status";
		final String TYPE = "type";
		final String PASSWORD = "password";
		final String CONTENT = "content";
	}

	// Constants for User Info
	public static final String VCOL_USERINFO_USERNAME = "username";
	public static final String VCOL_USERINFO_USER_PASSWORD = "user_password";
	public static final String VCOL_USERINFO_COMPANY = "company";
	public static final String VCOL_USERINFO_CUSTOMER_ICON = "customer_icon";
	public static final String VCOL_USERINFO_CUSTOMER_ID = "customer_id";
}
