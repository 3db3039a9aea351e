// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.sec.enterprise.knox.smartcard.policy;

import android.content.Context;

/** Whether the browser authenticates with a smart card; kept in memory, off until enabled. */
public class SmartCardBrowserPolicy {
    private static boolean sAuthentication;

    public static SmartCardBrowserPolicy getInstance(Context context) {
        return new SmartCardBrowserPolicy();
    }

    public boolean enableAuthentication() {
        synchronized (SmartCardBrowserPolicy.class) {
            sAuthentication = true;
        }
        return true;
    }

    public boolean disableAuthentication() {
        synchronized (SmartCardBrowserPolicy.class) {
            sAuthentication = false;
        }
        return true;
    }

    public boolean isAuthenticationEnabled() {
        synchronized (SmartCardBrowserPolicy.class) {
            return sAuthentication;
        }
    }
}
