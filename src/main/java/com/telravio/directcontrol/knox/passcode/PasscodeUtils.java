/*
 * Holds the passcode key tables and turns stored policy values into text for display. A static
 * block fills two shared maps once. The first maps fourteen cloud key names to numeric policy
 * keys; the second maps the same fourteen policy keys to Knox status names. The getters return
 * those same map objects, not copies, so any change a caller makes is seen by all users.
 * getDisplayName and getDisplayValue look up localized strings for a policy key and reformat the
 * quality and forbidden-string values; all other values pass through unchanged.
 */
package com.telravio.directcontrol.knox.passcode;

import android.app.admin.DevicePolicyManager;
import android.content.Context;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.R;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;

/**
 * Util class for helper to get the Passcode key ,Values etc
 */
public class PasscodeUtils {
    private static final String TAG = "PasscodeUtils";

    /**
     * Keyed by the names used in the cloud payload; PasscodeController iterates it both when
     * saving and when reporting.
     */
    private static Map<String, Integer> mRecongnisedKeyMap = new HashMap<String, Integer>();
    /**
     * Must have an entry for each value in the map above; a policy key without one is reported as
     * NotValid by PasscodeController.
     */
    private static Map<Integer, String> mPolicyKeyStatusMap = new HashMap<Integer, String>();

    static {

        mRecongnisedKeyMap.put("visible", 5001);
        mRecongnisedKeyMap.put("maxCharOccur", 5002);
        mRecongnisedKeyMap.put("maxCharSeq", 5003);
        mRecongnisedKeyMap.put("maxFailedAttempts", 5004);
        mRecongnisedKeyMap.put("maxNumSeq", 5005);
        mRecongnisedKeyMap.put("maxPINAgeInDays", 5006);
        mRecongnisedKeyMap.put("minComplexChars", 5007);
        mRecongnisedKeyMap.put("minChangeLength", 5008);
        mRecongnisedKeyMap.put("maxInactivity", 5010);
        mRecongnisedKeyMap.put("minPasswordLength", 5013);
        mRecongnisedKeyMap.put("forbidden", 5011);
        mRecongnisedKeyMap.put("pinHistory", 5009);
        mRecongnisedKeyMap.put("pinQuality", 5012);
        mRecongnisedKeyMap.put("FingerprintAuthEnabled", 5016);

        mPolicyKeyStatusMap.put(5001, "knox_passcode_visibility");
        mPolicyKeyStatusMap.put(5002, "knox_passcode_max_char_occur");
        mPolicyKeyStatusMap.put(5003, "knox_passcode_max_char_seq_len");
        mPolicyKeyStatusMap.put(5004, "knox_passcode_max_attempt");
        mPolicyKeyStatusMap.put(5005, "knox_passcode_max_num_seq_len");
        mPolicyKeyStatusMap.put(5006, "knox_passcode_pwd_expired");
        mPolicyKeyStatusMap.put(5007, "knox_passcode_min_complex_char");
        mPolicyKeyStatusMap.put(5008, "knox_passcode_min_char_change_len");
        mPolicyKeyStatusMap.put(5010, "knox_passcode_lock_delay");
        mPolicyKeyStatusMap.put(5013, "knox_passcode_min_length");
        mPolicyKeyStatusMap.put(5011, "knox_passcode_forbidden_string");
        mPolicyKeyStatusMap.put(5009, "knox_passcode_pwd_history");
        mPolicyKeyStatusMap.put(5012, "knox_passcode_pwd_quality");
        mPolicyKeyStatusMap.put(5016, "knox_passcode_fingerprint");
    }

    /**
     * Returns the shared static map itself.
     */
    public static Map<String, Integer> getRecongizedKey() {
        return mRecongnisedKeyMap;
    }

    public static Map<Integer, String> getPolicyKeyStatusMap() {
        return mPolicyKeyStatusMap;
    }

