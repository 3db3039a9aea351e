/*
 * Wires IPSec generic VPN handling to a Knox1Manager around enterprise VPN entries: loadPolicy
 * stores the VPN list from KnoxProviderUtils as a KnoxVpnPolicy, and getProfiles converts those
 * entries so callers see them as GenericVpnProfile objects.
 */
package com.telravio.agent.samsung.knox.vpn19;

import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.Knox1Manager;
import com.telravio.agent.samsung.knox.vpn.EnterpriseVpnKnox;
import com.telravio.agent.samsung.knox.vpn.KnoxVpnPolicy;

import java.util.List;

public class KnoxIPSecGenericVpnPolicyManager extends AbstractKnoxGenericVpnPolicyManager<Knox1Manager> {

    public KnoxIPSecGenericVpnPolicyManager(Knox1Manager knoxManager) {
        super(knoxManager, true);
    }

    @Override
    protected IGenericVpnPolicy getGenericVpnPolicy(String vendorPkgName, boolean isContainer) {
        return new GenericVpnPolicyOldImpl(getKnoxManger(), vendorPkgName, isContainer);
    }

    @Override
    protected List<GenericVpnProfile> getProfiles() {
        // The cast assumes the current policy is the KnoxVpnPolicy that loadPolicy sets; any other
        // policy type throws ClassCastException.
        return convertEnterpriseVpnListToGenericVpnlist(((KnoxVpnPolicy) getPolicy()).getVpnProfiles());
    }

    @Override
    public void loadPolicy() {
        List<EnterpriseVpnKnox> vpnList = KnoxProviderUtils.getVpnList();
        setPolicy(new KnoxVpnPolicy(vpnList));
    }

}
