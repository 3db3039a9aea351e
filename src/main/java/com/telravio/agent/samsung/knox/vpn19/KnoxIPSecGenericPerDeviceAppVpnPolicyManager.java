/*
 * Wires IPSec per-device app VPN handling to a Knox1Manager: loadPolicy wraps the map from
 * KnoxProviderUtils.getPerDeviceAppVpnMap in a KnoxPerDeviceAppVpnPolicy, not the Map2 variant
 * that the non-IPSec manager reads.
 */
package com.telravio.agent.samsung.knox.vpn19;

import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.Knox1Manager;
import com.telravio.agent.samsung.knox.vpn.KnoxPerDeviceAppVpnPolicy;

public final class KnoxIPSecGenericPerDeviceAppVpnPolicyManager extends
        AbstractKnoxGenericPerDeviceAppVpnPolicyManager<Knox1Manager> {
    /**
     * Protected in a final class, so only code in this package can construct it.
     */
    protected KnoxIPSecGenericPerDeviceAppVpnPolicyManager(Knox1Manager knoxManager) {
        super(knoxManager, true);
    }

    @Override
    public void loadPolicy() {
        KnoxPerDeviceAppVpnPolicy policy = new KnoxPerDeviceAppVpnPolicy(
                KnoxProviderUtils.getPerDeviceAppVpnMap());
        setPolicy(policy);
    }

    @Override
    protected IGenericVpnPolicy getGenericVpnPolicy(String vendorPkgName, boolean isContainer) {
        return new GenericVpnPolicyOldImpl(getKnoxManger(), vendorPkgName, isContainer);
    }
}
