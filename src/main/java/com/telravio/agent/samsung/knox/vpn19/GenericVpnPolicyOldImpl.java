/*
 * Adapts the older Knox 1 GenericVpnPolicy to IGenericVpnPolicy for the Knox 1 manager. The
 * constructor fetches the platform policy only on Knox 1.1 or later. A NullPointerException during
 * that lookup leaves the policy null, which isGenericVpnPolicySupport exposes. VPN profile and
 * package methods forward straight to the platform policy. Certificates go through the device's
 * SecurityPolicy instead and act only outside a container; container requests change nothing and
 * just log a false result.
 */
package com.telravio.agent.samsung.knox.vpn19;

import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.SecurityPolicy;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.knox.agent.Knox1Manager;
import com.telravio.agent.samsung.utils.LogUtil;
import com.sec.enterprise.knox.GenericVpnPolicy;

import java.util.List;

public class GenericVpnPolicyOldImpl implements IGenericVpnPolicy {

    /**
     * Null when the Knox version is below 1.1 or the lookup threw NullPointerException. The
     * forwarding methods then throw NullPointerException, so check isGenericVpnPolicySupport
     * first.
     */
    GenericVpnPolicy mGenericVpnPolicy;
    Knox1Manager mManager;

    private static final String TAG = GenericVpnPolicyNewImpl.class.getSimpleName();

    public GenericVpnPolicyOldImpl(Knox1Manager manager, String vendorPkgName, boolean isContainer) {
        mManager = manager;
        // Below Knox 1.1 no lookup happens at all, so the field stays null.
        if (KnoxVersionUtil.isKnox11OrPlus()) {
            try {
                // The lookup is keyed by the vendor package alone.
                mGenericVpnPolicy = manager.getEnterpriseKnoxManager().getGenericVpnPolicy(vendorPkgName);
            }
            catch(NullPointerException e) {
                LogUtil.info(TAG, "GenericVpnPolicyOldImpl", e);
            }
        }
    }

    @Override
    public boolean isGenericVpnPolicySupport() {
        return (mGenericVpnPolicy != null);
    }

    @Override
    public String getVpnProfile(String profileName) {
        // Like the rest of the forwarding methods below, passes its arguments through and returns
        // the platform result unchanged.
        return mGenericVpnPolicy.getVpnProfile(profileName);
    }

    @Override
    public int createVpnProfile(String profileInfo) {
        return mGenericVpnPolicy.createVpnProfile(profileInfo);
    }

    @Override
    public int removeVpnProfile(String profileName) {
        return mGenericVpnPolicy.removeVpnProfile(profileName);
    }

    @Override
    public boolean setUserCertificate(String profileName, byte[] pkcs12Blob, String password) {
        return mGenericVpnPolicy.setUserCertificate(profileName, pkcs12Blob, password);
    }

    @Override
    public boolean setCACertificate(String profileName, byte[] certificateBlob) {
        return mGenericVpnPolicy.setCACertificate(profileName, certificateBlob);
    }

    @Override
    public int addPackagesToVpn(String[] packageList, String profileName) {
        return mGenericVpnPolicy.addPackagesToVpn(packageList, profileName);
    }

    @Override
    public int removePackagesFromVpn(String[] packageList, String profileName) {
        return mGenericVpnPolicy.removePackagesFromVpn(packageList, profileName);
    }

    @Override
    public int activateVpnProfile(String profileName, boolean enable) {
        return mGenericVpnPolicy.activateVpnProfile(profileName, enable);
    }

    @Override
    public String[] getAllPackagesInVpnProfile(String profileName) {
        return mGenericVpnPolicy.getAllPackagesInVpnProfile(profileName);
    }

    @Override
    public int setVpnModeOfOperation(String profileName, int vpnMode) {
        return mGenericVpnPolicy.setVpnModeOfOperation(profileName, vpnMode);
    }

    @Override
    public boolean setAutoRetryOnConnectionError(String profileName, boolean enable) {
        return mGenericVpnPolicy.setAutoRetryOnConnectionError(profileName, enable);
    }

