// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.nfc;

import java.util.HashMap;
import java.util.Map;

/**
 * NFC settings kept in memory. Until set, the user may switch NFC.
 */
public class NfcPolicy {

    private static final Map<String, Boolean> sFlags = new HashMap<>();

    private static synchronized boolean set(String key, boolean value) {
        sFlags.put(key, value);
        return true;
    }

    private static synchronized boolean get(String key) {
        return !Boolean.FALSE.equals(sFlags.get(key));
    }

    public boolean allowNFCStateChange(boolean allow) {
        return set("nfcStateChange", allow);
    }

    public boolean isNFCStateChangeAllowed() {
        return get("nfcStateChange");
    }

    public boolean startNFC(boolean start) {
        return set("nfcOn", start);
    }
}
