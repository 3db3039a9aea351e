/*
 * Collects numeric KNOX policy keys as compile-time int constants in a class that cannot be
 * instantiated. The values fall into separate ranges: small profile numbers from 1 to 33, content
 * types from 102 to 126, four-digit setting keys grouped by hundreds per area, and 10001 for the
 * device-level admin installation key. Static final primitives with constant initializers are
 * inlined into the code that reads them, so a changed value takes effect only in classes that are
 * recompiled.
 */
package com.telravio.agent.samsung.knox;

/**
 * Utility class of KNOX policy keys
 */
public final class PolicyKeyConstants {
    /**
     * 825 is a standalone value outside every other range in this class.
     */
    public static final int PREMIUM_VPN_MODE_OF_OPERATION = 825;

    /**
     * The first profile numbers are declared out of numeric order, with ALL_POLICY_PROFILE (3)
     * placed after the KNOX password profile (4); each value is distinct.
     */
    public static final int PASSWORD_POLICY_PROFILE = 1;
    public static final int DEVICE_RESTRICTION_POLICY_PROFILE = 2;
    public static final int KNOX_PASSWORD_POLICY_PROFILE = 4;
    public static final int ALL_POLICY_PROFILE = 3;
    /**
     * Google Play and TIMA keystore keys open their own hundreds blocks (5701, 5801), while the
     * TIMA profile number is 26.
     */
    public static final int KNOX_ENABLE_GOOGLE_PLAY = 5701;
    public static final int KNOX_ENALBE_TIMA_KEYSTORE = 5801;
    public static final int KNOX_TIMA_KEYSTORE_PROFILE = 26;

    /**
     * Billing pairs profile 30 with setting key 8001, which lies outside the 5000s blocks.
     */
    public static final int KNOX_BILLING_PROFILE = 30;
    public static final int KNOX_BILLING_SETTING = 8001;


    /**
     * Content types lie in the 100s; application is 109 and restriction is 103, so numeric order
     * differs from declaration order.
     */
    public static final int CONTENT_TYPE_KNOX_APPLICATION = 109;
    public static final int CONTENT_TYPE_KNOX_RESTRICTION = 103;

    //Audit log
    public static final int KNOX_ENABLE_AUDIT_LOG = 5501;

    //Domain
    public static final int CONTENT_TYPE_KNOX_EXCHANGE = 102;
    /**
     * Exchange and email content types are 102 and 105, between the restriction and application
     * values.
     */
    public static final int CONTENT_TYPE_KNOX_EMAIL = 105;

    //Password policy sets
    public static final int KNOX_PASSWORDPOLICYSET_VISIBLE = 5001;
    /**
     * The password policy keys run without gaps from 5001 (visible) to 5016 (fingerprint).
     */
    public static final int KNOX_PASSWORDPOLICYSET_MAX_CHAR_OCCUR = 5002;
    public static final int KNOX_PASSWORDPOLICYSET_MAX_CHAR_SEQUENCE = 5003;
    public static final int KNOX_PASSWORDPOLICYSET_MAX_FAILED_ATTEMPTS = 5004;
    public static final int KNOX_PASSWORDPOLICYSET_MAX_NUM_SEQUENCE = 5005;
    public static final int KNOX_PASSWORDPOLICYSET_MAX_PIN_AGE_IN_DAYS = 5006;
    public static final int KNOX_PASSWORDPOLICYSET_MIN_COMPLEX_CHARS = 5007;
    public static final int KNOX_PASSWORDPOLICYSET_MIN_CHANGE_LENGTH = 5008;
    public static final int KNOX_PASSWORDPOLICYSET_PIN_HISTORY = 5009;
    public static final int KNOX_PASSWORDPOLICYSET_MAX_INACTIVITY = 5010;
    public static final int KNOX_PASSWORDPOLICYSET_FORBIDDEN = 5011;
    public static final int KNOX_PASSWORDPOLICYSET_PIN_QUALITY = 5012;
    public static final int KNOX_PASSWORDPOLICYSET_MIN_LENGTH = 5013;
    public static final int KNOX_PASSWORDPOLICYSET_MIN_LOWERCASE = 5014;
    public static final int KNOX_PASSWORDPOLICYSET_MIN_UPPERCASE = 5015;
    public static final int KNOX_PASSWORDPOLICYSET_FINGERPRINT = 5016;

    //Restriction policies
    public static final int KNOX_RESTRICTIONPOLICYSET_ALLOW_SHARELIST = 5201;
    /**
     * Restriction keys share the 5200 block but are not declared in numeric order; contacts
     * sharing is 5213 and other admin app installation is 5214.
     */
    public static final int KNOX_RESTRICTIONPOLICYSET_ALLOW_CAMERA = 5202;
    public static final int KNOX_RESTRICTIONPOLICYSET_USE_SECUREKEYPAD = 5203;
    public static final int KNOX_RESTRICTIONPOLICYSET_SET_SCREEN_CAPTURE = 5204;

