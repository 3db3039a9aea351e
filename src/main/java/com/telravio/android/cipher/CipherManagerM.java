/*
 * Encrypts and decrypts short strings with an RSA key pair held in the Android key store under one
 * alias, producing Base64 text. The constructor opens the key store and throws CipherException if
 * that fails. encrypt and decrypt then call getEntry, which creates the pair on first use, and
 * again if the alias exists without a usable key. Encryption uses the certificate's public key and
 * decryption the private key. Cipher errors are logged and turned into a null result.
 */
package com.telravio.android.cipher;

import android.annotation.TargetApi;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyProperties;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.telravio.agent.samsung.utils.LogUtil;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableEntryException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;

import org.apache.commons.lang3.StringUtils;

@TargetApi(android.os.Build.VERSION_CODES.M)
public class CipherManagerM implements CipherManager {
	static final String TAG = "CipherManagerM";
	static final String KEY_ALIAS = "TelravioKeyAlias";
	/**
	 * PKCS#1 v1.5 padding caps the plaintext at the key's byte length minus 11, so a 2048-bit key,
	 * the key store's default, takes at most 245 bytes per call; CipherManagerPreM reuses this
	 * transformation.
	 */
	static final String TRANSFORMATION = KeyProperties.KEY_ALGORITHM_RSA + "/" + KeyProperties.BLOCK_MODE_ECB + "/"
			+ KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1;
	/**
	 * CipherController writes this id into the stored JSON, and CipherFactory uses it to route
	 * decryption back here, so it must not change once data exists.
	 */
	public static final int ENCRYPT_TYPE_ID = 1;
	
	KeyStore mKeyStore;

	public CipherManagerM() throws CipherException {
		mKeyStore = getAndroidKeyStore();
		if (mKeyStore == null) {
			throw new CipherException("Failed to init android keyStore");
		}
	}

	private KeyStore getAndroidKeyStore() {
		KeyStore strorage = null;
		try {
			strorage = KeyStore.getInstance("AndroidKeyStore");
			// The Android key store is opened by loading with null, because there is no file or
			// password to read.
			strorage.load(null);
			return strorage;
		} catch (KeyStoreException e) {
			LogUtil.warning(TAG, "getManager ", e);
		} catch (CertificateException e) {
			LogUtil.warning(TAG, "getManager ", e);
		} catch (NoSuchAlgorithmException e) {
			LogUtil.warning(TAG, "getManager ", e);
		} catch (IOException e) {
			LogUtil.warning(TAG, "getManager ", e);
		}
		return null;
	}

