package com.telravio.android.keystore;

import java.security.Key;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;

/**
 * Stores user certificates together with their private keys under a per-user alias. Lookups take
 * the user name and a password char array.
 */
public interface KeyStoreManager
{
    public final static String USER_CERT = "userCertificate.key";
    public final static char[] LOCAL_CERT_PASSWORD = "password".toCharArray(); 
    public final static String CMS_CONTENT = "";

    public void clearKeyStore();
	public boolean saveCert(String userName,Key privateKey,
						 Certificate[] certChain);
	public boolean saveCert(String cert_alias, char[] ks_password,
	                        String pkcs12, char[] pkcs12_password);

	public KeyStore getCert(String userName, char[] pwd);
	public X509Certificate[] getCertificateChain(String userName, char[] pwd);
	public PrivateKey getPrivateKey(String userName, char[] pwd);
	public boolean isCertAvailable(String userName, char[] pwd);
	public String getCMS(String userName, char[] pwd);

	public void removeCert(String userName);
    public void removeCerts(String[] users);

}
