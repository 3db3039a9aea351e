/*
 * Holds per-device app VPN items and keeps their applied state in KnoxProviderUtils as an inverted
 * changed flag; because the flag is shared, a new instance built on each load still reports the
 * state recorded by earlier ones.
 */
package com.telravio.agent.samsung.knox.vpn19;

import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.vpn.AbstractVpnPolicy;
import com.telravio.agent.samsung.knox.vpn.KnoxPerDeviceAppVpnPolicyItem;

import java.util.List;

public class KnoxPerDeviceAppVpn2Policy extends AbstractVpnPolicy<KnoxPerDeviceAppVpnPolicyItem> {
    public KnoxPerDeviceAppVpn2Policy(List<KnoxPerDeviceAppVpnPolicyItem> vpnProfiles) {
        super(vpnProfiles);
    }

    @Override
    public boolean isPolicyApplied() {
        return !KnoxProviderUtils.isPerDeviceAppVpn2PolicyChanged();
    }

    @Override
    public void setPolicyApplied(boolean policyApplied) {
        KnoxProviderUtils.setPerDeviceAppVpn2PolicyChanged(!policyApplied);
    }
}
