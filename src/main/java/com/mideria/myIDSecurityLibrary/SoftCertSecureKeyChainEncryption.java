package com.mideria.myIDSecurityLibrary;

import android.util.Log;

import java.security.MessageDigest;
import java.util.Arrays;

/**
 * Protects the private keys in the SoftCertFileKeyChain. They are encrypted with one random
 * private keys encryption key. That key is itself stored in the key chain once per way of
 * unlocking: under a key derived from the user PIN, under a key derived from the Security Officer
 * PIN, and, when Touch ID is enabled, under the hard coded Touch ID key wrapped by the hardware
 * backed keystore. Verifying a PIN (or the fingerprint) recovers the key and keeps it in memory,
 * which unlocks the key chain until resetPrivateKeysEncryptionKey.
 * <p>
 * PIN keys come from PBKDF2 over the PIN, salted with the secure key chain unique ID, the salt
 * parts and the Android ID. Retry counts are kept by SoftCertSecureKeyChainPINRetry, keyed by the
 * same unique ID as the signer uses.
 */
final class SoftCertSecureKeyChainEncryption
{
    //
    // Salt
    final static byte [] SALT_PART3 = new byte [] {
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00
    };

    //
    // Key chain item IDs of the private keys encryption key, one per way of unlocking, and of its
    // SHA-256 digest, used to tell a correct PIN from a wrong one.
    private static final String USER_PIN_ENCRYPTED_KEY = "Vq8ePz3mLwR5tYc2NkHa";
    private static final String SECURITY_OFFICER_PIN_ENCRYPTED_KEY = "bT4xWn9sQe7KdJ2fLrUy";
    private static final String TOUCH_ID_ENCRYPTED_KEY = "Hs6GuC1oZa8VmXp5EiBq";
    private static final String PRIVATE_KEYS_ENCRYPTION_KEY_DIGEST = "nR2kYw7TqF4jMb9ScDv3";

    private final SoftCertSecureSigner mSigner;
    private final SoftStoreIdentitySource mOldIdentitySource;
    private final SoftCertSecureKeyChainPINRetry mPINRetry;
    private final String mAndroidId;
    private final AndroidSignerOperationsWithOpenSSL mOperations = new AndroidSignerOperationsWithOpenSSL();

    /**
     * Null while the key chain is locked.
     */
    private byte[] mPrivateKeysEncryptionKey;

    SoftCertSecureKeyChainEncryption(SoftCertSecureSigner signer,
                                     SoftStoreIdentitySource oldIdentitySource,
                                     SoftCertSecureKeyChainPINRetry pinRetry,
                                     String androidId)
    {
        mSigner = signer;
        mOldIdentitySource = oldIdentitySource;
        mPINRetry = pinRetry;
        mAndroidId = androidId;
    }


    //
    // State
    boolean isLocked()
    {
        return mPrivateKeysEncryptionKey == null;
    }

    boolean isKeyChainInitialisedForUserPIN()
    {
        SoftCertFileKeyChain keyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
        return (keyChain != null) && keyChain.hasKeyChainItemForID(USER_PIN_ENCRYPTED_KEY);
    }

    boolean isKeyChainInitialisedForTouchID()
    {
        SoftCertFileKeyChain keyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
        return (keyChain != null) && keyChain.hasKeyChainItemForID(TOUCH_ID_ENCRYPTED_KEY);
    }

    /**
     * Locks the key chain, wiping the key held in memory.
     */
    void resetPrivateKeysEncryptionKey()
    {
        if (mPrivateKeysEncryptionKey != null)
        {
            Arrays.fill(mPrivateKeysEncryptionKey, (byte) 0x00);
            mPrivateKeysEncryptionKey = null;
        }
    }

    /**
     * Locks and removes every stored copy of the private keys encryption key, so the keys
     * encrypted with it can no longer be recovered.
     */
    void factoryReset()
    {
        resetPrivateKeysEncryptionKey();

        SoftCertFileKeyChain keyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
        if (keyChain != null)
        {
            keyChain.deleteKeyChainItemForID(USER_PIN_ENCRYPTED_KEY);
            keyChain.deleteKeyChainItemForID(SECURITY_OFFICER_PIN_ENCRYPTED_KEY);
            keyChain.deleteKeyChainItemForID(TOUCH_ID_ENCRYPTED_KEY);
            keyChain.deleteKeyChainItemForID(PRIVATE_KEYS_ENCRYPTION_KEY_DIGEST);
        }
        new SoftCertSecureHardware().deleteSecureHardwareKey();
    }


