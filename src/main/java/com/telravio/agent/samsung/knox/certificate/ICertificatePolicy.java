/*
 * Lists the certificate operations needed from a Knox container. There is one implementation per
 * Knox SDK generation, and callers stay independent of the SDK in use.
 */
package com.telravio.agent.samsung.knox.certificate;

import java.security.cert.Certificate;

public interface ICertificatePolicy {

    /**
     * Implementations return -1 when no container manager exists.
     */
    int getCredentialStorageStatus();

    boolean deleteCertificateFromKeystore(Certificate certificate, int keyStore);

    boolean installCertificateToKeystore(String type, byte[] certContent, String alias, String password,
                                                int keystore);

    boolean addPermissionApplicationPrivateKey(String pkgName, String host, int port, String alias);

    boolean removePermissionApplicationPrivateKey(String pkgName, String host, int port, String alias);

    boolean clearPermissionApplicationPrivateKey();
}
