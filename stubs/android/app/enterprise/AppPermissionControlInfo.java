// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package android.app.enterprise;

import java.util.List;
import java.util.Map;
import java.util.Set;

/** The app permission entries one admin controls. */
public class AppPermissionControlInfo {
    public String adminPackageName;
    public List<String> entries;
    public Map<String, Set<String>> mapEntries;
}
