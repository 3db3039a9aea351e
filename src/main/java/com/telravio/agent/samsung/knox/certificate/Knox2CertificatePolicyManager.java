/*
 * Keeps the Knox 2 container's keystore in step with the certificate rows held by
 * KnoxProviderUtils. loadPolicy reads the container-target rows into a KnoxCertificatePolicies,
 * and applyPolicy must follow it because it works on that stored list. If credential storage
 * reports ready, rows marked PENDING_DELETE are removed from the keystore and the database, then
 * rows marked NOT_APPLIED are installed and their new status written back. Finally the policy is
 * marked applied and a notification reports the install outcome.
 */
package com.telravio.agent.samsung.knox.certificate;

import android.app.enterprise.CertificateInfo;
import android.app.enterprise.SecurityPolicy;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.telravio.agent.samsung.knox.AbstractKnoxPolicyManager;
import com.telravio.agent.samsung.knox.KnoxNotificationUtils;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.Knox2Manager;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;

import java.util.List;

public class Knox2CertificatePolicyManager extends AbstractKnoxPolicyManager<Knox2Manager> {
    /**
     * Key for the last credential storage status read. The Knox 3 manager writes the same literal
     * key, so the preference holds whichever manager checked last.
     */
    private static final String PREF_CONTAINER_CREDENTIAL_STORAGE_STATUS = "container_credential_storage_status";
    public Knox2CertificatePolicyManager(@NonNull Knox2Manager knoxManager) {
        super(knoxManager);
    }

    @Override
    public void loadPolicy() {
        // A fresh policy object is built each time, which replaces the list held by any previous
        // load.
        KnoxCertificatePolicies newPolices = new KnoxCertificatePolicies();
        List<KnoxCert> certList = KnoxProviderUtils.getKnoxCerts(KnoxCert.TARGET_KNOX_CONTAINER);
        newPolices.setCertificates(certList);
        setPolicy(newPolices);
    }

    @Override
    public synchronized void applyPolicy() {
        // The cast holds because loadPolicy only ever stores a KnoxCertificatePolicies.
        List<KnoxCert> certs = ((KnoxCertificatePolicies) getPolicy()).getCertificates();

        // Fetched once per apply and shared by the readiness check, the removal and the install.
        SecurityPolicy securityPolicy = getSecurityPolicy();
        boolean installSuccess = false;
        //if the installation of certificate failed, we should display notification on notification center.
        if (isCredentialStorageReady(securityPolicy)) {
            // Removal runs before installation, so entries queued for deletion leave the keystore
            // before new ones are added.
            removeCert(securityPolicy,certs);
            installSuccess = installCertificate(securityPolicy,certs);
        } else {
            LogUtil.warning(TAG, "the credential storage is not ready");
        }
        // The policy is marked applied whatever happened above, which clears the changed flag. A
        // row still NOT_APPLIED stays in the database and is tried again the next time a reloaded
        // list is applied.
        getPolicy().setPolicyApplied(true);

        // Reports the last install attempted. It is also false when storage was not ready or no
        // row needed installing.
        KnoxNotificationUtils.notify("knox_container_certificate", installSuccess);
    }

    private SecurityPolicy getSecurityPolicy() {
        return getKnoxManger().getOldKnoxContainerManager().getSecurityPolicy();
    }

    /**
     * Returns the result of the last install attempted, not a combined one. For rows A (install
     * fails) then B (install succeeds) it returns true, and with no NOT_APPLIED rows it returns
     * false.
     */
    private boolean installCertificate(SecurityPolicy securityPolicy, List<KnoxCert> certs) {
        boolean success = false;
        for (KnoxCert cert : certs) {
            // Only NOT_APPLIED rows are installed. APPLIED and PENDING_DELETE rows fall through to
            // the warning.
            if (cert != null && cert.getStatus() == KnoxCert.NOT_APPLIED) {
                //install the cert by the source.
                success = securityPolicy.installCertificateToKeystore(
                        cert.getType(),
                        Base64.decode(cert.getValue(), Base64.DEFAULT),
                        cert.getAlias(),
                        cert.getPassword(),
                        cert.getKeystore());

                // A failed install keeps NOT_APPLIED so the row is retried later. Success moves it
                // to APPLIED, which later passes skip.
                cert.setStatus(success ? KnoxCert.APPLIED : KnoxCert.NOT_APPLIED);
                // Persists the new status through the provider; the returned row count is only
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
     * Deletes PENDING_DELETE rows from the keystore and the database. A SecurityException is
     * logged per row and the loop continues with the next one.
     */
    private void removeCert(SecurityPolicy securityPolicy,List<KnoxCert> certs) {
        for (KnoxCert cert : certs) {
            if (cert != null && cert.getStatus() == KnoxCert.PENDING_DELETE) {
                boolean success = false;
                CertificateInfo certInfo = null;
                try {
                    // Parses the stored content into the old SDK's CertificateInfo, which is null
                    // when parsing fails; in that case the keystore call is skipped.
                    certInfo = cert.ToOldCertInfo();
                    if (certInfo != null) {
                        LogUtil.debug(TAG, "delete cert: " + cert.getName());
                        success = securityPolicy.deleteCertificateFromKeystore(certInfo, cert.getKeystore());
                    }
                    // The database row is deleted even when the keystore call returned false or
                    // the content could not be parsed. Only a SecurityException keeps the row.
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

    private boolean isCredentialStorageReady(SecurityPolicy securityPolicy) {
        boolean isReady = false;
        try {
            int storageStatus = securityPolicy.getCredentialStorageStatus();
            LogUtil.debug(TAG, "getCredentialStorageStatus " + storageStatus);
            // Only status 1 counts as ready. Any other value, such as 0 or -1, blocks both removal
            // and installation for this apply.
            isReady = storageStatus == 1;
            // Runs only after a successful read. A SecurityException skips it and leaves the
            // previously stored value in place.
            TelravioPreferenceUtils.putInt(PREF_CONTAINER_CREDENTIAL_STORAGE_STATUS, storageStatus);
        } catch (SecurityException e) {
            LogUtil.error(TAG, "getCredentialStorageStatus: ", e);
        }
        LogUtil.info(TAG, "isCredentialStorageReady: " + isReady);
        return isReady;
    }
}
