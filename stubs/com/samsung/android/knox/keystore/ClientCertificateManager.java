// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.keystore;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;

/**
 * Client certificates (PKCS#12 bundles) by alias and the CCM profile, kept in memory.
 */
public class ClientCertificateManager {

    private static final Map<String, byte[]> sCertificates = new HashMap<>();
    private static final Map<String, Boolean> sAllowAllPackages = new HashMap<>();
    private static CCMProfile sProfile;

    /** Returns false when the bundle cannot be opened with the password. */
    public boolean installCertificate(CertificateProfile profile, byte[] pkcs12, String password) {
        try {
            KeyStore.getInstance("PKCS12").load(new ByteArrayInputStream(pkcs12), password == null ? new char[0] : password.toCharArray());
        } catch (Exception e) {
            return false;
        }
        synchronized (ClientCertificateManager.class) {
            sCertificates.put(profile.alias, pkcs12.clone());
            sAllowAllPackages.put(profile.alias, profile.allowAllPackages);
        }
        return true;
    }

    public boolean deleteCertificate(String alias) {
        synchronized (ClientCertificateManager.class) {
            sAllowAllPackages.remove(alias);
            return sCertificates.remove(alias) != null;
        }
    }

    public CCMProfile getCCMProfile() {
        synchronized (ClientCertificateManager.class) {
            return sProfile;
        }
    }

    public boolean setCCMProfile(CCMProfile profile) {
        synchronized (ClientCertificateManager.class) {
            sProfile = profile;
        }
        return true;
    }
}
