// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.devicesecurity;

import android.content.ComponentName;

import java.util.HashMap;
import java.util.Map;

/**
 * Storage encryption settings kept in memory.
 */
public class DeviceSecurityPolicy {

    private static final Map<String, Boolean> sFlags = new HashMap<>();

    private static synchronized boolean set(String key, boolean value) {
        sFlags.put(key, value);
        return true;
    }

    private static synchronized boolean get(String key) {
        return Boolean.TRUE.equals(sFlags.get(key));
    }

    /**
     * Only the flag is recorded, and isInternalStorageEncrypted echoes it back. Knox starts
     * encrypting the storage.
     */
    public void setInternalStorageEncryption(boolean encrypt) {
        set("internalEncryption", encrypt);
    }

    public boolean isInternalStorageEncrypted() {
        return get("internalEncryption");
    }

    public void setExternalStorageEncryption(boolean encrypt) {
        set("externalEncryption", encrypt);
    }

    public boolean isExternalStorageEncrypted() {
        return get("externalEncryption");
    }

    public void setRequireDeviceEncryption(ComponentName admin, boolean require) {
        set("requireDeviceEncryption." + admin, require);
    }

    public boolean getRequireDeviceEncryption(ComponentName admin) {
        return get("requireDeviceEncryption." + admin);
    }

    public void setRequireStorageCardEncryption(ComponentName admin, boolean require) {
        set("requireStorageCardEncryption." + admin, require);
    }

    public boolean getRequireStorageCardEncryption(ComponentName admin) {
        return get("requireStorageCardEncryption." + admin);
    }

    /** The stand-in cannot wipe the device. */
    public boolean wipeDevice(int flags) {
        // This always returns false and erases nothing. Knox wipes the device's data.
        return false;
    }
}
