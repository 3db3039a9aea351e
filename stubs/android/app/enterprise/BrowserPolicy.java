// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package android.app.enterprise;

import java.util.HashMap;
import java.util.Map;

/**
 * Browser settings of one scope (the device, or one container), kept in memory. Until set, the
 * browser runs unrestricted: JavaScript, autofill, pop-ups and cookies on, fraud warning not forced.
 */
public class BrowserPolicy {
    private static final Map<String, Boolean> sSettings = new HashMap<>();

    private final int mScope;

    public BrowserPolicy(int scope) {
        mScope = scope;
    }

    private boolean set(String key, boolean value) {
        synchronized (BrowserPolicy.class) {
            sSettings.put(mScope + "/" + key, value);
            return true;
        }
    }

    private boolean get(String key, boolean unset) {
        synchronized (BrowserPolicy.class) {
            Boolean value = sSettings.get(mScope + "/" + key);
            return value == null ? unset : value;
        }
    }

    public boolean setJavaScriptSetting(boolean enable) {
        return set("javaScript", enable);
    }

    public boolean getJavaScriptSetting() {
        return get("javaScript", true);
    }

    public boolean setAutoFillSetting(boolean enable) {
        return set("autoFill", enable);
    }

    public boolean getAutoFillSetting() {
        return get("autoFill", true);
    }

    public boolean setPopupsSetting(boolean enable) {
        return set("popups", enable);
    }

    public boolean getPopupsSetting() {
        return get("popups", true);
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
}
