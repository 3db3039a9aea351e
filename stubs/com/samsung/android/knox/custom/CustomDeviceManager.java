// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.custom;

/**
 * Hands out the customization managers.
 */
public class CustomDeviceManager {

    private static final CustomDeviceManager sInstance = new CustomDeviceManager();

    public static CustomDeviceManager getInstance() {
        return sInstance;
    }

    public SettingsManager getSettingsManager() {
        return new SettingsManager();
    }

    public SystemManager getSystemManager() {
        return new SystemManager();
    }
}
