// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.keystore;

import java.security.cert.Certificate;

/**
 * A certificate with the alias and keystore it is installed under.
 */
public class CertificateInfo {

    private Certificate mCertificate;
    private String mAlias;
    private int mKeystore;

    public CertificateInfo(Certificate certificate) {
        mCertificate = certificate;
    }

    CertificateInfo(Certificate certificate, String alias, int keystore) {
        mCertificate = certificate;
        mAlias = alias;
        mKeystore = keystore;
    }

    public Certificate getCertificate() {
        return mCertificate;
    }

    public String getAlias() {
        return mAlias;
    }

    public int getKeystore() {
        return mKeystore;
    }
}
