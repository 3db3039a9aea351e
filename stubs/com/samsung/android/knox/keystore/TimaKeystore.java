// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.keystore;

import java.util.HashMap;
import java.util.Map;

/**
 * TIMA keystore switch kept in memory.
 */
public class TimaKeystore {

    private static final Map<String, Boolean> sFlags = new HashMap<>();

    private static synchronized boolean set(String key, boolean value) {
        sFlags.put(key, value);
        return true;
    }

    private static synchronized boolean get(String key) {
        return Boolean.TRUE.equals(sFlags.get(key));
    }

    public boolean enableTimaKeystore(boolean enable) {
        return set("timaKeystore", enable);
    }

    public boolean isTimaKeystoreEnabled() {
        return get("timaKeystore");
    }
}
