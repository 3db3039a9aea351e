/*
 * Wires IPSec per-app VPN handling to a Knox1Manager: loadPolicy wraps the per-app VPN map from
 * KnoxProviderUtils in a KnoxPerAppVpnPolicy, and each vendor package gets a new
 * GenericVpnPolicyOldImpl.
 */
package com.telravio.agent.samsung.knox.vpn19;

import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.Knox1Manager;
import com.telravio.agent.samsung.knox.vpn.KnoxPerAppVpnPolicy;

public final class KnoxIPSecGenericPerAppVpnPolicyManager extends
        AbstractKnoxGenericPerAppVpnPolicyManager<Knox1Manager> {
    public KnoxIPSecGenericPerAppVpnPolicyManager(Knox1Manager manager) {
        // Passes true, unlike the non-IPSec managers in this package, which pass false.
        super(manager, true);
    }

    @Override
    public void loadPolicy() {
        KnoxPerAppVpnPolicy policy = new KnoxPerAppVpnPolicy(KnoxProviderUtils.getPerAppVpnMap());
        setPolicy(policy);
    }

    @Override
    protected IGenericVpnPolicy getGenericVpnPolicy(String vendorPkgName, boolean isContainer) {
        return new GenericVpnPolicyOldImpl(getKnoxManger(), vendorPkgName, isContainer);
    }
}
