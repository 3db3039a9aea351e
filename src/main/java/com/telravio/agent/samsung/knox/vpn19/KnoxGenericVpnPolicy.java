/*
 * Wraps a list of generic VPN profiles whose applied state lives in KnoxProviderUtils rather than
 * in the object, stored inverted as a changed flag: applied means not changed, and marking applied
 * clears it.
 */
package com.telravio.agent.samsung.knox.vpn19;

import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.vpn.AbstractVpnPolicy;

import java.util.List;

public class KnoxGenericVpnPolicy extends AbstractVpnPolicy<GenericVpnProfile> {

    public KnoxGenericVpnPolicy(List<GenericVpnProfile> vpnProfiles) {
        super(vpnProfiles);
    }

    @Override
    public boolean isPolicyApplied() {
        return !KnoxProviderUtils.isGenericVpnPolicyChanged();
    }

    @Override
    public void setPolicyApplied(boolean policyApplied) {
        KnoxProviderUtils.setGenericVpnPolicyChanged(!policyApplied);
    }
}
