// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package android.app.enterprise;

import java.security.cert.Certificate;

/** One installed certificate. */
public class CertificateInfo {
    private final Certificate mCertificate;

    public CertificateInfo(Certificate certificate) {
        mCertificate = certificate;
    }

    public Certificate getCertificate() {
        return mCertificate;
    }
}
