// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package android.app.enterprise;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Enterprise VPN connections of the device, by name, and the client certificates installed per VPN
 * type, kept in memory. Certificates are read for real from the PKCS#12 data; data that doesn't
 * open with the password is refused.
 */
public class EnterpriseVpnPolicy {
    private static final Map<String, EnterpriseVpnConnection> sConnections = new LinkedHashMap<>();
    private static final Map<String, List<CertificateInfo>> sClientCertificates = new HashMap<>();

    public List<EnterpriseVpnConnection> getAllEnterpriseVpnConnections() {
        synchronized (EnterpriseVpnPolicy.class) {
            return new ArrayList<>(sConnections.values());
        }
    }

    /** Adds the connection, or puts it in place of the one named oldName. */
    public boolean setEnterpriseVpnConnection(EnterpriseVpnConnection connection, String oldName) {
        synchronized (EnterpriseVpnPolicy.class) {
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

    public boolean removeEnterpriseVpnConnection(String name, String adminName) {
        synchronized (EnterpriseVpnPolicy.class) {
            return sConnections.remove(name) != null;
        }
    }

    public boolean installClientCertificate(String vpnType, byte[] pkcs12, String password) {
        synchronized (EnterpriseVpnPolicy.class) {
            try {
                KeyStore keyStore = KeyStore.getInstance("PKCS12");
                keyStore.load(new ByteArrayInputStream(pkcs12), password == null ? new char[0] : password.toCharArray());
                List<CertificateInfo> installed = sClientCertificates.get(vpnType);
                if (installed == null) {
                    installed = new ArrayList<>();
                    sClientCertificates.put(vpnType, installed);
                }
                Enumeration<String> aliases = keyStore.aliases();
                while (aliases.hasMoreElements()) {
                    Certificate certificate = keyStore.getCertificate(aliases.nextElement());
                    if (certificate != null) {
                        installed.add(new CertificateInfo(certificate));
                    }
                }
                return true;
            } catch (Exception e) {
                return false;
            }
        }
    }

    public List<CertificateInfo> getClientCertificates(String vpnType) {
        synchronized (EnterpriseVpnPolicy.class) {
            List<CertificateInfo> installed = sClientCertificates.get(vpnType);
            return installed == null ? new ArrayList<CertificateInfo>() : new ArrayList<>(installed);
        }
    }
}