    //
    // Private keys
    byte[] usePrivateKeysEncryptionKeyToEncryptData(byte[] data)
    {
        if (isLocked())
        {
            MyIDSecurityLibraryPrivate.log(Log.ERROR, "usePrivateKeysEncryptionKeyToEncryptData: The key chain is locked");
            return null;
        }
        return mOperations.encryptDataWithPrivateKeysEncryptionKey(data, mPrivateKeysEncryptionKey);
    }

    byte[] usePrivateKeysEncryptionKeyToDecryptData(byte[] encryptedData)
    {
        if (isLocked())
        {
            MyIDSecurityLibraryPrivate.log(Log.ERROR, "usePrivateKeysEncryptionKeyToDecryptData: The key chain is locked");
            return null;
        }
        return mOperations.decryptDataWithPrivateKeysEncryptionKey(encryptedData, mPrivateKeysEncryptionKey);
    }


    //
    // User PIN
    /**
     * A correct PIN unlocks the key chain and restores the full retry count; a wrong one uses up a
     * retry. A blocked PIN always fails. While the key chain has no user PIN yet, a PIN set in the
     * older KSAccess store is accepted and taken over for a new key chain.
     */
    boolean verifyUserPIN(String pin)
    {
        if (!isKeyChainInitialisedForUserPIN())
        {
            // No retry count exists yet; KSAccess counts its own retries
            KSAccess ks = (mOldIdentitySource == null) ? null : mOldIdentitySource.getKsAccess();
            boolean verified = (ks != null) && !ks.pinBlocked() && ks.verifyPassword(pin, false);
            return verified && initialiseUserPIN(pin);
        }

        String uniqueID = mSigner.getUniqueID();
        if (mPINRetry.isPINBlocked(uniqueID))
        {
            MyIDSecurityLibraryPrivate.log(Log.ERROR, "verifyUserPIN: The PIN is blocked");
            return false;
        }

        byte[] key = recoverPrivateKeysEncryptionKey(USER_PIN_ENCRYPTED_KEY, pin);
        if (key == null)
        {
            mPINRetry.decrementPINRetryCount(uniqueID);
            return false;
        }

        unlock(key);
        mPINRetry.resetPINRetryCount(uniqueID);
        return true;
    }

    boolean forUserChangeOldPINToNewPin(String oldPIN, String newPIN)
    {
        if (!verifyUserPIN(oldPIN))
        {
            return false;
        }
        return storePrivateKeysEncryptionKey(USER_PIN_ENCRYPTED_KEY, newPIN, mPrivateKeysEncryptionKey);
    }


    //
    // Security Officer PIN
    /**
     * Same rules as verifyUserPIN, with the Security Officer retry count. Before the key chain has
     * a Security Officer PIN, the PIN is checked against the older KSAccess store, which then
     * verifies without unlocking.
     */
    boolean verifySecurityOfficerPIN(String pin)
    {
        String uniqueID = mSigner.getUniqueID();
        if (mPINRetry.isSecurityOfficerPINLocked(uniqueID))
        {
            MyIDSecurityLibraryPrivate.log(Log.ERROR, "verifySecurityOfficerPIN: The Security Officer PIN is locked");
            return false;
        }

        SoftCertFileKeyChain keyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
        if ((keyChain == null) || !keyChain.hasKeyChainItemForID(SECURITY_OFFICER_PIN_ENCRYPTED_KEY))
        {
            boolean verified = (mOldIdentitySource != null) && mOldIdentitySource.getKsAccess().verifyPassword(pin, true);
            if (!verified)
            {
                mPINRetry.decrementSecurityOfficerPINRetryCount(uniqueID);
            }
            else
            {
                mPINRetry.resetSecurityOfficerPINRetryCount(uniqueID);
            }
            return verified;
        }

        byte[] key = recoverPrivateKeysEncryptionKey(SECURITY_OFFICER_PIN_ENCRYPTED_KEY, pin);
        if (key == null)
        {
            mPINRetry.decrementSecurityOfficerPINRetryCount(uniqueID);
            return false;
        }

        unlock(key);
        mPINRetry.resetSecurityOfficerPINRetryCount(uniqueID);
        return true;
    }

