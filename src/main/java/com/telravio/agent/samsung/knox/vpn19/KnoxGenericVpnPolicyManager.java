/*
 * Wires generic VPN handling to a Knox1Manager: loadPolicy wraps the generic VPN list from
 * KnoxProviderUtils in a KnoxGenericVpnPolicy, whose applied flag is shared through
 * KnoxProviderUtils, and each vendor package gets a new GenericVpnPolicyOldImpl.
 */
package com.telravio.agent.samsung.knox.vpn19;

import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.Knox1Manager;

import java.util.List;

public class KnoxGenericVpnPolicyManager extends AbstractKnoxGenericVpnPolicyManager<Knox1Manager> {

    public KnoxGenericVpnPolicyManager(Knox1Manager knoxManager) {
        // Passes false; the IPSec variant passes true.
        super(knoxManager, false);
    }

    @Override
    protected IGenericVpnPolicy getGenericVpnPolicy(String vendorPkgName, boolean isContainer) {
        return new GenericVpnPolicyOldImpl(getKnoxManger(), vendorPkgName, isContainer);
    }

    @Override
    public void loadPolicy() {
        List<GenericVpnProfile> vpnList = KnoxProviderUtils.getGenericVpnList();

        setPolicy(new KnoxGenericVpnPolicy(vpnList));
    }
}
