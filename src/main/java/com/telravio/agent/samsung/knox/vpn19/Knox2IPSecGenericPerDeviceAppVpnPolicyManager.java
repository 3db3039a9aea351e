/*
 * IPSec per-device-app VPN manager for Knox 2. loadPolicy builds a KnoxPerDeviceAppVpnPolicy from
 * the provider's per-device-app map and hands it to setPolicy, and each vendor package gets a
 * GenericVpnPolicyNewImpl.
 */
package com.telravio.agent.samsung.knox.vpn19;

import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.AbstractNewKnoxManager;
import com.telravio.agent.samsung.knox.vpn.KnoxPerDeviceAppVpnPolicy;

public final class Knox2IPSecGenericPerDeviceAppVpnPolicyManager extends AbstractKnoxGenericPerDeviceAppVpnPolicyManager<AbstractNewKnoxManager> {

    public Knox2IPSecGenericPerDeviceAppVpnPolicyManager(AbstractNewKnoxManager knoxManager) {
        // Passes true, unlike Knox2GenericPerDeviceAppVpnPolicyManager, which passes false.
        super(knoxManager, true);
    }

    @Override
    public void loadPolicy() {
        // Reads getPerDeviceAppVpnMap, whereas the non-IPSec manager reads getPerDeviceAppVpnMap2.
        KnoxPerDeviceAppVpnPolicy polices = new KnoxPerDeviceAppVpnPolicy(KnoxProviderUtils.getPerDeviceAppVpnMap());
        setPolicy(polices);
    }

    @Override
    protected IGenericVpnPolicy getGenericVpnPolicy(String vendorPkgName, boolean isContainer) {
        return new GenericVpnPolicyNewImpl(getKnoxManger(), vendorPkgName, isContainer);
    }
}