    /**
     * Needs the private keys encryption key: from the Security Officer PIN, from an earlier
     * unlock, or newly made for a key chain that has none yet.
     */
    boolean forSecurityOfficerChangeOldPINToNewPIN(String oldPIN, String newPIN)
    {
        if (!verifySecurityOfficerPIN(oldPIN) || !ensurePrivateKeysEncryptionKey())
        {
            return false;
        }
        return storePrivateKeysEncryptionKey(SECURITY_OFFICER_PIN_ENCRYPTED_KEY, newPIN, mPrivateKeysEncryptionKey);
    }

    /**
     * Sets (or resets) the user PIN after the Security Officer PIN has been checked, unblocking the
     * user PIN. A key chain without a Security Officer copy of the key gets one here, so the
     * Security Officer PIN can recover the keys later.
     */
    boolean authenticateWithSecurityOfficerPINAndThenSetUserPIN(String securityOfficerPIN, String userPIN)
    {
        if (!verifySecurityOfficerPIN(securityOfficerPIN) || !ensurePrivateKeysEncryptionKey())
        {
            return false;
        }

        if (!storePrivateKeysEncryptionKey(USER_PIN_ENCRYPTED_KEY, userPIN, mPrivateKeysEncryptionKey))
        {
            return false;
        }
        mPINRetry.resetPINRetryCount(mSigner.getUniqueID());

        SoftCertFileKeyChain keyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
        if ((keyChain != null) && !keyChain.hasKeyChainItemForID(SECURITY_OFFICER_PIN_ENCRYPTED_KEY))
        {
            return storePrivateKeysEncryptionKey(SECURITY_OFFICER_PIN_ENCRYPTED_KEY, securityOfficerPIN, mPrivateKeysEncryptionKey);
        }
        return true;
    }


    //
    // Touch ID
    /**
     * Stores a copy of the key for fingerprint unlocking. Needs the key chain to be unlocked.
     */
    void initialiseWithTouchID()
    {
        if (isLocked())
        {
            MyIDSecurityLibraryPrivate.log(Log.ERROR, "initialiseWithTouchID: The key chain is locked");
            return;
        }

        byte[] encryptedKey = mOperations.encryptDataWithPrivateKeysEncryptionKey(mPrivateKeysEncryptionKey, mOperations.getHardCodedTouchIDPrivateKey());
        byte[] wrappedKey = (encryptedKey == null) ? null : new SoftCertSecureHardware().hardwareEncryptData(encryptedKey);
        SoftCertFileKeyChain keyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
        if ((wrappedKey == null) || (keyChain == null) || !keyChain.updateKeyChainItemForID(TOUCH_ID_ENCRYPTED_KEY, wrappedKey))
        {
            MyIDSecurityLibraryPrivate.log(Log.ERROR, "initialiseWithTouchID: Failed to store the Touch ID key");
        }
    }

    void removeTouchID()
    {
        SoftCertFileKeyChain keyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
        if (keyChain != null)
        {
            keyChain.deleteKeyChainItemForID(TOUCH_ID_ENCRYPTED_KEY);
        }
        new SoftCertSecureHardware().deleteSecureHardwareKey();
    }

    /**
     * Called once the fingerprint has been accepted: unlocks with the Touch ID copy of the key.
     */
    boolean verifyUsingTouchID()
    {
        SoftCertFileKeyChain keyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
        byte[] wrappedKey = (keyChain == null) ? null : keyChain.getKeyChainItemForID(TOUCH_ID_ENCRYPTED_KEY);
        byte[] encryptedKey = (wrappedKey == null) ? null : new SoftCertSecureHardware().hardwareDecryptData(wrappedKey);
        byte[] key = (encryptedKey == null) ? null : mOperations.decryptDataWithPrivateKeysEncryptionKey(encryptedKey, mOperations.getHardCodedTouchIDPrivateKey());
        if (!isPrivateKeysEncryptionKey(key))
        {
            MyIDSecurityLibraryPrivate.log(Log.ERROR, "verifyUsingTouchID: Failed to recover the key");
            return false;
        }

        unlock(key);
        return true;
    }


