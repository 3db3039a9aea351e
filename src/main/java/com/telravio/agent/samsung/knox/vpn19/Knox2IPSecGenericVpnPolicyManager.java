/*
 * IPSec generic VPN manager for Knox 2. loadPolicy stores the provider's EnterpriseVpnKnox list as
 * a KnoxVpnPolicy, and getProfiles turns that list into GenericVpnProfile entries. Vendor packages
 * use GenericVpnPolicyNewImpl.
 */
package com.telravio.agent.samsung.knox.vpn19;

import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.AbstractNewKnoxManager;
import com.telravio.agent.samsung.knox.vpn.EnterpriseVpnKnox;
import com.telravio.agent.samsung.knox.vpn.KnoxVpnPolicy;

import java.util.List;

public class Knox2IPSecGenericVpnPolicyManager extends AbstractKnoxGenericVpnPolicyManager<AbstractNewKnoxManager> {

    public Knox2IPSecGenericVpnPolicyManager(AbstractNewKnoxManager knoxManager) {
        // Passes true, where Knox2GenericVpnPolicyManager passes false.
        super(knoxManager, true);
    }

    @Override
    public void loadPolicy() {
        List<EnterpriseVpnKnox> vpnList = KnoxProviderUtils.getVpnList();
        setPolicy(new KnoxVpnPolicy(vpnList));
    }

    @Override
    protected IGenericVpnPolicy getGenericVpnPolicy(String vendorPkgName, boolean isContainer) {
        return new GenericVpnPolicyNewImpl(getKnoxManger(), vendorPkgName, isContainer);
    }


    @Override
    protected List<GenericVpnProfile> getProfiles() {
        // The cast holds only after loadPolicy has set a KnoxVpnPolicy. Any other policy type
        // fails with ClassCastException, and a null policy fails with NullPointerException on
        // getVpnProfiles.
        return convertEnterpriseVpnListToGenericVpnlist(((KnoxVpnPolicy) getPolicy()).getVpnProfiles());
    }

}
