// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.devicesecurity;

import android.content.ComponentName;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Password rules kept in memory: each setter stores, the matching getter reads, and
 * deleteAllRestrictions forgets them all.
 */
public class PasswordPolicy {

    private static final Map<String, Object> sValues = new HashMap<>();

    private static synchronized boolean put(String key, Object value) {
        sValues.put(key, value);
        return true;
    }

    private static synchronized int getInt(String key) {
        Object value = sValues.get(key);
        return value instanceof Integer ? (Integer) value : 0;
    }

    private static synchronized boolean getBoolean(String key) {
        return Boolean.TRUE.equals(sValues.get(key));
    }

    public boolean deleteAllRestrictions() {
        synchronized (PasswordPolicy.class) {
            sValues.clear();
        }
        return true;
    }

    /** Records that the user must change the password; the stand-in has no lock screen to show. */
    public boolean enforcePwdChange() {
        return put("passwordChangeEnforced", true);
    }

    /** Rebooting the device is not available to the stand-in. */
    public void reboot(String reason) {
        throw new SecurityException("Rebooting is not available without the Samsung SDK");
    }

    public boolean setForbiddenStrings(List<String> forbidden) {
        return put("forbiddenStrings", forbidden == null ? new ArrayList<String>() : new ArrayList<>(forbidden));
    }

    @SuppressWarnings("unchecked")
    public List<String> getForbiddenStrings(boolean allAdmins) {
        synchronized (PasswordPolicy.class) {
            List<String> forbidden = (List<String>) sValues.get("forbiddenStrings");
            return forbidden == null ? new ArrayList<String>() : new ArrayList<>(forbidden);
        }
    }

    public boolean setRequiredPasswordPattern(String regex) {
        return put("requiredPasswordPattern", regex);
    }

    public String getRequiredPwdPatternRestrictions(boolean allAdmins) {
        synchronized (PasswordPolicy.class) {
            return (String) sValues.get("requiredPasswordPattern");
        }
    }

    public boolean setMaximumCharacterOccurrences(int length) {
        return put("maximumCharacterOccurrences", length);
    }

    public int getMaximumCharacterOccurences() {
        return getInt("maximumCharacterOccurrences");
    }

    public boolean setMaximumCharacterSequenceLength(int length) {
        return put("maximumCharacterSequenceLength", length);
    }

    public int getMaximumCharacterSequenceLength() {
        return getInt("maximumCharacterSequenceLength");
    }

    public boolean setMaximumNumericSequenceLength(int length) {
        return put("maximumNumericSequenceLength", length);
    }

    public int getMaximumNumericSequenceLength() {
        return getInt("maximumNumericSequenceLength");
    }

    /**
     * The count is only stored. Nothing here tracks failed passwords, so the device is never
     * disabled as it is under Knox.
     */
    public boolean setMaximumFailedPasswordsForDeviceDisable(int count) {
        return put("maximumFailedPasswordsForDeviceDisable", count);
    }

    public int getMaximumFailedPasswordsForDeviceDisable() {
        return getInt("maximumFailedPasswordsForDeviceDisable");
    }

    public boolean setMinimumCharacterChangeLength(int length) {
        return put("minimumCharacterChangeLength", length);
    }

    public int getMinimumCharacterChangeLength() {
        return getInt("minimumCharacterChangeLength");
    }

    public boolean setPasswordChangeTimeout(int timeout) {
        return put("passwordChangeTimeout", timeout);
    }

    public int getPasswordChangeTimeout() {
        return getInt("passwordChangeTimeout");
    }

    public boolean setPasswordLockDelay(int delay) {
        return put("passwordLockDelay", delay);
    }

    public int getPasswordLockDelay() {
        return getInt("passwordLockDelay");
    }

    /**
     * The admin is folded into the key through its toString, so each admin's value is kept apart.
     * Null is also a valid key part.
     */
    public void setMinPasswordComplexChars(ComponentName admin, int count) {
        put("minPasswordComplexChars." + admin, count);
    }

    public int getMinPasswordComplexChars(ComponentName admin) {
        return getInt("minPasswordComplexChars." + admin);
    }

    public void setPasswordExpires(ComponentName admin, int days) {
        put("passwordExpires." + admin, days);
    }

    public int getPasswordExpires(ComponentName admin) {
        return getInt("passwordExpires." + admin);
    }

    public void setPasswordHistory(ComponentName admin, int length) {
        put("passwordHistory." + admin, length);
    }

    public int getPasswordHistory(ComponentName admin) {
        return getInt("passwordHistory." + admin);
    }

    public boolean setPasswordVisibilityEnabled(boolean enable) {
        return put("passwordVisibility", enable);
    }

    public boolean isPasswordVisibilityEnabled() {
        return getBoolean("passwordVisibility");
    }

    public boolean setScreenLockPatternVisibilityEnabled(boolean enable) {
        return put("screenLockPatternVisibility", enable);
    }

    public boolean isScreenLockPatternVisibilityEnabled() {
        return getBoolean("screenLockPatternVisibility");
    }

    public boolean excludeExternalStorageForFailedPasswordsWipe(boolean exclude) {
        return put("excludeExternalStorageForWipe", exclude);
    }

    public boolean isExternalStorageForFailedPasswordsWipeExcluded() {
        return getBoolean("excludeExternalStorageForWipe");
    }

    public boolean setBiometricAuthenticationEnabled(int type, boolean enable) {
        return put("biometric." + type, enable);
    }

    public boolean isBiometricAuthenticationEnabled(int type) {
        return getBoolean("biometric." + type);
    }

    /** Samsung's biometric services are not present, so no method is listed. */
    public Map<Integer, String> getSupportedBiometricAuthentications() {
        return new HashMap<>();
    }
}
