// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.sec.enterprise.knox.smartcard.policy;

import android.content.Context;

import java.util.HashSet;
import java.util.Set;

/** Which email accounts (by address) need smart card credentials; kept in memory, none until set. */
public class SmartCardEmailPolicy {
    private static final Set<String> sRequired = new HashSet<>();

    public static SmartCardEmailPolicy getInstance(Context context) {
        return new SmartCardEmailPolicy();
    }

    public boolean requireCredentials(String accountAddress, boolean require) {
        if (accountAddress == null) {
            return false;
        }
        synchronized (sRequired) {
            if (require) {
                sRequired.add(accountAddress);
            } else {
                sRequired.remove(accountAddress);
            }
        }
        return true;
    }

    public boolean isCredentialRequired(String accountAddress) {
        synchronized (sRequired) {
            return sRequired.contains(accountAddress);
        }
    }
}
