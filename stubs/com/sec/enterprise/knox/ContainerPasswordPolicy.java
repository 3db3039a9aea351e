// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.sec.enterprise.knox;

import android.content.ComponentName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Password rules of one container, kept in memory. Numbers are 0 and forbidden strings empty
 * until set; the password is visible while typed unless turned off. The container has no password
 * yet, so the active one suffices only while nothing is required of it.
 */
public class ContainerPasswordPolicy {
    private static final Map<String, Object> sSettings = new HashMap<>();

    private final int mContainerId;

    public ContainerPasswordPolicy(int containerId) {
        mContainerId = containerId;
    }

    private boolean set(String key, Object value) {
        synchronized (ContainerPasswordPolicy.class) {
            sSettings.put(mContainerId + "/" + key, value);
            return true;
        }
    }

    private int getInt(String key) {
        synchronized (ContainerPasswordPolicy.class) {
            Object value = sSettings.get(mContainerId + "/" + key);
            return value == null ? 0 : (Integer) value;
        }
    }

    public boolean setForbiddenStrings(List<String> forbidden) {
        return set("forbiddenStrings", forbidden == null ? null : new ArrayList<>(forbidden));
    }

    @SuppressWarnings("unchecked")
    public List<String> getForbiddenStrings(boolean allAdmins) {
        synchronized (ContainerPasswordPolicy.class) {
            List<String> forbidden = (List<String>) sSettings.get(mContainerId + "/forbiddenStrings");
            return forbidden == null ? new ArrayList<String>() : new ArrayList<>(forbidden);
        }
    }

    public void setPasswordMinimumLength(ComponentName admin, int length) {
        set("minimumLength", length);
    }

    public int getPasswordMinimumLength(ComponentName admin) {
        return getInt("minimumLength");
    }

    public boolean setMaximumCharacterOccurrences(int count) {
        return set("maxCharOccurrences", count);
    }

    public int getMaximumCharacterOccurences() {
        return getInt("maxCharOccurrences");
    }

    public boolean setMaximumCharacterSequenceLength(int length) {
        return set("maxCharSequence", length);
    }

    public int getMaximumCharacterSequenceLength() {
        return getInt("maxCharSequence");
    }

    public boolean setMaximumNumericSequenceLength(int length) {
        return set("maxNumericSequence", length);
    }

    public int getMaximumNumericSequenceLength() {
        return getInt("maxNumericSequence");
    }

    public boolean setMaximumFailedPasswordsForDeviceDisable(ComponentName admin, int count) {
        return set("maxFailed", count);
    }

    public int getMaximumFailedPasswordsForDeviceDisable(ComponentName admin) {
        return getInt("maxFailed");
    }

    public boolean setMinimumCharacterChangeLength(int length) {
        return set("minCharChange", length);
    }

    public int getMinimumCharacterChangeLength() {
        return getInt("minCharChange");
    }

    public void setMinPasswordComplexChars(ComponentName admin, int count) {
        set("minComplexChars", count);
    }

    public int getMinPasswordComplexChars(ComponentName admin) {
        return getInt("minComplexChars");
    }

    public void setPasswordExpires(ComponentName admin, int days) {
        set("expires", days);
    }

    public int getPasswordExpires(ComponentName admin) {
        return getInt("expires");
    }

    public void setPasswordHistory(ComponentName admin, int length) {
        set("history", length);
    }

    public int getPasswordHistory(ComponentName admin) {
        return getInt("history");
    }

    public boolean setMaximumTimeToLock(ComponentName admin, int time) {
        return set("maxTimeToLock", time);
    }

    public int getMaximumTimeToLock(ComponentName admin) {
        return getInt("maxTimeToLock");
    }

    public void setPasswordQuality(ComponentName admin, int quality) {
        set("quality", quality);
    }

    public int getPasswordQuality(ComponentName admin) {
        return getInt("quality");
    }

    public boolean setPasswordVisibilityEnabled(boolean enable) {
        return set("visible", enable);
    }

    public boolean isPasswordVisibilityEnabled() {
        synchronized (ContainerPasswordPolicy.class) {
            return !Boolean.FALSE.equals(sSettings.get(mContainerId + "/visible"));
        }
    }

    /**
     * Knox tests the container's current password against these rules; here there is no password,
     * so the result is true only while quality, minimum length and minimum complex characters are
     * all 0, and after setPasswordMinimumLength(admin, 6) it is false.
     */
    public boolean isActivePasswordSufficient() {
        return getPasswordQuality(null) == 0 && getPasswordMinimumLength(null) == 0
                && getMinPasswordComplexChars(null) == 0;
    }

    /** The user has to choose a new container password at the next unlock. */
    public boolean enforcePwdChange() {
        return set("changeEnforced", true);
    }

    /** Resetting drops the container password, so the user has to choose a new one. */
    public boolean resetPassword() {
        return set("changeEnforced", true);
    }
}
