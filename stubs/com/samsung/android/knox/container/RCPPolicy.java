// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.container;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Data sharing rules between the container and the owner, kept in memory. Sharing is allowed
 * until set otherwise.
 */
public class RCPPolicy {

    private static final Map<String, Boolean> sFlags = new HashMap<>();

    private static synchronized boolean set(String key, boolean value) {
        sFlags.put(key, value);
        return true;
    }

    private static synchronized boolean get(String key) {
        return !Boolean.FALSE.equals(sFlags.get(key));
    }

    public boolean allowMoveAppsToContainer(boolean allow) {
        return set("moveAppsToContainer", allow);
    }

    public boolean allowMoveFilesToContainer(boolean allow) {
        return set("moveFilesToContainer", allow);
    }

    public boolean isMoveFilesToContainerAllowed() {
        return get("moveFilesToContainer");
    }

    public boolean allowMoveFilesToOwner(boolean allow) {
        return set("moveFilesToOwner", allow);
    }

    public boolean isMoveFilesToOwnerAllowed() {
        return get("moveFilesToOwner");
    }

    public boolean setAllowChangeDataSyncPolicy(List<String> apps, String property, boolean allow) {
        for (String app : apps) {
            set("dataSync." + app + "." + property, allow);
        }
        return true;
    }

    public boolean getAllowChangeDataSyncPolicy(String app, String property) {
        return get("dataSync." + app + "." + property);
    }
}
