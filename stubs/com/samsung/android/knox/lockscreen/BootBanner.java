// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.lockscreen;

import java.util.HashMap;
import java.util.Map;

/**
 * Reboot banner setting kept in memory.
 */
public class BootBanner {

    private static final Map<String, Boolean> sFlags = new HashMap<>();

    private static synchronized boolean set(String key, boolean value) {
        sFlags.put(key, value);
        return true;
    }

    private static synchronized boolean get(String key) {
        return Boolean.TRUE.equals(sFlags.get(key));
    }

    public boolean enableRebootBanner(boolean enable) {
        return set("rebootBanner", enable);
    }

    public boolean isRebootBannerEnabled() {
        return get("rebootBanner");
    }
}
