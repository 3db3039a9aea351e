/*
 * Holds the fixed values a device policy layer works with: int codes for content types, profile
 * types and single settings, lowercase underscore key strings, and dotted identifiers under
 * com.telravio. Some of those identifiers end in a dot and serve as prefixes. Nothing here runs or
 * keeps state, so there is no call order to respect; other classes read the fields statically. The
 * int codes are grouped into numeric blocks by feature, but the content type, profile type and
 * setting families reuse the same small numbers, so an int has meaning only together with the
 * family it came from. Every field is a static final int or String set from a literal, which makes
 * it a compile-time constant that javac copies into each class that uses it, so a changed value
 * reaches those classes only once they are recompiled.
 */
package com.telravio.directcontrol.utilities;

/**
 * Declared final so no subclass can add members or create an instance; with the private
 * constructor below, the class is usable only through its static fields.
 */
public final class PolicyKeyConstants {

    /**
     * Private so that no other class can call it. The body throws AssertionError, so even a call
     * from inside this class, or one made through reflection after setAccessible, fails instead of
     * producing an instance.
     */
    private PolicyKeyConstants() {
        throw new AssertionError();
    }
    
    //Content Type for Policy Profile
    public static final String CONTENT_TYPE = "content type";

    /**
     * Int content types fall into three runs plus a sentinel: 3, 4 and 5 here, the Knox run from
     * 101 to 126 below, the generic run from 11 to 26 further down, and 0 for unknown. No two int
     * CONTENT_TYPE_ constants share a value.
     */
    public static final int CONTENT_TYPE_KNOX_ALL = 3;
    public static final int CONTENT_TYPE_CHANGEABLE_ALL = 4;
    public static final int CONTENT_TYPE_SAFE_GENERIC_AFW = 5;
    public static final int CONTENT_TYPE_KNOX_PASSCODE = 101;
    public static final int CONTENT_TYPE_KNOX_EXCHANGE = 102;
    public static final int CONTENT_TYPE_KNOX_RESTRICTION = 103;
    public static final int CONTENT_TYPE_KNOX_BROWSER = 104;
    public static final int CONTENT_TYPE_KNOX_EMAIL = 105;
    public static final int CONTENT_TYPE_KNOX_EMAIL_PERMISSION = 106;
    public static final int CONTENT_TYPE_KNOX_VPN_ACCOUNT=107;
    public static final int CONTENT_TYPE_KNOX_VPN = 108;
    public static final int CONTENT_TYPE_KNOX_APPLICATION = 109;
    public static final int CONTENT_TYPE_KNOX_FIREWALL = 110;
    public static final int CONTENT_TYPE_KNOX_DEVICE_ACCOUNT = 111;
    public static final int CONTENT_TYPE_KNOX_SEANDROID = 112;
    public static final int CONTENT_TYPE_KNOX_ATTESTATION = 113;
    public static final int CONTENT_TYPE_KNOX_CERTIFICATE = 114;
    public static final int CONTENT_TYPE_KNOX_AUDIT_LOG = 115;
    public static final int CONTENT_TYPE_KNOX_SYSTEM_VPN = 116;
    public static final int CONTENT_TYPE_KNOX_CONTAINER_CREATION = 117;
    /**
     * The Knox run jumps from 117 to 119. No constant in this class holds 118, so a new content
     * type could take it without matching any existing value.
     */
    public static final int CONTENT_TYPE_KNOX_GOOGLE_PLAY = 119;
    public static final int CONTENT_TYPE_KNOX_TIMA_KEYSTORE = 120;
    public static final int CONTENT_TYPE_KNOX_ADVANCED_RESTRICTIONS = 121;
    public static final int CONTENT_TYPE_KNOX_MULTI_FACTOR_AUTHENTICATION = 122;
    public static final int CONTENT_TYPE_KNOX_SYNC_DATA_TYPE = 123;
    public static final int CONTENT_TYPE_KNOX_BILLING = 124;
    public static final int CONTENT_TYPE_KNOX_CONTAINER_CERTIFICATE = 125;
    public static final int CONTENT_TYPE_KNOX_DEVICE_RESTRICTION = 126;

    /**
     * This run uses each value from 11 to 26 exactly once, although the lines are not in numeric
     * order. Other families reuse the same numbers: 17 is also SECURITY_POLICY_PROFILE and
     * PASSWORDPOLICYSET_HISTORY_LENGTH, and 14 is also FIREWALL_POLICY_PROFILE_SAFE and
     * PASSWORDPOLICYSET_QUALITY_ALPHANUMERIC. Comparing an int against a constant from the wrong
     * family can therefore match by accident.
     */
    public static final int CONTENT_TYPE_PASSCODE = 17;
    public static final int CONTENT_TYPE_EXCHANGE_PROFILE = 14;
    public static final int CONTENT_TYPE_ROAMING_SAFE = 18;
    public static final int CONTENT_TYPE_WIFI_POLICY = 19;
    public static final int CONTENT_TYPE_WIFI_PROFILE = 13;
    public static final int CONTENT_TYPE_FIREWALL_SAFE = 21;
    public static final int CONTENT_TYPE_APPLICATION_SAFE = 20;
    public static final int CONTENT_TYPE_VPN_POLICY_SAFE = 23;
    public static final int CONTENT_TYPE_BLUETOOTH_SAFE = 22;
    public static final int CONTENT_TYPE_EMAIL_ACCOUNT_POLICY_SAFE = 25;
    public static final int CONTENT_TYPE_KIOSK_POLICY_SAFE = 24;
    public static final int CONTENT_TYPE_APN_SETTING = 26;
    public static final int CONTENT_TYPE_VPN_PROFILE =15;
    public static final int CONTENT_TYPE_DEVICE_INVENTORY = 16;
    public static final int CONTENT_TYPE_RESTRICTION = 12;
    public static final int CONTENT_TYPE_SECURITY = 11;

    /**
     * Zero lies below every other content type. It is also the value Java gives an int field or
     * array slot that was never assigned, so such a slot compares equal to this constant, and to
     * CONTAINER_CREATE_NONE as well.
     */
    public static final int CONTENT_TYPE_UNKNOWN=0;

    public static final String PROFILE_TYPE = "profile_type";

    /**
     * An identifier without a trailing dot names one payload as a whole. This one uses the segment
     * passcode, while PASSCODE_PAYLOAD_SAFE_IDENTIFIER uses password.safe, so the safe identifier
     * does not start with this one and a prefix test on this value will not match it.
     */
    public static final String PASSCODE_PAYLOAD_IDENTIFIER = "com.telravio.mobile.passcode";
    /**
     * Knox policy keys mostly follow the pattern area_policy_knox_key, and the non-Knox keys drop
     * the knox segment. For example, compare password_policy_key with passcode_policy_knox_key.
     */
    public static final String KNOX_PASSCODE_POLICY_KEY = "passcode_policy_knox_key";

    /**
     * The other Knox identifiers put knox as their last segment, as in
     * com.telravio.mobile.restrictions.knox. None of them begins with this identifier, so a prefix
     * test on it matches only itself and longer strings built on it.
     */
    public static final String KNOX_PROFILE_IDENTIFIER = "com.telravio.mobile.knox";