    @Override
    public boolean setServerCertValidationUserAcceptanceCriteria(String profileName, boolean enableValidation, List<Integer> condition, int frequency) {
        return mGenericVpnPolicy.setServerCertValidationUserAcceptanceCriteria(profileName, enableValidation, condition, frequency);
    }

    /**
     * The container id comes from the caller; this class keeps no container id of its own.
     */
    @Override
    public int addContainerPackagesToVpn(int mContainerId, String[] packageList, String profileName) {
        return mGenericVpnPolicy.addContainerPackagesToVpn(mContainerId, packageList, profileName);
    }

    @Override
    public int removeContainerPackagesFromVpn(int mContainerId, String[] packageList, String profileName) {
        return mGenericVpnPolicy.removeContainerPackagesFromVpn(mContainerId, packageList, profileName);
    }

    @Override
    public String[] getAllContainerPackagesInVpnProfile(int mContainerId, String profileName) {
        return mGenericVpnPolicy.getAllContainerPackagesInVpnProfile(mContainerId, profileName);
    }

    @Override
    public int addAllContainerPackagesToVpn(int mContainerId, String profileName) {
        return mGenericVpnPolicy.addAllContainerPackagesToVpn(mContainerId, profileName);
    }

    @Override
    public int removeAllContainerPackagesFromVpn(int mContainerId, String profileName) {
        return mGenericVpnPolicy.removeAllContainerPackagesFromVpn(mContainerId, profileName);
    }

    @Override
    public int addAllPackagesToVpn(String profileName) {
        return mGenericVpnPolicy.addAllPackagesToVpn(profileName);
    }

    @Override
    public int removeAllPackagesFromVpn(String profileName) {
        return mGenericVpnPolicy.removeAllPackagesFromVpn(profileName);
    }

    @Override
    public void installCertificate(boolean isInContainer, byte[] certData, String certName, String password) {
        LogUtil.debug(TAG, "installCertificate certName: " + certName + ", isInContainer: " + isInContainer);

        // Stays false for container requests, so the final log line reports false when nothing was
        // attempted.
        boolean success = false;
        if (!isInContainer) {
            try {
                EnterpriseDeviceManager mEDM = mManager.getEnterpriseDeviceManager();
                SecurityPolicy securityPolicy = mEDM.getSecurityPolicy();
                // Installs the blob as PKCS12 under certName through the device SecurityPolicy. A
                // SecurityException skips the assignment and is logged at error level.
                success = securityPolicy.installCertificate("PKCS12", certData, certName, password);
            } catch (SecurityException e) {
                LogUtil.error(TAG, "installCertificate", e);
            }
        }
        LogUtil.debug(TAG, "installCertificate: " + success);
    }

    @Override
    public void removeCertificate(boolean isInContainer, String certPath, String certPassword, String certName) {
        // Stays false for container requests and when no installed name matches.
        boolean success = false;
        if (!isInContainer) {
            try {
                success = removeDeviceCert(certName);
            } catch (SecurityException e) {
                LogUtil.error(TAG, "removeCertificate", e);
            }
        }
        LogUtil.info(TAG, "removeCertificate: " + success);
    }

    /**
     * Lists installed names with the "USRCERT_" prefix and removes by that same prefix. Returns
     * the platform result for the first exact, case-sensitive match, or false when the list is
     * null or nothing matches. SecurityException propagates to removeCertificate.
     */
    private boolean removeDeviceCert(String certName) throws SecurityException {
        EnterpriseDeviceManager mEDM = mManager.getEnterpriseDeviceManager();
        SecurityPolicy securityPolicy = mEDM.getSecurityPolicy();
        List<String> clientCerts = securityPolicy.getInstalledCertificateNames("USRCERT_");
        if (clientCerts != null) {
            for (String clientCert : clientCerts) {
                // Example: with names ["vpnA", "vpnB"] and certName "vpnB", "vpnB" is removed and
                // its result returned. With certName "VPNB" nothing matches, and the method falls
                // through to return false.
                if (clientCert.equals(certName)) {
                    return securityPolicy.removeCertificate(certName, "USRCERT_");
                }
            }
        }
        return false;
    }
}
