/*
 * Stores client certificates as password-protected PKCS#12 files in the app's private storage, one
 * file per certificate name. saveCert opens incoming base64 PKCS#12 data through KeyStoreUtils
 * with its import password, then writes it to disk under a separate storage password. Every read
 * path goes through getCert, which reopens the file: isCertAvailable, getCMS, getPrivateKey and
 * getCertificateChain. Reads must therefore be given the same storage password that was used to
 * write. Failures are logged and turned into false or null results instead of being thrown.
 */
package com.telravio.android.keystore;

import android.content.Context;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.AppConfig;
import com.telravio.android.utils.IOUtils;
import com.telravio.android.utils.KeyStoreUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import org.apache.commons.codec.binary.Base64;
import org.spongycastle.cms.CMSException;
import org.spongycastle.operator.OperatorCreationException;

public class LocalKeyStoreManager implements KeyStoreManager {
	private static final String TAG = "LocalKeyStoreManager";
    /**
     * Context used for openFileOutput, openFileInput, getFileStreamPath and deleteFile, so every
     * certificate name is resolved inside this context's private files directory.
     */
    private Context mAppContext;
    
    public LocalKeyStoreManager(Context ctx){
        mAppContext=ctx;
    }

    /*
     * (non-Javadoc)
     * @see com.telravio.android.keystore.KeyStoreManager#saveCert(java.lang.String, char[], java.lang.String, char[])
     */
    @Override
    public boolean saveCert(String base64CertData, char[] certPassword, String certName, char[] password) {
        LogUtil.debug(TAG, "saveCert method called:" + certName);
    	boolean result = false;
    	try {
			// certPassword only opens the incoming PKCS#12 data; the separate password argument
			// protects the copy written to disk.
			KeyStore cert = KeyStoreUtils.generateKeyStore(base64CertData, certPassword);
	        // The return value comes only from saveCertToFile; any exception while decoding skips
	        // this call and leaves the result false.
	        result = saveCertToFile(cert, certName, password);
	        LogUtil.info(TAG, "cert stored successfully in local keystore:" + certName);
		} catch (KeyStoreException e) {
			LogUtil.error(TAG, "saveCert" + e.getMessage(), e);
		} catch (CertificateException e) {
			LogUtil.error(TAG, "saveCert" + e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			LogUtil.error(TAG, "saveCert" + e.getMessage(), e);
		} catch (IOException e) {
			LogUtil.error(TAG, "saveCert" + e.getMessage(), e);
		} catch (NoSuchProviderException e) {
			LogUtil.error(TAG, "saveCert" + e.getMessage(), e);
		}
        return result;
    }
    

	@Override
	public boolean saveCert(String certAlias, Key privateKey,
			Certificate[] certs) {
		return false;
	}

    /**
     * Replaces any earlier file of the same name, since MODE_PRIVATE overwrites, and returns true
     * only after both store and close succeed. A null key store deletes the file instead and
     * returns false.
     */
    private boolean saveCertToFile(KeyStore cert, String filename, char[] password) {
        LogUtil.debug(TAG, "saveCertToFile method called:" + filename);
        FileOutputStream fos = null;
        boolean result = false;
        try {
            if (cert != null) {
                fos = mAppContext.openFileOutput(filename, Context.MODE_PRIVATE);
                // The store is protected with password, so getCert must later be given this same
                // password to open it.
                cert.store(fos, password);
                fos.close();
                result = true;
            } else {
                mAppContext.deleteFile(filename);
            }
            
        } catch (KeyStoreException e) {
        	LogUtil.error(TAG, "saveCertToFile " + e.getMessage(), e);
		} catch (CertificateException e) {
			LogUtil.error(TAG, "saveCertToFile " + e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			LogUtil.error(TAG, "saveCertToFile " + e.getMessage(), e);
        } catch (FileNotFoundException e) {
        	LogUtil.error(TAG, "saveCertToFile " + e.getMessage(), e);
        } catch (IOException e) {
        	LogUtil.error(TAG, "saveCertToFile " + e.getMessage(), e);
        } finally {
            // Runs on every path, so a stream left open by an exception in store is still
            // released.
            IOUtils.closeSilently(fos);
        }
        return result;
    }


    /*
     * (non-Javadoc)
     * @see com.telravio.android.keystore.KeyStoreManager#removeCert(java.lang.String)
     */
    @Override
    public void removeCert(String certName) {
        LogUtil.debug(TAG, "removeCert method called:" + certName);
        // getFileStreamPath resolves the name in the same private directory that openFileOutput
        // writes to, so this existence check matches saved certificates.
        File file = mAppContext.getFileStreamPath(certName);
        // A missing file is a silent no-op, with no log line, so removing an unknown name does
        // nothing.
        if(file.exists()){
        	boolean result =	mAppContext.deleteFile(certName);
        	LogUtil.info(TAG, "removeCert result:"+result + ":" + certName);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.telravio.android.keystore.KeyStoreManager#removeCerts(java.lang.String[])
     */
    @Override
    public void removeCerts(String[] certNames) {
        // Each name is handled on its own by removeCert, so missing files in the list are simply
        // skipped.
        for(String certAlias: certNames){
        	removeCert(certAlias);
        }
    }

    /*
     * (non-Javadoc)
     * @see com.telravio.android.keystore.KeyStoreManager#getCert(java.lang.String, char[])
     */
    @Override
    public KeyStore getCert(String certName, char[] password) {
        LogUtil.debug(TAG, "getCert method called:" + certName);
        FileInputStream fis = null;
        KeyStore cert = null;
        try {
            File file = mAppContext.getFileStreamPath(certName);
            // A missing file returns null without an error log, the same result a failed load
            // gives.
            if (file.exists()) {
                fis = mAppContext.openFileInput(certName);
                cert = KeyStore.getInstance("PKCS12",AppConfig.SECURITY_PROVIDER);
                // load checks the password; a wrong password or a corrupt file throws, which is
                // caught below.
                cert.load(fis, password);
            }
        } catch (Exception e) {
                // getInstance may already have produced an object before load failed, so the
                // result is reset. A null return then covers both a missing file and a store that
                // could not be opened.
                cert = null;
            LogUtil.error(TAG, "getCert" + e.getMessage(), e);
        } finally {
            IOUtils.closeSilently(fis);
        }
        return cert;
    }

    /*
     * (non-Javadoc)
     * @see com.telravio.android.keystore.KeyStoreManager#isCertAvailable(java.lang.String, char[])
     */
    @Override
    public boolean isCertAvailable(String certName, char[] password) {
        LogUtil.debug(TAG, "isCertAvailable method called:" + certName);
        // Availability means the file exists and opens with this password, so a wrong password
        // reports false exactly like a missing file.
        KeyStore keyStore = getCert(certName, password);
        boolean result = (keyStore != null)?true:false;
        LogUtil.debug(TAG, "isCertAvailable method called:" + result);
        return result;
    }

    /*
     * (non-Javadoc)
     * @see com.telravio.android.keystore.KeyStoreManager#getCMS(java.lang.String, char[])
     */
    @Override
    public String getCMS(String certName, char[] password) {
        LogUtil.debug(TAG, "getCMS method called:" + certName);
        // Produces a base64 CMS signature over a fixed payload, made with the stored private key
        // and certificate. Returns null when the file is missing or unreadable, when it holds no
        // private key, or when signing fails.
        KeyStore store = getCert(certName, password);
        String cms = null;
        if (store == null) {
            LogUtil.debug(TAG, "keystore not found" + certName);
            return cms;
       }
        try {
            Key privateKey = KeyStoreUtils.privateKeyFromPkcs12(store);
            if (privateKey == null) {
                LogUtil.error(TAG, "privateKey not found" + certName);
                return cms;
            }  
            X509Certificate cert = KeyStoreUtils.certificateFromPkcs12(store);
            // The key is cast to PrivateKey for signing, and the app-wide
            // AppConfig.SECURITY_PROVIDER is passed as the provider.
            byte[] data = KeyStoreUtils.signWithCert("".getBytes(), cert, (PrivateKey)privateKey, AppConfig.SECURITY_PROVIDER); 
            byte[] encodedData = Base64.encodeBase64(data);
            // Base64 output is plain ASCII, so building the String with the platform default
            // charset keeps the text intact.
            cms = new String(encodedData);
                    
        } catch (CMSException e) {
            LogUtil.error(TAG, "getCMS" + e.getMessage(), e);
        } catch (UnrecoverableKeyException e) {
            LogUtil.error(TAG, "getCMS" + e.getMessage(), e);
        } catch (KeyStoreException e) {
            LogUtil.error(TAG, "getCMS" + e.getMessage(), e);
        } catch (NoSuchAlgorithmException e) {
            LogUtil.error(TAG, "getCMS" + e.getMessage(), e);
        } catch (CertificateEncodingException e) {
            LogUtil.error(TAG, "getCMS" + e.getMessage(), e);
        } catch (OperatorCreationException e) {
            LogUtil.error(TAG, "getCMS" + e.getMessage(), e);
        } catch (IOException e) {
            LogUtil.error(TAG, "getCMS" + e.getMessage(), e);
        } 
        return cms;
    }


	@Override
	public void clearKeyStore() {
		// Removes only the file stored under this one fixed name; certificates saved under any
		// other name stay on disk.
		removeCert("userCertificate.key");		
	}

	@Override
	public PrivateKey getPrivateKey(String certName, char[] password) {
        LogUtil.debug(TAG, "getPrivateKey method called:" + certName);
        // Each call reopens and decrypts the file through getCert; nothing is cached between
        // calls.
        KeyStore store = getCert(certName, password);
        PrivateKey privateKey = null;
        if (store == null) {
            LogUtil.warning(TAG, "getPrivateKey keystore not found" + certName);
            return privateKey;
       }
        try {
            // A null result from privateKeyFromPkcs12 passes through the cast unchanged and is
            // returned as null.
            privateKey = (PrivateKey) KeyStoreUtils.privateKeyFromPkcs12(store);
        }catch (UnrecoverableKeyException e) {
            LogUtil.error(TAG, "getPrivateKey" + e.getMessage(), e);
        } catch (NoSuchAlgorithmException e) {
            LogUtil.error(TAG, "getPrivateKey" + e.getMessage(), e);
        } catch (KeyStoreException e) {
            LogUtil.error(TAG, "getPrivateKey" + e.getMessage(), e);
        }        
        return privateKey;

     
	}

	@Override
	public X509Certificate[] getCertificateChain(String certName,
			char[] password) {
        LogUtil.debug(TAG, "getCertificateChain method called:" + certName);
        KeyStore store = getCert(certName, password);
        X509Certificate[] certArray = null;
        if (store == null) {
            LogUtil.debug(TAG, "getPrivateKey keystore not found" + certName);
            return certArray;
       }
        try {
           // The array holds only the single certificate KeyStoreUtils extracts, so callers get an
           // array of length 1 or null, never a longer chain.
           X509Certificate cert = KeyStoreUtils.certificateFromPkcs12(store);
           if (cert != null){
        	   certArray = new X509Certificate[] {cert};
           }
           
        } catch (KeyStoreException e) {
            LogUtil.error(TAG, "Get certificate chain "  + " from  key store failed for:" + certName, e);
        } 
           	
		return certArray;
	}

}
