// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.sec.enterprise.knox.container;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** A named container configuration: the settings a container created from it starts with. */
public class KnoxConfigurationType {
    final String mName;
    final Map<String, Object> mSettings = new HashMap<>();
    private List<String> mAppInstallationList = new ArrayList<>();

    public KnoxConfigurationType(String name) {
        mName = name;
    }

    /** Builds the copy; subclasses give back their own type. */
    KnoxConfigurationType copy(String name) {
        return new KnoxConfigurationType(name);
    }

    public KnoxConfigurationType clone(String name) {
        KnoxConfigurationType clone = copy(name);
        clone.mSettings.putAll(mSettings);
        clone.mAppInstallationList = new ArrayList<>(mAppInstallationList);
        return clone;
    }

    public List<String> getAppInstallationList() {
        return new ArrayList<>(mAppInstallationList);
    }

    public void setAppInstallationList(List<String> packages) {
        mAppInstallationList = packages == null ? new ArrayList<String>() : new ArrayList<>(packages);
    }

    public void setBiometricAuthenticationEnabled(int type, boolean enable) {
        mSettings.put("biometric" + type, enable);
    }

    public boolean isBiometricAuthenticationEnabled(int type) {
        return Boolean.TRUE.equals(mSettings.get("biometric" + type));
    }

    /** Whether the user may change how the apps' data (property) syncs with the owner side. */
    public void setAllowChangeDataSyncPolicy(List<String> apps, String property, boolean allow) {
        for (String app : apps) {
            mSettings.put("allowChangeSync/" + app + "/" + property, allow);
        }
    }

    public void setDataSyncPolicy(List<String> apps, String property, String value) {
        for (String app : apps) {
            mSettings.put("sync/" + app + "/" + property, value);
        }
    }

    public void setForbiddenStrings(List<String> forbidden) {
        mSettings.put("forbiddenStrings", forbidden == null ? null : new ArrayList<>(forbidden));
    }

    public void setMaximumCharacterOccurences(int count) {
        mSettings.put("maxCharOccurrences", count);
    }

    public void setMaximumCharacterSequenceLength(int length) {
        mSettings.put("maxCharSequence", length);
    }

    public void setMaximumNumericSequenceLength(int length) {
        mSettings.put("maxNumericSequence", length);
    }

    public void setMaximumTimeToLock(int time) {
        mSettings.put("maxTimeToLock", time);
    }

    public void setPasswordMinimumLength(int length) {
        mSettings.put("minimumLength", length);
    }

    public void setPasswordMinimumLowerCase(int count) {
        mSettings.put("minimumLowerCase", count);
    }

    public void setPasswordMinimumUpperCase(int count) {
        mSettings.put("minimumUpperCase", count);
    }

    public void setPasswordMinimumSymbols(int count) {
        mSettings.put("minimumSymbols", count);
    }

    public void setPasswordQuality(int quality) {
        mSettings.put("quality", quality);
    }
}
