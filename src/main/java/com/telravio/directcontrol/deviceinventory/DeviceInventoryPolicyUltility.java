/*
 * Builds, once when the class loads, a table from numeric policy ids to policy names, then its
 * reverse from name to id with "ResetDataCallLogging" dropped, and registers that reverse map
 * under a payload key string. The static blocks run in textual order, so each one relies on the
 * block before it having filled its source map. Both getters and the public field hand out the
 * live maps themselves, so any change a caller makes is seen by every other user.
 */
package com.telravio.directcontrol.deviceinventory;

import java.util.HashMap;
import java.util.Map;

public final class DeviceInventoryPolicyUltility {
    private static final String TAG = "DeviceInventoryPolicyUltility";

    private DeviceInventoryPolicyUltility() {
    }

    private static HashMap<Integer, String> mSupportedDeviceInventoryPolicies;
    static {
        mSupportedDeviceInventoryPolicies = new HashMap<Integer, String>();
        mSupportedDeviceInventoryPolicies.put(700, "ResetDataCallLogging");
        mSupportedDeviceInventoryPolicies.put(701, "DataUsageTimer");
        mSupportedDeviceInventoryPolicies.put(702, "CallingCaptureEnabled");
        mSupportedDeviceInventoryPolicies.put(703, "DataCallStatisticsEnabled");
        mSupportedDeviceInventoryPolicies.put(704, "DataCallLoggingEnabled");
        mSupportedDeviceInventoryPolicies.put(705, "SMSCaptureEnabled");
        mSupportedDeviceInventoryPolicies.put(706, "WifiStatisticEnabled");
    }

    public static HashMap<Integer, String> getSupportedDeviceInventoryPolicies() {
        return mSupportedDeviceInventoryPolicies;
    }

    /**
     * Filled by inverting the id table entry by entry, so it only holds names that exist there,
     * and a name can map to only one id.
     */
    private static HashMap<String, Integer> mRecognizedKeys;
    static {
        // key: policy name, value: policy id
        mRecognizedKeys = new HashMap<String, Integer>();
        for (Integer policyId: mSupportedDeviceInventoryPolicies.keySet()) {
            String policyName = mSupportedDeviceInventoryPolicies.get(policyId);
            mRecognizedKeys.put(policyName, policyId);
        }
        // Removed after inversion, so id 700 stays in the supported table but is not recognized by
        // name: getRecognizedKeys().get("ResetDataCallLogging") returns null.
        mRecognizedKeys.remove("ResetDataCallLogging");
    }
    public static HashMap<String, Integer> getRecognizedKeys() {
        return mRecognizedKeys;
    }

    /**
     * Holds the same map instance as mRecognizedKeys, not a copy, so an edit through either
     * reference shows up in both.
     */
    public static Map<String, Map<String, Integer>> mRecognizedPolicyKeys = new HashMap<String, Map<String, Integer>>();
    static {
        mRecognizedPolicyKeys.put("com.telravio.mobile.deviceinventory.safe.payload", mRecognizedKeys);
    }
}
