/*
 * Describes the Google Play Store Knox payload. Its identifier maps to a profile with status group
 * "knox_googleplay", whose only key, "AllowPlayStore", has policy key 5701 and status key
 * "knox_googleplay_enable"; GooglePlayController reads and writes the same values.
 */
package com.telravio.directcontrol.knox.googleplay;

import com.telravio.directcontrol.knox.KnoxPolicyProfile;

import java.util.HashMap;
import java.util.Map;

public class GooglePlayUtils {

    public static Map<String, Integer> getRecognizedKeyMap() {
        Map<String, Integer> recognizedKeys = new HashMap<>();
        recognizedKeys.put("AllowPlayStore",
                5701);
        return recognizedKeys;
    }

    public static Map<Integer, String> getPolicyKeyToStatusKeyMap() {
        Map<Integer, String> policyKeyStatusMap = new HashMap<>();
        policyKeyStatusMap.put(5701,
                "knox_googleplay_enable");
        return policyKeyStatusMap;
    }

    /**
     * Each call builds fresh maps, including the two nested inside the profile.
     */
    public static Map<String, KnoxPolicyProfile> getKnoxProfileMap() {
        Map<String, KnoxPolicyProfile> recognizedProfiles = new HashMap<>();
        recognizedProfiles.put("com.telravio.mobile.playstore.knox.payload",
                new KnoxPolicyProfile("knox_googleplay", GooglePlayUtils.getRecognizedKeyMap(), GooglePlayUtils.getPolicyKeyToStatusKeyMap()));
        return recognizedProfiles;
    }

}
