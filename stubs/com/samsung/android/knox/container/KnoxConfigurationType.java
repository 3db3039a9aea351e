// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.container;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * A named container configuration. Every setting is kept in a map so clone() can copy it.
 */
public class KnoxConfigurationType {

    private String mName;
    protected final Map<String, Object> mSettings = new HashMap<>();

    public String getName() {
        return mName;
    }

    public void setName(String name) {
        mName = name;
    }

    public KnoxConfigurationType clone(String name) {
        KnoxConfigurationType copy = new KnoxConfigurationType();
        copyTo(copy, name);
        return copy;
    }

    protected void copyTo(KnoxConfigurationType copy, String name) {
        copy.mName = name;
        copy.mSettings.putAll(mSettings);
    }

    @SuppressWarnings("unchecked")
    public List<String> getAppInstallationList() {
        List<String> apps = (List<String>) mSettings.get("appInstallationList");
        return apps == null ? null : new ArrayList<>(apps);
    }

    public void setAppInstallationList(List<String> apps) {
        mSettings.put("appInstallationList", apps == null ? null : new ArrayList<>(apps));
    }

    public boolean isBiometricAuthenticationEnabled(int type) {
        return Boolean.TRUE.equals(mSettings.get("biometric." + type));
    }

    public void setBiometricAuthenticationEnabled(int type, boolean enable) {
        mSettings.put("biometric." + type, enable);
    }

    public void setAllowChangeDataSyncPolicy(List<String> apps, String property, boolean allow) {
        for (String app : apps) {
            mSettings.put("allowChangeDataSync." + app + "." + property, allow);
        }
    }

    public void setDataSyncPolicy(List<String> apps, String property, String value) {
        for (String app : apps) {
            mSettings.put("dataSync." + app + "." + property, value);
        }
    }

    public void setForbiddenStrings(List<String> forbidden) {
        mSettings.put("forbiddenStrings", forbidden == null ? null : new ArrayList<>(forbidden));
    }

    public void setMaximumCharacterOccurences(int value) {
        mSettings.put("maximumCharacterOccurences", value);
    }

    public void setMaximumCharacterSequenceLength(int value) {
        mSettings.put("maximumCharacterSequenceLength", value);
    }

    public void setMaximumNumericSequenceLength(int value) {
        mSettings.put("maximumNumericSequenceLength", value);
    }

    public void setMaximumTimeToLock(int value) {
        mSettings.put("maximumTimeToLock", value);
    }

    public void setPasswordMinimumLength(int value) {
        mSettings.put("passwordMinimumLength", value);
    }

    public void setPasswordMinimumLowerCase(int value) {
        mSettings.put("passwordMinimumLowerCase", value);
    }

    public void setPasswordMinimumSymbols(int value) {
        mSettings.put("passwordMinimumSymbols", value);
    }

    public void setPasswordMinimumUpperCase(int value) {
        mSettings.put("passwordMinimumUpperCase", value);
    }

    public void setPasswordQuality(int value) {
        mSettings.put("passwordQuality", value);
    }
}
