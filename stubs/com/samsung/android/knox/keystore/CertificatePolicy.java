// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.keystore;

import android.content.Context;

import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Certificate rules kept in memory: trusted CA list, validation switches and private key grants.
 */
public class CertificatePolicy {

    private static final Set<X509Certificate> sTrustedCaCertificates = new LinkedHashSet<>();
    private static final Set<PermissionApplicationPrivateKey> sPrivateKeyGrants = new LinkedHashSet<>();
    private static final Map<String, Boolean> sFlags = new HashMap<>();

    private final Context mContext;

    public CertificatePolicy(Context context) {
        mContext = context;
    }

    private static synchronized boolean set(String key, boolean value) {
        sFlags.put(key, value);
        return true;
    }

    private static synchronized boolean get(String key) {
        return Boolean.TRUE.equals(sFlags.get(key));
    }

    public boolean addTrustedCaCertificateList(List<X509Certificate> certificates) {
        synchronized (CertificatePolicy.class) {
            // The CA list is only stored here and no connection is checked against it, unlike the
            // Knox SDK, which applies it to certificate validation on the device.
            sTrustedCaCertificates.addAll(certificates);
        }
        return true;
    }

    public boolean removeTrustedCaCertificateList(List<X509Certificate> certificates) {
        synchronized (CertificatePolicy.class) {
            return sTrustedCaCertificates.removeAll(certificates);
        }
    }

    public boolean clearTrustedCaCertificateList() {
        synchronized (CertificatePolicy.class) {
            sTrustedCaCertificates.clear();
        }
        return true;
    }

    public List<CertificateControlInfo> getTrustedCaCertificateList() {
        List<CertificateControlInfo> result = new ArrayList<>();
        synchronized (CertificatePolicy.class) {
            if (!sTrustedCaCertificates.isEmpty()) {
                CertificateControlInfo info = new CertificateControlInfo();
                info.adminPackageName = mContext.getPackageName();
                info.entries = new ArrayList<>(sTrustedCaCertificates);
                result.add(info);
            }
        }
        return result;
    }

    public boolean enableCertificateValidationAtInstall(boolean enable) {
        // Only the switch is recorded; no application certificate is validated at install, unlike
        // the Knox SDK, which enforces it.
        return set("validationAtInstall", enable);
    }

    public boolean isCertificateValidationAtInstallEnabled() {
        return get("validationAtInstall");
    }

    public boolean isCertificateFailureNotificationEnabled() {
        return get("failureNotification");
    }

    public boolean enableOcspCheck(String packageName, boolean enable) {
        return set("ocsp." + packageName, enable);
    }

    public boolean isOcspCheckEnabled(String packageName) {
        return get("ocsp." + packageName);
    }

    public boolean enableRevocationCheck(String packageName, boolean enable) {
        return set("revocation." + packageName, enable);
    }

    public boolean isRevocationCheckEnabled(String packageName) {
        return get("revocation." + packageName);
    }

    public boolean addPermissionApplicationPrivateKey(PermissionApplicationPrivateKey grant) {
        synchronized (CertificatePolicy.class) {
            sPrivateKeyGrants.add(grant);
        }
        return true;
    }

    public boolean removePermissionApplicationPrivateKey(PermissionApplicationPrivateKey grant) {
        synchronized (CertificatePolicy.class) {
            return sPrivateKeyGrants.remove(grant);
        }
    }

    public boolean clearPermissionApplicationPrivateKey() {
        synchronized (CertificatePolicy.class) {
            sPrivateKeyGrants.clear();
        }
        return true;
    }
}
