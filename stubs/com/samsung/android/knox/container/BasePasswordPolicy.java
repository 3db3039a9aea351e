// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.container;

import android.content.ComponentName;

import java.util.HashMap;
import java.util.Map;

/**
 * Container password rules per admin, kept in memory.
 */
public class BasePasswordPolicy {

    private static final Map<String, Number> sValues = new HashMap<>();

    private static synchronized void put(ComponentName admin, String key, Number value) {
        sValues.put(admin + "/" + key, value);
    }

    private static synchronized Number get(ComponentName admin, String key) {
        Number value = sValues.get(admin + "/" + key);
        return value != null ? value : 0;
    }

    public void setPasswordQuality(ComponentName admin, int quality) {
        put(admin, "quality", quality);
    }

    public int getPasswordQuality(ComponentName admin) {
        return get(admin, "quality").intValue();
    }

    public void setPasswordMinimumLength(ComponentName admin, int length) {
        put(admin, "minimumLength", length);
    }

    public int getPasswordMinimumLength(ComponentName admin) {
        return get(admin, "minimumLength").intValue();
    }

    public void setPasswordHistoryLength(ComponentName admin, int length) {
        put(admin, "historyLength", length);
    }

    public int getPasswordHistoryLength(ComponentName admin) {
        return get(admin, "historyLength").intValue();
    }

    public void setPasswordExpirationTimeout(ComponentName admin, long timeout) {
        put(admin, "expirationTimeout", timeout);
    }

    public long getPasswordExpirationTimeout(ComponentName admin) {
        return get(admin, "expirationTimeout").longValue();
    }

    public void setMaximumTimeToLock(ComponentName admin, long timeMs) {
        put(admin, "maximumTimeToLock", timeMs);
    }

    public long getMaximumTimeToLock(ComponentName admin) {
        return get(admin, "maximumTimeToLock").longValue();
    }

    /**
     * The stand-in has no container password, so it is sufficient only when no admin has set
     * a quality or minimum length.
     */
    public boolean isActivePasswordSufficient() {
        // There is no real password to check here: any admin's stored quality or minimum length
        // above zero makes this false, while the real method tests the current container password
        // against the rules.
        synchronized (BasePasswordPolicy.class) {
            for (Map.Entry<String, Number> entry : sValues.entrySet()) {
                boolean rule = entry.getKey().endsWith("/quality") || entry.getKey().endsWith("/minimumLength");
                if (rule && entry.getValue().longValue() > 0) {
                    return false;
                }
            }
            return true;
        }
    }
}
