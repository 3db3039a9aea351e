/*
 * Holds per-app VPN items whose applied state is kept in KnoxProviderUtils as an inverted changed
 * flag, so every instance reads and writes the same shared flag; the protected constructor limits
 * creation to this package and subclasses.
 */
package com.telravio.agent.samsung.knox.vpn19;

import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.vpn.AbstractVpnPolicy;
import com.telravio.agent.samsung.knox.vpn.KnoxPerAppVpnPolicyItem;

import java.util.List;

public class KnoxPerAppVpn2Policy extends AbstractVpnPolicy<KnoxPerAppVpnPolicyItem> {
    protected KnoxPerAppVpn2Policy(List<KnoxPerAppVpnPolicyItem> vpnProfiles) {
        super(vpnProfiles);
    }

    @Override
    public boolean isPolicyApplied() {
        return !KnoxProviderUtils.isPerAppVpn2PolicyChanged();
    }

    @Override
    public void setPolicyApplied(boolean policyApplied) {
        KnoxProviderUtils.setPerAppVpn2PolicyChanged(!policyApplied);
    }
}
