/*
 * Keeps client certificates and their private keys as entries in the platform AndroidKeyStore,
 * addressed by alias, instead of in files. saveCert opens incoming PKCS#12 data with its import
 * password, pulls out the key and certificate, and stores them together as one key entry. Reads go
 * straight to that store by alias, while getCert rebuilds an in-memory PKCS#12 store for callers
 * that expect one. The Android key store is opened in the constructor and cached in
 * mAndroidKeyStore. Below API 23 it is never opened, so each operation returns false or null, or
 * does nothing.
 */
package com.telravio.android.keystore;

import android.content.Context;
import android.os.Build;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.utils.KeyStoreUtils;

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
import java.util.Enumeration;

import org.apache.commons.codec.binary.Base64;
import org.spongycastle.cms.CMSException;
import org.spongycastle.operator.OperatorCreationException;

public class SystemKeyStoreManager implements KeyStoreManager {
	private static final String TAG = "SystemKeyStoreManager";
    private Context mAppContext;
    /**
     * Cache shared by all methods. It stays null on API levels below 23 or after a failed load,
     * and getAndroidKeyStore retries on each call while it is null.
     */
    KeyStore mAndroidKeyStore = null;
    
    public SystemKeyStoreManager(Context ctx){
        mAppContext=ctx;
        // Opens the store up front so later calls normally reuse the cached instance instead of
        // loading it again.
        mAndroidKeyStore = getAndroidKeyStore();
    }
     
