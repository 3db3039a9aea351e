/*
 * Encrypts and decrypts byte arrays with one AES key that lives in the Android keystore under an
 * alias derived from the app's package name. setApplicationContext must run first, because it
 * fills the static alias that every key lookup, creation and deletion uses. Encryption and
 * decryption both fetch the key through getSecureHardwareKey, which reuses the stored key or
 * creates it on first use. Encrypted output is self-describing: a length prefix, the IV and then
 * the ciphertext, which hardwareDecryptData parses back in the same order. Failures are logged and
 * reported as null or false rather than thrown, except where noted below.
 */
package com.mideria.myIDSecurityLibrary;

import android.content.Context;
import android.os.Build;
import android.security.keystore.KeyGenParameterSpec;
import android.security.keystore.KeyInfo;
import android.security.keystore.KeyProperties;
import android.util.Log;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.UnrecoverableKeyException;
import java.security.cert.CertificateException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.KeyGenerator;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;

/**
 * Wrapper around Android hardware-backed keystore.
 * <p>
 * Data is encrypted with a key protected in the hardware-backed keystore, whose alias is the package name followed by
 * the {@code .secure.hardware.key} tag in order to provide uniqueness across different applications.
 * The data is encrypted using AES with CBC mode and PKCS7 padding.
 */
final class SoftCertSecureHardware {

    /**
     * Used when writing to the Android Log.
     * The value of this tag is {@value}.
     */
    private static final String SECURE_HARDWARE_LOG_TAG = "secure.hardware.tag";

    /**
     * Suffix appended to the package name, so package p gets the alias "p.secure.hardware.key".
     */
    private static final String SECURE_HARDWARE_KEY_TAG = ".secure.hardware.key";

    /**
     * Static and shared by every instance; it stays null until setApplicationContext is called.
     */
    private static String mKeyAlias;

    private static final String ANDROID_SECURE_KEYSTORE = "AndroidKeyStore";

    private static final String ANDROID_CIPHER_ALGORITHM = "AES/CBC/PKCS7Padding";

    /**
     * In the shown code it is read only to obtain the package name for the alias.
     */
    private static Context mPackageContext;

