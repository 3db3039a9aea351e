package com.telravio.agent.samsung.knox.multifactorauthentication;

import com.telravio.agent.samsung.knox.AbstractKnoxPolicy;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;

/**
 * Whether multi-factor authentication (policy key 6001) is enabled; off by default. The applied
 * state is the provider's inverted "changed" flag.
 */
public class MultiFactorAuthenticationPolicy extends AbstractKnoxPolicy {
    private boolean mMultiFactorAuthenticationEnabled;

    @Override
    public boolean isPolicyApplied() {
        return !KnoxProviderUtils.isMultiFactorAuthenticationPolicyChanged();
    }

    @Override
    public void setPolicyApplied(boolean policyApplied) {
        KnoxProviderUtils.setMultiFactorAuthenticationPolicyChanged(!policyApplied);
    }

    public boolean isMultiFactorAuthenticationPolicyEnabled() {
        return mMultiFactorAuthenticationEnabled;
    }

    public void setMultiFactorAuthenticationPolicy(boolean enabled) {
        mMultiFactorAuthenticationEnabled = enabled;
    }
}
