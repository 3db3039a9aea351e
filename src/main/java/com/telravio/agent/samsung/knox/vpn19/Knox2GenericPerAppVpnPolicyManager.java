/*
 * Per-app VPN manager for Knox 2 devices. loadPolicy wraps the provider's second per-app VPN map
 * in a KnoxPerAppVpn2Policy, and each vendor package gets a GenericVpnPolicyNewImpl built from the
 * Knox 2 manager.
 */
package com.telravio.agent.samsung.knox.vpn19;

import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.AbstractNewKnoxManager;

public final class Knox2GenericPerAppVpnPolicyManager extends AbstractKnoxGenericPerAppVpnPolicyManager<AbstractNewKnoxManager> {

    public Knox2GenericPerAppVpnPolicyManager(AbstractNewKnoxManager knoxManager) {
        // Passes false for the superclass flag, which the IPSec variants set to true.
        super(knoxManager, false);
    }

    @Override
    public void loadPolicy() {
        KnoxPerAppVpn2Policy polices = new KnoxPerAppVpn2Policy(KnoxProviderUtils.getPerAppVpnMap2());
        setPolicy(polices);
    }

    @Override
    protected IGenericVpnPolicy getGenericVpnPolicy(String vendorPkgName, boolean isContainer) {
        return new GenericVpnPolicyNewImpl(getKnoxManger(), vendorPkgName, isContainer);
    }

}
