/*
 * Runs the same certificate cycle as the Knox 2 manager but through the Knox 3 container's
 * CertificateProvisioning. loadPolicy gathers the container-target rows from KnoxProviderUtils,
 * and applyPolicy, which depends on that list, checks credential storage, removes PENDING_DELETE
 * rows, then installs NOT_APPLIED rows and records each outcome. The policy is then flagged
 * applied and a notification carries the install result. Deletion parses rows with ToCertInfo so
 * the Knox 3 CertificateInfo type reaches the SDK.
 */
package com.telravio.agent.samsung.knox.certificate;

import android.support.annotation.NonNull;
import android.util.Base64;

import com.telravio.agent.samsung.knox.AbstractKnoxPolicyManager;
import com.telravio.agent.samsung.knox.KnoxNotificationUtils;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.Knox3Manager;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.samsung.android.knox.keystore.CertificateInfo;
import com.samsung.android.knox.keystore.CertificateProvisioning;

import java.util.List;

public class Knox3CertificatePolicyManager extends AbstractKnoxPolicyManager<Knox3Manager> {
    public Knox3CertificatePolicyManager(@NonNull Knox3Manager knoxManager) {
        super(knoxManager);
    }

    @Override
    public void loadPolicy() {
        // Each load replaces the previous list with a new policy object.
        KnoxCertificatePolicies newPolices = new KnoxCertificatePolicies();
        List<KnoxCert> certList = KnoxProviderUtils.getKnoxCerts(KnoxCert.TARGET_KNOX_CONTAINER);
        newPolices.setCertificates(certList);
        setPolicy(newPolices);
    }

    @Override
    public synchronized void applyPolicy() {
        // loadPolicy must have run, because the list comes from the policy it stored.
        List<KnoxCert> certs = ((KnoxCertificatePolicies) getPolicy()).getCertificates();

        // One provisioning object serves the readiness check, the removal and the install for this
        // apply.
        CertificateProvisioning securityPolicy = getSecurityPolicy();
        boolean installSuccess = false;
        //if the installation of certificate failed, we should display notification on notification center.
        if (isCredentialStorageReady(securityPolicy)) {
            // Deletions happen first, so queued removals are out of the keystore before any
            // install.
            removeCert(securityPolicy,certs);
            installSuccess = installCertificate(securityPolicy,certs);
        } else {
            LogUtil.warning(TAG, "the credential storage is not ready");
        }
        // The flag is set even when storage was not ready, which clears the changed state. Rows
        // left NOT_APPLIED are picked up again on a later reload and apply.
        getPolicy().setPolicyApplied(true);

        // Carries the last install result, so false also covers storage not ready or nothing to
        // install.
        KnoxNotificationUtils.notify("knox_container_certificate", installSuccess);
    }

    public CertificateProvisioning getSecurityPolicy() {
        // The container manager is used without a null check, unlike the adapter classes.
        return getKnoxManger().getKnoxContainerManager().getCertificateProvisioning();
    }

    /**
     * Yields the last attempted install's result. For example, success on the first row and
     * failure on the second gives false, and no NOT_APPLIED rows also gives false.
     */
    private boolean installCertificate(CertificateProvisioning securityPolicy, List<KnoxCert> certs) {
        boolean success = false;
        for (KnoxCert cert : certs) {
            if (cert != null && cert.getStatus() == KnoxCert.NOT_APPLIED) {
                //install the cert by the source.
                success = securityPolicy.installCertificateToKeystore(
                        cert.getType(),
                        Base64.decode(cert.getValue(), Base64.DEFAULT),
                        cert.getAlias(),
                        cert.getPassword(),
                        cert.getKeystore());

                // Failure leaves the row NOT_APPLIED for another attempt; success marks it APPLIED
                // so later passes skip it.
                cert.setStatus(success ? KnoxCert.APPLIED : KnoxCert.NOT_APPLIED);
                // Writes the updated status back through the provider; the row count is only
                // logged.
                int row = KnoxProviderUtils.updateKnoxCerts(cert);
                LogUtil.debug(TAG, "Install the cert result: " + success + " update db in row: " + row);
            } else {
                LogUtil.warning(TAG, "the container cert object is null or the status is not APPLY_FAILED. Skip cert install");
            }
        }
        return success;
    }

    /**
     * Removes each PENDING_DELETE row from the keystore and then from the database. A
     * SecurityException on one row is logged and does not stop the loop.
     */
    private void removeCert(CertificateProvisioning securityPolicy, List<KnoxCert> certs) {
        for (KnoxCert cert : certs) {
            if (cert != null && cert.getStatus() == KnoxCert.PENDING_DELETE) {
                boolean success = false;
                CertificateInfo certInfo = null;
                try {
                    // Returns null when the content cannot be parsed, in which case only the
                    // database row is removed.
                    certInfo = cert.ToCertInfo();
                    if (certInfo != null) {
                        LogUtil.debug(TAG, "delete cert: " + cert.getName());
                        success = securityPolicy.deleteCertificateFromKeystore(certInfo, cert.getKeystore());
                    }
                    // The row is dropped whether or not the keystore deletion succeeded, unless a
                    // SecurityException was thrown first.
                    int row = KnoxProviderUtils.deleteKnoxCerts(cert);
                    LogUtil.debug(TAG, "delete cert success: "+success+" Updated row: "+row);
                } catch (SecurityException e) {
                    LogUtil.error(TAG, "Failed to uninstall " + cert, e);
                }
            } else {
                LogUtil.warning(TAG, "the container cert object is null or the status is not PENDING_DELETE. Skip cert removal");
            }
        }
    }

    private boolean isCredentialStorageReady(CertificateProvisioning securityPolicy) {
        boolean isReady = false;
        try {
            int storageStatus = securityPolicy.getCredentialStorageStatus();
            LogUtil.debug(TAG, "getCredentialStorageStatus " + storageStatus);
            // Ready means exactly 1; any other status stops both removal and installation.
            isReady = storageStatus == 1;
            // The same key the Knox 2 manager uses, written only when the status read did not
            // throw.
            TelravioPreferenceUtils.putInt("container_credential_storage_status", storageStatus);
        } catch (SecurityException e) {
            LogUtil.error(TAG, "getCredentialStorageStatus: ", e);
        }
        LogUtil.info(TAG, "isCredentialStorageReady: " + isReady);
        return isReady;
    }
}
