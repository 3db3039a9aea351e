// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.net.vpn;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Built-in VPN profiles kept in memory by name. Setters return false when there is no profile
 * with that name.
 */
public class VpnPolicy {

    private static final Map<String, VpnAdminProfile> sProfiles = new LinkedHashMap<>();
    private static boolean sOnlySecureConnections;

    private interface Change {
        void apply(VpnAdminProfile profile);
    }

    private static synchronized boolean change(String profileName, Change change) {
        VpnAdminProfile profile = sProfiles.get(profileName);
        if (profile == null) {
            return false;
        }
        change.apply(profile);
        return true;
    }

    private static synchronized VpnAdminProfile profile(String profileName) {
        return sProfiles.get(profileName);
    }

    private static List<String> copy(List<String> list) {
        return list == null ? null : new ArrayList<>(list);
    }

    public boolean createProfile(VpnAdminProfile profile) {
        if (profile == null || profile.profileName == null) {
            return false;
        }
        synchronized (VpnPolicy.class) {
            sProfiles.put(profile.profileName, profile);
        }
        return true;
    }

    public void deleteProfile(String profileName) {
        synchronized (VpnPolicy.class) {
            sProfiles.remove(profileName);
        }
    }

    public String[] getVpnList() {
        synchronized (VpnPolicy.class) {
            return sProfiles.keySet().toArray(new String[0]);
        }
    }

    public boolean isAdminProfile(String profileName) {
        return profile(profileName) != null;
    }

    /** Nothing here connects a VPN, so a profile is idle; null when there is no such profile. */
    public String getState(String profileName) {
        return profile(profileName) == null ? null : "IDLE";
    }

    /**
     * The flag is only stored and read back by isOnlySecureConnectionsAllowed, and no connection
     * is restricted in this stub, unlike the device, which enforces the policy.
     */
    public boolean allowOnlySecureConnections(boolean enable) {
        synchronized (VpnPolicy.class) {
            sOnlySecureConnections = enable;
        }
        return true;
    }

    public boolean isOnlySecureConnectionsAllowed() {
        synchronized (VpnPolicy.class) {
            return sOnlySecureConnections;
        }
    }

    public void setProfileName(String oldName, String newName) {
        synchronized (VpnPolicy.class) {
            VpnAdminProfile profile = sProfiles.remove(oldName);
            if (profile != null) {
                profile.profileName = newName;
                sProfiles.put(newName, profile);
            }
        }
    }

    public void setServerName(String profileName, final String serverName) {
        change(profileName, p -> p.serverName = serverName);
    }

    public String getServerName(String profileName) {
        VpnAdminProfile p = profile(profileName);
        return p == null ? null : p.serverName;
    }

    public String getType(String profileName) {
        VpnAdminProfile p = profile(profileName);
        return p == null ? null : p.vpnType;
    }

    public boolean setUserName(String profileName, final String userName) {
        return change(profileName, p -> p.userName = userName);
    }

    public String getUserName(String profileName) {
        VpnAdminProfile p = profile(profileName);
        return p == null ? null : p.userName;
    }

    public boolean setUserPassword(String profileName, final String password) {
        return change(profileName, p -> p.userPassword = password);
    }

    public String getUserPassword(String profileName) {
        VpnAdminProfile p = profile(profileName);
        return p == null ? null : p.userPassword;
    }

    public boolean setIPSecPreSharedKey(String profileName, final String key) {
        return change(profileName, p -> p.ipsecPreSharedKey = key);
    }

    public String getIPSecPreSharedKey(String profileName) {
        VpnAdminProfile p = profile(profileName);
        return p == null ? null : p.ipsecPreSharedKey;
    }

    public boolean setIpSecIdentifier(String profileName, final String identifier) {
        return change(profileName, p -> p.ipsecIdentifier = identifier);
    }

    public String getIpSecIdentifier(String profileName) {
        VpnAdminProfile p = profile(profileName);
        return p == null ? null : p.ipsecIdentifier;
    }

    public boolean setIPSecCaCertificate(String profileName, final String certificate) {
        return change(profileName, p -> p.ipsecCaCertificate = certificate);
    }

    public String getIPSecCaCertificate(String profileName) {
        VpnAdminProfile p = profile(profileName);
        return p == null ? null : p.ipsecCaCertificate;
    }

    public boolean setIPSecUserCertificate(String profileName, final String certificate) {
        return change(profileName, p -> p.ipsecUserCertificate = certificate);
    }

    public String getIPSecUserCertificate(String profileName) {
        VpnAdminProfile p = profile(profileName);
        return p == null ? null : p.ipsecUserCertificate;
    }

    /** A disabled secret is stored as null. */
    public boolean setL2TPSecret(String profileName, final boolean enable, final String secret) {
        return change(profileName, p -> p.l2tpSecret = enable ? secret : null);
    }

    public String getL2TPSecret(String profileName) {
        VpnAdminProfile p = profile(profileName);
        return p == null ? null : p.l2tpSecret;
    }

    public boolean setPPTPEncryptionEnabled(String profileName, final boolean enable) {
        return change(profileName, p -> p.enablePPTPEncryption = enable);
    }

    public boolean isPPTPEncryptionEnabled(String profileName) {
        VpnAdminProfile p = profile(profileName);
        return p != null && p.enablePPTPEncryption;
    }

    public boolean setDnsServers(String profileName, final List<String> servers) {
        return change(profileName, p -> p.dnsServers = copy(servers));
    }

    public List<String> getDnsServers(String profileName) {
        VpnAdminProfile p = profile(profileName);
        return p == null ? null : copy(p.dnsServers);
    }

    public boolean setDnsDomains(String profileName, final List<String> domains) {
        return change(profileName, p -> p.searchDomains = copy(domains));
    }

    public List<String> getDnsDomains(String profileName) {
        VpnAdminProfile p = profile(profileName);
        return p == null ? null : copy(p.searchDomains);
    }

    public boolean setForwardRoutes(String profileName, final List<String> routes) {
        return change(profileName, p -> p.forwardRoutes = copy(routes));
    }

    public List<String> getForwardRoutes(String profileName) {
        VpnAdminProfile p = profile(profileName);
        return p == null ? null : copy(p.forwardRoutes);
    }
}