    public static final int KNOX_RESTRICTIONPOLICYSET_ALLOW_MOVE_FILES_TO_CONTAINER = 5205;
    public static final int KNOX_RESTRICTIONPOLICYSET_ALLOW_MOVE_FILES_TO_OWNER = 5206;
    public static final int KNOX_RESTRICTIONPOLICYSET_ALLOW_CONTACTS_SHARING_ENABLED = 5213;

    /**
     * Allow and disallow data sync appear twice: as restriction keys 5207 and 5208 here, and as
     * sync-data keys 7001 and 7002 under profile 29 below.
     */
    public static final int KNOX_RESTRICTIONPOLICYSET_ALLOW_DATA_SYNC = 5207;
    public static final int KNOX_RESTRICTIONPOLICYSET_DISALLOW_DATA_SYNC = 5208;
    public static final int KNOX_RESTRICTIONPOLICYSET_ENABLE_BLUETOOTH = 5209;
    public static final int KNOX_RESTRICTIONPOLICYSET_ENABLE_NFC = 5210;
    public static final int KNOX_RESTRICTIONPOLICYSET_ALLOW_SDCARD_WHITELIST = 5211;

    public static final int KNOX_RESTRICTIONPOLICYSET_ALLOW_OTHER_ADMIN_APP_INSTALLATION = 5214;

    public static final int KNOX_SYNC_DATA_PROFILE = 29;
    /**
     * The sync-data keys start the 7000 block and belong with profile number 29.
     */
    public static final int KNOX_SYNC_DATA_ALLOW_DATA_SYNC = 7001;
    public static final int KNOX_SYNC_DATA_DISALLOW_DATA_SYNC = 7002;


    // Advanced restriction policies
    public static final int KNOX_ADVANCEDRESTRICTION_ODE_TRUSTED_BOOT_VERIFICATION = 5901;
    /**
     * Advanced restriction keys are 5901 and 5902; their profile number, 27, is declared near the
     * end of the class.
     */
    public static final int KNOX_ADVANCEDRESTRICTION_CC_MODE = 5902;

    // Multi-factor authentication policies
    public static final int KNOX_MULTI_FACTOR_AUTHENTICATION = 6001;
    /**
     * Multi-factor authentication pairs key 6001 with profile 28.
     */
    public static final int KNOX_MULTI_FACTOR_AUTHENTICATION_PROFILE = 28;

    //Browser Restriction Policies
    public static final int KNOX_BROWSERPOLICYSET_JAVASCRIPT = 5101;
    /**
     * The browser keys run without gaps from 5101 to 5106.
     */
    public static final int KNOX_BROWSERPOLICYSET_AUTOFILL = 5102;
    public static final int KNOX_BROWSERPOLICYSET_FORCE_FRAUD_WARNING = 5103;
    public static final int KNOX_BROWSERPOLICYSET_POPUPS = 5104;
    public static final int KNOX_BROWSERPOLICYSET_COOKIES = 5105;
    public static final int KNOX_BROWSERPOLICYSET_SMARTCARD = 5106;
    
    //Certificate info
    public static final int KNOX_CONTAINER_CERTIFICATE_PROFILE = 33;
    /**
     * The certificate profile is 33 with content type 125; billing's content type, 124, is
     * declared here although the billing profile is declared above.
     */
    public static final int CONTENT_TYPE_KNOX_CONTAINER_CERTIFICATE = 125;
    public static final int CONTENT_TYPE_KNOX_BILLING = 124;
    
    //Advanced restriction
    public static final int CONTENT_TYPE_KNOX_ADVANCED_RESTRICTIONS = 121;
    /**
     * Content types 121, 126 and 122 are declared out of numeric order.
     */
    public static final int CONTENT_TYPE_KNOX_DEVICE_RESTRICTION = 126;
    public static final int CONTENT_TYPE_KNOX_MULTI_FACTOR_AUTHENTICATION = 122;

    /**
     * 10001 is the device-level key for admin app installation, kept apart from the container
     * restriction key 5214 for other admin app installation.
     */
    public static final int KNOX_DEVICE_RESTRICTION_ALLOW_OTHER_ADMIN_APP_INSTALLATION = 10001;
    public static final int KNOX_ADVANED_RESTRICTION_PROFILE = 27;

    private PolicyKeyConstants() {
        // Throwing here means even a reflective call to the private constructor fails instead of
        // creating an instance.
        throw new AssertionError();
    }
}
