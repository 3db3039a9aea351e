package com.telravio.agent.samsung.knox.vpn;

import com.telravio.agent.samsung.knox.AbstractKnoxPolicy;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.PolicyKeyConstants;

/**
 * Premium VPN mode of operation, read from the profile value of policy key 825 when the object is
 * built. A missing value reads as false. The applied state is the provider's inverted "changed"
 * flag.
 */
public class KnoxPremiumVPNPolicy extends AbstractKnoxPolicy {
    public boolean mVpnModeOfOperation;

    public KnoxPremiumVPNPolicy() {
        String value = KnoxProviderUtils.getProfile(PolicyKeyConstants.PREMIUM_VPN_MODE_OF_OPERATION).get("policyvalue");
        mVpnModeOfOperation = "1".equals(value) || Boolean.parseBoolean(value);
    }

    @Override
    public boolean isPolicyApplied() {
        return !KnoxProviderUtils.isPremiumVpnPolicyChanged();
    }

    @Override
    public void setPolicyApplied(boolean policyApplied) {
        KnoxProviderUtils.setPremiumVpnPolicyChanged(!policyApplied);
    }
}
