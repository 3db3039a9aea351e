// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.sec.enterprise.knox;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * IPsec VPN connections of the device and which apps use them, kept in memory. Removing a
 * connection reports "removed" to the callback on its own thread, as from the platform.
 */
public class EnterprisePremiumVpnPolicy {
    private static final int STATUS_REMOVED = 6;

    private static final Map<String, EnterprisePremiumVpnConnection> sConnections = new LinkedHashMap<>();
    private static final Map<String, byte[]> sCertificates = new HashMap<>();
    /** Package to profile name. */
    private static final Map<String, String> sAppProfiles = new HashMap<>();
    private static boolean sModeOfOperation;

    /** Stores the connection under its name; a given old name is dropped first (a rename). */
    public boolean setEnterpriseVpnConnection(EnterprisePremiumVpnConnection connection,
            String oldName) {
        synchronized (EnterprisePremiumVpnPolicy.class) {
            if (connection == null || connection.name == null) {
                return false;
            }
            if (oldName != null) {
                sConnections.remove(oldName);
            }
            sConnections.put(connection.name, connection);
            return true;
        }
    }

    public EnterprisePremiumVpnConnection getEnterprisePremiumVpnConnection(String type, String name) {
        synchronized (EnterprisePremiumVpnPolicy.class) {
            EnterprisePremiumVpnConnection connection = sConnections.get(name);
            return connection != null && (type == null || type.equals(connection.type)) ? connection : null;
        }
    }

    public boolean removeEnterpriseVpnConnection(String type, final String name,
            final EnterpriseVpnStatusCallback callback) {
        synchronized (EnterprisePremiumVpnPolicy.class) {
            if (getEnterprisePremiumVpnConnection(type, name) == null) {
                return false;
            }
            sConnections.remove(name);
        }
        if (callback != null) {
            new Thread(() -> callback.updateStatus(name, STATUS_REMOVED, null)).start();
        }
        return true;
    }

    public boolean setCACertificate(String keyType, String name, byte[] data, String password) {
        synchronized (EnterprisePremiumVpnPolicy.class) {
            if (!sConnections.containsKey(name) || data == null) {
                return false;
            }
            sCertificates.put(name + "/ca", data.clone());
            return true;
        }
    }

    /**
     * The key type and password are ignored, and the bytes are only copied, never read. A wrong
     * password or unreadable data still gives true in this stub, whereas the SDK has to decode the
     * certificate to install it for the connection.
     */
    public boolean setUserCertificate(String keyType, String name, byte[] data, String password) {
        synchronized (EnterprisePremiumVpnPolicy.class) {
            if (!sConnections.containsKey(name) || data == null) {
                return false;
            }
            sCertificates.put(name + "/user", data.clone());
            return true;
        }
    }

    public boolean setVpnModeOfOperation(boolean mode) {
        synchronized (EnterprisePremiumVpnPolicy.class) {
            sModeOfOperation = mode;
            return true;
        }
    }

    public boolean addVpnProfileToApp(String packageName, String profileName) {
        synchronized (EnterprisePremiumVpnPolicy.class) {
            if (packageName == null || !sConnections.containsKey(profileName)) {
                return false;
            }
            sAppProfiles.put(packageName, profileName);
            return true;
        }
    }

    public boolean removeVpnForApplication(String packageName) {
        synchronized (EnterprisePremiumVpnPolicy.class) {
            return sAppProfiles.remove(packageName) != null;
        }
    }

    public String[] getAllPackagesForProfile(String profileName) {
        synchronized (EnterprisePremiumVpnPolicy.class) {
            List<String> packages = new ArrayList<>();
            for (Map.Entry<String, String> entry : sAppProfiles.entrySet()) {
                if (entry.getValue().equals(profileName)) {
                    packages.add(entry.getKey());
                }
            }
            return packages.toArray(new String[0]);
        }
    }
}
