package com.telravio.agent.samsung.knox.enterprisebilling;

import com.telravio.agent.samsung.knox.AbstractKnoxPolicy;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;

/**
 * The enterprise billing setting (policy key 8001), a JSON profile with its APNs, or null when
 * none is set. The applied state is the provider's inverted "changed" flag.
 */
public class KnoxBillingPolicies extends AbstractKnoxPolicy {
    private String mBillingSetting;

    @Override
    public boolean isPolicyApplied() {
        return !KnoxProviderUtils.isKnoxBillingPolicyChanged();
    }

    @Override
    public void setPolicyApplied(boolean policyApplied) {
        KnoxProviderUtils.setKnoxBillingPolicyChanged(!policyApplied);
    }

    public String getBillingSetting() {
        return mBillingSetting;
    }

    public void setBillingSetting(String billingSetting) {
        mBillingSetting = billingSetting;
    }
}