    @Override
    public boolean saveCert(String base64CertData, char[] certPassword, String certName, char[] password) {
        LogUtil.debug(TAG, "saveCert method called:" + certName);
        boolean result = false;
        
        KeyStore keyStore = getAndroidKeyStore();
        if(keyStore == null){
        	return result;
        }
        
        try {
			// certPassword only opens the imported PKCS#12 data; the Android key store entry
			// itself is written with a null entry password.
			KeyStore privateKeyStore = KeyStoreUtils.generateKeyStore(base64CertData, certPassword);
			X509Certificate cert = KeyStoreUtils.certificateFromPkcs12(privateKeyStore);
	        Key privateKey = KeyStoreUtils.privateKeyFromPkcs12(privateKeyStore);

	        // setKeyEntry on an alias that already exists overrides that entry, so saving the same
	        // name twice keeps only the latest key and certificate.
	        keyStore.setKeyEntry(certName, privateKey, null,
	                new Certificate[] { cert });
	        LogUtil.info(TAG, "cert stored successfully in android keystore:" + certName);
	        result = true;
	        
		} catch (KeyStoreException e) {
			LogUtil.error(TAG, "saveCert " + e.getMessage(), e);
		} catch (IOException e) {
			LogUtil.error(TAG, "saveCert " + e.getMessage(), e);
		} catch (CertificateException e) {
			LogUtil.error(TAG, "saveCert " + e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			LogUtil.error(TAG, "saveCert " + e.getMessage(), e);
		} catch (UnrecoverableKeyException e) {
			LogUtil.error(TAG, "saveCert " + e.getMessage(), e);
		} catch (NoSuchProviderException e) {
			LogUtil.error(TAG, "saveCert " + e.getMessage(), e);
		}
        return result;
    }	
	

	@Override
	public boolean saveCert(String certAlias, Key privateKey,
			Certificate[] certs) {
		boolean result = false;
		KeyStore keyStore = getAndroidKeyStore();
		if (keyStore != null) {
			try {
				// Stores a caller-supplied key and chain directly under certAlias, with the same
				// null entry password that the PKCS#12 path uses.
				keyStore.setKeyEntry(certAlias, privateKey, null, certs);
				LogUtil.info(TAG,
						"cert (pk & cert) stored successfully in android keystore:"
								+ certAlias);
				result = true;
			} catch (KeyStoreException e) {
				LogUtil.error(TAG,
						"Error occurred while storing cert to Android key store",
						e);
			}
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
        
        try {
        	KeyStore systemKeyStore = getAndroidKeyStore();
        	if(systemKeyStore != null){
				// The alias is not checked for existence first; any KeyStoreException is only
				// logged, and removeCert never reports failure to its caller.
				systemKeyStore.deleteEntry(certName);
				LogUtil.info(TAG, "Cert removed from android keystore:" + certName);  
			}
		} catch (KeyStoreException e) {
			LogUtil.error(TAG, e.getMessage(), e);
		}
    }

    /*
     * (non-Javadoc)
     * @see com.telravio.android.keystore.KeyStoreManager#removeCerts(java.lang.String[])
     */
    @Override
    public void removeCerts(String[] certNames) {
    	KeyStore keyStore = getAndroidKeyStore();
        if(keyStore != null){
	        for(String certAlias: certNames){
	        	// Each alias has its own try, so one failed delete does not stop the rest of the
	        	// list from being removed.
	        	try{
	        		keyStore.deleteEntry(certAlias);
	        		LogUtil.info(TAG, "Cert removed from android keystore:" + certAlias);
	        	}catch(KeyStoreException e){
	        		LogUtil.error(TAG, "Delete cert from key store failed for:" + certAlias, e);
	        	}
	        }
        }
    }

    /*
     * (non-Javadoc)
     * @see com.telravio.android.keystore.KeyStoreManager#getCert(java.lang.String, char[])
     */
    @Override
    public KeyStore getCert(String certName, char[] password) {
        LogUtil.debug(TAG, "getCert method called:" + certName);
        KeyStore userCert = null;
		try {
			// Builds a fresh PKCS#12 store from the SpongyCastle provider and copies in this
			// alias's key and one-certificate chain, matching the kind of store the local manager
			// returns.
			userCert = KeyStore.getInstance("PKCS12","SC");
	        // load(null) initialises the store as empty; KeyStore methods such as setKeyEntry
	        // throw on a store that was never loaded.
	        userCert.load(null);
	        PrivateKey privateKey = getPrivateKey(certName, password);
	        X509Certificate[] certChain = getCertificateChain(certName, password);
	        // Only a complete key and chain are copied. If the alias is missing, the caller still
	        // gets a non-null but empty store, so a null check alone does not prove the
	        // certificate exists.
	        if(privateKey != null && certChain != null && certChain.length > 0){
	        	userCert.setKeyEntry(certName, privateKey, null, certChain);
	        }
		} catch (KeyStoreException e) {
			LogUtil.error(TAG, "getCert "+ e.getMessage(), e);
		} catch (NoSuchProviderException e) {
			LogUtil.error(TAG, "getCert "+ e.getMessage(), e);
		} catch (CertificateException e) {
			LogUtil.error(TAG, "getCert "+ e.getMessage(), e);
		} catch (NoSuchAlgorithmException e) {
			LogUtil.error(TAG, "getCert "+ e.getMessage(), e);
		} catch (IOException e) {
			LogUtil.error(TAG, "getCert "+ e.getMessage(), e);
		}
        return userCert;
    }
    
    private KeyStore getAndroidKeyStore(){
    	LogUtil.debug(TAG, "getAndroidKeyStore");
    	// Only attempted on API 23 (M) and above, and only while nothing is cached yet.
    	if(mAndroidKeyStore == null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M){
        	try {
        		KeyStore keyStore = KeyStore.getInstance("AndroidKeyStore");
				keyStore.load(null);
				// Cached only after load succeeds, so a failure leaves the field null and the next
				// call tries again.
				mAndroidKeyStore = keyStore;
			} catch (KeyStoreException e) {
				LogUtil.error(TAG, "getAndroidKeyStore" + e.getMessage(), e);
			} catch (CertificateException e) {
				LogUtil.error(TAG, "getAndroidKeyStore" + e.getMessage(), e);
			} catch (IOException e) {
				LogUtil.error(TAG, "getAndroidKeyStore" + e.getMessage(), e);
			} catch (NoSuchAlgorithmException e) {
				LogUtil.error(TAG, "getAndroidKeyStore" + e.getMessage(), e);
			}
        }
        return mAndroidKeyStore;
    }
    

    /*
     * (non-Javadoc)
     * @see com.telravio.android.keystore.KeyStoreManager#isCertAvailable(java.lang.String, char[])
     */
    @Override
    public boolean isCertAvailable(String certName, char[] password) {
        LogUtil.debug(TAG, "isCertAvailable method called:" + certName);
        boolean isUserCerPresent = false;
        try {
			KeyStore keyStore = getAndroidKeyStore();
			if(keyStore != null){
				// Checks only that the alias exists and never reads the entry, so, unlike the
				// local manager, the password plays no part in the answer.
				isUserCerPresent = keyStore.containsAlias(certName);
			}
			LogUtil.debug(TAG, "isCertAvailable method called:" + isUserCerPresent);
		} catch (KeyStoreException e) {
			LogUtil.error(TAG, e.getMessage(), e);
		}
        return isUserCerPresent;
    }

    /*
     * (non-Javadoc)
     * @see com.telravio.android.keystore.KeyStoreManager#getCMS(java.lang.String, char[])
     */
    @Override
    public String getCMS(String certName, char[] password) {
        LogUtil.debug(TAG, "getCMS method called:" + certName);
        String cms = null;
		try {
			KeyStore store = getAndroidKeyStore();
			if(store != null){
		        // Key and certificate are read by alias straight from the Android key store, not
		        // through getCert.
		        Key privateKey = KeyStoreUtils.privateKeyFromPkcs12(store, certName);
		        X509Certificate cert = KeyStoreUtils.certificateFromPkcs12(store, certName);
		        if (privateKey == null) {
		            LogUtil.error(TAG, "privateKey not found" + certName);
		            return cms;
		        }  
		        // Signs a fixed payload and passes no provider name, whereas the local manager
		        // passes AppConfig.SECURITY_PROVIDER.
		        byte[] data = KeyStoreUtils.signWithCert("".getBytes(), cert, (PrivateKey)privateKey, null);
		        byte[] encodedData = Base64.encodeBase64(data);
		        cms = new String(encodedData);
			}               
        }catch (UnrecoverableKeyException e) {
            LogUtil.error(TAG, "getCMS " + e.getMessage(), e);
        } catch (KeyStoreException e) {
            LogUtil.error(TAG, "getCMS "+ e.getMessage(), e);
        } catch (NoSuchAlgorithmException e) {
            LogUtil.error(TAG, "getCMS "+ e.getMessage(), e);
        } catch (CertificateEncodingException e) {
            LogUtil.error(TAG, "getCMS "+ e.getMessage(), e);
        } catch (OperatorCreationException e) {
            LogUtil.error(TAG, "getCMS "+ e.getMessage(), e);
        } catch (CMSException e){
        	LogUtil.error(TAG, "getCMS "+ e.getMessage(), e);
        } catch (IOException e) {
            LogUtil.error(TAG, "getCMS "+ e.getMessage(), e);
        } 
        return cms;
    }

	@Override
	public void clearKeyStore() {
		LogUtil.info(TAG, "Clear key store called:");
		KeyStore store = getAndroidKeyStore();
		if (store != null) {
			try {
				// Deletes every alias in the app's Android key store, including aliases not saved
				// through this class. A KeyStoreException ends the loop and leaves any later
				// aliases in place.
				Enumeration<String> enumeration = store.aliases();
				while (enumeration.hasMoreElements()) {
					String alias = enumeration.nextElement();
					store.deleteEntry(alias);
				}
			} catch (KeyStoreException e) {
				LogUtil.error(TAG, "Clear key store exception", e);
			}
		}
	}

	@Override
	public PrivateKey getPrivateKey(String certName, char[] password) {
        PrivateKey privateKey = null;
        KeyStore androidKeyStore = getAndroidKeyStore();
        
        if(androidKeyStore != null){
	        try {
				// The key is read by alias from the Android key store; the password argument is
				// not consulted.
				privateKey = (PrivateKey) KeyStoreUtils.privateKeyFromPkcs12(androidKeyStore, certName);
			} catch (KeyStoreException e) {
				LogUtil.error(TAG, "Get private Key from  key store failed for:" + certName, e);
			} catch (NoSuchAlgorithmException e) {
				LogUtil.error(TAG, "Get private Key from  key store failed for::" + certName, e);
			} catch (UnrecoverableKeyException e) {
				LogUtil.error(TAG, "Get private Key from  key store failed for:" + certName, e);
			}
        }
		return privateKey;
	}
	
	@Override
	public X509Certificate[] getCertificateChain(String certName,
			char[] password) {

		KeyStore androidKeyStore = getAndroidKeyStore();
        X509Certificate[] certArray = null;
        if(androidKeyStore != null){
	        try {
               // As in the local manager, the result holds at most this one certificate, never a
               // longer chain.
               X509Certificate cert = KeyStoreUtils.certificateFromPkcs12(androidKeyStore, certName);
               if (cert != null){
            	   certArray = new X509Certificate[] {cert};
               }
               
            } catch (KeyStoreException e) {
            	LogUtil.error(TAG, "Get certificate chain " + " from  key store failed for:" + certName, e);
            } 
        }
		return certArray;
	}  
}
