/*
 * Holds static lookup tables between numeric policy keys and policy name strings for the security
 * policies. The first static block fills the key-to-name map with six entries. The second static
 * block builds the reverse name-to-key map from it and files that map under the safe payload
 * identifier. It also builds a separate two-entry map under another payload identifier. Static
 * blocks run in textual order, so the reverse map is built only after the forward map is filled.
 */
package com.telravio.directcontrol.security;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * Provides static string <-> int mapping for the security policies.
 */

public final class SecurityPolicyManagerUltility {
    private static final String TAG = "SecurityPolicyManagerUltility";

    /*
     * Constant policy key for safe, we use the int value for the policy name in DB.
     * The string value of the policy name is used to set/get policy
     */
    private static HashMap<Integer, String> mSupportedSecurityPolicies = new HashMap<Integer, String>();
    /**
     * Maps a payload identifier to a name-to-key map; the second static block adds its only entry.
     */
    public static Map<String, Map<String, Integer>> mRecognizedPolicyKeysSafe = new HashMap<String, Map<String, Integer>>();
    public static Map<String, Map<String, Integer>> mRecognizedPolicyKeysCommon = new HashMap<String, Map<String, Integer>>();

    static {
        mSupportedSecurityPolicies.put(105, "EncryptInternalStorage");
        mSupportedSecurityPolicies.put(106, "EncryptExternalStorage");
        mSupportedSecurityPolicies.put(107, "RebootBannerEnabled");
        mSupportedSecurityPolicies.put(108, "AllowDebugLogging");
        mSupportedSecurityPolicies.put(109, "SIMLockPin");
        mSupportedSecurityPolicies.put(410, "EnableSimRemovalAudit");

    }

    /**
     * Reverse of mSupportedSecurityPolicies, e.g. "SIMLockPin" maps to 109; because all six names
     * are distinct, it also ends up with six entries.
     */
    private static HashMap<String, Integer> mRecognizedKeys = new HashMap<String, Integer>();
    static {
        Iterator<Integer> keys = mSupportedSecurityPolicies.keySet().iterator();
        while (keys.hasNext()) {
            Integer key = keys.next();
            String value = mSupportedSecurityPolicies.get(key);
            mRecognizedKeys.put(value, key);
        }
        mRecognizedPolicyKeysSafe.put("com.telravio.mobile.security.safe.payload",
                mRecognizedKeys);
        // Holds only two of the six names, with the same numbers as in the full map, e.g.
        // "AllowDebugLogging" to 108.
        Map<String, Integer> cloudDbKeyMapping = new HashMap<String, Integer>();
        cloudDbKeyMapping.put("AllowDebugLogging",
                108);
        cloudDbKeyMapping.put("EncryptInternalStorage",
                105);
        mRecognizedPolicyKeysCommon.put("com.telravio.mobile.security.payload",
                cloudDbKeyMapping);
    }

    private SecurityPolicyManagerUltility() {

    }

    /**
     * Returns the shared static map itself, not a copy, so a caller's changes are seen by every
     * other user.
     */
    public static HashMap<Integer, String> getSupportedSecurityPolicies() {
        return mSupportedSecurityPolicies;
    }

    public static HashMap<String, Integer> getRecognizedKeys() {
        return mRecognizedKeys;
    }
}
