/*
 * Adapts the Knox 2 GenericVpnPolicy to the IGenericVpnPolicy interface and adds certificate
 * install and removal through Knox CertificateProvisioning. The constructor gets the platform
 * policy once from the manager, for one vendor package and scoped to the container or not. Every
 * VPN method then passes its arguments through and returns the platform result unchanged. The two
 * certificate methods pick a CertificateProvisioning source on each call, either the container
 * manager or the device-wide EnterpriseDeviceManager, and report their outcome only in the log.
 */
package com.telravio.agent.samsung.knox.vpn19;

import android.support.annotation.NonNull;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.SamsungAgent;
import com.telravio.agent.samsung.knox.agent.AbstractNewKnoxManager;
import com.telravio.agent.samsung.utils.LogUtil;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.keystore.CertificateInfo;
import com.samsung.android.knox.keystore.CertificateProvisioning;
import com.samsung.android.knox.net.vpn.GenericVpnPolicy;

import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class GenericVpnPolicyNewImpl implements IGenericVpnPolicy {
    /**
     * Platform policy fetched in the constructor. It stays null when the manager returns none;
     * isGenericVpnPolicySupport reports this, and every forwarding method depends on it.
     */
    GenericVpnPolicy mGenericVpnPolicy;
    /**
     * Kept so the certificate methods can reach the container manager on later calls.
     */
    AbstractNewKnoxManager mManager;

    private static final String TAG = GenericVpnPolicyNewImpl.class.getSimpleName();

    public GenericVpnPolicyNewImpl(@NonNull AbstractNewKnoxManager manager, String vendorPkgName, boolean isContainer) {
        mManager = manager;
        // A container request passes the manager's container id, and any other request passes 0.
        // For example, isContainer=false asks for the policy of vendorPkgName with id 0.
        mGenericVpnPolicy = manager.getEnterpriseKnoxManager().getGenericVpnPolicy(vendorPkgName, isContainer ? manager.getContainerId() : 0);
    }

    @Override
    public boolean isGenericVpnPolicySupport() {
        // Call this before any other method. Each forwarding method dereferences mGenericVpnPolicy
        // directly and throws NullPointerException when it is null.
        return (mGenericVpnPolicy != null);
    }

    @Override
    public String getVpnProfile(String profileName) {
        // This and the forwarding methods below pass their arguments through untouched and return
        // the platform's status or data as is, with no logging or exception handling.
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

    @Override
    public int addContainerPackagesToVpn(int containerId, String[] packageList, String profileName) {
        return mGenericVpnPolicy.addContainerPackagesToVpn(containerId, packageList, profileName);
    }

    @Override
    public int removeContainerPackagesFromVpn(int containerId, String[] packageList, String profileName) {
        return mGenericVpnPolicy.removeContainerPackagesFromVpn(containerId, packageList, profileName);
    }

    @Override
    public String[] getAllContainerPackagesInVpnProfile(int containerId, String profileName) {
        return mGenericVpnPolicy.getAllContainerPackagesInVpnProfile(containerId, profileName);
    }

    @Override
    public int addAllContainerPackagesToVpn(int containerId, String profileName) {
        return mGenericVpnPolicy.addAllContainerPackagesToVpn(containerId, profileName);
    }

    @Override
    public int removeAllContainerPackagesFromVpn(int containerId, String profileName) {
        return mGenericVpnPolicy.removeAllContainerPackagesFromVpn(containerId, profileName);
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

        LogUtil.debug(TAG, "installCertificate begin certName: " + certName + ", isInContainer =" + isInContainer);

        // Only ever logged. The method returns void, so callers cannot tell whether the install
        // worked.
        boolean success = false;
        try {
            CertificateProvisioning certificateProvisioning = null;

            // Container requests always use the container manager's provisioning. Device requests
            // get one only on Knox 2.1 or later; on older versions the value stays null and the
            // install is skipped.
            if (isInContainer) {
                certificateProvisioning = mManager.getKnoxContainerManager().getCertificateProvisioning();
            } else {
                if (KnoxVersionUtil.isKnox21OrPlus()) {
                    certificateProvisioning = EnterpriseDeviceManager.getInstance(SamsungAgent.getInstance().getApplication()).getCertificateProvisioning();
                }
            }

            if (certificateProvisioning != null) {
                try {
                    // Installs the blob as PKCS12 under certName with the given password. The same
                    // constant 4 is passed when removeCertificate lists and deletes, so change
                    // these values together.
                    success = certificateProvisioning.installCertificateToKeystore("PKCS12", certData, certName, password, 4);
                    LogUtil.debug(TAG, "installCertificate result = " + success);
                } catch (SecurityException se) {
                    LogUtil.debug(TAG, "SecurityException = " + se);
                }
            }
        } catch (SecurityException e) {
            LogUtil.error(TAG, "installCertificate", e);
        }
    }

    @Override
    public void removeCertificate(boolean isInContainer, String certPath, String certPassword, String certName) {

        LogUtil.debug(TAG, "removeCertificate begin certName: " + certName + ", isInContainer =" + isInContainer);

        try {
            CertificateProvisioning certificateProvisioning = null;
            boolean success = false;

            // Picks the source the same way installCertificate does: container provisioning, or
            // device provisioning only on Knox 2.1 or later.
            if (isInContainer) {
                certificateProvisioning = mManager.getKnoxContainerManager().getCertificateProvisioning();
            } else {
                if (KnoxVersionUtil.isKnox21OrPlus()) {
                    certificateProvisioning = EnterpriseDeviceManager.getInstance(SamsungAgent.getInstance().getApplication()).getCertificateProvisioning();
                }
            }

            if (certificateProvisioning != null) {
                // Lists certificates under the same keystore constant used at install. A null list
                // means nothing is deleted.
                List<CertificateInfo> certs = certificateProvisioning.getCertificatesFromKeystore(4);
                if (certs != null) {
                    for (CertificateInfo ci : certs) {
                        // StringUtils.equals treats two nulls as equal and a null against a
                        // non-null as different, so a null certName matches only a null alias.
                        // Every matching entry is deleted, not just the first, and success holds
                        // only the last result.
                        if (StringUtils.equals(ci.getAlias(), certName)) {
                            success = certificateProvisioning.deleteCertificateFromKeystore(ci, 4);
                            LogUtil.info(TAG, "removeCertificate: " + success);
                        }
                    }
                }
            }
        } catch (SecurityException e) {
            LogUtil.error(TAG, "removeCertificate", e);
        }

    }
}
