/*
 * Holds the VPN profile list and keeps its applied state in KnoxProviderUtils as an inverted "VPN
 * policy changed" flag. Marking the policy applied clears the flag, and a set flag reads as not
 * applied.
 */
package com.telravio.agent.samsung.knox.vpn;

import com.telravio.agent.samsung.knox.KnoxProviderUtils;

import java.util.List;

public class KnoxVpnPolicy extends AbstractVpnPolicy<EnterpriseVpnKnox> {
    public KnoxVpnPolicy (List<EnterpriseVpnKnox> vpnProfileList) {
        super(vpnProfileList);
    }

    @Override
    public boolean isPolicyApplied() {
        return !KnoxProviderUtils.isVpnPolicyChanged();
    }
    
    @Override
    public void setPolicyApplied(boolean policyApplied) {
        KnoxProviderUtils.setVpnPolicyChanged(!policyApplied);
    }
}