    public static final String EXCHANGE_PROFILE_KEY = "exchange_profile_key";
    /**
     * The four exchange prefixes share com.telravio.mobile.exchange.eas. and differ only in their
     * final segment, each closed by a dot. Because of that closing dot, the SAFE prefix followed
     * by abc starts with the SAFE prefix but with none of the touchdown, androidforwork or knox
     * ones, so one startsWith test picks out exactly one variant.
     */
    public static final String EXCHANGE_PAYLOAD_TOUCHDOWN_IDENTIFIER_PREFIX = "com.telravio.mobile.exchange.eas.touchdown.";
    public static final String EXCHANGE_PAYLOAD_AFW_IDENTIFIER_PREFIX = "com.telravio.mobile.exchange.eas.androidforwork.";
    public static final String EXCHANGE_PAYLOAD_SAFE_IDENTIFIER_PREFIX = "com.telravio.mobile.exchange.eas.safe.";
    public static final String KNOX_EXCHANGE_PROFILE_IDENTIFIER_PREFIX = "com.telravio.mobile.exchange.eas.knox.";
    public static final String KNOX_EXCHANGE_POLICY_KEY = "exchange_policy_knox_key";

    /**
     * These two profile codes fill slots in the profile numbering listed further down. 19 sits
     * between KNOX_SEANDROID_POLICY_PROFILE (18) and KNOX_CERTIFICATE_TRUSTED_CA_PROFILE (20), and
     * 31 sits between KNOX_BILLING_PROFILE (30) and AFW_RESTRICTION_PROFILE (32).
     */
    public static final int KNOX_PREMIUM_VPN_PROFILE = 19;
    public static final int APN_SETTING_PROFILE = 31;
    /**
     * These two values lie far above the profile numbers. They follow the same
     * one-block-per-thousand pattern as later codes such as 5001, 7001 and 9101, and neither
     * clashes with any other constant in the class.
     */
    public static final int APN_SETTING = 9001;
    public static final int KNOX_BILLING_SETTING = 8001;

    /**
     * This identifier is a leading substring of the safe, Knox, device Knox and androidforwork
     * restriction identifiers, because each of those adds a segment after restrictions. A
     * startsWith test on this value therefore matches all four as well as itself; telling them
     * apart needs equals, or checking the longer identifiers first.
     */
    public static final String RESTRICTION_PAYLOAD_IDENTIFIER = "com.telravio.mobile.restrictions";
    public static final String RESTRICTION_PAYLOAD_SAFE_IDENTIFIER = "com.telravio.mobile.restrictions.safe";
    public static final String KNOX_RESTRICTION_PROFILE_IDENTIFIER = "com.telravio.mobile.restrictions.knox";
    public static final String KNOX_DEVICE_RESTRICTION_IDENTIFIER = "com.telravio.mobile.restrictions.device.knox";
    /**
     * Unlike its neighbours, this identifier sits under com.telravio.profile and has no trailing
     * dot. Traced through the VPN strings further down, it is a leading substring of
     * SAFE_VPN_PAYLOAD_IDENTIFIER_PREFIX, both KNOX_VPN_SETTINGS prefixes and
     * KNOX_VPN_SETTINGS_PREMIUM_IDENTIFIER. Even com.telravio.profile.vpn2.knox. begins with it,
     * because vpn2 starts with vpn.
     */
    public static final String VPN_RESTRICTION_SAFE_IDENTIFIER = "com.telravio.profile.vpn";
    public static final String KNOX_ADVANCED_RESTRICTION_PROFILE_IDENTIFIER = "com.telravio.mobile.advancedrestrictions.knox";
    public static final String KNOX_DEVICE_RESTRICTION_KEY = "knox_device_restriction_key";

    public static final String PASSCODE_PAYLOAD_SAFE_IDENTIFIER = "com.telravio.mobile.password.safe";

    /**
     * The safe and Knox app identifiers differ only in their last segment.
     * AFW_APP_RESTRICTION_IDENTIFIER_PREFIX begins com.telravio.mobile.application, which starts
     * with com.telravio.mobile.app but with neither of these two full values, so neither matches
     * it as a prefix.
     */
    public static final String APPLICATION_PROFILE_SAFE_PAYLOAD_IDENTIFIER = "com.telravio.mobile.app.safe";
    public static final String KNOX_APPLICATION_PROFILE_IDENTIFIER = "com.telravio.mobile.app.knox";

    public static final String APN_SAFE_PROFILE_IDENTIFIER = "com.telravio.mobile.enterpriseapnsetting.safe";
    public static final String KNOX_BILLING_PROFILE_IDENTIFIER = "com.telravio.mobile.enterprisebillingsetting.knox";
    public static final String KNOX_TIMA_PROFILE_IDENTIFIER = "com.telravio.mobile.timakeystore.knox";

    public static final String BLUETOOTH_PROFILE_SAFE_IDENTIFIER = "com.telravio.mobile.bluetooth.safe";

    /**
     * Unlike most of the safe identifiers, this one ends at kiosk with no .safe segment, so a
     * check for a .safe ending would not recognise it.
     */
    public static final String DEVICE_KIOSK_SAFE_PAYLOAD_IDENTIFIER = "com.telravio.mobile.kiosk";

    public static final String ROAMING_PAYLOAD_SAFE_IDENTIFIER = "com.telravio.mobile.roaming.safe";

    /**
     * This value has the same text as WIFI_PAYLOAD_IDENTIFIER, so either constant matches the same
     * identifiers. Because it ends in a dot, it is a leading substring of
     * WIFI_RESTRICTION_SAFE_PAYLOAD_IDENTIFIER and WIFI_PAYLOAD_IDENTIFIER_SAFE, and
     * com.telravio.mobile.wifi.safe passes a startsWith test on it.
     */
    public static final String WIFI_COMMON_SAFE_PROFILE_IDENTIFIER = "com.telravio.mobile.wifi.";
    public static final String WIFI_RESTRICTION_SAFE_PAYLOAD_IDENTIFIER = "com.telravio.mobile.wifi.safe";

    /**
     * The ZSO prefix begins with the whole of AFW_CERTIFICATE_PAYLOAD_IDENTIFIER, so any
     * identifier carrying the ZSO prefix also starts with that shorter prefix. Testing the ZSO
     * prefix first is the only order in which prefix tests keep the two apart.
     * AFW_USERCERT_PAYLOAD_IDENTIFIER uses the segment usercert and overlaps with neither.
     */
    public static final String ZSO_CERT_PROFILE_IDENTIFIER_PREFIX = "com.telravio.mobile.certificate.androidforwork.devicezso.";
    public static final String AFW_CERTIFICATE_PAYLOAD_IDENTIFIER = "com.telravio.mobile.certificate.androidforwork.";
    public static final String AFW_USERCERT_PAYLOAD_IDENTIFIER = "com.telravio.mobile.usercert.androidforwork";
    public static final String WIFI_PAYLOAD_IDENTIFIER = "com.telravio.mobile.wifi.";
    /**
     * This value is WIFI_RESTRICTION_SAFE_PAYLOAD_IDENTIFIER with a dot added. So
     * com.telravio.mobile.wifi.safe.x starts with this prefix, with
     * WIFI_RESTRICTION_SAFE_PAYLOAD_IDENTIFIER and with WIFI_PAYLOAD_IDENTIFIER, and only testing
     * the most specific of the three first tells them apart.
     */
    public static final String WIFI_PAYLOAD_IDENTIFIER_SAFE = "com.telravio.mobile.wifi.safe.";
    public static final String DEVICE_INVENTORY_PAYLOAD_SAFE_IDENTIFIER = "com.telravio.mobile.deviceinventory.safe";

    /**
     * 17 is also CONTENT_TYPE_PASSCODE and PASSWORDPOLICYSET_HISTORY_LENGTH, so it stands for this
     * profile only when read as a profile type code.
     */
    public static final int SECURITY_POLICY_PROFILE = 17;
    /**
     * SECURITY_PAYLOAD_SAFE_IDENTIFIER is this value with .safe added and so begins with it.
     * CLIENT_SECURITY_IDENTIFIER, which sits under com.telravio.client, does not.
     */
    public static final String SECURITY_PAYLOAD_IDENTIFIER = "com.telravio.mobile.security";