    //
    // Helpers
    private void unlock(byte[] key)
    {
        resetPrivateKeysEncryptionKey();
        mPrivateKeysEncryptionKey = key;
    }

    /**
     * Makes a new key for a key chain that has none yet; otherwise the key chain must already be
     * unlocked, since a new key would make the stored copies and private keys unreadable.
     */
    private boolean ensurePrivateKeysEncryptionKey()
    {
        if (!isLocked())
        {
            return true;
        }
        SoftCertFileKeyChain keyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
        if ((keyChain == null) || keyChain.hasKeyChainItemForID(PRIVATE_KEYS_ENCRYPTION_KEY_DIGEST))
        {
            MyIDSecurityLibraryPrivate.log(Log.ERROR, "The key chain is locked");
            return false;
        }
        return createPrivateKeysEncryptionKey();
    }

    private boolean createPrivateKeysEncryptionKey()
    {
        byte[] key = mOperations.createPrivateKeysEncryptionKey();
        byte[] digest = digestOf(key);
        SoftCertFileKeyChain keyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
        if ((digest == null) || (keyChain == null) || !keyChain.updateKeyChainItemForID(PRIVATE_KEYS_ENCRYPTION_KEY_DIGEST, digest))
        {
            MyIDSecurityLibraryPrivate.log(Log.ERROR, "createPrivateKeysEncryptionKey: Failed to create the key");
            return false;
        }
        unlock(key);
        return true;
    }

    private boolean initialiseUserPIN(String userPIN)
    {
        if (!ensurePrivateKeysEncryptionKey() || !storePrivateKeysEncryptionKey(USER_PIN_ENCRYPTED_KEY, userPIN, mPrivateKeysEncryptionKey))
        {
            return false;
        }
        mPINRetry.resetPINRetryCount(mSigner.getUniqueID());
        return true;
    }

    private byte[] deriveKeyFromPIN(String pin)
    {
        return mOperations.derivePBKDF2KeyFromPINAndInitialSalt(pin, mSigner.getUniqueID(), mAndroidId);
    }

    private boolean storePrivateKeysEncryptionKey(String itemID, String pin, byte[] key)
    {
        byte[] pinKey = deriveKeyFromPIN(pin);
        byte[] encryptedKey = (pinKey == null) ? null : mOperations.encryptDataWithPrivateKeysEncryptionKey(key, pinKey);
        if (pinKey != null)
        {
            Arrays.fill(pinKey, (byte) 0x00);
        }

        SoftCertFileKeyChain keyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
        return (encryptedKey != null) && (keyChain != null) && keyChain.updateKeyChainItemForID(itemID, encryptedKey);
    }

    /**
     * Returns the key stored under itemID, or null if it is missing or the PIN is wrong.
     */
    private byte[] recoverPrivateKeysEncryptionKey(String itemID, String pin)
    {
        SoftCertFileKeyChain keyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
        byte[] encryptedKey = (keyChain == null) ? null : keyChain.getKeyChainItemForID(itemID);
        byte[] pinKey = (encryptedKey == null) ? null : deriveKeyFromPIN(pin);
        if (pinKey == null)
        {
            return null;
        }

        byte[] key = mOperations.decryptDataWithPrivateKeysEncryptionKey(encryptedKey, pinKey);
        Arrays.fill(pinKey, (byte) 0x00);
        return isPrivateKeysEncryptionKey(key) ? key : null;
    }

    private boolean isPrivateKeysEncryptionKey(byte[] key)
    {
        SoftCertFileKeyChain keyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
        byte[] storedDigest = (keyChain == null) ? null : keyChain.getKeyChainItemForID(PRIVATE_KEYS_ENCRYPTION_KEY_DIGEST);
        byte[] digest = digestOf(key);
        return (storedDigest != null) && (digest != null) && MessageDigest.isEqual(storedDigest, digest);
    }

    private static byte[] digestOf(byte[] key)
    {
        if ((key == null) || (key.length == 0))
        {
            return null;
        }
        try
        {
            return MessageDigest.getInstance("SHA-256").digest(key);
        }
        catch (Exception e)
        {
            MyIDSecurityLibraryPrivate.log(Log.ERROR, "digestOf: " + e.getMessage());
            return null;
        }
    }
}
