/*
 * Implements the helper interface as a do-nothing fallback. Every query, uninstall and dialog
 * suppress call reports false, and installing returns the fixed code 4. The create factories of
 * the Knox-based helpers and the type factory hand it out when no matching Knox manager or helper
 * type is found.
 */
package com.telravio.directcontrol.certauth.zso;

import com.telravio.directcontrol.certauth.BaseCert;

public class AbsentCertInstallationHelper implements ICertInstallationHelper {

    // Fallback helper used when no real installation mechanism is available.
    public static ICertInstallationHelper create() {
        return new AbsentCertInstallationHelper();
    }

    /**
     * Private, so instances come only through create.
     */
    private AbsentCertInstallationHelper() {
    }

    @Override
    public int installCert(BaseCert cert) {
        // The code 4 lies outside the KEYSTORE_ constants 1 to 3 declared in
        // BaseCertInstallationHelper.
        return 4;
    }

    @Override
    public boolean uninstallCert(BaseCert cert) {
        return false;
    }

    @Override
    public boolean isCertInstalled(BaseCert cert) {
        return false;
    }

    @Override
    public boolean isReadyToInstall(BaseCert cert) {
        return false;
    }

    @Override
    public boolean isSupport(BaseCert cert) {
        return false;
    }

    @Override
    public boolean applyCertDialogSuppress(String host, int port, String alias, String pkgName) {
        return false;
    }

    @Override
    public boolean clearCertDialogSuppress() {
        return false;
    }
}