    public static final String SECURITY_PAYLOAD_SAFE_IDENTIFIER = "com.telravio.mobile.security.safe";

    /**
     * Profile type codes. Counted together with SECURITY_POLICY_PROFILE (17),
     * KNOX_PREMIUM_VPN_PROFILE (19) and APN_SETTING_PROFILE (31) above, they use every value from
     * 1 to 37 except 23, plus 92, 2001, 2002 and the sentinel -1, and no two profile codes share a
     * value. The lines are grouped loosely by area rather than by number.
     */
    public static final int PASSWORD_POLICY_PROFILE = 1;
    public static final int ROAMING_POLICY_PROFILE_SAFE = 9;
    public static final int WIFI_POLICY_PROFILE_SAFE = 11;
    public static final int SECURITY_POLICY_PROFILE_SAFE = 10;
    public static final int APPLICATION_POLICY_PROFILE_SAFE = 12;
    public static final int PASSWORD_POLICY_PROFILE_SAFE = 8;
    public static final int DEVICE_INVENTORY_POLICY_PROFILE = 7;
    public static final int FIREWALL_POLICY_PROFILE_SAFE = 14;
    public static final int DEVICE_RESTRICTION_POLICY_PROFILE = 2;
    public static final int DEVICE_RESTRICTION_POLICY_PROFILE_SAFE = 6;
    public static final int BLUETOOTH_POLICY_PROFILE_SAFE = 15;
    public static final int VPN_POLICY_PROFILE_SAFE = 16;
    public static final int KNOX_PASSWORD_POLICY_PROFILE = 4;
    public static final int AFW_RESTRICTION_PROFILE = 32;
    public static final int DEVICE_KIOSK_RESTRICTION_POLICY_PROFILE_SAFE = 25;
    public static final int KNOX_AUDIT_LOG_PROFILE = 22;
    public static final int KNOX_BROWSER_POLICY_PROFILE = 5;
    public static final int KNOX_GOOGLE_PLAY_PROFILE = 24;
    public static final int KNOX_CERTIFICATE_TRUSTED_CA_PROFILE = 20;
    public static final int KNOX_CERTIFICATE_VALIDATION_PROFILE = 21;
    public static final int KNOX_CONTAINER_CERTIFICATE_PROFILE = 33;
    /**
     * 2001 and 2002 start a run that AFW_APPLICATION_RESTRICTIONS (2003) and
     * AFW_APPLICATION_ENABLE_SYSTEM_APP (2004) continue near the end of the class. The next free
     * value in this thousand is therefore 2005, well below the 2100 block.
     */
    public static final int AFW_EXCHANGE_PROFILE = 2002;
    public static final int AFW_CERT_POLICY = 2001;
    public static final int AFW_ALWAYS_ON_VPN = 34;
    public static final int AFW_ROAMING_PROFILE = 92;
    public static final int KNOX_TIMA_KEYSTORE_PROFILE = 26;
    public static final int KNOX_SEANDROID_POLICY_PROFILE = 18;
    public static final int FIREWALL_POLICY_PROFILE_MDM56 = 35;
    public static final int BOOKMARK_POLICY_PROFILE = 36;
    public static final int KNOX_DEVICE_RESTRICTION_PROFILE = 37;
    public static final int KNOX_RESTRICTION_POLICY_PROFILE = 13;
    public static final int KNOX_ADVANCED_RESTRICTION_PROFILE = 27;
    public static final int KNOX_MULTI_FACTOR_AUTHENTICATION_PROFILE = 28;
    public static final int KNOX_SYNC_DATA_PROFILE = 29;
    public static final int KNOX_BILLING_PROFILE = 30;

    /**
     * -1 lies below every other profile code, all of which are positive, so it cannot collide with
     * a real profile. ALL_POLICY_PROFILE is 3, the same number as CONTENT_TYPE_KNOX_ALL, which
     * belongs to the content type family.
     */
    public static final int UNKNOWN_POLICY_PROFILE = -1;
    public static final int ALL_POLICY_PROFILE = 3;

    /**
     * Non-Knox policy keys follow the pattern area_policy_key. WIFI_POLICY_KEY and
     * WIFI_PROFILE_KEY, like VPN_POLICY_KEY and VPN_PROFILE_KEY lower down, differ only in policy
     * versus profile.
     */
    public static final String PASSWORD_POLICY_KEY = "password_policy_key";
    public static final String ROAMING_POLICY_KEY = "roaming_policy_key";
    public static final String WIFI_POLICY_KEY = "wifi_policy_key";
    public static final String WIFI_PROFILE_KEY = "wifi_profile_key";
    public static final String SECURITY_POLICY_KEY = "security_policy_key";
    public static final String RESTRICTION_POLICY_KEY = "restriction_policy_key";
    public static final String KNOX_RESTRICTION_POLICY_KEY = "restriction_policy_knox_key";
    public static final String APPLICATION_POLICY_KEY = "application_policy_key";
    public static final String DEVICE_INVENTORY_POLICY_KEY = "device_inventory_policy_key";
    public static final String FIREWALL_POLICY_KEY = "firewall_policy_key";
    public static final String FIREWALL_POLICY_MDM56_KEY = "firewall_policy_mdm56_key";
    /**
     * FIREWALL_SAFE_PROFILE_MDM56_IDENTIFIER further down is this value plus .mdm56, so it also
     * passes a startsWith test on this identifier.
     */
    public static final String FIREWALL_SAFE_PROFILE_IDENTIFIER = "com.telravio.mobile.firewall.safe";
    public static final String BLUETOOTH_POLICY_KEY = "bluetooth_policy_key";
    public static final String AFW_VPN_KEY = "afw_vpn";
    public static final String AFW_RESTRICTIONS_KEY = "afw_restrictions_key";
    public static final String AFW_CERT_KEY = "afw_cert_key";
    public static final String AFW_ENABLE_KEY = "afw_enable_key";
    public static final String AFW_GOOGLE_PLAY_SETUP_KEY = "afw_google_play_setup_key";
    public static final String KNOX_BROWSER_POLICY_KEY = "browser_policy_knox_key";
    public static final String KNOX_BROWSER_PROFILE_IDENTIFIER = "com.telravio.mobile.browser.knox";
    public static final String KNOX_CERTIFICATE_KEY = "certificate_knox_key";
    /**
     * The certificate identifiers do not nest. The container prefix uses the segment
     * containercertificate, and the validation identifier puts validation between certificate and
     * knox, so neither starts with KNOX_TRUSTED_CERTIFICATE_PROFILE_IDENTIFIER, and the trusted
     * identifier starts with neither of them.
     */
    public static final String KNOX_CERTIFICATE_PROFILE_IDENTIFIER_PREFIX = "com.telravio.mobile.containercertificate.knox.";
    public static final String KNOX_CERTIFICATE_VALIDATION_PROFILE_IDENTIFIER = "com.telravio.mobile.certificate.validation.knox";
    public static final String KNOX_TRUSTED_CERTIFICATE_PROFILE_IDENTIFIER = "com.telravio.mobile.certificate.knox";
    public static final String KNOX_CONTAINER_CERTIFICATE_KEY = "container_certificate_key";
    public static final String EMAIL_ACCOUNT_POLICY_SAFE_KEY = "email_account_policy_safe_key";
    /**
     * Both email prefixes share com.telravio.mobile.email.imap. and close with a dot, so each
     * matches only its own variant. KNOX_EMAIL_PROFILE_IDENTIFIER further down,
     * com.telravio.mobile.email.knox, has no imap segment and starts with neither prefix.
     */
    public static final String EMAIL_SAFE_PAYLOAD_IDENTIFIER_PREFIX = "com.telravio.mobile.email.imap.safe.";
    public static final String KNOX_EMIAL_PROFILE_PREFIX = "com.telravio.mobile.email.imap.knox.";
    public static final String BOOKMARKS_SETTING_SAFE_KEY = "bookmarks_setting_safe_key";
    /**
     * A setting code placed among the keys. 1300 is the only constant in the 1300s, lying between
     * the kiosk block 1202–1206 and the firewall block 1400–1404.
     */
    public static final int BOOKMARK_POLICY_BOOKMARK_TO_ADD = 1300;
    public static final String BOOKMARKS_SAFE_PROFILE_IDENTIFIER = "com.telravio.mobile.bookmarks.safe";
    /**
     * Client identifiers sit under com.telravio.client rather than com.telravio.mobile, so a
     * prefix test on any mobile identifier never matches them.
     */
    public static final String CLIENT_RESTRICTION_IDENTIFIER = "com.telravio.client.restrictions";
    public static final String CLIENT_SECURITY_IDENTIFIER = "com.telravio.client.security";
    /**
     * A three-valued container creation mode. NONE is 0, which is also the default of an
     * unassigned int, so a mode that was never set reads as NONE.
     */
    public static final int CONTAINER_CREATE_NONE = 0;
    public static final int CONTAINER_CREATE_BY_GP = 1;
    public static final int CONTAINER_CREATE_BY_CMD = 2;
    public static final String NO_DEFINED_POLICY_KEY = "no_defined_policy_key";
    public static final String NO_DEFINED_KNOX_POLICY_KEY = "no_defined_knox_policy_key";
    public static final String KIOSK_POLICY_SAFE_KEY = "kiosk_policy_safe_key";
    /**
     * Because it ends in a dot, this prefix is a leading substring of the Knox prefix
     * com.telravio.profile.vpn.knox. and of KNOX_VPN_SETTINGS_PREMIUM_IDENTIFIER, but not of the
     * prefix built on vpn2. A startsWith test on it therefore also accepts those Knox VPN
     * identifiers unless they are ruled out first.
     */
    public static final String SAFE_VPN_PAYLOAD_IDENTIFIER_PREFIX = "com.telravio.profile.vpn.";
    public static final String VPN_POLICY_KEY = "vpn_policy_key";
    public static final String VPN_PROFILE_KEY = "vpn_profile_key";
    public static final String KNOX_SEANDROID_POLICY_KEY = "seandroid_policy_knox_key";
    public static final String KNOX_ATTESTATION_POLICY_KEY = "attestation_policy_knox_key";

