/*
 * Carries the container certificate rows loaded for one apply. Its applied state is kept in a
 * shared flag in KnoxProviderUtils, not in this object.
 */
package com.telravio.agent.samsung.knox.certificate;

import com.telravio.agent.samsung.knox.AbstractKnoxPolicy;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;

import java.util.List;

public class KnoxCertificatePolicies extends AbstractKnoxPolicy {
    List<KnoxCert> mCertificates;

    @Override
    public boolean isPolicyApplied() {
        // Applied means the container certificate policy is not flagged as changed.
        return !(KnoxProviderUtils.isKnoxContainerCertPolicyChanged());
    }

    @Override
    public void setPolicyApplied(boolean policyApplied) {
        // Inverts the value, so marking applied clears the changed flag and marking not applied
        // sets it.
        KnoxProviderUtils.setKnoxContainerCertPolicyChanged(!policyApplied);
    }

    public List<KnoxCert> getCertificates() {
        return mCertificates;
    }

    public void setCertificates(List<KnoxCert> certificates) {
        this.mCertificates = certificates;
    }
}
