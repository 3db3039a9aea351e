/*
 * Encrypts and decrypts strings with the RSA key pair inside a user-certificate keystore;
 * CipherFactory chooses this manager below API 23. The constructor loads the keystore through
 * KeyStoreManagerFactory with the secret from KeyStoreUtils and throws CipherException if none
 * comes back. encrypt takes the certificate's public key and decrypt the keystore's private key,
 * both with the transformation from CipherManagerM. decrypt returns its input unchanged on empty
 * input, a null certificate or a caught cipher error.
 */
package com.telravio.android.cipher;

import android.app.Application;
import android.content.Context;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Base64;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.keystore.KeyStoreManagerFactory;
import com.telravio.android.utils.KeyStoreUtils;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.X509Certificate;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

public class CipherManagerPreM implements CipherManager {
	private static final String TAG = CipherManagerPreM.class.getSimpleName();
	
	/**
	 * CipherController stores this id beside the ciphertext so decryption picks this manager
	 * again; it must stay distinct from CipherManagerM's id.
	 */
	public static final int ENCRYPT_TYPE_ID = 2;
	
	private KeyStore mKeyStore;
	
	public CipherManagerPreM(@NonNull Context context) throws CipherException {
		// This unchecked exception is not caught by CipherFactory, unlike the CipherException
		// below, which makes the factory fall back to the default manager.
		if(!(context instanceof Application)){
			throw new RuntimeException("must use an ApplicationContext");
		}
		mKeyStore = getKeyStore(context);
		if(mKeyStore == null){
			throw new CipherException("Failed to get keyStore from User cert");
		}
	}

	@Override
	public String encrypt(String text) {
		try {
			if (!TextUtils.isEmpty(text)) {
				X509Certificate x509Certificate = getX509Certificate();
				if (x509Certificate != null) {
					PublicKey publicKey = x509Certificate.getPublicKey();
					Cipher input = Cipher.getInstance(CipherManagerM.TRANSFORMATION);
					input.init(Cipher.ENCRYPT_MODE, publicKey);
					return Base64.encodeToString(input.doFinal(text.getBytes()), Base64.DEFAULT);
				} else {
					LogUtil.error(TAG, "Failed to encrypt as cert is null");
				}				
			}
		} catch(NoSuchAlgorithmException | InvalidKeyException
				| NoSuchPaddingException | IllegalBlockSizeException
				| BadPaddingException | KeyStoreException e) {
				LogUtil.error(TAG, "encrypt", e);
		}
		return null;
	}
	
	private X509Certificate getX509Certificate() throws KeyStoreException{
		return KeyStoreUtils.certificateFromPkcs12(mKeyStore);
	}
	
	private KeyStore getKeyStore(@NonNull Context context) {
		// Reads the entry userCertificate.key from the user-certificate keystore; a null result
		// makes the constructor throw.
		return KeyStoreManagerFactory.getKeystoreInstance(context, KeyStoreManagerFactory.KEYSTORE_USE.User_Cert)
				.getCert("userCertificate.key", KeyStoreUtils.getSecretInUse(context));
	}

	@Override
	public String decrypt(String base64Text) {
		try {
			if (!TextUtils.isEmpty(base64Text)){
				 X509Certificate certificate = getX509Certificate();
				 // The certificate check only confirms that the keystore holds one; the private
				 // key is read separately, and a null certificate skips straight to returning the
				 // input.
				 if (certificate != null) {
					 	Key key = KeyStoreUtils.privateKeyFromPkcs12(mKeyStore);
						Cipher output = Cipher.getInstance(CipherManagerM.TRANSFORMATION);
						output.init(Cipher.DECRYPT_MODE, key);
						byte[] originBytes = output.doFinal(Base64.decode(base64Text, Base64.DEFAULT));
						return new String(originBytes);
				 }
			}
		} catch (NoSuchAlgorithmException | InvalidKeyException 
			| BadPaddingException | NoSuchPaddingException
			| KeyStoreException | IllegalBlockSizeException
			| UnrecoverableKeyException e) {
			LogUtil.error(TAG, "decrypt", e);
		}
		return base64Text;
	}

	@Override
	public int getEncryptType() {
		return ENCRYPT_TYPE_ID;
	}

	@Override
	public boolean deleteKey() {
		//cannot delete the key in user Cert
		//just return false for this situation
		return false;
	}
	
}
