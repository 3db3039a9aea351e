/*
 * Builds the lookup tables for the multifactor-authentication profile. These tie the payload key
 * "EnforceMultifactorAuthentication" to policy key 6001, and key 6001 to its Knox status name.
 * Each method builds a new HashMap on every call, so a caller may change the result without
 * affecting other callers.
 */
package com.telravio.directcontrol.knox.multifactorauthentication;

import com.telravio.directcontrol.knox.KnoxPolicyProfile;

import java.util.HashMap;
import java.util.Map;

public class KnoxMutlifactorAuthUtils {

    /**
     * Maps the cloud payload key to the numeric policy key that
     * KnoxMultifactorAuthenticationController.saveProfile stores.
     */
    public static Map<String, Integer> getRecognizedKeyMap(){
        Map<String, Integer> mRecongnisedKeyMap = new HashMap<>();
        mRecongnisedKeyMap.put("EnforceMultifactorAuthentication", 6001);
        return mRecongnisedKeyMap;
    }

    /**
     * Maps policy key 6001 to the name under which its Knox apply status is looked up.
     */
    public static Map<Integer, String> getPolicyKeyToStatusKeyMap(){
        Map<Integer, String> mPolicyKeyStatusMap = new HashMap<>();
        mPolicyKeyStatusMap.put(6001, "knox_multi_factor_authentication_enable");
        return mPolicyKeyStatusMap;
    }

    public static Map<String, KnoxPolicyProfile> getKnoxProfileMap() {
        Map<String, KnoxPolicyProfile> profileMap = new HashMap<>();
        // Combines the profile's status group name with both lookup tables into one
        // KnoxPolicyProfile.
        KnoxPolicyProfile mutiLFactorProfile = new KnoxPolicyProfile("knox_multi_factor_authentication", getRecognizedKeyMap(), getPolicyKeyToStatusKeyMap());
        // The profile is keyed by its payload identifier, so a lookup by that identifier finds the
        // multifactor settings.
        profileMap.put("com.telravio.mobile.multifactorauthentication.knox.payload", mutiLFactorProfile);
        return profileMap;
    }
}