    public static String getDisplayName(Context context, int key) {
        // -1 marks "no resource"; the check resourceID > 0 below relies on Android resource IDs
        // being positive.
        int resourceID = -1;

        switch (key) {
            case 5001:
                resourceID = R.string.policy_knox_passcode_visibility;
                break;
            case 5013:
                resourceID = R.string.policy_knox_passcode_min_length;
                break;
            case 5002:
                resourceID = R.string.policy_maximum_character_occurrences;
                break;
            case 5003:
                resourceID = R.string.policy_maximum_character_sequence_length;
                break;
            case 5005:
                resourceID = R.string.policy_maximum_numeric_sequence_length;
                break;
            case 5004:
                resourceID = R.string.policy_maximum_failed_passwords_for_device_disable;
                break;
            case 5006:
                resourceID = R.string.policy_knox_passcode_max_pwd_age;
                break;
            case 5007:
                resourceID = R.string.policy_knox_passcode_min_complex_char;
                break;
            case 5008:
                resourceID = R.string.policy_knox_passcode_min_pwd_change_len;
                break;
            case 5010:
                resourceID = R.string.policy_knox_passcode_pwd_lock_delay;
                break;
            case 5011:
                resourceID = R.string.policy_knox_passcode_forbidden_str;
                break;
            case 5009:
                resourceID = R.string.policy_knox_passcode_pwd_history;
                break;
            case 5012:
                resourceID = R.string.policy_knox_passcode_pwd_quality;
                break;
            case 5016:
                resourceID = R.string.policy_knox_passcode_fingerprint;
                break;
            default:
                LogUtil.debug(TAG, "Unknown key: " + key);
                break;
        }
        // An unknown key returns null rather than a label.
        return resourceID > 0 ? context.getString(resourceID) : null;
    }

    //Some value need to Re-Calculate R.string value
    public static String getDisplayValue(Context context, int key, String value) {
        // Only quality (5012) and forbidden strings (5011) are reformatted; every other value is
        // returned unchanged.
        switch (key) {
            case 5012:
                return getDisPlayPassQualityValue(context, value);
            case 5011:
                return getDisPlayForbiddenValue(value);
            default:
                return value;
        }
    }

    /**
     * Joins the JSON array's strings with newlines, so ["a","b"] becomes "a\nb" with no trailing
     * separator. If parsing fails, the result is an empty string, not the raw value.
     */
    private static String getDisPlayForbiddenValue(String value) {
        String displayValue = "";
        try {
            JSONArray json = new JSONArray(value);
            StringBuilder builder = new StringBuilder();
            for (int i = 0; i < json.length(); i++) {
                builder.append(json.getString(i));
                if (i != json.length() - 1) {
                    builder.append("\n");
                }
            }
            displayValue = builder.toString();
        } catch (JSONException e) {
            LogUtil.error(TAG, "getDisplayValue ", e);
        }
        return displayValue;
    }

    /**
     * Turns a stored quality number into its localized label. A value that is not a number, or a
     * number with no label, comes back unchanged; for example, "abc" is returned as "abc".
     */
    private static String getDisPlayPassQualityValue(Context context, String value) {
        int resourceID = -1;
        try {
            int passQuality = Integer.valueOf(value);
            switch (passQuality) {
                case DevicePolicyManager.PASSWORD_QUALITY_BIOMETRIC_WEAK:
                    resourceID = R.string.policy_knox_passcode_pwd_quality_weak_biometric;
                    break;
                case DevicePolicyManager.PASSWORD_QUALITY_COMPLEX:
                    resourceID = R.string.policy_knox_passcode_pwd_quality_complex;
                    break;
                // Kept so that a stored 69632 still gets a label, even though
                // PasscodeController.getContentValues converts 69632 before storing.
                case 69632:
                    resourceID = R.string.policy_knox_passcode_pwd_quality_fingerprint;
                    break;
                case DevicePolicyManager.PASSWORD_QUALITY_NUMERIC:
                    resourceID = R.string.policy_knox_passcode_pwd_quality_pin;
                    break;
                case DevicePolicyManager.PASSWORD_QUALITY_SOMETHING:
                    resourceID = R.string.policy_knox_passcode_pwd_quality_pattern;
                    break;
                case DevicePolicyManager.PASSWORD_QUALITY_UNSPECIFIED:
                    resourceID = R.string.policy_knox_passcode_pwd_quality_no_requirement;
                    break;
                case DevicePolicyManager.PASSWORD_QUALITY_ALPHABETIC:
                    resourceID = R.string.policy_knox_passcode_pwd_quality_alphabetic;
                    break;
                case DevicePolicyManager.PASSWORD_QUALITY_ALPHANUMERIC:
                    resourceID = R.string.policy_knox_passcode_pwd_quality_alphanumeric;
                    break;
                default:
                    LogUtil.debug(TAG, "getDisPlayPassQualityValue unknown quality: " + passQuality);
                    break;
            }
        } catch (NumberFormatException e) {
            LogUtil.error(TAG, "getPassQualityValue", e);
        }
        // Falls back to the raw text when no label was found.
        return resourceID > 0 ? context.getString(resourceID) : value;
    }
}
