/*
 * SAFE variant of the TIMA helper, using the SAFE TIMA policy for the install, uninstall and
 * readiness logic in BaseCertTimaInstallationHelper. On a non-AFW device its isSupport accepts
 * exactly the non-CA certs that CertSAFEInstallationHelper rejects. Unlike the container variant,
 * it does not check the KnoxContainerExisted flag.
 */
package com.telravio.directcontrol.certauth.zso;

import com.telravio.agent.samsung.knox.agent.AbstractKnoxManager;
import com.telravio.agent.samsung.knox.agent.AbstractNewKnoxManager;
import com.telravio.agent.samsung.knox.certificate.tima.CertificateTimaSAFEPolicyImpl;
import com.telravio.agent.samsung.knox.certificate.tima.ICertificateTimaPolicy;
import com.telravio.android.utils.AfwUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.certauth.BaseCert;

public class CertSAFETimaInstallationHelper extends BaseCertTimaInstallationHelper {

    public static ICertInstallationHelper create(AbstractKnoxManager knoxManager) {
        // Any manager that is not an AbstractNewKnoxManager, including null, gives the absent
        // helper.
        if (knoxManager instanceof AbstractNewKnoxManager) {
            return new CertSAFETimaInstallationHelper(new CertificateTimaSAFEPolicyImpl((AbstractNewKnoxManager) knoxManager));
        }
        return AbsentCertInstallationHelper.create();
    }

    private CertSAFETimaInstallationHelper(ICertificateTimaPolicy certificateTimaPolicy) {
        super(certificateTimaPolicy);
    }

    @Override
    public boolean isSupport(BaseCert cert) {
        // All four conditions must hold; for example, with the TIMA policy enabled but not
        // applied, the result is false.
        return !AfwUtils.isInAfwMode(TelravioApplication.getAppInstance())
                && isTimaKeyStorePolicyEnabled()
                && isTimaKeyStoreApplied()
                && !cert.isCaCert;  // ca certificate is not supported with TIMA
    }
}
