/*
 * Adapts the newer Knox SDK to ICertificatePolicy and mirrors the Knox 2 adapter with the Knox 3
 * classes. Keystore work goes through the container's CertificateProvisioning, while private key
 * permissions for apps go through its CertificatePolicy. Both are looked up from the
 * Knox3Manager's container manager on every call. If that manager is missing, the status is
 * reported as -1 and each boolean operation as false, without touching the SDK. Unlike the Knox 2
 * adapter, the permission methods log their four inputs before building the entry.
 */
package com.telravio.agent.samsung.knox.certificate;

import android.support.annotation.NonNull;

import com.telravio.agent.samsung.knox.agent.Knox3Manager;
import com.telravio.agent.samsung.utils.LogUtil;
import com.samsung.android.knox.keystore.CertificateInfo;
import com.samsung.android.knox.keystore.CertificatePolicy;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.keystore.PermissionApplicationPrivateKey;

import java.security.cert.Certificate;

public class CertificatePolicyKnox3Impl implements ICertificatePolicy {
    protected final String TAG = getClass().getSimpleName();

    /**
     * Set once in the constructor; it is consulted on every call for the current container
     * manager.
     */
    private Knox3Manager mKnox3Manager;

    public CertificatePolicyKnox3Impl(@NonNull Knox3Manager knox3Manager) {
        mKnox3Manager = knox3Manager;
    }

    @Override
    public int getCredentialStorageStatus() {
        // -1 stands for no container manager. Any other value comes straight from
        // CertificateProvisioning.
        return getCertificateProvisioning() == null ? -1 : getCertificateProvisioning().getCredentialStorageStatus();
    }

    @Override
    public boolean deleteCertificateFromKeystore(Certificate certificate, int keyStore) {
        boolean result = false;
        // A null certificate is reported as false, so the SDK never receives an empty wrapper.
        if (getCertificateProvisioning() != null && certificate != null) {
            // The certificate is wrapped in the Knox 3 keystore CertificateInfo type, not the
            // older enterprise one.
            CertificateInfo certInfo = new CertificateInfo(certificate);
            result = getCertificateProvisioning().deleteCertificateFromKeystore(certInfo, keyStore);
        }
        return result;
    }

    @Override
    public boolean installCertificateToKeystore(String type,
                                                byte[] certContent,
                                                String alias,
                                                String password,
                                                int keystore) {
        // The arguments pass through without decoding or validation. The caller supplies decoded
        // bytes and the SDK keystore code.
        return getCertificateProvisioning() == null ? false : getCertificateProvisioning().installCertificateToKeystore(type, certContent, alias, password, keystore);
    }

    @Override
    public boolean addPermissionApplicationPrivateKey(String pkgName,
                                                      String host,
                                                      int port,
                                                      String alias) {
        boolean result = false;
        if (getCertificatePolicy() != null) {
            // Logs the package, host, port and alias only; no password or key content passes
            // through this method.
            LogUtil.debug(TAG, "addPermissionApplicationPrivateKey, pkgName: " +pkgName+
                    ", host: "+host+", port: "+port+", alias: "+alias);
            PermissionApplicationPrivateKey permission = new PermissionApplicationPrivateKey(
                    pkgName, host, port, alias);
            // Returns whatever the SDK reports for the add; it is false only when the policy
            // object is missing.
            result = getCertificatePolicy().addPermissionApplicationPrivateKey(permission);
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
            LogUtil.debug(TAG, "removePermissionApplicationPrivateKey, pkgName: " +pkgName+
                    ", host: "+host+", port: "+port+", alias: "+alias);
            PermissionApplicationPrivateKey permission = new PermissionApplicationPrivateKey(
                    pkgName, host, port, alias);
            // The entry to remove is built from the same four values used when adding, so the
            // inputs must match that earlier add.
            result = getCertificatePolicy().removePermissionApplicationPrivateKey(permission);
        }
        return result;
    }

    @Override
    public boolean clearPermissionApplicationPrivateKey() {
        // Clears every permission entry, or returns false when no container is available.
        return getCertificatePolicy() == null ? false : getCertificatePolicy().clearPermissionApplicationPrivateKey();
    }

    private CertificateProvisioning getCertificateProvisioning() {
        // Returns null when the container manager is absent; the callers above treat this as a
        // failure without an SDK call.
        return mKnox3Manager.getKnoxContainerManager() != null ? mKnox3Manager.getKnoxContainerManager().getCertificateProvisioning() : null;
    }

    private CertificatePolicy getCertificatePolicy() {
        return mKnox3Manager.getKnoxContainerManager() != null ? mKnox3Manager.getKnoxContainerManager().getCertificatePolicy() : null;
    }
}
