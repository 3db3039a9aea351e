/*
 * Applies IPSec per-app VPN settings on Knox 2. loadPolicy takes the provider's first per-app VPN
 * map and wraps it in the vpn package's KnoxPerAppVpnPolicy rather than the Knox 2 variant.
 * getGenericVpnPolicy returns a GenericVpnPolicyNewImpl for each vendor package.
 */
package com.telravio.agent.samsung.knox.vpn19;

import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.AbstractNewKnoxManager;
import com.telravio.agent.samsung.knox.vpn.KnoxPerAppVpnPolicy;

/**
 * Entry point for applying an IPSec vpn policy.
 */
public final class Knox2IPSecGenericPerAppVpnPolicyManager extends AbstractKnoxGenericPerAppVpnPolicyManager<AbstractNewKnoxManager> {

    public Knox2IPSecGenericPerAppVpnPolicyManager(AbstractNewKnoxManager manager) {
        // Passes true, where the non-IPSec per-app managers pass false.
        super(manager, true);
    }

    @Override
    public void loadPolicy() {
        // Uses getPerAppVpnMap, not the getPerAppVpnMap2 read by the non-IPSec per-app managers.
        KnoxPerAppVpnPolicy polices = new KnoxPerAppVpnPolicy(KnoxProviderUtils.getPerAppVpnMap());
        setPolicy(polices);
    }

    @Override
    protected IGenericVpnPolicy getGenericVpnPolicy(String vendorPkgName, boolean isContainer) {
        return new GenericVpnPolicyNewImpl(getKnoxManger(), vendorPkgName, isContainer);
    }
}
