package com.telravio.directcontrol.certauth.zso;

import com.telravio.directcontrol.certauth.BaseCert;

/**
 * Implementations are chosen per type by CertInstallationHelperFactory. installCert codes go
 * beyond the three listed: the absent helper returns 4, and the TIMA helpers return 21 on success.
 * Only CertContainerInstallationHelper forwards dialog suppression; all others return false.
 * Several helpers fix isCertInstalled: always true for container TIMA, and always false for the
 * SAFE TIMA and container helpers.
 */
public interface ICertInstallationHelper {
    /**
     * Install certificate to the specific keystore.
     * @param cert The certificate to be installed.
     * @return The installation status code.
     * @see BaseCertInstallationHelper#KEYSTORE_NO_ERROR
     * @see BaseCertInstallationHelper#KEYSTORE_LOCKED
     * @see BaseCertInstallationHelper#KEYSTORE_UNINITIALIZED
     */
    int installCert(BaseCert cert);

    /**
     * Uninstall a certificate.
     * @param cert The certificate to be uninstalled.
     * @return The uninstallation result.
     */
    boolean uninstallCert(BaseCert cert);

    /**
     * Check whether the certificate is installed.
     * @param cert The certificate to be checked.
     * @return If installed, return true. Otherwise return false.
     */
    boolean isCertInstalled(BaseCert cert);

    /**
     * Check install environment is prepared, such as password set, KLMS activated or
     * other conditions is legal.
     * @param cert The certificate to be checked.
     * @return If everything is ready to install certificate, return true.
     */
    boolean isReadyToInstall(BaseCert cert);

    /**
     * Check whether current certificate helper support this certificate.
     * Container and SAFE support CA certs, and non-CA certs unless TIMA KeyStore is enabled and applied.
     * TIMA helpers support only non-CA certs when TIMA KeyStore is enabled and applied.
     * AFW supports certs when the device is in AFW mode.
     * @param cert The certificate to be checked.
     * @return If support return true, otherwise false.
     */
    boolean isSupport(BaseCert cert);

    /**
     * Apply certificate dialog suppress, which is supported for Container installation.
     * @param host The host
     * @param port The port
     * @param alias The certificate alias
     * @param pkgName The package name
     * @return Whether setting applied successfully.
     *
     * @see CertSAFEInstallationHelper#applyCertDialogSuppress
     * @see CertContainerInstallationHelper#applyCertDialogSuppress
     * @see CertAFWInstallationHelper#applyCertDialogSuppress
     */
    boolean applyCertDialogSuppress(String host, int port, String alias, String pkgName);

    /**
     * Cancel certificate dialog suppress.
     * @see CertSAFEInstallationHelper#clearCertDialogSuppress
     * @see CertContainerInstallationHelper#clearCertDialogSuppress
     * @see CertAFWInstallationHelper#clearCertDialogSuppress
     * @return Whether setting cleared successfully.
     */
    boolean clearCertDialogSuppress();
}
