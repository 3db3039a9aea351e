/*
 * Per-device-app VPN manager for Knox 2. loadPolicy builds a KnoxPerDeviceAppVpn2Policy from the
 * provider's second per-device-app map and installs it with setPolicy. getGenericVpnPolicy
 * supplies a Knox 2 GenericVpnPolicyNewImpl for each vendor package and container flag.
 */
package com.telravio.agent.samsung.knox.vpn19;

import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.AbstractNewKnoxManager;

public final class Knox2GenericPerDeviceAppVpnPolicyManager extends AbstractKnoxGenericPerDeviceAppVpnPolicyManager<AbstractNewKnoxManager> {

    public Knox2GenericPerDeviceAppVpnPolicyManager(AbstractNewKnoxManager knoxManager) {
        // Passes false here, where the IPSec per-device-app manager passes true.
        super(knoxManager, false);
    }

    @Override
    public void loadPolicy() {
        KnoxPerDeviceAppVpn2Policy polices = new KnoxPerDeviceAppVpn2Policy(KnoxProviderUtils.getPerDeviceAppVpnMap2());
        setPolicy(polices);
    }

    @Override
    protected IGenericVpnPolicy getGenericVpnPolicy(String vendorPkgName, boolean isContainer) {
        return new GenericVpnPolicyNewImpl(getKnoxManger(), vendorPkgName, isContainer);
    }
}
