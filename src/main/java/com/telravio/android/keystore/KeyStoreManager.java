/*
 * Declares the contract for storing and reading user certificates with their private keys, keyed
 * by alias or name plus a password. A certificate is saved either from a key and chain or from
 * Base64 data protected by its own password. It is then read back as a KeyStore, a chain, a
 * private key or a CMS string, and removed singly or in bulk.
 */
package com.telravio.android.keystore;

import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * Stores user certificates together with their private keys under a per-user alias. Lookups take
 * the certificate name and a password char array.
 */
public interface KeyStoreManager
{
    public final static String USER_CERT = "userCertificate.key";
    public final static char[] LOCAL_CERT_PASSWORD = "password".toCharArray(); 
    public final static String CMS_CONTENT = "";

    public void clearKeyStore();
	public boolean saveCert(String certAlias,Key privateKey,
						 Certificate[] certChain);
	public boolean saveCert(String base64CertData, char[] certPassword,
	                        String certName, char[] password);

	public KeyStore getCert(String certName, char[] password);
	public X509Certificate[] getCertificateChain(String certName, char[] password);
	public PrivateKey getPrivateKey(String certName, char[] password);
	public boolean isCertAvailable(String certName, char[] password);
	public String getCMS(String certName, char[] password);

	public void removeCert(String certName);
    public void removeCerts(String[] certNames);

}
