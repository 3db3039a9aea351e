// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.keystore;

/**
 * How ClientCertificateManager.installCertificate stores a certificate.
 */
public class CertificateProfile {

    public String alias;
    public boolean allowAllPackages;
}
