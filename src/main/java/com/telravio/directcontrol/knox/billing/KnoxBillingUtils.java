/*
 * Builds fresh maps that describe the billing payload to the base controller. The payload key
 * EnterpriseBillingSetting maps to policy key 8001, and 8001 maps to the status key
 * knox_billing_setting. Both maps are bundled under the profile name knox_billing and registered
 * for the enterprise billing payload type. Each call returns new HashMaps.
 */
package com.telravio.directcontrol.knox.billing;

import com.telravio.directcontrol.knox.KnoxPolicyProfile;

import java.util.HashMap;
import java.util.Map;

public class KnoxBillingUtils {
    public static Map<String, Integer> getRecognizedKeyMap() {
        // only support EnterpriseBilling
        Map<String, Integer> recognizedKeyMap = new HashMap<String, Integer>();
        // 8001 is the policy key KnoxBillingManager writes and reads for this setting.
        recognizedKeyMap.put("EnterpriseBillingSetting", 8001);
        return recognizedKeyMap;
    }

    public static Map<Integer, String> getPolicyKeyToStatusKeyMap() {
        Map<Integer, String> policyKeyToStatusKeyMap = new HashMap<Integer, String>();
        policyKeyToStatusKeyMap.put(8001, "knox_billing_setting");
        return policyKeyToStatusKeyMap;
    }

    public static Map<String, KnoxPolicyProfile> getKnoxProfileMap() {
        Map<String, KnoxPolicyProfile> knoxProfileMap = new HashMap<String, KnoxPolicyProfile>();
        KnoxPolicyProfile knoxProfile = new KnoxPolicyProfile("knox_billing", getRecognizedKeyMap(), getPolicyKeyToStatusKeyMap());
        knoxProfileMap.put("com.telravio.mobile.enterprisebillingsetting.knox.payload", knoxProfile);
        return knoxProfileMap;
    }
}
