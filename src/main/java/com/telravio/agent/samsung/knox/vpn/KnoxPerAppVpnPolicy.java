/*
 * Per-app VPN policy over KnoxPerAppVpnPolicyItem entries, whose applied state is kept in the
 * provider's changed flag rather than in this object.
 */
package com.telravio.agent.samsung.knox.vpn;

import com.telravio.agent.samsung.knox.KnoxProviderUtils;

import java.util.List;

/**
 * KNOX Per App VPN policy
 */
public class KnoxPerAppVpnPolicy extends AbstractVpnPolicy<KnoxPerAppVpnPolicyItem>
{
    public KnoxPerAppVpnPolicy(List<KnoxPerAppVpnPolicyItem> vpnProfiles)
    {
        super(vpnProfiles);
    }

    @Override
	public boolean isPolicyApplied() {
		// Applied means not changed, so setPolicyApplied(true) clears the flag.
		return !KnoxProviderUtils.isPerAppVpnPolicyChanged();
	}

    @Override
	public void setPolicyApplied(boolean policyApplied) {
		KnoxProviderUtils.setPerAppVpnPolicyChanged(!policyApplied);
	}	
}