    public static final String KNOX_AUDIT_LOG_KEY = "auditlog_policy_knox_key";
    public static final String KNOX_AUDIT_LOG_PROFILE_IDENTIFIER = "com.telravio.mobile.auditlog.knox";
    public static final String KNOX_EMAIL_POLICY_KEY = "email_policy_knox_key";
    public static final String KNOX_EMAIL_PROFILE_IDENTIFIER = "com.telravio.mobile.email.knox";
    public static final String KNOX_EMAIL_PERMISSION_POLICY_KEY = "email_permission_policy_knox_key";
    public static final String KNOX_VPN_POLICY_KEY = "vpn_policy_knox_key";
    /**
     * The premium identifier below is this prefix followed by general, so it also passes a
     * startsWith test on this prefix. The other Knox VPN prefix uses vpn2 and overlaps with
     * neither.
     */
    public static final String KNOX_VPN_SETTINGS_MOCANA_PROFILE_IDENTIFIER_PREFIX = "com.telravio.profile.vpn.knox.";
    public static final String KNOX_VPN_SETTINGS_CISCO_PROFILE_IDENTIFIER_PREFIX = "com.telravio.profile.vpn2.knox.";
    public static final String KNOX_VPN_SETTINGS_PREMIUM_IDENTIFIER = "com.telravio.profile.vpn.knox.general";
    /**
     * This per-app identifier sits under com.telravio.mobile, so it neither matches nor is matched
     * by any of the com.telravio.profile VPN identifiers in a prefix test.
     */
    public static final String KNOX_CISCO_PERAPPVPN2_PROFILE_IDENTIFIER = "com.telravio.mobile.perappvpn2";
    public static final String KNOX_SYSTEM_VPN_POLICY_KEY = "system_vpn_policy_knox_key";
    public static final String KNOX_FIREWALL_POLICY_KEY = "firewall_policy_knox_key";
    public static final String KNOX_FIREWALL_PROFILE_IDENTIFIER = "com.telravio.mobile.firewall.knox";
    public static final String KNOX_CONTAINER_ACCOUNT_PROFILE_IDENTIFIER = "com.telravio.mobile.deviceaccount.knox";
    public static final String KNOX_DEVICE_ACCOUNT_POLICY_KEY = "device_account_policy_key";
    /**
     * Unlike the keys around it, this value does not end in _key.
     */
    public static final String KNOX_CONTAINER_SYNC_DATA_TYPE = "container_sync_data_type";

    public static final String KNOX_ATTRESTATION_PROFILE_IDENTIFIER = "com.telravio.mobile.attestation.knox";
    public static final String KNOX_APPLICATION_POLICY_KEY = "application_policy_knox_key";
    public static final String KNOX_GOOGLE_PLAY_KEY = "google_play_policy_key";
    public static final String KNOX_GOOGLE_APPS_PROFILE_IDENTIFIER = "com.telravio.mobile.playstore.knox";
    public static final String KNOX_MODE_ACTIVATE_KEY = "activate_knox_mode_key";
    public static final String KNOX_TIMA_KEYSTORE_KEY = "tima_keystore_key";
    public static final String KNOX_ADVANCED_RESTRICTIONS_KEY = "advanced_restriction_policy_key";
    public static final String KNOX_MULTI_FACTOR_AUTHENTICATION_KEY = "multi_factor_authentication_policy_knox_key";
    public static final String KNOX_MULTI_FACTOR_AUTHENTICATION_IDENTIFIER = "com.telravio.mobile.multifactorauthentication.knox";
    public static final String KNOX_BILLING_KEY = "billing_policy_knox_key";

    /**
     * The two POLICY_PROFILE keys differ only in common versus knox. The three POLICIES_SETUP keys
     * share the stem policies_setup_, but none of them is a leading substring of another.
     */
    public static final String POLICIES_SETUP_KEY = "policies_setup_key";
    public static final String POLICIES_SETUP_ENABLE_AFW_KEY = "policies_setup_enable_afw_key";
    public static final String POLICIES_SETUP_CONTAINER_CREATION_KEY = "policies_setup_container_creation_key";
    public static final String POLICY_PROFILE_COMMON_KEY = "policy_profile_common_key";
    public static final String POLICY_PROFILE_KNOX_KEY = "policy_profile_knox_key";

