// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.net.billing;

import java.util.ArrayList;
import java.util.List;

/**
 * A named enterprise billing profile and its APNs.
 */
public class EnterpriseBillingProfile {

    private final String mProfileName;
    private final List<EnterpriseApn> mApns = new ArrayList<>();

    public EnterpriseBillingProfile(String profileName) {
        mProfileName = profileName;
    }

    public String getProfileName() {
        return mProfileName;
    }

    public void addApnsToProfile(List<EnterpriseApn> apns) {
        mApns.addAll(apns);
    }
}
