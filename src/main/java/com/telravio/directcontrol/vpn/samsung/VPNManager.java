/*
 * Declares ten VPN operations taking plist payloads, profile UUIDs or MyVPNConfiguration objects,
 * including a non-compliance count and a boolean secure-connection switch; VPNManagerNative
 * implements it.
 */
package com.telravio.directcontrol.vpn.samsung;

import com.dd.plist.NSDictionary;

public interface VPNManager {
    public void storeVPNProfiletForInstallation(NSDictionary payloadDict);
    public void saveVPNProfiles();
    public void storeVPNProfileForRemoval(String uuid);
    public void handleVPNProfileConfig();
    public void startConfigureAgent(MyVPNConfiguration config);
    public boolean removeVPNCertificate(MyVPNConfiguration config);
    public void removeAllAccount();
    public int checkVPNNonCompliance();
    public boolean removeVPNCertificateFile(MyVPNConfiguration config);
    public boolean allowOnlySecureConnections(boolean enable);
}
