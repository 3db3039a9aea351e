package com.telravio.agent.samsung.knox;

/**
 * A policy loaded from the Knox provider and applied by an AbstractKnoxPolicyManager. By default
 * the applied state is kept in this object only; policies whose state must outlive a reload
 * override both methods with the provider's "changed" flag.
 */
public abstract class AbstractKnoxPolicy {
    private boolean mPolicyApplied;

    public boolean isPolicyApplied() {
        return mPolicyApplied;
    }

    public void setPolicyApplied(boolean policyApplied) {
        mPolicyApplied = policyApplied;
    }
}
