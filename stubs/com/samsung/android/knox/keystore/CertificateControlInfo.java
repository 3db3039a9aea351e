// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.keystore;

import java.security.cert.X509Certificate;
import java.util.List;

/**
 * One admin's entries of a certificate list.
 */
public class CertificateControlInfo {

    public String adminPackageName;
    public List<X509Certificate> entries;
}
