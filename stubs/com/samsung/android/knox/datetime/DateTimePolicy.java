// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.datetime;

import java.util.HashMap;
import java.util.Map;

/**
 * Date and time settings kept in memory. Until set, the user may change them.
 */
public class DateTimePolicy {

    private static final Map<String, Boolean> sFlags = new HashMap<>();

    private static synchronized boolean set(String key, boolean value) {
        sFlags.put(key, value);
        return true;
    }

    private static synchronized boolean get(String key) {
        return !Boolean.FALSE.equals(sFlags.get(key));
    }

    public boolean setDateTimeChangeEnabled(boolean enable) {
        return set("dateTimeChange", enable);
    }

    public boolean isDateTimeChangeEnabled() {
        return get("dateTimeChange");
    }
}
