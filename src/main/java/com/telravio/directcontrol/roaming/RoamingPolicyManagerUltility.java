/*
 * Builds three tables once, when the class loads: policy codes 601–604 to payload keys, the
 * reverse of that, and a registry that stores the reverse map under the roaming payload
 * identifier. The controller reads the registry to recognize payload keys.
 */
package com.telravio.directcontrol.roaming;

import java.util.HashMap;
import java.util.Map;

public final class RoamingPolicyManagerUltility {
    private static final String TAG = "RoamingPolicyManagerUltility";

    private static HashMap<Integer, String> mSupportedRoamingPolicies = new HashMap<Integer, String>();
    private static HashMap<String, Integer> mRecognizedKeys = null;

    public static Map<String, Map<String, Integer>> mRecognizedPolicyKeys = new HashMap<String, Map<String, Integer>>();

    static {
        mSupportedRoamingPolicies.put(601,
                RoamingPolicyConstants.ROAMING_DATA_ENABLED);
        mSupportedRoamingPolicies.put(602,
                RoamingPolicyConstants.ROAMING_PUSH_ENABLED);
        mSupportedRoamingPolicies.put(603,
                RoamingPolicyConstants.ROAMING_SYNC_ENABLED);
        mSupportedRoamingPolicies.put(604,
                RoamingPolicyConstants.ROAMING_VOICE_CALL_ENABLED);

        // reverse lookup: payload key -> policy name
        mRecognizedKeys = new HashMap<String, Integer>();
        for (Integer key : mSupportedRoamingPolicies.keySet()) {
            String value = mSupportedRoamingPolicies.get(key);
            mRecognizedKeys.put(value, key);
        }

        mRecognizedPolicyKeys.put(RoamingPolicyConstants.POLICY_ID, mRecognizedKeys);
    }

    private RoamingPolicyManagerUltility() {

    }

    /**
     * Returns the shared map itself, not a copy, so a caller that changes it changes what every
     * later caller sees.
     */
    public static HashMap<Integer, String> getSupportedRoamingPolicies() {
        return mSupportedRoamingPolicies;
    }

    public static HashMap<String, Integer> getRecognizedKeys() {
        return mRecognizedKeys;
    }
}
