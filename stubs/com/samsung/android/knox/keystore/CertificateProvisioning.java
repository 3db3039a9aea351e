// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.keystore;

import java.io.ByteArrayInputStream;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.security.cert.CertificateFactory;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;

/**
 * An in-memory credential storage: installed certificates per keystore, and a storage password.
 */
public class CertificateProvisioning {

    /** Credential storage states as the callers read them. */
    private static final int STORAGE_NOT_SET = 0;
    private static final int STORAGE_UNLOCKED = 1;
    private static final int STORAGE_LOCKED = 2;
    private static final String TYPE_PKCS12 = "PKCS12";

    private static final List<CertificateInfo> sCertificates = new ArrayList<>();
    private static String sStoragePassword;
    private static int sStorageStatus = STORAGE_NOT_SET;

    /**
     * Installs an X.509 certificate ("CERT") or the certificate of a PKCS#12 bundle ("PKCS12")
     * under the alias; false when the data cannot be read.
     */
    public boolean installCertificateToKeystore(String type, byte[] data, String alias, String password, int keystore) {
        Certificate certificate;
        try {
            if (TYPE_PKCS12.equals(type)) {
                KeyStore store = KeyStore.getInstance(TYPE_PKCS12);
                store.load(new ByteArrayInputStream(data), password == null ? new char[0] : password.toCharArray());
                certificate = null;
                Enumeration<String> aliases = store.aliases();
                while (certificate == null && aliases.hasMoreElements()) {
                    certificate = store.getCertificate(aliases.nextElement());
                }
            } else {
                certificate = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(data));
            }
        } catch (Exception e) {
            return false;
        }
        if (certificate == null) {
            return false;
        }
        synchronized (CertificateProvisioning.class) {
            removeAlias(alias, keystore);
            // Only the certificate is kept and any private key in a PKCS#12 bundle is dropped,
            // whereas the Knox SDK installs the whole credential into the device keystore.
            sCertificates.add(new CertificateInfo(certificate, alias, keystore));
        }
        return true;
    }

    private static void removeAlias(String alias, int keystore) {
        Iterator<CertificateInfo> it = sCertificates.iterator();
        while (it.hasNext()) {
            CertificateInfo info = it.next();
            if (info.getKeystore() == keystore && alias != null && alias.equals(info.getAlias())) {
                it.remove();
            }
        }
    }

    public List<CertificateInfo> getCertificatesFromKeystore(int keystore) {
        List<CertificateInfo> result = new ArrayList<>();
        synchronized (CertificateProvisioning.class) {
            for (CertificateInfo info : sCertificates) {
                if (info.getKeystore() == keystore) {
                    result.add(info);
                }
            }
        }
        return result;
    }

    /** Removes the installed entries of this keystore that hold the same certificate. */
    public boolean deleteCertificateFromKeystore(CertificateInfo certificate, int keystore) {
        boolean removed = false;
        synchronized (CertificateProvisioning.class) {
            Iterator<CertificateInfo> it = sCertificates.iterator();
            while (it.hasNext()) {
                CertificateInfo info = it.next();
                if (info.getKeystore() == keystore && info.getCertificate().equals(certificate.getCertificate())) {
                    it.remove();
                    removed = true;
                }
            }
        }
        return removed;
    }

    public int getCredentialStorageStatus() {
        synchronized (CertificateProvisioning.class) {
            return sStorageStatus;
        }
    }

    /** The first password given sets the storage password; later ones must match it. */
    public void unlockCredentialStorage(String password) {
        synchronized (CertificateProvisioning.class) {
            if (sStoragePassword == null) {
                sStoragePassword = password;
            }
            sStorageStatus = sStoragePassword.equals(password) ? STORAGE_UNLOCKED : STORAGE_LOCKED;
        }
    }

    public void resetCredentialStorage() {
        synchronized (CertificateProvisioning.class) {
            sCertificates.clear();
            sStoragePassword = null;
            sStorageStatus = STORAGE_NOT_SET;
        }
    }
}
