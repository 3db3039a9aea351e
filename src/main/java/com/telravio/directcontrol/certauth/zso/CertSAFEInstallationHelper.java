/*
 * Installs and removes certificates through the remote SAFE agent service passed to create.
 * Install and uninstall call FileUltility with the service, the cert's name, type and target
 * keystore. The installed check goes to CertUtilility by name and keystore without the service.
 * Calls that need the service first check it is not null and treat a null service as failure.
 */
package com.telravio.directcontrol.certauth.zso;

import android.os.RemoteException;

import com.telravio.agent.samsung.aidl.ISAFEAgentService;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.utils.AfwUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.certauth.BaseCert;
import com.telravio.directcontrol.utilities.CertUtilility;
import com.telravio.directcontrol.utilities.FileUltility;

public class CertSAFEInstallationHelper extends BaseCertInstallationHelper {
    private static final String TAG = CertSAFEInstallationHelper.class.getSimpleName();

    private ISAFEAgentService mAgentService;

    public static ICertInstallationHelper create(ISAFEAgentService agentService) {
        return new CertSAFEInstallationHelper(agentService);
    }

    private CertSAFEInstallationHelper(ISAFEAgentService agentService) {
        mAgentService = agentService;
    }

    @Override
    public int installCert(BaseCert cert) {
        int result;
        if (isAgentServiceReady()) {
            // Install works from the cert's file name, not from its Base64 content.
            boolean installationResult = FileUltility.installCertificate(mAgentService, cert.getCertTypeInt(),
                    cert.name, cert.getCertFileName(), cert.password, cert.getTargetKeyStore());
            result = installationResult ? KEYSTORE_NO_ERROR : KEYSTORE_UNINITIALIZED;
        } else {
            // A missing service yields KEYSTORE_UNINITIALIZED, the same code as a failed install.
            result = KEYSTORE_UNINITIALIZED;
        }
        return result;
    }

    @Override
    public boolean uninstallCert(BaseCert cert) {
        // With a null service the && short-circuits, so FileUltility is not called and false is
        // returned.
        return isAgentServiceReady()
                && FileUltility.removeTelravioCert(mAgentService, cert.name, cert.getCertTypeInt(), cert.getTargetKeyStore());
    }

    @Override
    public boolean isCertInstalled(BaseCert cert) {
        return CertUtilility.isCertInstalled(cert.name, cert.getTargetKeyStore());
    }

    @Override
    public boolean isReadyToInstall(BaseCert cert) {
        boolean isPrepared = false;
        if (isAgentServiceReady()) {
            try {
                // Ready only when the remote status equals KEYSTORE_NO_ERROR; a RemoteException
                // from the call is logged and leaves false.
                isPrepared = mAgentService.getCredentialStorageStatus() == KEYSTORE_NO_ERROR;
            } catch (RemoteException e) {
                LogUtil.error(TAG, "isReadyToInstall", e);
            }
        }
        return isPrepared;
    }

    @Override
    public boolean isSupport(BaseCert cert) {
        // Example: a non-CA cert on a non-AFW device with the TIMA policy enabled and applied
        // gives false and falls to CertSAFETimaInstallationHelper.
        return !AfwUtils.isInAfwMode(TelravioApplication.getAppInstance()) &&
                (cert.isCaCert ||
                !isTimaKeyStorePolicyEnabled() ||
                !isTimaKeyStoreApplied());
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

    /**
     * Guards every use of the service, logging each time it is null.
     */
    private boolean isAgentServiceReady() {
        boolean ready = true;
        if (mAgentService == null) {
            LogUtil.error(TAG, "agentService is null");
            ready = false;
        }
        return ready;
    }
}
