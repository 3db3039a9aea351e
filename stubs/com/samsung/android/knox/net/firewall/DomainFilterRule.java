// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.net.firewall;

import com.samsung.android.knox.AppIdentity;

import java.util.List;

/**
 * Domains an application may or may not reach.
 */
public class DomainFilterRule {

    private final AppIdentity mApplication;
    private final List<String> mDenyDomains;
    private final List<String> mAllowDomains;

    public DomainFilterRule(AppIdentity application, List<String> denyDomains, List<String> allowDomains) {
        mApplication = application;
        mDenyDomains = denyDomains;
        mAllowDomains = allowDomains;
    }

    public AppIdentity getApplication() {
        return mApplication;
    }

    public List<String> getDenyDomains() {
        return mDenyDomains;
    }

    public List<String> getAllowDomains() {
        return mAllowDomains;
    }
}
