package com.telravio.directcontrol.wifi.samsung;

/**
 * Payload keys of the SAFE Wifi profile; each string must match the payload key exactly. SSID,
 * SecurityType and Password are read inside the WiFiAP dictionary, not at the top level.
 */
final class WifiPolicyConstants {
    /*
     * Allow User Policy Changes (Boolean) – If this policy is enabled, the user
     * will be allowed to make changes to the Wifi profile.
     */
    public static final String ALLOW_USER_POLICY_CHANGES = "AllowUserPolicyChanges";

    /*
     * Automatic Connection to Wifi (Boolean) – If this policy is enabled, the
     * device will automatically connect to the available networks specified in
     * the SAFE profile.
     */
    public static final String ALLOW_AUTOMATIC_CONNECTION_TO_WIFI = "AllowAutomaticConnectionToWifi";

    /*
     * Open WiFi AP (Boolean) – If this policy is enabled, an unsecured Wifi AP
     * can be created by the user on the device. Security (WEP / PSK) APs can
     * always be created.
     */
    public static final String ALLOW_OPEN_WIFI_AP = "AllowOpenWifiAp";
    /*
     * User Profiles (Boolean) – If this policy is enabled, the user will be
     * allowed to make changes to the Wifi profile
     */
    public static final String ALLOW_USER_PROFILES = "AllowUserProfiles";
    /*
     * Wifi AP setting change by user (Boolean) – If this policy is enabled, the
     * user will be allowed to modify the Wifi AP profile
     */
    public static final String ALLOW_WIFI_AP_SETTING_USER_MODIFICATION = "AllowWifiApSettingUserModification";

    /*
     * Wifi State change (Boolean) – If this policy is enabled, the user will be
     * allowed to enable or disable the Wifi
     */
    public static final String ALLOW_WIFI_STATE_CHANGE = "AllowWifiStateChange";

    /*
     * Blocked Networks (NSArray) – Users will be able to block certain
     * networks. Please specify the network SSID in the array.
     */
    public static final String BLOCKED_NETWORK_SSID = "BlockedNetworkSSID";

    /*
     * DHCP Enabled (Boolean) – If this policy is enabled, you can configure the
     * advanced info.
     */
    public static final String DHCP_ENABLED = "DHCPEnabled";

    /**
     * Static addressing keys that go with DHCPEnabled.
     */
    public static final String DEFAULT_GATEWAY = "DefaultGateway";
    public static final String DEFAULT_IP = "DefaultIp";
    public static final String DEFAULT_PRIMARY_DNS = "DefaultPrimaryDNS";
    public static final String DEFAULT_SECONDARY_DNS = "DefaultSecondaryDNS";
    public static final String DEFAULT_SUBNET_MASK = "DefaultSubnetMask";

    /*
     * Minimum Security Level (Integer) –Set a minimum security level for the
     * certificates to be allowed on the device. 0 set as default, which allows
     * any Certificate to be used. 1 sets https as the minimum security level. 2
     * sets Disallow On Issues as the minimum security level.
     */
    public static final String MINIMUM_REQUIRED_SECURITY = "MinimumRequiredSecurity";

    /*
     * Password (String) – Specify the Wifi AP Password
     */
    public static final String PASSWORD = "Password";

    /*
     * Password Hidden (Boolean)
     */
    public static final String PASSWORD_HIDDEN = "PasswordHidden";

    /**
     * Payload id for this profile type. resetAll passes a different id string, but resetPolicy
     * ignores its id, so the two need not match.
     */
    public static final String POLICY_ID = "com.telravio.mobile.wifi.safe.payload";

    /**
     * Boolean. When the policy is removed from the payload, it is reset to true.
     */
    public static final String PROMPT_CRDENTIALS_ENABLED = "PromptCredentialsEnabled";

    /*
     * Security Type – Specify open for no security. Specify PSK for TKIP and
     * AES modes or WEP to use the standard encryption key for secured Wifi APs.
     */
    public static final String SECURITY_TYPE = "SecurityType";

    /*
     * Wifi AP SSID – Specify the managed Wifi SSID to automatically assign to
     * user devices. Note: Leave this field blank if you only want to restrict
     * or limit what users can do. Wifi SSID Restriction (security, blocked
     * Wifi) - Block networks SSID: Block specific networks. - Restrict all
     * networks: Block all networks. - Use DHCP: If this option is enabled, the
     * device will assign an IP as specified by the DHCP. - Standard Mode: The
     * Wifi will be able to discover devices hosted by this network. - Security
     * Type: The security type for encryption of traffic communicating over the
     * network can be selected from below options. - TKIP and AES modes - WEP -
     * For open security type, you don’t need any additional information.
     */
    public static final String SSID = "SSID";

    /*
     * TLS Certificate Security Level (Integer) – All certificates from the VPN
     * server must meet the minimum required security level. 0 sets
     * ETSIHighLevel as the minimum security level. 1 sets ETSILowLevel as the
     * minimum security level. 2 sets Unlimited as the minimum security level.
     */
    public static final String TLS_CERTIFICATE_SECURITY_LEVEL = "TlsCertificateSecurityLevel";

    

    /*
     * : Wifi AP (Dictionary) – Allow users to enable WifiAP to configure the
     * SSID and password manually
     */
    public static final String WIFI_AP = "WiFiAP";

    /*
     * Wifi Networks SSID (NSArray) – SSIDs of the Wifi networks to block.
     */
    public static final String WIFI_SSIDS_TO_BLACKLIST = "WifiSsidsToBlackList";

    /**
     * SSID list stored as comma-joined text. Applying it also calls
     * activateWifiSsidRestriction(true); removing it takes out only the listed SSIDs.
     */
    public static final String WIFI_SSIDS_TO_WHITELIST = "WifiSsidsToWhiteList";

    /**
     * Holds constants only; the private constructor prevents instances.
     */
    private WifiPolicyConstants() {

    }
}
