/*
 * Installs certificates into a Knox container through an ICertificatePolicy chosen by Knox manager
 * version. The create factory picks the Knox 3 or Knox 2 policy implementation and falls back to
 * AbsentCertInstallationHelper for any other manager. Install passes the type string, decoded
 * content, alias, password and target keystore. Uninstall deletes the parsed certificate from the
 * target keystore. It is the one helper in this package whose dialog suppress calls forward to a
 * policy instead of returning false.
 */
package com.telravio.directcontrol.certauth.zso;

import android.util.Base64;

import com.telravio.agent.samsung.knox.agent.AbstractKnoxManager;
import com.telravio.agent.samsung.knox.agent.Knox2Manager;
import com.telravio.agent.samsung.knox.agent.Knox3Manager;
import com.telravio.agent.samsung.knox.certificate.CertificatePolicyKnox2Impl;
import com.telravio.agent.samsung.knox.certificate.CertificatePolicyKnox3Impl;
import com.telravio.agent.samsung.knox.certificate.ICertificatePolicy;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.utils.AfwUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.certauth.BaseCert;

public class CertContainerInstallationHelper extends BaseCertInstallationHelper {
    private ICertificatePolicy mCertificatePolicy;

    public static ICertInstallationHelper create(AbstractKnoxManager knoxManager) {
        // A null manager fails both instanceof checks and yields the absent helper.
        if (knoxManager instanceof Knox3Manager) {
            return new CertContainerInstallationHelper(new CertificatePolicyKnox3Impl((Knox3Manager) knoxManager));
        } else if (knoxManager instanceof Knox2Manager) {
            return new CertContainerInstallationHelper(new CertificatePolicyKnox2Impl((Knox2Manager) knoxManager));
        }
        return AbsentCertInstallationHelper.create();
    }

    public CertContainerInstallationHelper(ICertificatePolicy certificatePolicy) {
        mCertificatePolicy = certificatePolicy;
    }

    @Override
    public int installCert(BaseCert cert) {
        boolean result = mCertificatePolicy.installCertificateToKeystore(cert.getCertTypeString(),
                Base64.decode(cert.content, Base64.DEFAULT), cert.alias, cert.password, cert.getTargetKeyStore());
        return result ? KEYSTORE_NO_ERROR : KEYSTORE_UNINITIALIZED;
    }

    @Override
    public boolean uninstallCert(BaseCert cert) {
        return mCertificatePolicy.deleteCertificateFromKeystore(cert.parseCert(), cert.getTargetKeyStore());
    }

    @Override
    public boolean isCertInstalled(BaseCert cert) {
        // Always reported as not installed.
        return false;
    }

    @Override
    public boolean isReadyToInstall(BaseCert cert) {
        // Ready only when the policy reports status 1 (KEYSTORE_NO_ERROR); a locked (2) or
        // uninitialized (3) store blocks installation.
        return mCertificatePolicy.getCredentialStorageStatus() == KEYSTORE_NO_ERROR;
    }

    @Override
    public boolean isSupport(BaseCert cert) {
        boolean isSupport = false;
        // Requires a non-AFW device and a stored KnoxContainerExisted flag, which reads as false
        // when unset.
        if (!AfwUtils.isInAfwMode(TelravioApplication.getAppInstance())
                && TelravioPreferenceUtils.getBoolean("KnoxContainerExisted", false)) {
            // Example: a non-CA cert with the TIMA policy enabled and applied fails both
            // negations, so it is unsupported here and falls to
            // CertContainerTimaInstallationHelper.
            if (cert.isCaCert) {
                // Always support ca certificate.
                isSupport = true;
            } else {
                // If TIMA policy is disabled or TIMA is not applied, support this certificate.
                isSupport = !isTimaKeyStorePolicyEnabled() || !isTimaKeyStoreApplied();
            }
        }
        return isSupport;
    }

    @Override
    public boolean applyCertDialogSuppress(String host, int port, String alias, String pkgName) {
        // The policy takes the package name first, so the argument order differs from this
        // method's.
        return mCertificatePolicy.addPermissionApplicationPrivateKey(pkgName, host, port, alias);
    }

    @Override
    public boolean clearCertDialogSuppress() {
        return mCertificatePolicy.clearPermissionApplicationPrivateKey();
    }
}
