/*
 * Wires per-device app VPN handling to a Knox1Manager: loadPolicy stores the second per-device app
 * VPN map from KnoxProviderUtils as a KnoxPerDeviceAppVpn2Policy, and each vendor package gets a
 * new GenericVpnPolicyOldImpl.
 */
package com.telravio.agent.samsung.knox.vpn19;

import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.Knox1Manager;

public final class KnoxGenericPerDeviceAppVpnPolicyManager extends
        AbstractKnoxGenericPerDeviceAppVpnPolicyManager<Knox1Manager> {
    public KnoxGenericPerDeviceAppVpnPolicyManager(Knox1Manager knoxManager) {
        // Passes false, where the IPSec managers in this package pass true.
        super(knoxManager, false);
    }

    @Override
    protected IGenericVpnPolicy getGenericVpnPolicy(String vendorPkgName, boolean isContainer) {
        return new GenericVpnPolicyOldImpl(getKnoxManger(), vendorPkgName, isContainer);
    }

    @Override
    public void loadPolicy() {
        KnoxPerDeviceAppVpn2Policy policy = new KnoxPerDeviceAppVpn2Policy(
                KnoxProviderUtils.getPerDeviceAppVpnMap2());
        setPolicy(policy);
    }
}
