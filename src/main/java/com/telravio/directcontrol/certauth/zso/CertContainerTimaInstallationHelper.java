/*
 * Container variant of the TIMA helper. It takes install, uninstall and readiness from
 * BaseCertTimaInstallationHelper, backed by the container TIMA policy. On a non-AFW device with
 * KnoxContainerExisted set, its isSupport is the exact complement of the non-CA branch in
 * CertContainerInstallationHelper, so each non-CA cert there goes to exactly one of the two.
 */
package com.telravio.directcontrol.certauth.zso;

import com.telravio.agent.samsung.knox.agent.AbstractKnoxManager;
import com.telravio.agent.samsung.knox.agent.AbstractNewKnoxManager;
import com.telravio.agent.samsung.knox.certificate.tima.CertificateContainerTimaPolicyImpl;
import com.telravio.agent.samsung.knox.certificate.tima.ICertificateTimaPolicy;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.utils.AfwUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.certauth.BaseCert;

public class CertContainerTimaInstallationHelper extends BaseCertTimaInstallationHelper {

    public static ICertInstallationHelper create(AbstractKnoxManager knoxManager) {
        // Any manager that is not an AbstractNewKnoxManager, including null, gives the absent
        // helper.
        if (knoxManager instanceof AbstractNewKnoxManager) {
            return new CertContainerTimaInstallationHelper(new CertificateContainerTimaPolicyImpl((AbstractNewKnoxManager) knoxManager));
        }
        return AbsentCertInstallationHelper.create();
    }

    private CertContainerTimaInstallationHelper(ICertificateTimaPolicy certificateTimaPolicy) {
        super(certificateTimaPolicy);
    }

    @Override
    public boolean isCertInstalled(BaseCert cert) {
        // Always reported as installed.
        return true;
    }

    @Override
    public boolean isSupport(BaseCert cert) {
        // All five conditions must hold; for example, a CA cert in a TIMA-enabled container is
        // rejected here and accepted by CertContainerInstallationHelper.
        return !AfwUtils.isInAfwMode(TelravioApplication.getAppInstance())
                && TelravioPreferenceUtils.getBoolean("KnoxContainerExisted", false)
                && isTimaKeyStorePolicyEnabled()
                && isTimaKeyStoreApplied()
                && !cert.isCaCert;  // ca certificate is not supported with TIMA
    }
}