    public static final String AFW_EXCHANGE_KEY = "afw_exchange_key";
    /**
     * These identifiers carry an androidforwork segment. AFW_RESTRICTION_PAYLOAD_IDENTIFIER begins
     * with RESTRICTION_PAYLOAD_IDENTIFIER, and AFW_ROAMING_PAYLOAD_IDENTIFIER begins with
     * com.telravio.mobile.roaming, the stem of ROAMING_PAYLOAD_SAFE_IDENTIFIER. No other constant
     * starts with AFW_CREATION_SYSTEM_APPS_PROFILE_IDENTIFIER.
     */
    public static final String AFW_VPN_PROFILE_IDENTIFIER = "com.telravio.mobile.vpn.androidforwork";
    public static final String AFW_RESTRICTION_PAYLOAD_IDENTIFIER = "com.telravio.mobile.restrictions.androidforwork";
    public static final String AFW_APP_RESTRICTIONS_KEY = "afw_app_restrictions_key";
    public static final String AFW_CREATION_SYSTEM_APPS_PROFILE_IDENTIFIER = "com.telravio.mobile.androidforwork";
    public static final String AFW_APP_ENABLE_SYSTEM_APP = "afw_app_enable_system_app_key";
    public static final String AFW_ROAMING_KEY = "afw_roaming_key";
    public static final String AFW_ROAMING_PAYLOAD_IDENTIFIER = "com.telravio.mobile.roaming.androidforwork";
    public static final String AFW_APP_RESTRICTION_IDENTIFIER_PREFIX = "com.telravio.mobile.application.restrictions.androidforwork.";
    public static final String APN_SETTING_SAFE_KEY = "apn_setting_safe_key";

    /**
     * 825 is the one value between 800 and 826 that the APPLICATIONPOLICYSET codes leave out, so
     * the 800–826 range is fully used once this constant is counted.
     */
    public static final int PREMIUM_VPN_MODE_OF_OPERATION = 825;

    public static final String FIREWALL_SAFE_PROFILE_MDM56_IDENTIFIER = "com.telravio.mobile.firewall.safe.mdm56";

    /**
     * The password set codes take 11 through 20 once each, plus 110, 111 and 112. Those last three
     * equal CONTENT_TYPE_KNOX_FIREWALL, CONTENT_TYPE_KNOX_DEVICE_ACCOUNT and
     * CONTENT_TYPE_KNOX_SEANDROID, and 11 to 20 overlap the generic content types, so these ints
     * identify a password setting only when read as setting codes. With the security codes
     * 105–109, the run 105–112 is fully used.
     */
    public static final int PASSWORDPOLICYSET_IDENTIFIER =110;
    public static final int PASSWORDPOLICYSET_VERSION=111;
    public static final int PASSWORDPOLICYSET_REMOVAL_DISALLOWED =112;
    public static final int PASSWORDPOLICYSET_MAXIMUM_FAILED_PASSWORDS_FOR_WIPE =12;
    public static final int PASSWORDPOLICYSET_MAXIMUM_TIME_TO_LOCK =13;
    public static final int PASSWORDPOLICYSET_MINIMUM_LENGTH =11;
    public static final int PASSWORDPOLICYSET_MINIMUM_SYMBOL =15;
    public static final int PASSWORDPOLICYSET_QUALITY_ALPHANUMERIC =14;
    public static final int PASSWORDPOLICYSET_HISTORY_LENGTH =17;
    public static final int PASSWORDPOLICYSET_DISPLAY_NAME =19;
    public static final int PASSWORDPOLICYSET_ALLOW_SIMPLE =18;
    public static final int PASSWORDPOLICYSET_FORCE_PIN =20;
    public static final int PASSWORDPOLICY_PASSWORD_EXPIRATION_TIMEOUT =16;

    /**
     * The Knox password codes run from 5001 to 5016, each value used once. PIN_HISTORY (5009) is
     * listed before MIN_CHANGE_LENGTH (5008), so the lines are not in numeric order, but the block
     * has no gap and the next free value is 5017.
     */
    public static final int KNOX_PASSWORDPOLICYSET_VISIBLE = 5001;
    public static final int KNOX_PASSWORDPOLICYSET_MAX_CHAR_OCCUR = 5002;
    public static final int KNOX_PASSWORDPOLICYSET_MAX_CHAR_SEQUENCE = 5003;
    public static final int KNOX_PASSWORDPOLICYSET_MAX_FAILED_ATTEMPTS = 5004;
    public static final int KNOX_PASSWORDPOLICYSET_MAX_NUM_SEQUENCE = 5005;
    public static final int KNOX_PASSWORDPOLICYSET_MAX_PIN_AGE_IN_DAYS = 5006;
    public static final int KNOX_PASSWORDPOLICYSET_MIN_COMPLEX_CHARS = 5007;
    public static final int KNOX_PASSWORDPOLICYSET_PIN_HISTORY = 5009;
    public static final int KNOX_PASSWORDPOLICYSET_MIN_CHANGE_LENGTH = 5008;
    public static final int KNOX_PASSWORDPOLICYSET_MAX_INACTIVITY = 5010;
    public static final int KNOX_PASSWORDPOLICYSET_FORBIDDEN = 5011;
    public static final int KNOX_PASSWORDPOLICYSET_PIN_QUALITY = 5012;
    public static final int KNOX_PASSWORDPOLICYSET_MIN_LENGTH = 5013;
    public static final int KNOX_PASSWORDPOLICYSET_MIN_LOWERCASE = 5014;
    public static final int KNOX_PASSWORDPOLICYSET_MIN_UPPERCASE = 5015;
    public static final int KNOX_PASSWORDPOLICYSET_FINGERPRINT = 5016;

    /**
     * 5401 to 5403 form the Knox certificate block. The container certificate code sits apart at
     * 9101, just above APN_SETTING (9001).
     */
    public static final int KNOX_CERTIFICATE_TRUSTED_CA_CERTS = 5401;
    public static final int KNOX_CERTIFICATE_VALIDATION_AT_INSTALL = 5402;
    public static final int KNOX_CERTIFICATE_REVOCATION_CHECK = 5403;

    public static final int KNOX_CONTAINER_CERTIFICATE_TRUSTED_CA_CERTS = 9101;

    /**
     * Each of these four values is the first of its own hundred (5501, 5701, 5801 and 6001). No
     * constant in the class uses anything from 5600 to 5699.
     */
    public static final int PROFILE_KNOX_AUDITLOG_ENABLED = 5501;
    public static final int PROFILE_KNOX_GOOGLE_PLAY_ENABLED=5701;
    public static final int PROFILE_KNOX_TIMA_KEYSTORE_ENABLED=5801;
    public static final int KNOX_MULTI_FACTOR_AUTHENTICATION_ENABLED = 6001;

    /**
     * The firewall settings use two blocks, 900–908 here and 1400–1404 below, and the second block
     * has no proxy or URL filter entries. No other constant uses a value in either range.
     */
    public static final int FIREWALLPOLICYSET_IP_TABLES_ALLOW_RULES = 900;
    public static final int FIREWALLPOLICYSET_IP_TABLES_DENY_RULES = 901;
    public static final int FIREWALLPOLICYSET_IP_TABLES_REROUTE_RULES = 902;
    public static final int FIREWALLPOLICYSET_IP_TABLES_PROXY_RULES = 903;
    public static final int FIREWALLPOLICYSET_URL_FILTER_ENABLED = 904;
    public static final int FIREWALLPOLICYSET_URL_FILTER_LIST = 905;
    public static final int FIREWALLPOLICYSET_URL_FILTER_REPORT_ENABLED = 906;
    public static final int FIREWALLPOLICYSET_NETWORK_FOR_MARKET = 907;
    public static final int FIREWALLPOLICYSET_IP_TABLES_REDIRECT_EXCEPTION_RULES = 908;

    public static final int FIREWALL_POLICY_DOMAIN_FILTER_RULES = 1400;
    public static final int FIREWALL_POLICY_IP_ALLOW_RULES = 1401;
    public static final int FIREWALL_POLICY_IP_DENY_RULES = 1402;
    public static final int FIREWALL_POLICY_IP_REDIRECT_RULES = 1403;
    public static final int FIREWALL_POLICY_IP_REDIRECT_EXCEPTION_RULES = 1404;

    /**
     * 40 and 41 fill the gap between the restriction block 21–39 and its continuation at 42, so
     * the restriction codes cover 21 to 70 without a hole.
     */
    public static final int RESTRICTIONPOLICYSET_NFC_ENABLE = 41;
    public static final int RESTRICTIONPOLICYSET_CLIPOARD_ENABLE = 40;

