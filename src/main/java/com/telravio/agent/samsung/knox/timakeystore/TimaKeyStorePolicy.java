package com.telravio.agent.samsung.knox.timakeystore;

import com.telravio.agent.samsung.knox.AbstractKnoxPolicy;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;

/**
 * Whether the TIMA keystore (policy key 5801) is enabled; off by default. The applied state is the
 * provider's inverted "changed" flag.
 */
public class TimaKeyStorePolicy extends AbstractKnoxPolicy {
    private boolean mTimaKeyStoreEnabled;

    @Override
    public boolean isPolicyApplied() {
        return !KnoxProviderUtils.isTimaKeyStorePolicyChanged();
    }

    @Override
    public void setPolicyApplied(boolean policyApplied) {
        KnoxProviderUtils.setTimaKeyStorePolicyChanged(!policyApplied);
    }

    public boolean isTimaKeyStoreEnabled() {
        return mTimaKeyStoreEnabled;
    }

    public void setTimaKeyStoreEnabled(boolean enabled) {
        mTimaKeyStoreEnabled = enabled;
    }
}
