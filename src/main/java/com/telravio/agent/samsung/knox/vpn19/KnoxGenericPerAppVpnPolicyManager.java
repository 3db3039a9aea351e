/*
 * Per-app VPN manager for Knox 1 devices. It loads the same second per-app map into
 * KnoxPerAppVpn2Policy as the Knox 2 per-app manager, but supplies a GenericVpnPolicyOldImpl built
 * on the Knox 1 manager.
 */
package com.telravio.agent.samsung.knox.vpn19;

import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.Knox1Manager;

public final class KnoxGenericPerAppVpnPolicyManager extends AbstractKnoxGenericPerAppVpnPolicyManager<Knox1Manager> {

    public KnoxGenericPerAppVpnPolicyManager(Knox1Manager manager) {
        super(manager, false);
    }

    @Override
    public void loadPolicy() {
        KnoxPerAppVpn2Policy polices = new KnoxPerAppVpn2Policy(KnoxProviderUtils.getPerAppVpnMap2());
        setPolicy(polices);
    }

    @Override
    protected IGenericVpnPolicy getGenericVpnPolicy(String vendorPkgName, boolean isContainer) {
        // The old adapter obtains a platform policy only on Knox 1.1 or later, so check
        // isGenericVpnPolicySupport on the returned object before use.
        return new GenericVpnPolicyOldImpl(getKnoxManger(), vendorPkgName, isContainer);
    }
}
