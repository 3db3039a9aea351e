// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.sec.enterprise.knox;

import android.os.Bundle;

import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Single sign-on set-up of one container, per SSO type, kept in memory. Int results are 0 for done
 * and -1 for failed.
 */
public class EnterpriseSSOPolicy {
    private static final Map<String, Object> sSettings = new HashMap<>();
    private static final Map<String, Set<String>> sWhiteLists = new HashMap<>();

    private final int mContainerId;

    public EnterpriseSSOPolicy(int containerId) {
        mContainerId = containerId;
    }

    private String key(String ssoType, String setting) {
        return mContainerId + "/" + ssoType + "/" + setting;
    }

    public int setupSSO(String ssoType) {
        synchronized (EnterpriseSSOPolicy.class) {
            sSettings.put(key(ssoType, "ready"), true);
            return 0;
        }
    }

    public boolean isSSOReady(String ssoType) {
        synchronized (EnterpriseSSOPolicy.class) {
            return Boolean.TRUE.equals(sSettings.get(key(ssoType, "ready")));
        }
    }

    public int setSSOCustomerId(String ssoType, String customerId) {
        synchronized (EnterpriseSSOPolicy.class) {
            if (customerId == null) {
                return -1;
            }
            sSettings.put(key(ssoType, "customerId"), customerId);
            return 0;
        }
    }

    public String getSSOCustomerId(String ssoType) {
        synchronized (EnterpriseSSOPolicy.class) {
            return (String) sSettings.get(key(ssoType, "customerId"));
        }
    }

    public int setCustomerInfo(String ssoType, String customerName, String customerLogo) {
        synchronized (EnterpriseSSOPolicy.class) {
            sSettings.put(key(ssoType, "customerInfo"), new String[]{customerName, customerLogo});
            return 0;
        }
    }

    private Set<String> whiteList(String ssoType) {
        Set<String> set = sWhiteLists.get(key(ssoType, "whiteList"));
        if (set == null) {
            set = new LinkedHashSet<>();
            sWhiteLists.put(key(ssoType, "whiteList"), set);
        }
        return set;
    }

    public int setSSOWhiteList(String ssoType, String customerId, List<String> packages) {
        synchronized (EnterpriseSSOPolicy.class) {
            if (packages == null) {
                return -1;
            }
            whiteList(ssoType).addAll(packages);
            return 0;
        }
    }

    public int deleteSSOWhiteList(String ssoType, String customerId, List<String> packages) {
        synchronized (EnterpriseSSOPolicy.class) {
            if (packages == null) {
                return -1;
            }
            whiteList(ssoType).removeAll(packages);
            return 0;
        }
    }

    public boolean getAppAllowedState(String ssoType, String packageName) {
        synchronized (EnterpriseSSOPolicy.class) {
            return whiteList(ssoType).contains(packageName);
        }
    }

    /** Needs SSO configured for the type (a customer id set). */
    public int forceReauthenticate(String ssoType) {
        synchronized (EnterpriseSSOPolicy.class) {
            if (getSSOCustomerId(ssoType) == null) {
                return -1;
            }
            // Only the time of the request is recorded here, and no app or user is asked to sign
            // in again. The SDK forces the user's next single sign-on to authenticate afresh.
            sSettings.put(key(ssoType, "reauthenticateRequested"), System.currentTimeMillis());
            return 0;
        }
    }

    /** Needs the SSO service set up (setupSSO). */
    public int pushSSOData(String ssoType, Bundle data) {
        synchronized (EnterpriseSSOPolicy.class) {
            if (!isSSOReady(ssoType) || data == null) {
                return -1;
            }
            sSettings.put(key(ssoType, "data"), new Bundle(data));
            return 0;
        }
    }
}
