// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.sec.enterprise.knox;

import java.util.HashMap;
import java.util.Map;

/**
 * Feature restrictions of one container, kept in memory. Until set, sharing and the camera are
 * allowed and the secure keypad is not required.
 */
public class ContainerRestrictionPolicy {
    private static final Map<String, Boolean> sSettings = new HashMap<>();

    private final int mContainerId;

    public ContainerRestrictionPolicy(int containerId) {
        mContainerId = containerId;
    }

    private boolean set(String key, boolean value) {
        synchronized (ContainerRestrictionPolicy.class) {
            sSettings.put(mContainerId + "/" + key, value);
            return true;
        }
    }

    private boolean get(String key, boolean unset) {
        synchronized (ContainerRestrictionPolicy.class) {
            Boolean value = sSettings.get(mContainerId + "/" + key);
            return value == null ? unset : value;
        }
    }

    public boolean allowShareList(boolean allow) {
        return set("shareList", allow);
    }

    public boolean isShareListAllowed() {
        return get("shareList", true);
    }

    public boolean setCameraState(boolean enable) {
        return set("camera", enable);
    }

    public boolean isCameraEnabled(boolean showMessage) {
        return get("camera", true);
    }

    public boolean setUseSecureKeypad(boolean enable) {
        return set("secureKeypad", enable);
    }

    public boolean isUseSecureKeypadEnabled() {
        return get("secureKeypad", false);
    }
}
