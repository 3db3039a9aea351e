/*
 * Adapts the older Knox SDK to ICertificatePolicy. Keystore work (credential storage status,
 * install and delete) goes through the container's SecurityPolicy, while per-app private key
 * permissions go through its CertificatePolicy. Both objects are fetched from the Knox2Manager's
 * old container manager on every call, and nothing is cached here. When that container manager is
 * absent, no SDK call is made: the status is reported as -1 and each boolean operation as false.
 */
package com.telravio.agent.samsung.knox.certificate;

import android.app.enterprise.CertificateInfo;
import android.app.enterprise.SecurityPolicy;
import android.support.annotation.NonNull;

import com.telravio.agent.samsung.knox.agent.Knox2Manager;
import com.telravio.agent.samsung.utils.LogUtil;
import com.sec.enterprise.knox.certificate.CertificatePolicy;
import com.sec.enterprise.knox.certificate.PermissionApplicationPrivateKey;

import java.security.cert.Certificate;

public class CertificatePolicyKnox2Impl implements ICertificatePolicy {
    protected final String TAG = getClass().getSimpleName();

    /**
     * Only state of the adapter; it is set once in the constructor and supplies the container
     * manager for every call.
     */
    private Knox2Manager mKnox2Manager;

    public CertificatePolicyKnox2Impl(@NonNull Knox2Manager knox2Manager) {
        mKnox2Manager = knox2Manager;
    }

    @Override
    public int getCredentialStorageStatus() {
        // A result of -1 means no container manager was available. The getter runs twice, once for
        // the null check and once for the actual call.
        return getSecurityPolicy() == null ? -1 : getSecurityPolicy().getCredentialStorageStatus();
    }

    @Override
    public boolean deleteCertificateFromKeystore(Certificate certificate, int keyStore) {
        boolean result = false;
        // A null certificate is reported as false before any SDK wrapper is built.
        if (getSecurityPolicy() != null && certificate != null) {
            // The certificate is wrapped in the older enterprise CertificateInfo type, which
            // SecurityPolicy expects.
            CertificateInfo certInfo = new CertificateInfo(certificate);
            result = getSecurityPolicy().deleteCertificateFromKeystore(certInfo, keyStore);
        }
        return result;
    }

    @Override
    public boolean installCertificateToKeystore(String type,
                                                byte[] certContent,
                                                String alias,
                                                String password,
                                                int keystore) {
        // All five arguments go to the SDK unchanged, so certContent must already be raw bytes,
        // not Base64 text.
        return getSecurityPolicy() == null ? false : getSecurityPolicy().installCertificateToKeystore(type, certContent, alias, password, keystore);
    }

    @Override
    public boolean addPermissionApplicationPrivateKey(String pkgName,
                                                      String host,
                                                      int port,
                                                      String alias) {
        boolean result = false;
        if (getCertificatePolicy() != null) {
            // The package, host, port and alias are bundled into one permission entry. Removal
            // builds an identical entry from the same four values.
            PermissionApplicationPrivateKey permission = new PermissionApplicationPrivateKey(
                    pkgName, host, port, alias);
            result = getCertificatePolicy().addPermissionApplicationPrivateKey(permission);
            LogUtil.debug(TAG, "addPermissionApplicationPrivateKey result: ");
        }
        return result;
    }

    @Override
    public boolean removePermissionApplicationPrivateKey(String pkgName,
                                                         String host,
                                                         int port,
                                                         String alias) {
        boolean result = false;
        if (getCertificatePolicy() != null) {
            PermissionApplicationPrivateKey permission = new PermissionApplicationPrivateKey(
                    pkgName, host, port, alias);
            result = getCertificatePolicy().removePermissionApplicationPrivateKey(permission);
            LogUtil.debug(TAG, "removePermissionApplicationPrivateKey result: ");
        }
        return result;
    }

    @Override
    public boolean clearPermissionApplicationPrivateKey() {
        // Drops every permission entry through the same CertificatePolicy, or returns false when
        // no container is available.
        return getCertificatePolicy() == null ? false : getCertificatePolicy().clearPermissionApplicationPrivateKey();
    }

    private SecurityPolicy getSecurityPolicy() {
        // Returns null when the old container manager is absent, and every caller above turns that
        // null into a skipped call.
        return mKnox2Manager.getOldKnoxContainerManager() != null ? mKnox2Manager.getOldKnoxContainerManager().getSecurityPolicy() : null;
    }

    private CertificatePolicy getCertificatePolicy() {
        return mKnox2Manager.getOldKnoxContainerManager() != null ? mKnox2Manager.getOldKnoxContainerManager().getCertificatePolicy() : null;
    }
}
