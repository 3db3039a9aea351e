// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package android.app.enterprise;

import java.util.HashMap;
import java.util.Map;

/**
 * Wi-Fi profiles the admin set, by SSID, kept in memory. The per-network setters change a stored
 * profile and fail for an SSID that has none.
 */
public class WifiPolicy {
    private static final Map<String, WifiAdminProfile> sProfiles = new HashMap<>();
    private static int sTlsCertificateSecurityLevel;

    public boolean setWifiProfile(WifiAdminProfile profile) {
        synchronized (WifiPolicy.class) {
            if (profile == null || profile.ssid == null) {
                return false;
            }
            // The caller's object itself is stored, so later changes to it alter the stored
            // profile, and getWifiProfile hands back that same object; the device API receives
            // profiles through a service call, so it works on its own copy.
            sProfiles.put(profile.ssid, profile);
            return true;
        }
    }

    public boolean setTlsCertificateSecurityLevel(int level) {
        synchronized (WifiPolicy.class) {
            sTlsCertificateSecurityLevel = level;
            return true;
        }
    }

    public WifiAdminProfile getWifiProfile(String ssid) {
        synchronized (WifiPolicy.class) {
            return sProfiles.get(ssid);
        }
    }

    public String getNetworkCaCertificate(String ssid) {
        synchronized (WifiPolicy.class) {
            WifiAdminProfile profile = sProfiles.get(ssid);
            return profile == null ? null : profile.caCertificate;
        }
    }

    public String getNetworkClientCertificate(String ssid) {
        synchronized (WifiPolicy.class) {
            WifiAdminProfile profile = sProfiles.get(ssid);
            return profile == null ? null : profile.clientCertification;
        }
    }

    public boolean setNetworkDHCPEnabled(String ssid, boolean enable) {
        synchronized (WifiPolicy.class) {
            WifiAdminProfile profile = sProfiles.get(ssid);
            if (profile != null) profile.staticIpEnabled = !enable;
            return profile != null;
        }
    }

    public boolean setNetworkIp(String ssid, String ip) {
        synchronized (WifiPolicy.class) {
            WifiAdminProfile profile = sProfiles.get(ssid);
            if (profile != null) profile.staticIp = ip;
            return profile != null;
        }
    }

    public boolean setNetworkGateway(String ssid, String gateway) {
        synchronized (WifiPolicy.class) {
            WifiAdminProfile profile = sProfiles.get(ssid);
            if (profile != null) profile.staticGateway = gateway;
            return profile != null;
        }
    }

    public boolean setNetworkPrimaryDNS(String ssid, String dns) {
        synchronized (WifiPolicy.class) {
            WifiAdminProfile profile = sProfiles.get(ssid);
            if (profile != null) profile.staticPrimaryDns = dns;
            return profile != null;
        }
    }

    public boolean setNetworkSecondaryDNS(String ssid, String dns) {
        synchronized (WifiPolicy.class) {
            WifiAdminProfile profile = sProfiles.get(ssid);
            if (profile != null) profile.staticSecondaryDns = dns;
            return profile != null;
        }
    }

    public boolean setNetworkSubnetMask(String ssid, String mask) {
        synchronized (WifiPolicy.class) {
            WifiAdminProfile profile = sProfiles.get(ssid);
            if (profile != null) profile.staticSubnetMask = mask;
            return profile != null;
        }
    }
}
