// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.restriction;

import java.util.HashMap;
import java.util.Map;

/**
 * Roaming settings kept in memory. Until set, roaming data, push, sync and calls are allowed.
 */
public class RoamingPolicy {

    private static final Map<String, Boolean> sFlags = new HashMap<>();

    private static synchronized boolean set(String key, boolean value) {
        sFlags.put(key, value);
        return true;
    }

    private static synchronized boolean get(String key) {
        return !Boolean.FALSE.equals(sFlags.get(key));
    }

    public void setRoamingData(boolean enable) {
        set("roamingData", enable);
    }

    public boolean isRoamingDataEnabled() {
        return get("roamingData");
    }

    public void setRoamingPush(boolean enable) {
        set("roamingPush", enable);
    }

    public boolean isRoamingPushEnabled() {
        return get("roamingPush");
    }

    public void setRoamingSync(boolean enable) {
        set("roamingSync", enable);
    }

    public boolean isRoamingSyncEnabled() {
        return get("roamingSync");
    }

    public void setRoamingVoiceCalls(boolean enable) {
        set("roamingVoiceCalls", enable);
    }

    public boolean isRoamingVoiceCallsEnabled() {
        return get("roamingVoiceCalls");
    }
}
