// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package android.app.enterprise;

import java.util.List;

/** The Wi-Fi entries one admin controls. */
public class WifiControlInfo {
    public String adminPackageName;
    public List<String> entries;
}
