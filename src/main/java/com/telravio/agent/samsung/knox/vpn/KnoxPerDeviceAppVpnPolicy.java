/*
 * Per-device per-app VPN policy over KnoxPerDeviceAppVpnPolicyItem entries. Whether it is applied
 * is kept in the provider's per-device changed flag, not in this object.
 */
package com.telravio.agent.samsung.knox.vpn;

import com.telravio.agent.samsung.knox.KnoxProviderUtils;

import java.util.List;

/**
 * KNOX Per Device Per App VPN policy
 */
public class KnoxPerDeviceAppVpnPolicy extends AbstractVpnPolicy<KnoxPerDeviceAppVpnPolicyItem>
{
    public KnoxPerDeviceAppVpnPolicy(List<KnoxPerDeviceAppVpnPolicyItem> vpnProfiles)
    {
        super(vpnProfiles);
    }

    @Override
	public boolean isPolicyApplied() {
		return !KnoxProviderUtils.isPerDeviceAppVpnPolicyChanged();
	}

    @Override
	public void setPolicyApplied(boolean policyApplied) {
		// Passing true clears that flag, and false sets it.
		KnoxProviderUtils.setPerDeviceAppVpnPolicyChanged(!policyApplied);
	}	
}
