/*
 * Declares the VPN and certificate operations that the Knox 1 and Knox 2 adapters implement, so
 * the policy managers can drive either platform API through one type. Most methods take a profile
 * name or description and return the platform's own status or data. The two certificate methods
 * return nothing.
 */
package com.telravio.agent.samsung.knox.vpn19;

import java.util.List;

public interface IGenericVpnPolicy {

    /**
     * Tells whether a GenericVpnPolicy is available.
     *
     * @return true if the underlying GenericVpnPolicy was obtained
     */
    boolean isGenericVpnPolicySupport();

    /**
     * The implementations in this package forward this and the profile and package methods below
     * without checking support, so call isGenericVpnPolicySupport first.
     */
    String getVpnProfile(String profileName);

    int createVpnProfile(String profileInfo);

    int removeVpnProfile(String profileName);

    boolean setUserCertificate(String profileName, byte[] pkcs12Blob, String password);

    boolean setCACertificate(String profileName, byte[] certificateBlob);

    int addPackagesToVpn(String[] packageList, String profileName);

    int removePackagesFromVpn(String[] packageList, String profileName);

    int activateVpnProfile(String profileName, boolean enable);

    String[] getAllPackagesInVpnProfile(String profileName);

    int setVpnModeOfOperation(String profileName, int vpnMode);

    boolean setAutoRetryOnConnectionError(String profileName, boolean enable);

    boolean setServerCertValidationUserAcceptanceCriteria(String profileName, boolean enableValidation, List<Integer> condition, int frequency);

    int addContainerPackagesToVpn(int containerId, String[] packageList, String profileName);

    int removeContainerPackagesFromVpn(int containerId, String[] packageList, String profileName);

    String[] getAllContainerPackagesInVpnProfile(int containerId, String profileName);

    int addAllContainerPackagesToVpn(int containerId, String profileName);

    int removeAllContainerPackagesFromVpn(int containerId, String profileName);

    int addAllPackagesToVpn(String profileName);

    int removeAllPackagesFromVpn(String profileName);

    /**
     * Returns void, so the shown implementations only log whether installation succeeded. The
     * container flag selects where the certificate goes.
     */
    void installCertificate(boolean isInContainer, byte[] certData, String certName, String password);

    void removeCertificate(boolean isInContainer, String certPath, String certPassword, String certName);

}
