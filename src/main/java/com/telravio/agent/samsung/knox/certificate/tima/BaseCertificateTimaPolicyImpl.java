/*
 * Installs and deletes client certificates through a Knox ClientCertificateManager that each
 * subclass supplies, and reports whether the TIMA keystore is enabled. Before an install, the
 * manager's CCM profile is fetched, or created when absent, and switched to whitelist all
 * packages. The install runs only if that step succeeds. Each public method catches every
 * exception from the Knox calls, logs it and returns false, so callers see any failure as a plain
 * boolean.
 */
package com.telravio.agent.samsung.knox.certificate.tima;

import android.support.annotation.NonNull;

import com.telravio.agent.samsung.knox.agent.AbstractNewKnoxManager;
import com.telravio.agent.samsung.utils.LogUtil;
import com.samsung.android.knox.keystore.CCMProfile;
import com.samsung.android.knox.keystore.CertificateProfile;
import com.samsung.android.knox.keystore.ClientCertificateManager;

import org.apache.commons.lang3.StringUtils;

public abstract class BaseCertificateTimaPolicyImpl implements ICertificateTimaPolicy {

    /**
     * Uses the runtime class name, so log lines name the concrete subclass rather than this base
     * class.
     */
    protected final String TAG = this.getClass().getSimpleName();
    protected AbstractNewKnoxManager mKnoxManager;

    BaseCertificateTimaPolicyImpl(@NonNull AbstractNewKnoxManager knoxManager) {
        mKnoxManager = knoxManager;
    }

    @Override
    public boolean installCertificate(byte[] certContent, String alias, String password) {
        boolean result = false;
        // When the CCM profile cannot be prepared, no install is attempted and false is returned.
        if (initCCMProfile()) {
            LogUtil.debug(TAG, "installCertificate, alias: " + alias + ", passwordExist: " + StringUtils
                    .isNotEmpty(password));
            final CertificateProfile certificateProfile = new CertificateProfile();
            // Lets every package use the certificate once it is installed, matching the
            // all-packages whitelist set on the CCM profile.
            certificateProfile.allowAllPackages = true;
            certificateProfile.alias = alias;

            try {
                result = getClientCertificateManager()
                        .installCertificate(certificateProfile, certContent, password);
            } catch (Exception e) {
                LogUtil.error(TAG, "installCertificate failed", e);
            }
        }
        return result;
    }

    @Override
    public boolean uninstallCertificate(String alias) {
        boolean result = false;
        try {
            result = getClientCertificateManager().deleteCertificate(alias);
        } catch (Exception e) {
            LogUtil.error(TAG, "uninstallCertificate failed", e);
        }
        return result;
    }

	private boolean initCCMProfile() {
        boolean result = true;
        try {
            CCMProfile ccmProfile = getClientCertificateManager().getCCMProfile();
            if (ccmProfile == null) {
                LogUtil.debug(TAG, "initCCMProfile, create a new CCMProfile");
                ccmProfile = new CCMProfile();
            }
            // setCCMProfile is called only when the flag is off. A profile that already whitelists
            // all packages is left untouched and counts as success.
            if (!ccmProfile.whiteListAllPackages) {
                ccmProfile.whiteListAllPackages = true;
                result = getClientCertificateManager().setCCMProfile(ccmProfile);
            }
        } catch (Exception e) {
            LogUtil.error(TAG, "initCCMProfile failed", e);
            result = false;
        }
        return result;
    }

    /**
     * Gets the ClientCertificateManager.
     */
    protected abstract ClientCertificateManager getClientCertificateManager() throws Exception;

    @Override
    public boolean isTimaKeyStoreEnabled() {
        boolean result = false;
        try {
            // Always reads from the enterprise manager, whichever ClientCertificateManager the
            // subclass supplies.
            result = mKnoxManager.getEnterpriseKnoxManager().getTimaKeystorePolicy().isTimaKeystoreEnabled();
        } catch (Exception e) {
            LogUtil.error(TAG, "isTimaKeyStoreEnabled failed", e);
        }
        return result;
    }
}
