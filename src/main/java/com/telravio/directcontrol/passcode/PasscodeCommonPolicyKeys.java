/*
 * Holds the string keys of the passcode policy payload: one identifier for the payload itself,
 * then one key per passcode setting. The class is visible only inside this package.
 */
package com.telravio.directcontrol.passcode;

/**
 * The passcode policy key list.
 */
class PasscodeCommonPolicyKeys {
    /**
     * Names the whole payload, unlike the per-setting keys below it.
     */
    public static String PASSCODE_POLICY_ID = "com.telravio.mobile.passcode.payload";
    public static String FORCE_PIN = "forcePIN";
    public static String MIN_LENGTH = "minLength";
    public static String MAX_FAILED_ATTEMPTS = "maxFailedAttempts";
    public static String MAX_INACTIVITY = "maxInactivity";
    public static String REQUIRE_ALPHANUMERIC = "requireAlphanumeric";
    public static String MIN_COMPLEX_CHARS = "minComplexChars";
    public static String MAX_PIN_AGE_IN_DAYS = "maxPINAgeInDays";
    public static String PIN_HISTORY = "pinHistory";
}
