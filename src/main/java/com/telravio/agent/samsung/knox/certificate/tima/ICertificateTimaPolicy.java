package com.telravio.agent.samsung.knox.certificate.tima;

/**
 * Certificate operations on the Knox keystore. The base implementation reports failure as false.
 */
public interface ICertificateTimaPolicy {

    boolean installCertificate(byte[] certContent, String alias, String password);
    boolean uninstallCertificate(String alias);

    /**
     * Check whether the TIMA keystore is enabled.
     * @return true if it's enabled, false otherwise.
     */
    boolean isTimaKeyStoreEnabled();
}