    /**
     * The application codes run from 800 to 826, each used once. 825 is taken by
     * PREMIUM_VPN_MODE_OF_OPERATION rather than by an application code.
     */
    public static final int APPLICATIONPOLICYSET_INSTALLATION_MODE = 800;
    public static final int APPLICATIONPOLICYSET_UNINSTALLATION_MODE = 801;
    public static final int APPLICATIONPOLICYSET_APP_BLACKLIST = 802;
    public static final int APPLICATIONPOLICYSET_APP_WHITELIST = 803;
    public static final int APPLICATIONPOLICYSET_APP_SIGNATURE_BLACKLIST = 804;
    public static final int APPLICATIONPOLICYSET_APP_SIGNATURE_WHITELIST = 805;
    public static final int APPLICATIONPOLICYSET_FORCE_STOP_BLACKLIST = 806;
    public static final int APPLICATIONPOLICYSET_FORCE_STOP_WHITELIST = 807;
    public static final int APPLICATIONPOLICYSET_NOTIFICATION_BLACKLIST=808;
    public static final int APPLICATIONPOLICYSET_NOTIFICATION_WHITELIST=809;
    public static final int APPLICATIONPOLICYSET_APPLICATION_UNINSTALLATION_ENABLED=810;
    public static final int APPLICATIONPOLICYSET_APPLICATION_UNINSTALLATION_DISABLED=811;
    public static final int APPLICATIONPOLICYSET_ENABLE_APPLICATION = 812;
    public static final int APPLICATIONPOLICYSET_DISABLE_APPLICATION = 813;
    public static final int APPLICATIONPOLICYSET_WIDGET_BLACKLIST = 814;
    public static final int APPLICATIONPOLICYSET_WIDGET_WHITELIST = 815;
    public static final int APPLICATIONPOLICYSET_ADD_HOME_SHORTCUT = 816;
    public static final int APPLICATIONPOLICYSET_DELETE_HOME_SHORTCUT = 817;
    public static final int APPLICATIONPOLICYSET_PERMISSION_BLACKLIST = 818;
    public static final int APPLICATIONPOLICYSET_PERMISSION_WHITELIST = 819;
    public static final int APPLICATIONPOLICYSET_APPLICATION_STATE_LIST_ENABLE = 820;
    public static final int APPLICATIONPOLICYSET_APPLICATION_STATE_LIST_DISABLE = 821;
    public static final int APPLICATIONPOLICYSET_APPLICATION_NOTIFICATION_MODE = 822;
    public static final int APPLICATIONPOLICYSET_SET_AS_MANAGED_APP = 823;
    public static final int APPLICATIONPOLICYSET_APP_PERMISSION_BLACKLIST = 824;
    public static final int APPLICATIONPOLICYSET_BATTERY_OPTIMIZATION_WHITELIST = 826;

    /**
     * The Bluetooth codes run from 1000 to 1013 in listing order, so the next free value is 1014,
     * well below the VPN code 1100.
     */
    public static final int BLUETOOTHPOLICYSET_ALLOW_OUTGOING_CALLS =1000;
    public static final int BLUETOOTHPOLICYSET_DESKTOP_CONNECTIVITY_STATE =1001;
    public static final int BLUETOOTHPOLICYSET_RESERVE =1002;
    public static final int BLUETOOTHPOLICYSET_DISCOVERABLE_STATE =1003;
    public static final int BLUETOOTHPOLICYSET_ALLOW_BLUETOOTH_DATA_TRANSFER =1004;
    public static final int BLUETOOTHPOLICYSET_PAIRING_STATE =1005;
    public static final int BLUETOOTHPOLICYSET_LIMITED_DISCOVERABLE_STATE =1006;
    public static final int BLUETOOTHPOLICYSET_BLUETOOTH_UUIDS_TO_WHITELIST = 1007;
    public static final int BLUETOOTHPOLICYSET_BLUETOOTH_UUIDS_TO_BLACKLIST = 1008;
    public static final int BLUETOOTHPOLICYSET_BLUETOOTH_DEVICES_TO_WHITELIST = 1009;
    public static final int BLUETOOTHPOLICYSET_BLUETOOTH_DEVICES_TO_BLACKLIST = 1010;
    public static final int BLUETOOTHPOLICYSET_BLUETOOTH_LOG_ENABLED = 1011;
    public static final int BLUETOOTHPOLICYSET_BLUETOOTH_PROFILE_ENABLED = 1012;
    public static final int BLUETOOTHPOLICYSET_BLUETOOTH_PROFILE_DISABLED = 1013;

    /**
     * The first lines count down from 25 to 22 before the list jumps about, but 21 to 39 are each
     * used exactly once, followed by 42 to 70 in order. Identifier, version, display name and
     * removal-disallowed fields recur here, in the password block and in the safe restriction
     * block below, each family with its own numbers.
     */
    public static final int RESTRICTIONPOLICYSET_REMOVAL_DISALLOWED =25;
    public static final int RESTRICTIONPOLICYSET_VERSION=24;
    public static final int RESTRICTIONPOLICYSET_IDENTIFIER =23;
    public static final int RESTRICTIONPOLICYSET_DISPLAY_NAME =22;
    public static final int RESTRICTIONPOLICYSET_ALLOW_CAMERA=21;
    public static final int RESTRICTIONPOLICYSET_ALLOW_BLUETOOTH =26;
    public static final int RESTRICTIONPOLICYSET_ALLOW_VOICE_DIALER =29;
    public static final int RESTRICTIONPOLICYSET_ALLOW_GOOGLE_CRASH_REPORT =27;
    public static final int RESTRICTIONPOLICYSET_ALLOW_ANDROID_MARKET =28;
    public static final int RESTRICTIONPOLICYSET_ALLOW_YOUTUBE =30;
    public static final int RESTRICTIONPOLICYSET_ALLOW_APPS_INSTALL =31;
    public static final int RESTRICTIONPOLICYSET_ALLOW_OTA_UPGRADE =32;
    public static final int RESTRICTIONPOLICYSET_ALLOW_SDCARD_WRITE =33;
    public static final int RESTRICTIONPOLICYSET_ALLOW_WIFI =36;
    public static final int RESTRICTIONPOLICYSET_ALLOW_NOMARKET_APPS =37;
    public static final int RESTRICTIONPOLICYSET_ALLOW_VPN =35;
    public static final int RESTRICTIONPOLICYSET_ALLOW_SETTING_CHANGES =34;
    public static final int RESTRICTIONPOLICYSET_ALLOW_BACKUP =38;
    public static final int RESTRICTIONPOLICYSET_ALLOW_CAMERA_STATE =39;
    public static final int RESTRICTIONPOLICYSET_ALLOW_SCREEN_CAPTURE =42;
    public static final int RESTRICTIONPOLICYSET_SET_SDCARD_STATE =43;
    public static final int RESTRICTIONPOLICYSET_SET_TETHERING =44;
    public static final int RESTRICTIONPOLICYSET_SET_USB_DEBUG =45;
    public static final int RESTRICTIONPOLICYSET_SET_USB_MASS_STORAGE =46;
    public static final int RESTRICTIONPOLICYSET_SET_USB_MEDIA_PLYER =47;
    public static final int RESTRICTIONPOLICYSET_MICROPHONE_STATE =48;
    public static final int RESTRICTIONPOLICYSET_USB_TETHERING =49;
    public static final int RESTRICTIONPOLICYSET_WIFI_TETHERING =50;
    public static final int RESTRICTIONPOLICYSET_ALLOW_CELLULAR_DATA =51;
    public static final int RESTRICTIONPOLICYSET_ALLOW_HOME_KEY =52;
    public static final int RESTRICTIONPOLICYSET_ALLOW_FACTORY_RESET =53;
    public static final int RESTRICTIONPOLICYSET_ALLOW_BLUETOOTH_TETHERING =54;
    public static final int RESTRICTIONPOLICYSET_ALLOW_MOCK_LOCATION =55;
    public static final int RESTRICTIONPOLICYSET_ALLOW_POWEROFF =56;
    public static final int RESTRICTIONPOLICYSET_ALLOW_WALLPAPER_CHANGE =57;
    public static final int RESTRICTIONPOLICYSET_ALLOW_STATUSBAR_EXPANSION =58;
    public static final int RESTRICTIONPOLICYSET_BACKGROUND_DATA =59;
    public static final int RESTRICTIONPOLICYSET_AUDIO_RECORD =60;
    public static final int RESTRICTIONPOLICYSET_VIDEO_RECORD =61;
    public static final int RESTRICTIONPOLICYSET_KILL_ACTIVITY_ON_LEAVE =62;
    public static final int RESTRICTIONPOLICYSET_BACKGROUND_PROCESS =63;
    public static final int RESTRICTIONPOLICYSET_SBEAM =64;
    public static final int RESTRICTIONPOLICYSET_ANDROID_BEAM =65;
    public static final int RESTRICTIONPOLICYSET_SVOICE =66;
    public static final int RESTRICTIONPOLICYSET_USB_HOST_STORAGE =67;
    public static final int RESTRICTIONPOLICYSET_CLIPBOARD_SHARE =68;
    public static final int RESTRICTIONPOLICYSET_STOP_SYSTEM_APP =69;
    public static final int RESTRICTIONPOLICYSET_USER_MOBILE_DATA_LIMIT =70;