	private synchronized  void generateKey() {
		KeyPairGenerator kpg;
		try {
			LogUtil.info(TAG, "Key not yet exist, generate a new one.");
			kpg = KeyPairGenerator.getInstance("RSA", "AndroidKeyStore");
			// Only PKCS1 encryption padding is authorized for this key, so it must agree with
			// TRANSFORMATION, or the key store refuses the cipher.
			KeyGenParameterSpec spec = new KeyGenParameterSpec.Builder(KEY_ALIAS,
					KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
							| KeyProperties.PURPOSE_SIGN | KeyProperties.PURPOSE_VERIFY)
							.setDigests(KeyProperties.DIGEST_SHA256, KeyProperties.DIGEST_SHA512)
							.setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_RSA_PKCS1).build();
			kpg.initialize(spec);
			LogUtil.info(TAG, "initialize complete.");
			kpg.generateKeyPair();
			LogUtil.info(TAG, "Generate key complete.");
		} catch (NoSuchAlgorithmException e) {
			LogUtil.error(TAG, "generateKey", e);
		} catch (NoSuchProviderException e) {
			LogUtil.error(TAG, "generateKey", e);
		} catch (InvalidAlgorithmParameterException e) {
			LogUtil.error(TAG, "generateKey", e);
		}
	}

	private synchronized KeyStore.PrivateKeyEntry getEntry() {
		try {
			if (!mKeyStore.containsAlias(KEY_ALIAS)) { // didn't exist, generate
														// a new one.
				generateKey();
			}

			KeyStore.Entry keyEntry = null;
			try {
				keyEntry = mKeyStore.getEntry(KEY_ALIAS, null);
			} catch (NullPointerException npe) {
				LogUtil.warning(TAG, "The key didn't exist although the alias is already created.", npe);
				// The key didn't exist, but the alias is already generated.
				// Create the key again and then get the entry again.
				generateKey();
				keyEntry = mKeyStore.getEntry(KEY_ALIAS, null);
			}
			// A null entry, or an entry of another kind under the same alias, yields null, which
			// encrypt and decrypt treat as having no key.
			if (!(keyEntry instanceof KeyStore.PrivateKeyEntry)) {
				LogUtil.error(TAG, "getEntry keyEntry is not a privateKeyEntry");
				return null;
			}
			return (KeyStore.PrivateKeyEntry) keyEntry;
		} catch (KeyStoreException e) {
			LogUtil.error(TAG, "getEntry", e);
		} catch (NoSuchAlgorithmException e) {
			LogUtil.error(TAG, "getEntry", e);
		} catch (UnrecoverableEntryException e) {
			LogUtil.error(TAG, "getEntry", e);
		} catch (NullPointerException e) {
			LogUtil.error(TAG, "Alias created, but the key still can't be created.", e);
		}
		return null;
	}

	@Override
	public String encrypt(@NonNull String text) {
		try {
			KeyStore.PrivateKeyEntry privateKeyEntry = getEntry();
			// Blank input and a missing key both give null, which makes CipherController retry
			// with its fallback manager.
			if (privateKeyEntry == null || StringUtils.isBlank(text)) {
				return null;
			}

			Certificate certificate = privateKeyEntry.getCertificate();
			if (certificate != null) {
				PublicKey publicKey = certificate.getPublicKey();
				Cipher input = Cipher.getInstance(TRANSFORMATION);
				input.init(Cipher.ENCRYPT_MODE, publicKey);
				// getBytes uses the platform default charset, UTF-8 on Android, matching new
				// String in decrypt; the line breaks that Base64.DEFAULT inserts are accepted by
				// Base64.decode.
				return Base64.encodeToString(input.doFinal(text.getBytes()), Base64.DEFAULT);
			} else {
				LogUtil.error(TAG, "Failed to encrypt as cert is null");
			}
		} catch (NoSuchAlgorithmException e) {
			LogUtil.error(TAG, "encrypt", e);
		} catch (InvalidKeyException e) {
			LogUtil.error(TAG, "encrypt", e);
		} catch (NoSuchPaddingException e) {
			LogUtil.error(TAG, "encrypt", e);
		} catch (BadPaddingException e) {
			LogUtil.error(TAG, "encrypt", e);
		} catch (IllegalBlockSizeException e) {
			LogUtil.error(TAG, "encrypt", e);
		}
		return null;
	}

	@Override
	public String decrypt(String base64Text) {
		try {
			KeyStore.PrivateKeyEntry privateKeyEntry = getEntry();

			// Unlike encrypt, a missing key or blank input returns the input unchanged here, while
			// a cipher error below returns null.
			if (privateKeyEntry == null || StringUtils.isBlank(base64Text)) {
				return base64Text;
			}

			PrivateKey key = privateKeyEntry.getPrivateKey();
			Cipher output = Cipher.getInstance(TRANSFORMATION);
			output.init(Cipher.DECRYPT_MODE, key);
			byte[] originBytes = output.doFinal(Base64.decode(base64Text, Base64.DEFAULT));
			return new String(originBytes);
		} catch (NoSuchAlgorithmException e) {
			LogUtil.error(TAG, "decrypt", e);
		} catch (InvalidKeyException e) {
			LogUtil.error(TAG, "decrypt", e);
		} catch (NoSuchPaddingException e) {
			LogUtil.error(TAG, "decrypt", e);
		} catch (BadPaddingException e) {
			LogUtil.error(TAG, "decrypt", e);
		} catch (IllegalBlockSizeException e) {
			LogUtil.error(TAG, "decrypt", e);
		}

		return null;
	}

	@Override
	public int getEncryptType() {
		return ENCRYPT_TYPE_ID;
	}

	@Override
	public boolean deleteKey() {
		try {
			mKeyStore.deleteEntry(KEY_ALIAS);
			return true;
		} catch (KeyStoreException e) {
			LogUtil.error(TAG, "deleteKey", e);
		}
		return false;
	}
}