    /**
     * Creates an AES key for CBC with PKCS7 padding inside the keystore. It returns null below API
     * 23 (M) or when the provider or spec is rejected, and callers then skip encryption and
     * decryption.
     */
    private SecretKey hardwareGenerateKeyPair() {
        KeyGenerator keyGenerator = null;

        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                keyGenerator = KeyGenerator.getInstance(KeyProperties.KEY_ALGORITHM_AES, ANDROID_SECURE_KEYSTORE);

                keyGenerator.init(new KeyGenParameterSpec.Builder
                        (
                                mKeyAlias,
                                KeyProperties.PURPOSE_ENCRYPT | KeyProperties.PURPOSE_DECRYPT
                        )

                        .setBlockModes(KeyProperties.BLOCK_MODE_CBC)
                        .setEncryptionPaddings(KeyProperties.ENCRYPTION_PADDING_PKCS7)
                        .build()
                );

                SecretKey key = keyGenerator.generateKey();

                // The log line itself queries the keystore again through isInsideSecureHardware.
                Log.d(SECURE_HARDWARE_LOG_TAG, "Hardware-Backed Keystore Supported: " + isInsideSecureHardware(key));

                return key;

            }

        } catch (NoSuchAlgorithmException | NoSuchProviderException | InvalidAlgorithmParameterException e) {
            Log.e(SECURE_HARDWARE_LOG_TAG, e.getLocalizedMessage());
        }

        return null;
    }

    // Check whether the key is persisted inside secure hardware
    private boolean isInsideSecureHardware(SecretKey key) {
        // Any failure, including a null key passed in, yields false rather than an exception.
        boolean isInsideHardware = false;

        try {

            SecretKeyFactory factory = SecretKeyFactory.getInstance(key.getAlgorithm(), ANDROID_SECURE_KEYSTORE);
            KeyInfo info = (KeyInfo) factory.getKeySpec(key, KeyInfo.class);

            isInsideHardware = info.isInsideSecureHardware();
        } catch (Exception e) {
            isInsideHardware = false;
        }

        return isInsideHardware;
    }

    // Get secure hardware backed key from Android Key Store
    private SecretKey restoreSecureHardwareKey() {
        SecretKey secretKey = null;
        KeyStore keyStore = null;

        try {
            keyStore = KeyStore.getInstance(ANDROID_SECURE_KEYSTORE);
            // A KeyStore must be loaded before it can be used. The Android keystore takes no
            // stream or password, hence null.
            keyStore.load(null);

            // KeyStore.getKey returns null when the alias has no entry, which tells
            // getSecureHardwareKey to create the key.
            secretKey = (SecretKey) keyStore.getKey(mKeyAlias, null);

        } catch (IOException | CertificateException | NoSuchAlgorithmException | UnrecoverableKeyException | KeyStoreException e) {
            Log.e(SECURE_HARDWARE_LOG_TAG, e.getLocalizedMessage());
        }

        return secretKey;
    }

    /**
     * Restores the key before generating one, so one key is kept across calls and data encrypted
     * earlier stays decryptable. Generating on every call would replace the entry under the same
     * alias.
     */
    private SecretKey getSecureHardwareKey() {
        SecretKey secureHardwareKey = restoreSecureHardwareKey();

        if (secureHardwareKey == null) {
            secureHardwareKey = hardwareGenerateKeyPair();
        }

        return secureHardwareKey;
    }

    /* Publicly exposed API */
    public static void setApplicationContext(Context context) {

        mPackageContext = context;
        mKeyAlias = mPackageContext.getPackageName() + SECURE_HARDWARE_KEY_TAG;

    }

    /* Public API */
    public boolean deleteSecureHardwareKey() {

        KeyStore keyStore = null;

        try {
            keyStore = KeyStore.getInstance(ANDROID_SECURE_KEYSTORE);
            keyStore.load(null);

            // After deletion, the next encrypt or decrypt generates a new key, so data encrypted
            // before cannot be decrypted.
            keyStore.deleteEntry(mKeyAlias);

            return true;

        } catch (IOException | CertificateException | NoSuchAlgorithmException | KeyStoreException e) {
            Log.e(SECURE_HARDWARE_LOG_TAG, e.getLocalizedMessage());
        }

        return false;
    }

    /* Public API */
    public byte[] hardwareDecryptData(byte[] encryptedData) {

        byte[] decryptedData = null;

        SecretKey key = getSecureHardwareKey();

        if (key != null) {
            try {

                ByteBuffer bb = ByteBuffer.wrap(encryptedData);

                // first 4 bytes contain IV length
                int ivLength = bb.getInt();

                // Only 16-byte IVs, one AES block, are accepted. This IllegalArgumentException is
                // not in the catch list and reaches the caller.
                if (ivLength != 16) {
                    throw new IllegalArgumentException("invalid iv length");
                }

                // next IV length bytes contain IV
                byte[] iv = new byte[ivLength];
                // Input shorter than 20 bytes makes this read throw BufferUnderflowException,
                // which is also not caught.
                bb.get(iv);

                // Everything after the IV is treated as ciphertext.
                byte[] cipherText = new byte[bb.remaining()];
                bb.get(cipherText);

                Cipher cipher = Cipher.getInstance(ANDROID_CIPHER_ALGORITHM);
                cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(iv));
                // A wrong key or altered data usually fails padding here; BadPaddingException is
                // logged and null is returned.
                decryptedData = cipher.doFinal(cipherText);

            } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException | InvalidAlgorithmParameterException e) {
                Log.e(SECURE_HARDWARE_LOG_TAG, e.getLocalizedMessage());
            }
        }

        return decryptedData;
    }


    /* Public API */
    public byte[] hardwareEncryptData(byte[] data) {
        byte[] encryptedData = null;

        SecretKey key = getSecureHardwareKey();

        if (key != null) {
            try {
                Cipher cipher = Cipher.getInstance(ANDROID_CIPHER_ALGORITHM);
                // No IV is given, so the cipher generates one, and getIV reads it back so it can
                // be stored with the output.
                cipher.init(Cipher.ENCRYPT_MODE, key);

                byte[] iv = cipher.getIV();
                byte[] ciphertext = cipher.doFinal(data);

                // The layout is a 4-byte big-endian IV length, the IV, then the ciphertext. For
                // example, a 16-byte IV with 20 bytes of data padded to 32 gives 4+16+32 = 52
                // bytes.
                ByteBuffer bb = ByteBuffer.allocate(4 + iv.length + ciphertext.length);
                bb.putInt(iv.length);
                bb.put(iv);
                bb.put(ciphertext);

                encryptedData = bb.array();

            } catch (NoSuchAlgorithmException | NoSuchPaddingException | InvalidKeyException | BadPaddingException | IllegalBlockSizeException e) {
                Log.e(SECURE_HARDWARE_LOG_TAG, e.getLocalizedMessage());
            }
        }

        return encryptedData;
    }

    /* Public API */
    public boolean isKeystoreHardwareBacked() {
        // May create the key as a side effect when none exists yet. It returns false when no key
        // can be obtained.
        return isInsideSecureHardware(getSecureHardwareKey());
    }

}
