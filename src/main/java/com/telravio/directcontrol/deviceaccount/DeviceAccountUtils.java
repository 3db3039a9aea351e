package com.telravio.directcontrol.deviceaccount;

import com.telravio.directcontrol.knox.KnoxPolicyProfile;

import java.util.HashMap;
import java.util.Map;

public class DeviceAccountUtils {
    static final String KEY_BLACKLIST = "ContainerAccountsAdditionBlackList";
    static final String KEY_WHITELIST = "ContainerAccountsAdditionWhiteList";

    /**
     * Get recognized map from whole profile's key name to position which used in database as POLICY_TYPE value
     */
    public static Map<String, Integer> getRecognizedKeyMap() {
        Map<String, Integer> recognizedKeyMap = new HashMap<>();
        recognizedKeyMap.put(KEY_WHITELIST, 2);
        recognizedKeyMap.put(KEY_BLACKLIST, 1);
        return recognizedKeyMap;
    }

    /**
     * Get key name map from status type to analytic status key , used for setting policy status
     */
    public static Map<Integer, String> getPolicyKeyToStatusKeyMap(){
        Map<Integer, String> policyKeyToStatusKeyMap = new HashMap<>();
        policyKeyToStatusKeyMap.put(2, "knox_device_account_whitelist");
        policyKeyToStatusKeyMap.put(1, "knox_device_account_blacklist");
        return policyKeyToStatusKeyMap;
    }

    /**
     * Get the whole Map of profileName to KnoxPolicyProfile
     */
    public static Map<String, KnoxPolicyProfile> getKnoxProfileMap(){
        Map<String,KnoxPolicyProfile> maps = new HashMap<>();
        maps.put("com.telravio.mobile.deviceaccount.knox.payload", new KnoxPolicyProfile("knox_device_account", getRecognizedKeyMap(), getPolicyKeyToStatusKeyMap()));
        return maps;
    }
}
