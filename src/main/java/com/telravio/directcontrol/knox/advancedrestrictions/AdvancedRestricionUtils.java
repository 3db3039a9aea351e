/*
 * Builds the lookup tables that tie the advanced-restriction payload to stored policies: plist key
 * to numeric policy id, policy id to status key, and payload identifier to a policy profile built
 * from both. Each call returns new maps.
 */
package com.telravio.directcontrol.knox.advancedrestrictions;

import com.telravio.directcontrol.knox.KnoxPolicyProfile;

import java.util.HashMap;
import java.util.Map;

public class AdvancedRestricionUtils {
    static final String CCMODE="CCMode";
    static final String ODETrustedBootVerification="ODETrustedBootVerification";
    
    /**
     * Keys are the plist names that the controller's saveProfile reads, and values are the policy
     * ids it stores under them, so both files must use the same pairs.
     */
    public static Map<String, Integer> getRecognizedKeyMap() {
        Map<String, Integer> recognizedKeyMap = new HashMap<String, Integer>();
        recognizedKeyMap.put(CCMODE, 5902);
        recognizedKeyMap.put(ODETrustedBootVerification, 5901);
        return recognizedKeyMap;
    }
    
    public static Map<Integer, String> getPolicyKeyToStatusKeyMap() {
        Map<Integer, String> policyKeyToStatusKey = new HashMap<Integer, String>();
        
        policyKeyToStatusKey.put(5902, "knox_advancedrestrictions_cc_mode");
        policyKeyToStatusKey.put(5901, "knox_advancedrestrictions_ode_trusted_boot_verification");
        return policyKeyToStatusKey;
    }
    
    /**
     * The profile name here is the same one that getCCModeGPStatus uses to look up recorded
     * statuses.
     */
    public static Map<String, KnoxPolicyProfile> getKnoxProfileMap() {
        Map<String, KnoxPolicyProfile> profileMap = new HashMap<String, KnoxPolicyProfile>();
        KnoxPolicyProfile ccMode = new KnoxPolicyProfile(
                "knox_advancedrestrictions",
                getRecognizedKeyMap(),
                getPolicyKeyToStatusKeyMap());

        profileMap.put("com.telravio.mobile.advancedrestrictions.knox.payload", ccMode);
        return profileMap;
    }
}
