/*
 * Generic VPN manager for Knox 2. loadPolicy reads the provider's list of GenericVpnProfile
 * entries and wraps it in a KnoxGenericVpnPolicy, and vendor packages are served by
 * GenericVpnPolicyNewImpl.
 */
package com.telravio.agent.samsung.knox.vpn19;

import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.AbstractNewKnoxManager;

import java.util.List;

public class Knox2GenericVpnPolicyManager extends AbstractKnoxGenericVpnPolicyManager<AbstractNewKnoxManager> {

    public Knox2GenericVpnPolicyManager(AbstractNewKnoxManager knoxManager) {
        // The non-IPSec generic managers pass false, while Knox2IPSecGenericVpnPolicyManager
        // passes true.
        super(knoxManager, false);
    }

    @Override
    public void loadPolicy() {
        List<GenericVpnProfile> vpnList = KnoxProviderUtils.getGenericVpnList();
        setPolicy(new KnoxGenericVpnPolicy(vpnList));
    }

    @Override
    protected IGenericVpnPolicy getGenericVpnPolicy(String vendorPkgName, boolean isContainer) {
        return new GenericVpnPolicyNewImpl(getKnoxManger(), vendorPkgName, isContainer);
    }
}
