// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.custom;

/**
 * System actions the stand-in cannot perform.
 */
public class SystemManager {

    public void powerOff() {
        throw new SecurityException("Powering off is not available without the Samsung SDK");
    }
}
