// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.net.wifi;

import java.util.List;

/**
 * One admin's entries of a Wi-Fi SSID list.
 */
public class WifiControlInfo {

    public String adminPackageName;
    public List<String> entries;
}