    /**
     * The inventory codes run from 700 to 706, with RESET_DATA_CALL_LOGGING_SAFE taking the first
     * slot.
     */
    public static final int INVENTORYPOLICYSET_RESET_DATA_CALL_LOGGING_SAFE=700;
    public static final int INVENTORYPOLICYSET_DATA_USAGE_TIMER =701;
    public static final int INVENTORYPOLICYSET_CALLING_CAPTURE_ENABLED =702;
    public static final int INVENTORYPOLICYSET_DATA_CALL_STATISTICS_ENABLED =703;
    public static final int INVENTORYPOLICYSET_DATA_CALL_LOGGING_ENABLED =704;
    public static final int INVENTORYPOLICYSET_SMS_CAPTURE_ENABLED =705;
    public static final int INVENTORYPOLICYSET_WIFI_STATISTIC_ENABLED =706;

    /**
     * The Knox browser codes run from 5101 to 5106. The next free value is 5107, and 5201 starts
     * the Knox restriction block.
     */
    public static final int KNOX_BROWSERPOLICYSET_JAVASCRIPT=5101;
    public static final int KNOX_BROWSERPOLICYSET_AUTOFILL=5102;
    public static final int KNOX_BROWSERPOLICYSET_FORCE_FRAUD_WARNING=5103;
    public static final int KNOX_BROWSERPOLICYSET_POPUPS=5104;
    public static final int KNOX_BROWSERPOLICYSET_COOKIES=5105;
    public static final int KNOX_BROWSERPOLICYSET_SMARTCARD=5106;

    /**
     * The roaming codes start at 601, not 600, and no constant in the class holds 600.
     */
    public static final int ROAMINGPOLICYSAFE_ROAMING_DATA_ENABLED =601;
    public static final int ROAMINGPOLICYSAFE_ROAMING_PUSH_ENABLED =602;
    public static final int ROAMINGPOLICYSAFE_ROAMING_SYNC_ENABLED =603;
    public static final int ROAMINGPOLICYSAFE_ROAMING_VOICE_CALLS_ENABLED =604;

    /**
     * The Wi-Fi codes use 208 to 227, each once, but the lines are out of order: 224 and 225 come
     * first, and 226 follows 227. The next free value is 228.
     */
    public static final int WIFIPOLICYSAFE_ALLOW_OPEN_WIFI_AP =224;
    public static final int WIFIPOLICYSAFE_ALLOW_AUTOMATIC_CONNECTION_TO_WIFI =225;
    public static final int WIFIPOLICYSAFE_BLOCKED_NETWORK = 208;
    public static final int WIFIPOLICYSAFE_PROMPT_CREDENTIALS_ENABLED = 212;
    public static final int WIFIPOLICYSAFE_DEFAULT_GATEWAY = 210;
    public static final int WIFIPOLICYSAFE_DHCP_ENABLED = 211;
    public static final int WIFIPOLICYSAFE_DEFAULT_IP = 213;
    public static final int WIFIPOLICYSAFE_MINIMUMR_EQUIRED_SECURITY = 214;
    public static final int WIFIPOLICYSAFE_TLS_CERTIFICATE_SECURITY_LEVEL = 215;
    public static final int WIFIPOLICYSAFE_ALLOW_USER_POLICY_CHANGES = 209;
    public static final int WIFIPOLICYSAFE_PASSWORD_HIDDEN = 216;
    public static final int WIFIPOLICYSAFE_DEFAULT_PRIMARY_DNS = 217;
    public static final int WIFIPOLICYSAFE_DEFAULT_SECONDARY_DNS = 218;
    public static final int WIFIPOLICYSAFE_DEFAULT_SUBNET_MASK = 219;
    public static final int WIFIPOLICYSAFE_ALLOW_WIFI_AP_SETTING_USER_MODIFICATION = 220;
    public static final int WIFIPOLICYSAFE_WIFI_SSIDS_TO_WHITE_LIST = 221;
    public static final int WIFIPOLICYSAFE_WIFI_SSIDS_TO_BLACK_LIST = 222;
    public static final int WIFIPOLICYSAFE_ALLOW_WIFI_STATE_CHANGE = 223;
    public static final int WIFIPOLICYSAFE_ALLOW_USER_PROFILES = 227;
    public static final int WIFIPOLICYSAFE_SET_WIFI_AP_SETTING = 226;
    
    /**
     * The safe passcode codes run from 300 to 311 in order, with no gaps.
     */
    public static final int PASSCODEPOLICYSAFE_SCREEN_LOCK_PATTERN_VISIBILITY_ENABLED = 300;
    public static final int PASSCODEPOLICYSAFE_EXCLUDE_EXTERNAL_STORAGE_FOR_FAILED_PASSWORDS_WIPE = 301;
    public static final int PASSCODEPOLICYSAFE_MAXIMUM_CHARACTER_SEQUENCE_LENGTH = 302;
    public static final int PASSCODEPOLICYSAFE_MAXIMUM_FAILED_PASSWORDS_FOR_DEVICE_DISABLE = 303;
    public static final int PASSCODEPOLICYSAFE_MAXIMUM_NUMERIC_SEQUENCE_LENGTH = 304;
    public static final int PASSCODEPOLICYSAFE_MAXIMUM_CHARACTER_OCCURRENCES = 305;
    public static final int PASSCODEPOLICYSAFE_MINIMUM_CHARACTER_CHANGE_LENGTH = 306;
    public static final int PASSCODEPOLICYSAFE_PASSWORD_CHANGE_TIMEOUT = 307;
    public static final int PASSCODEPOLICYSAFE_PASSWORD_PATTERN = 308;
    public static final int PASSCODEPOLICYSAFE_PASSWORD_VISIBILITY_ENABLED = 309;
    public static final int PASSCODEPOLICYSAFE_FORBIDDEN_STRINGS = 310;
    public static final int PASSCODEPOLICYSAFE_FINGERPRINT = 311;

