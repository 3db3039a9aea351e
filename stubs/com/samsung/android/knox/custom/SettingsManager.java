// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.custom;

/**
 * Device settings kept in memory.
 */
public class SettingsManager {

    private static final int SUCCESS = 0;

    private static boolean sBluetoothState;

    public int setBluetoothState(boolean on) {
        synchronized (SettingsManager.class) {
            sBluetoothState = on;
        }
        return SUCCESS;
    }
}
