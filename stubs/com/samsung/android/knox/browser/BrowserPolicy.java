// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.browser;

import java.util.HashMap;
import java.util.Map;

/**
 * Browser settings kept in memory. Until set, the browser runs unrestricted: JavaScript,
 * autofill, pop-ups and cookies on, fraud warning not forced.
 */
public class BrowserPolicy {

    private static final Map<String, Boolean> sFlags = new HashMap<>();

    private static synchronized boolean set(String key, boolean value) {
        sFlags.put(key, value);
        return true;
    }

    private static synchronized boolean get(String key, boolean unset) {
        Boolean value = sFlags.get(key);
        return value == null ? unset : value;
    }

    public boolean setAutoFillSetting(boolean enable) {
        return set("autoFill", enable);
    }

    public boolean getAutoFillSetting() {
        return get("autoFill", true);
    }

    public boolean setCookiesSetting(boolean enable) {
        return set("cookies", enable);
    }

    public boolean getCookiesSetting() {
        return get("cookies", true);
    }

    public boolean setForceFraudWarningSetting(boolean enable) {
        return set("forceFraudWarning", enable);
    }

    public boolean getForceFraudWarningSetting() {
        return get("forceFraudWarning", false);
    }

    public boolean setJavaScriptSetting(boolean enable) {
        return set("javaScript", enable);
    }

    public boolean getJavaScriptSetting() {
        return get("javaScript", true);
    }

    public boolean setPopupsSetting(boolean enable) {
        return set("popups", enable);
    }

    public boolean getPopupsSetting() {
        return get("popups", true);
    }
}
