// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.accounts;

import java.util.HashMap;
import java.util.Map;

/**
 * E-mail rules per account address, kept in memory. Everything is allowed until set otherwise.
 */
public class EmailPolicy {

    private static final Map<String, Boolean> sFlags = new HashMap<>();

    private static synchronized boolean set(String key, boolean value) {
        sFlags.put(key, value);
        return true;
    }

    private static synchronized boolean get(String key) {
        return !Boolean.FALSE.equals(sFlags.get(key));
    }

    public boolean setAllowEmailForwarding(String emailAddress, boolean allow) {
        return set("forwarding." + emailAddress, allow);
    }

    public boolean getAllowEmailForwarding(String emailAddress) {
        return get("forwarding." + emailAddress);
    }

    public boolean setAllowHtmlEmail(String emailAddress, boolean allow) {
        return set("html." + emailAddress, allow);
    }

    public boolean getAllowHtmlEmail(String emailAddress) {
        return get("html." + emailAddress);
    }

    public boolean allowAccountAddition(boolean allow) {
        return set("accountAddition", allow);
    }

    public boolean isAccountAdditionAllowed() {
        return get("accountAddition");
    }
}
