// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.location;

import java.util.HashMap;
import java.util.Map;

/**
 * GPS settings kept in memory. Until set, the user may switch GPS, which is off.
 */
public class LocationPolicy {

    private static final Map<String, Boolean> sFlags = new HashMap<>();

    private static synchronized boolean set(String key, boolean value) {
        sFlags.put(key, value);
        return true;
    }

    private static synchronized boolean get(String key, boolean unset) {
        Boolean value = sFlags.get(key);
        return value == null ? unset : value;
    }

    public boolean setGPSStateChangeAllowed(boolean allow) {
        return set("gpsStateChange", allow);
    }

    public boolean isGPSStateChangeAllowed() {
        return get("gpsStateChange", true);
    }

    public boolean startGPS(boolean start) {
        return set("gpsOn", start);
    }

    public boolean isGPSOn() {
        return get("gpsOn", false);
    }
}
