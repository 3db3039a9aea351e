// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.sec.enterprise.knox;

import android.content.Context;

import com.sec.enterprise.knox.container.KnoxContainerManager;

/**
 * Entry point of the Knox SDK: hands out container managers and device-wide Knox policies. The
 * version is what the device reports: the start sets it, null until then.
 */
public class EnterpriseKnoxManager {
    public static String sVersion;

    private static final EnterpriseKnoxManager sInstance = new EnterpriseKnoxManager();

    public static EnterpriseKnoxManager getInstance() {
        return sInstance;
    }

    public String getVersion() {
        return sVersion;
    }

    public EnterpriseContainerManager getEnterpriseContainerManager(int containerId) {
        return new EnterpriseContainerManager(containerId);
    }

    public KnoxContainerManager getKnoxContainerManager(Context context, int containerId) {
        return new KnoxContainerManager(context, containerId);
    }

    public EnterprisePremiumVpnPolicy getEnterpriseVpnPolicy() {
        return new EnterprisePremiumVpnPolicy();
    }

    public GenericVpnPolicy getGenericVpnPolicy(String vendorPackageName) {
        return new GenericVpnPolicy(vendorPackageName);
    }

    public AdvancedRestrictionPolicy getAdvancedRestrictionPolicy(Context context) {
        return new AdvancedRestrictionPolicy();
    }
}
