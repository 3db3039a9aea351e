/*
 * Shared base for the two TIMA helpers, forwarding install and uninstall to the
 * ICertificateTimaPolicy chosen by the subclass factory. Install decodes the Base64 content and
 * passes it with the alias and password. Uninstall goes by alias alone. Readiness requires both
 * KLMS mode and the TIMA keystore to be active, and dialog suppression is never applied.
 */
package com.telravio.directcontrol.certauth.zso;

import android.util.Base64;

import com.telravio.agent.samsung.knox.certificate.tima.ICertificateTimaPolicy;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.certauth.BaseCert;
import com.telravio.directcontrol.knox.KLMSUtil;

public abstract class BaseCertTimaInstallationHelper extends BaseCertInstallationHelper {
    private static final String TAG = BaseCertTimaInstallationHelper.class.getSimpleName();

    /**
     * Set once in the constructor; install, uninstall and readiness checks all go through it.
     */
    private ICertificateTimaPolicy mCertificateTimaPolicy;

    BaseCertTimaInstallationHelper(ICertificateTimaPolicy certificateTimaPolicy) {
        mCertificateTimaPolicy = certificateTimaPolicy;
    }

    @Override
    public int installCert(BaseCert cert) {
        boolean result = mCertificateTimaPolicy.installCertificate(Base64.decode(cert.content, Base64.DEFAULT), cert.alias, cert.password);
        // Success returns the code 21 instead of KEYSTORE_NO_ERROR; failure returns
        // KEYSTORE_UNINITIALIZED.
        return result ? 21 : KEYSTORE_UNINITIALIZED;
    }

    @Override
    public boolean uninstallCert(BaseCert cert) {
        return mCertificateTimaPolicy.uninstallCertificate(cert.alias);
    }

    @Override
    public boolean isCertInstalled(BaseCert cert) {
        // Always reported as not installed.
        return false;
    }

    @Override
    public boolean isReadyToInstall(BaseCert cert) {
        // Both values are read before combining them, so the log line records each one even when
        // the first is false.
        boolean isKLMSActivated = KLMSUtil.isKLMSModeActivated();
        boolean isTimaActive = mCertificateTimaPolicy.isTimaKeyStoreEnabled();
        LogUtil.debug(TAG, "KLMS Activated: " + isKLMSActivated + ", isTimaKeyStoreEnabled: " + isTimaActive);
        return isKLMSActivated && isTimaActive;
    }

    @Override
    public boolean applyCertDialogSuppress(String host, int port, String alias, String pkgName) {
        // Dialog suppression is not supported here.
        return false;
    }

    @Override
    public boolean clearCertDialogSuppress() {
        // Dialog suppression is not supported here.
        return false;
    }
}
