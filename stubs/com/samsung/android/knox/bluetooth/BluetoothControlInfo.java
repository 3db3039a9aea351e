// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.bluetooth;

import java.util.List;

/**
 * One admin's entries of a Bluetooth control list.
 */
public class BluetoothControlInfo {

    public String adminPackageName;
    public List<String> entries;
}