    /**
     * The security codes 105–109 run straight into the password set codes 110–112.
     * SIM_REMOVAL_AUDIT stands apart at 410, the only constant in the 400s.
     */
    public static final int SECURITYPOLICY_INTERNAL_STORAGE_ENCRYPTION = 105;
    public static final int SECURITYPOLICY_EXTERNAL_STORAGE_ENCRYPTION = 106;
    public static final int SECURITYPOLICY_REBOOT_BANNER_ENABLED = 107;
    public static final int SECURITYPOLICY_ALLOW_DEBUG_LOGGING = 108;
    public static final int SECURITYPOLICY_SIM_CARD_LOCK = 109;
    public static final int SECURITYPOLICY_SIM_REMOVAL_AUDIT = 410;

    /**
     * This single VPN code is the only constant in the 1100s.
     */
    public static final int VPNPOLICY_ALLOW_ONLY_ONE_SECURE_CONNECTIONS = 1100;
    
    /**
     * The Knox restriction codes 5201–5214 are split across two places: eight here, and six more
     * further down (5203, 5205, 5206, 5212, 5213 and 5214). Together they use each value once.
     */
    public static final int KNOX_RESTRICTIONPOLICYSET_ALLOW_DATA_SYNC = 5207;
    public static final int KNOX_RESTRICTIONPOLICYSET_DISALLOW_DATA_SYNC = 5208;
    public static final int KNOX_RESTRICTIONPOLICYSET_ENABLE_BLUETOOTH = 5209;
    public static final int KNOX_RESTRICTIONPOLICYSET_ENABLE_NFC = 5210;
    public static final int KNOX_RESTRICTIONPOLICYSET_ALLOW_SDCARD_WHITELIST = 5211;
    public static final int KNOX_RESTRICTIONPOLICYSET_SET_SCREEN_CAPTURE = 5204;
    public static final int KNOX_RESTRICTIONPOLICYSET_ALLOW_CAMERA = 5202;
    public static final int KNOX_RESTRICTIONPOLICYSET_ALLOW_SHARELIST = 5201;

    /**
     * The Knox SE Android codes run from 5301 to 5308 in order.
     */
    public static final int KNOX_SEANDROID_AMS_POLICY_ENFORCED=5301;
    public static final int KNOX_SEANDROID_SELINUX_POLICY_ENFORCED=5302;
    public static final int KNOX_SEANDROID_AMS_LOG_LEVEL=5303;
    public static final int KNOX_SEANDROID_SEAPP_CONTEXT=5304;
    public static final int KNOX_SEANDROID_FILE_CONTEXT=5305;
    public static final int KNOX_SEANDROID_PROPERTY_CONTEXT=5306;
    public static final int KNOX_SEANDROID_SE_LINUX_CONTEXT=5307;
    public static final int KNOX_SEANDROID_REVOKE_SE_LINUX=5308;

    /**
     * The safe restriction block runs from 80 to 91, above the general restriction block that ends
     * at 70. No constant in the class uses 71 to 79.
     */
    public static final int RESTRICTIONPOLICYSET_DISPLAY_NAME_SAFE=80;
    public static final int RESTRICTIONPOLICYSET_IDENTIFIER_SAFE=81;
    public static final int RESTRICTIONPOLICYSET_VERSION_SAFE=82;
    public static final int RESTRICTIONPOLICYSET_REMOVAL_DISALLOWED_SAFE=83;
    public static final int RESTRICTIONPOLICYSET_SAFE_MODE =84;
    public static final int RESTRICTIONPOLICYSET_FIRMWARE_RECOVERY =85;
    public static final int RESTRICTIONPOLICYSET_ALLOW_DEVICE_UNENROLL =86;
    public static final int RESTRICTIONPOLICYSET_ALLOW_MULTIUSERS =87;
    public static final int RESTRICTIONPOLICYSET_FORCE_GPS_ON =88;
    public static final int RESTRICTIONPOLICYSET_PERMIT_INCOMING_CALLS =89;
    public static final int RESTRICTIONPOLICYSET_ALLOW_DATE_TIME_CHANGE =90;
    public static final int RESTRICTIONPOLICYSET_REPORT_INSTALLED_APPS =91;

    /**
     * The kiosk codes run from 1202 to 1206, and no constant holds 1201.
     */
    public static final int RESTRICTIONPOLICYSET_KIOSK_MULTIWINDOW=1202;
    public static final int RESTRICTIONPOLICYSET_KIOSK_TASK_MANAGER=1203;
    public static final int RESTRICTIONPOLICYSET_KIOSK_NAVBAR=1204;
    public static final int RESTRICTIONPOLICYSET_KIOSK_STATUSBAR=1205;
    public static final int RESTRICTIONPOLICYSET_KIOSK_SYSTEMBAR=1206;

    /**
     * 10001 is the largest int in the class. It shares its name suffix with
     * KNOX_RESTRICTIONPOLICYSET_ALLOW_OTHER_ADMIN_APP_INSTALLATION (5214) just above, but not its
     * value. The advanced restriction codes start their own hundred at 5901.
     */
    public static final int KNOX_RESTRICTIONPOLICYSET_USE_SECUREKEYPAD=5203;
    public static final int KNOX_RESTRICTIONPOLICYSET_ALLOW_MOVE_FILES_TO_CONTAINER=5205;
    public static final int KNOX_RESTRICTIONPOLICYSET_ALLOW_MOVE_FILES_TO_OWNER=5206;
    public static final int KNOX_RESTRICTIONPOLICYSET_ALLOW_OTHER_ADMIN_APP_INSTALLATION=5214;
    public static final int KNOX_DEVICE_RESTRICTION_ALLOW_OTHER_ADMIN_APP_INSTALLATION=10001;
    public static final int KNOX_ADVANCEDRESTRICTION_ODE_TRUSTED_BOOT_VERIFICATION = 5901;
    public static final int KNOX_ADVANCEDRESTRICTION_CC_MODE = 5902;
    public static final int KNOX_RESTRICTIONPOLICYSET_ALLOW_CONTACTS_SHARING = 5213;
    public static final int KNOX_RESTRICTIONPOLICYSET_ENABLE_USB_ACCESS = 5212;

    /**
     * These two values start the 7000s, and no other constant falls in that range.
     * KNOX_SYNC_DATA_PROFILE, in the profile family, is 29.
     */
    public static final int KNOX_SYNC_DATA_ALLOW_DATA_SYNC = 7001;
    public static final int KNOX_SYNC_DATA_DISALLOW_DATA_SYNC = 7002;

    public static final int AFW_APPLICATION_RESTRICTIONS = 2003;
    public static final int AFW_APPLICATION_ENABLE_SYSTEM_APP = 2004;

    /**
     * These codes run from 2100 to 2107, with FACTORY_RESET (2103) listed before 2101.
     * AFW_ROAMING_CELLULAR_DATA shares the block at 2107, so the next free value is 2108.
     */
    public static final int AFW_RESTRICTION = 2100;
    public static final int AFW_FACTORY_RESET = 2103;
    public static final int AFW_RESTRICTION_COPY_PASTE = 2101;
    public static final int AFW_RESTRICTION_PERMIT_SHARING_FROM_WORK_TO_PERSONAL = 2102;

    public static final int AFW_RESTRICTION_PERMIT_SCREEN_CAPTURE = 2104;
    public static final int AFW_RESTRICTION_PERMIT_USB_DEBUGGING = 2105;
    public static final int AFW_RESTRICTION_PERMIT_UNKNOWN_SOURCES = 2106;
    public static final int AFW_ROAMING_CELLULAR_DATA = 2107;
}
