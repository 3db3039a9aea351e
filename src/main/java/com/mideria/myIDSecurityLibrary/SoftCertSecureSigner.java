/*
 * Manages the soft-certificate store: certificates, encrypted private keys, card layouts, carrier
 * IDs and user-chosen names kept as items in the SoftCertFileKeyChain, and indexed by a serialized
 * identities map stored under IDENTITIES_MAP. Nearly every operation reads a fresh
 * SoftCertIdentitiesMap with createSoftCertIdentitiesMap, changes it, deletes or creates the key
 * chain items it points to, and then writes the whole map back, so a change is lost unless that
 * same map instance is written. Private keys are decrypted on demand through
 * SoftCertSecureKeyChainEncryption, which must be unlocked by PIN or fingerprint first. PIN retry
 * counts and the unique IDs are keyed by IDs that are created lazily on first request.
 * Certificates held by the older KSAccess store are merged into reads and cleared alongside on
 * deletes.
 */
package com.mideria.myIDSecurityLibrary;

import android.content.Context;
import android.provider.Settings;
import android.support.annotation.Nullable;
import android.util.Log;

import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Signer implementation that stores key/cert items within the SoftCertFileKeyChain, protected by user PIN
 */

class SoftCertSecureSigner implements SoftCertSignerProtocol {

    /**
     * Prefix joined to a store identifier to make a key chain item ID; for example UNIQUE_ID +
     * UNIQUE_ID_SECURE_KEY_CHAIN_IDENT gives "UniqueID_SecureAndroidKeyChain", the item read by
     * getUniqueID and deleted by factoryReset.
     */
    private static final String UNIQUE_ID = "UniqueID_";

    //
    // Identifiers
    static final String DEVICE_KNOWN_BY_MOBILE_DEVICE_IDENTIFIER = "I0aqLkTxbY2a1veo7r1v";
    /**
     * Item ID of the serialized identities map; createSoftCertIdentitiesMap reads it,
     * writeModifiedIdentitiesMap and writeCarrierId overwrite it, and factoryReset deletes it.
     */
    static final String IDENTITIES_MAP = "DJ7cBYhJxe4u0eXrGac4";
    /**
     * Item ID for a UTF-8 device identifier; while this item exists isDeviceKnownByAndroidId
     * returns false, and setDeviceKnownByAndroidId deletes it.
     */
    static final String MOBILE_DEVICE_IDENTIFIER = "k3i2BjT88WxTVhzk4Sqt";
    /**
     * Store identifier for the identity agent; its unique ID is never synchronised with KSAccess,
     * unlike UNIQUE_ID_SECURE_KEY_CHAIN_IDENT.
     */
    static final String UNIQUE_ID_IDENTITY_AGENT_KEY_CHAIN_IDENT = "IdentityAgentSecureAndroidKeyChain";
    /**
     * Store identifier behind getUniqueID, which keys the PIN retry counts; the only identifier
     * whose unique ID is copied to and from KSAccess.
     */
    static final String UNIQUE_ID_SECURE_KEY_CHAIN_IDENT = "SecureAndroidKeyChain";
    /**
     * Item ID of the serialized UserSpecifiedIdentities that hold display names and default names,
     * keyed by identity and by lower-case certificate serial number.
     */
    static final String USER_DEFINED_SETTINGS_MAP = "sMmo3yz479yvk7iV7qIT";

    //
    // Salt
    final static byte [] SALT_PART2 = new byte [] {
            (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00, (byte) 0x00,
            (byte) 0x00, (byte) 0x00, (byte) 0x00
    };

    //
    // Members
    private String mIdentityAgentCachedPin;
    /**
     * Source of the KSAccess store, whose certificates and card layouts are merged into reads here
     * and cleared whenever this class deletes its own.
     */
    protected SoftStoreIdentitySource mOldIdentitySource;
    protected AndroidSignerOperationsWithOpenSSL mSignerOperationsWithOpenSSL;
    /**
     * Does the PIN, fingerprint and private-key encryption work; it is given this signer, the
     * identity source and the retry tracker, so it is built after mSoftCertSecureKeyChainPINRetry.
     */
    protected SoftCertSecureKeyChainEncryption mSoftCertSecureKeyChainEncryption;
    /**
     * Tracks user and security officer PIN retry counts, queried with the value of getUniqueID.
     */
    private SoftCertSecureKeyChainPINRetry mSoftCertSecureKeyChainPINRetry;
    private FingerprintAuthenticator mFingerprintAuthenticator;
    // User defined settings (the display name and the default name) removed while a certificate is being deleted,
    // kept so the display name can be restored when the user defined settings are written back
    private Set<UserDefinedSettingsNames> mDeletionUnderwayNames;
    /**
     * No equals or hashCode are defined, so the HashSet in mDeletionUnderwayNames compares entries
     * by reference and two deletions with the same names are kept as two entries.
     */
    private static class UserDefinedSettingsNames {
        public String displayName;
        public String defaultName;
    }

    //
    // Interfaces & definitions
    public static class KeyItemIDsAndCertData
    {
        /**
         * Filled by readAllKeyIDsAndCertData and readKeyCertDataForContainerIDAndIdentity;
         * readCertificateForPrivateKeyItemID pairs keyItemIDs[i] with certData[i], so all three
         * arrays are expected to line up index by index.
         */
        String [] keyItemIDs;
        String [] certItemIDs;
        byte [] [] certData;
    }


    //
    // Construction
    public SoftCertSecureSigner(SoftStoreIdentitySource softStoreIdentitySource, Context context)
    {
        // Kept for KSAccess access; getUniqueIDForCredentialStoreWithIdentifier tolerates a null
        // source, but most other methods dereference it directly.
        mOldIdentitySource = softStoreIdentitySource;

        // The Android ID is read once here and shared by the retry tracker and the encryption
        // object built next.
        String androidID = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        mSoftCertSecureKeyChainPINRetry = new SoftCertSecureKeyChainPINRetry(softStoreIdentitySource, androidID);
        mSoftCertSecureKeyChainEncryption = new SoftCertSecureKeyChainEncryption(this, softStoreIdentitySource, mSoftCertSecureKeyChainPINRetry, androidID);

        mSignerOperationsWithOpenSSL = new AndroidSignerOperationsWithOpenSSL();

        // Only the fingerprint checks read this authenticator; enabling and verifying fingerprint
        // use go through mSoftCertSecureKeyChainEncryption.
        mFingerprintAuthenticator = new FingerprintAuthenticator(context);
        // A static call, so the context it receives is not held by this instance.
        SoftCertSecureHardware.setApplicationContext(context);
    }


    //
    // Overridables
    protected boolean deleteCertificateAndPrivateKeyItemsFromSoftCertFileKeyChainAndIdentitiesMap(String [] itemIDs,
                                                                                                  SoftCertFileKeyChain softCertFileKeyChain,
                                                                                                  SoftCertIdentitiesMap softCertIdentitiesMap)
    {
        // Successful unless we try to delete and fail, i.e. we should call delete item for each ID, then write identities map
        boolean successful = true;
        // A null itemIDs skips the deletions but the map is still written, because the caller has
        // already removed the entries from softCertIdentitiesMap.
        if (itemIDs != null) {
            for (int i = 0; i < itemIDs.length; ++i) {
                String nextItemID = itemIDs[i];
                Boolean status = softCertFileKeyChain.deleteKeyChainItemForID(nextItemID);
                // Once a deletion fails the flag stays false, yet the loop goes on; with IDs a, b,
                // c where b fails, a and c are still deleted and the method returns false.
                if ( (!successful) || (!status) ) {
                    successful = false;
                }
            }
        }

        // Write the modified identities map
        boolean statusWritingModifiedMap = writeModifiedIdentitiesMap(softCertFileKeyChain, softCertIdentitiesMap);

        // True only when every item deletion and the map write succeeded.
        return ((!successful) || (!statusWritingModifiedMap)) ? false : true;
    }


    //
    // Security
    public boolean doesSupportFingerprint() {
        // Gives the same answer as touchIDAllowed; false when no authenticator exists.
        boolean answer = false;
        if (mFingerprintAuthenticator != null) {
            answer = mFingerprintAuthenticator.touchIdAllowed();
        }
        return answer;
    }

    @Override
    public void enableTouchID(boolean enable) {
        // Switches fingerprint unlocking on or off in the encryption object; this class keeps no
        // flag of its own.
        if (enable) {
            mSoftCertSecureKeyChainEncryption.initialiseWithTouchID();
        } else {
            mSoftCertSecureKeyChainEncryption.removeTouchID();
        }
    }

    @Override
    public boolean existsPassword() {
        KSAccess ks = mOldIdentitySource.getKsAccess();
        // True when either the new key chain has a user PIN or KSAccess reports a password, so a
        // store carrying only KSAccess data still counts as protected.
        return mSoftCertSecureKeyChainEncryption.isKeyChainInitialisedForUserPIN() || ks.existsPassword(false);
    }

    /**
     * Steps run in order: identities and card layouts first, through the identities map and
     * KSAccess, then the external file, then the carrier items and fixed items; when the key chain
     * or a fresh identities map cannot be obtained, the item deletions and the PIN and encryption
     * resets are skipped.
     */
    public void factoryReset() {
        removeIdentities(true);

        new ExternalStorage().deleteFile();

        SoftCertFileKeyChain softCertFileKeyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
        // Read again after removeIdentities wrote its own changes, so the carrier entries are
        // cleared from the current map.
        SoftCertIdentitiesMap softCertIdentitiesMap = createSoftCertIdentitiesMap();

        if ((softCertFileKeyChain != null) && (softCertIdentitiesMap != null)) {

            // Delete private key for carrier + carrier-id item reference from map
            String replacedItemID = softCertIdentitiesMap.replaceCarrierPrivateKeyItemIDForSerialNum(null,
                    getIdentityAgentUniqueID());
            if ((replacedItemID != null) && (!replacedItemID.isEmpty())) softCertFileKeyChain.deleteKeyChainItemForID(replacedItemID);
            replacedItemID = softCertIdentitiesMap.replaceCarrierIdItemIDForSerialNum(null, getIdentityAgentUniqueID());
            if ((replacedItemID != null) && (!replacedItemID.isEmpty())) softCertFileKeyChain.deleteKeyChainItemForID(replacedItemID);

            // Get rid of everything
            softCertFileKeyChain.deleteKeyChainItemForID(IDENTITIES_MAP);
            softCertFileKeyChain.deleteKeyChainItemForID(DEVICE_KNOWN_BY_MOBILE_DEVICE_IDENTIFIER);
            softCertFileKeyChain.deleteKeyChainItemForID(MOBILE_DEVICE_IDENTIFIER);
            // Unique ID items for several store identifiers are deleted so that fresh IDs are
            // created on the next getUniqueIDForCredentialStoreWithIdentifier call.
            softCertFileKeyChain.deleteKeyChainItemForID(UNIQUE_ID + UNIQUE_ID_SECURE_KEY_CHAIN_IDENT);
            softCertFileKeyChain.deleteKeyChainItemForID(UNIQUE_ID + "AndroidKeyChain");
            softCertFileKeyChain.deleteKeyChainItemForID(UNIQUE_ID + "AndroidWorkProfile");
            softCertFileKeyChain.deleteKeyChainItemForID(UNIQUE_ID + "AndroidWorkProfileWiFi");
            softCertFileKeyChain.deleteKeyChainItemForID(UNIQUE_ID + "MobileIronKeyChain");
            softCertFileKeyChain.deleteKeyChainItemForID(UNIQUE_ID + UNIQUE_ID_IDENTITY_AGENT_KEY_CHAIN_IDENT);
            softCertFileKeyChain.deleteKeyChainItemForID(USER_DEFINED_SETTINGS_MAP);

            new SoftCertAutoGeneratedUserPin().setAutoPinInUse(false);

            // All gone
            mSoftCertSecureKeyChainPINRetry.clearPINRetryCount();
            mSoftCertSecureKeyChainPINRetry.clearSecurityOfficerPINRetryCount();
            // The encryption state is reset last, after every item that depended on it has been
            // deleted.
            mSoftCertSecureKeyChainEncryption.factoryReset();
        }
    }

    @Override
    public boolean forSecurityOfficerChangeOldPINToNewPIN(String oldPIN, String newPIN) {
        // Delegates entirely; the retry counting, if any, happens in the encryption object.
        return mSoftCertSecureKeyChainEncryption.forSecurityOfficerChangeOldPINToNewPIN(oldPIN, newPIN);
    }

    public boolean forUserChangeOldPINToNewPIN(String oldPIN, String newPIN) {
        return mSoftCertSecureKeyChainEncryption.forUserChangeOldPINToNewPin(oldPIN, newPIN);
    }

    @Override
    public boolean authenticateWithSecurityOfficerPINAndThenSetUserPIN(String securityOfficerPIN, String userPIN) {
        return mSoftCertSecureKeyChainEncryption.authenticateWithSecurityOfficerPINAndThenSetUserPIN(securityOfficerPIN, userPIN);
    }

    @Override
    public boolean isPINBlocked() {
        // getUniqueID may create and store a new unique ID on first call, so the blocked state is
        // looked up against that new ID.
        return mSoftCertSecureKeyChainPINRetry.isPINBlocked(getUniqueID());
    }

    @Override
    public boolean touchIDAllowed() {
        boolean answer = false;
        if (mFingerprintAuthenticator != null) {
            answer = mFingerprintAuthenticator.touchIdAllowed();
        }
        return answer;
    }

    @Override
    public boolean verifyPassword(String password, boolean securityOfficerPIN) {
        // The flag picks which PIN is checked; verifyUserPin below is the same as passing false.
        return securityOfficerPIN ? mSoftCertSecureKeyChainEncryption.verifySecurityOfficerPIN(password) : mSoftCertSecureKeyChainEncryption.verifyUserPIN(password);
    }

    @Override
    public boolean verifyUserPin(String userPin) { return mSoftCertSecureKeyChainEncryption.verifyUserPIN(userPin); }

    @Override
    public boolean verifyUsingTouchID() {
        return mSoftCertSecureKeyChainEncryption.verifyUsingTouchID();
    }

    @Override
    public boolean canVerifyUsingTouchID() {
        boolean answer = false;
        // Both conditions must hold: the device must allow fingerprint use and a
        // fingerprint-encrypted key must already exist in the key chain.
        if (touchIDAllowed()) {
            answer = hasTouchIDEncryptedKey();
        }
        return answer;
    }

    private boolean hasTouchIDEncryptedKey() {
        return mSoftCertSecureKeyChainEncryption.isKeyChainInitialisedForTouchID();
    }

    private void lockKeyChain() {
        // Resets the key that decryptPrivateKeyWithItemID needs, so private keys cannot be
        // decrypted until the key chain is unlocked again.
        mSoftCertSecureKeyChainEncryption.resetPrivateKeysEncryptionKey();
    }

    private void resetUserPin() {
        // Drops the PIN cached by setUserPin so getCachedUserPin returns null.
        mIdentityAgentCachedPin = null;
    }

    private void setUserPin(String ePin) {
        mIdentityAgentCachedPin = ePin;
    }

    private String getCachedUserPin() {
        return mIdentityAgentCachedPin;
    }

    private int numberOfRetriesRemaining() {
        // Same count that remainingAttempts returns, as an int.
        return mSoftCertSecureKeyChainPINRetry.getPINRetryCount(getUniqueID());
    }


    //
    // Identities Map
    protected SoftCertIdentitiesMap createSoftCertIdentitiesMap() {
        // Returns null when the key chain cannot be obtained or initWithSerializedData rejects the
        // stored bytes; otherwise a new independent copy on each call, so two callers never share
        // changes unless one writes and the other re-reads.
        SoftCertIdentitiesMap identitiesMap = null;

        SoftCertFileKeyChain softCertFileKeyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
        if (softCertFileKeyChain != null) {
            byte [] serializedData = softCertFileKeyChain.getKeyChainItemForID(SoftCertSecureSigner.IDENTITIES_MAP);

            SoftCertIdentitiesMap idmap = new SoftCertIdentitiesMap();
            if (idmap.initWithSerializedData(serializedData)) {
                identitiesMap = idmap;
            }
        }

        return identitiesMap;
    }

    /**
     * An empty serialization means the map has no entries, so the stored item is deleted rather
     * than written; a missing item then counts as success.
     */
    protected boolean writeModifiedIdentitiesMap(SoftCertFileKeyChain softCertFileKeyChain,
                                                 SoftCertIdentitiesMap softCertIdentitiesMap) {

        boolean success = false;

        byte [] serializedIdentitiesMap = softCertIdentitiesMap.getSerializedData();
        // Null or zero-length data takes the delete path; for example a map whose last identity
        // was just removed ends with no IDENTITIES_MAP item at all.
        if ((serializedIdentitiesMap != null) && (serializedIdentitiesMap.length != 0)) {

            // Overwrite in key chain
            success = softCertFileKeyChain.updateKeyChainItemForID(SoftCertSecureSigner.IDENTITIES_MAP,
                                                                   serializedIdentitiesMap);
        } else {

            // Check whether to sweep up remnants
            Boolean exists = softCertFileKeyChain.hasKeyChainItemForID(SoftCertSecureSigner.IDENTITIES_MAP);
            if (exists) {
                success = softCertFileKeyChain.deleteKeyChainItemForID(SoftCertSecureSigner.IDENTITIES_MAP);
            } else {

                // All done - we deleted any remaining parts
                success = true;
            }
        }

        return success;
    }

    /**
     * Same write-or-delete rule as writeModifiedIdentitiesMap, applied to the
     * USER_DEFINED_SETTINGS_MAP item.
     */
    protected boolean writeModifiedUserDefinedSettingsMap(SoftCertFileKeyChain softCertFileKeyChain, UserSpecifiedIdentities userSpecifiedIdentities) {

        boolean success = false;

        byte [] serializedIdentitiesMap = userSpecifiedIdentities.getSerializedData();
        if ((serializedIdentitiesMap != null) && (serializedIdentitiesMap.length != 0)) {

            // Overwrite in key chain
            success = softCertFileKeyChain.updateKeyChainItemForID(SoftCertSecureSigner.USER_DEFINED_SETTINGS_MAP,
                                                                   serializedIdentitiesMap);
        } else {

            // Check whether to sweep up remnants
            Boolean exists = softCertFileKeyChain.hasKeyChainItemForID(SoftCertSecureSigner.USER_DEFINED_SETTINGS_MAP);
            if (exists) {
                success = softCertFileKeyChain.deleteKeyChainItemForID(SoftCertSecureSigner.USER_DEFINED_SETTINGS_MAP);
            } else {

                // All done - we deleted any remaining parts
                success = true;
            }
        }

        return success;
    }


    //
    // Mobile device identifier
    protected boolean setNonAndroidIdDeviceIdentifier(String deviceIdentifier) {
        SoftCertFileKeyChain softCertFileKeyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
        // Stored as UTF-8 and read back as UTF-8 by getNonAndroidIdDeviceIdentifier; a null
        // deviceIdentifier throws before anything is written.
        return softCertFileKeyChain.updateKeyChainItemForID(SoftCertSecureSigner.MOBILE_DEVICE_IDENTIFIER,
                                                            deviceIdentifier.getBytes(Charset.forName("UTF-8")));
    }

    protected String getNonAndroidIdDeviceIdentifier() {
        String deviceID = null;
        SoftCertFileKeyChain softCertFileKeyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
        // Returns null when no identifier has been stored, which is also when
        // isDeviceKnownByAndroidId is true.
        byte [] deviceIDData = softCertFileKeyChain.getKeyChainItemForID(SoftCertSecureSigner.MOBILE_DEVICE_IDENTIFIER);
        if (deviceIDData != null) {
            deviceID = new String(deviceIDData, Charset.forName("UTF-8"));
        }
        return deviceID;
    }


    //
    // PIN policy
    @Override
    public byte[] getPinPolicy() {
        // The key chain is not null-checked separately; a non-null identities map is returned only
        // when the key chain was found.
        SoftCertFileKeyChain softCertFileKeyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
        SoftCertIdentitiesMap softCertIdentitiesMap = createSoftCertIdentitiesMap();
        byte[] result = null;
        if (softCertIdentitiesMap == null) {
            return null;
        }
        // The PIN policy is keyed by the identity agent unique ID, which may be created by this
        // call if absent.
        String pinPolicyID = softCertIdentitiesMap.getPinPolicyKeyItemIDForSerialNum(getIdentityAgentUniqueID());
        if ((pinPolicyID != null) && (!pinPolicyID.isEmpty())) {
            result = softCertFileKeyChain.getKeyChainItemForID(pinPolicyID);
        }
        return result;
    }


    //
    // Card layout
    private void cardLayoutData(String cardLayoutData, String certIdentity, String serialNumber) {

        // Order matters: the new layout item is created first, then the map reference swapped,
        // then the old item deleted, then the map written; if creation fails nothing is changed.
        SoftCertFileKeyChain softCertFileKeyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
        SoftCertIdentitiesMap softCertIdentitiesMap = createSoftCertIdentitiesMap();

        if ((softCertFileKeyChain != null) && (softCertIdentitiesMap != null)) {

            // Write card layout data
            String newCardLayoutDataItemID = softCertFileKeyChain.createKeyChainItemForData(cardLayoutData.getBytes(Charset.forName("UTF-8")));
            if ((newCardLayoutDataItemID != null) && (newCardLayoutDataItemID.length() != 0)) {

                // Associate it with the identity in the identities map and get back the old one
                String previousCardLayoutDataItemID = softCertIdentitiesMap.replaceCardLayoutItemIDForIdentityName(newCardLayoutDataItemID, certIdentity);

                // Delete old item
                if ((previousCardLayoutDataItemID != null) && (previousCardLayoutDataItemID.length() != 0)) {
                    softCertFileKeyChain.deleteKeyChainItemForID(previousCardLayoutDataItemID);
                }

                // Save in key chain
                writeModifiedIdentitiesMap(softCertFileKeyChain, softCertIdentitiesMap);
            } else {
                MyIDSecurityLibraryPrivate.log(Log.ERROR, "cardLayoutData: Failed to create new card layout object");
            }

        }
    }

    /**
     * Fills the two parallel arrays with this store's layouts first and then KSAccess's; for
     * example 3 identities, one without a layout, plus 2 KSAccess entries give arrays of length 5
     * with indexes 0 to 3 filled and the last slot null.
     */
    private void getCardLayoutsForAllIdentities(KSAccess.CardDataAndIdentityArrays cardDataAndIdentityArrays) {
        List<KSAccess.CardDataAndIdentity> cardDataAndIdentityList = mOldIdentitySource.getKsAccess().getCardLayoutsForAllIdentities();

        // Current card data etc.
        SoftCertFileKeyChain softCertFileKeyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
        SoftCertIdentitiesMap softCertIdentitiesMap = createSoftCertIdentitiesMap();
        if ((softCertFileKeyChain != null) && (softCertIdentitiesMap != null)) {
            Set<String> allIdentities =  softCertIdentitiesMap.getAllIdenties();
            Iterator<String> iterator = null;
            int index = 0;

            // With no identities in the map the arrays are sized for the KSAccess entries alone.
            if (allIdentities.size() != 0) {
                cardDataAndIdentityArrays.identity = new String[allIdentities.size() + cardDataAndIdentityList.size()];
                cardDataAndIdentityArrays.cardLayoutData = new String[allIdentities.size() + cardDataAndIdentityList.size()];

                // Prepare for setting 'identity' string
                iterator = allIdentities.iterator();
                while (iterator.hasNext()) {
                    String certIdentity = iterator.next();

                    // Key (usually, but not necessarily, the same as identity)
                    // and retrieve card data
                    String cardLayoutItemID = softCertIdentitiesMap.getCardLayoutItemIDForIdentityName(certIdentity);
                    // Identities with no layout ID or empty layout data are skipped without
                    // advancing index, which is what leaves trailing null slots.
                    if ((cardLayoutItemID != null) && (cardLayoutItemID.length() != 0)) {
                        byte[] cardLayoutData = softCertFileKeyChain.getKeyChainItemForID(cardLayoutItemID);
                        if ((cardLayoutData != null) && (cardLayoutData.length != 0)) {
                            cardDataAndIdentityArrays.identity[index] = certIdentity;
                            cardDataAndIdentityArrays.cardLayoutData[index] = new String(cardLayoutData, Charset.forName("UTF-8"));
                            index++;
                        }
                    }
                }
            } else {
                cardDataAndIdentityArrays.identity = new String[cardDataAndIdentityList.size()];
                cardDataAndIdentityArrays.cardLayoutData = new String[cardDataAndIdentityList.size()];
            }

            // KSAccess entries are appended after the key chain ones, continuing from the current
            // index.
            for (KSAccess.CardDataAndIdentity cardDataAndIdentity : cardDataAndIdentityList) {
                cardDataAndIdentityArrays.identity[index] = cardDataAndIdentity.identity;
                cardDataAndIdentityArrays.cardLayoutData[index] = cardDataAndIdentity.cardData;
                index++;
            }
        }
    }


    //
    // Label data
    @Override
    public String getContainerName(String atr, String serialNumber) {
        String result = null;

        // A null or empty atr is rejected with a log entry and null is returned; otherwise the
        // answer comes straight from the identities map.
        if ((atr != null) && (!atr.isEmpty())) {
            SoftCertFileKeyChain softCertFileKeyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
            SoftCertIdentitiesMap softCertIdentitiesMap = createSoftCertIdentitiesMap();
            if ((softCertFileKeyChain != null) && (softCertIdentitiesMap != null)) {
                result = softCertIdentitiesMap.getContainerName(atr, serialNumber);
            }
        } else {
            MyIDSecurityLibraryPrivate.log(Log.ERROR, "read policy data: Empty key identifier");
        }

        return result;
    }

    //
    // Carrier ID
    public String getCarrierId(String serialNumber) {
        String carrierID = null;

        SoftCertFileKeyChain softCertFileKeyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
        SoftCertIdentitiesMap softCertIdentitiesMap = createSoftCertIdentitiesMap();
        if ((softCertFileKeyChain != null) && (softCertIdentitiesMap != null)) {
            // An empty string means no carrier ID item was found, while null means the key chain
            // or map could not be obtained.
            byte[] carrierIDData = softCertFileKeyChain.getKeyChainItemForID(softCertIdentitiesMap.getCarrierIdKeyItemIDForSerialNum(serialNumber));
            carrierID = (carrierIDData == null) ? "" : new String(carrierIDData, Charset.forName("UTF-8"));
        }

        return carrierID;
    }

    //
    // Card unique identifier
    public String getIdentityAgentUniqueID() {
        // Unique ID for the identity agent store, never copied to KSAccess.
        return getUniqueIDForCredentialStoreWithIdentifier(UNIQUE_ID_IDENTITY_AGENT_KEY_CHAIN_IDENT);
    }

    public String getUniqueID() {
        // Unique ID for the secure key chain store, kept in step with KSAccess.
        return getUniqueIDForCredentialStoreWithIdentifier(UNIQUE_ID_SECURE_KEY_CHAIN_IDENT);
    }

    @Override
    public String getUniqueIDForCredentialStoreWithIdentifier(String storeIdentifier) {


        // The key chain item wins over KSAccess: an existing stored ID is copied to KSAccess when
        // they differ, and when no item exists the KSAccess value is adopted or a random UUID is
        // generated and stored.
        KSAccess ksAccess = null;

        if (mOldIdentitySource != null) {
            ksAccess = mOldIdentitySource.getKsAccess();
        }

        //
        // Check whether there is an existing identifier known to KSAccess

        KSAccess ks = null;

        boolean hasUniqueID = false;
        boolean hasNoValueForKSAccess = false;

        // Only the secure key chain store is kept in sync with KSAccess
        if ((storeIdentifier.equals(UNIQUE_ID_SECURE_KEY_CHAIN_IDENT)) && (ksAccess != null)) {
            hasUniqueID = true;
        }

        String uniqueIDstr = null;
        if (hasUniqueID) {
            ks = ksAccess;
            uniqueIDstr = ks.getUniqueID();
            // hasNoValueForKSAccess can only become true inside this branch, so ks is non-null
            // wherever it is later used.
            if ((uniqueIDstr == null) || (uniqueIDstr.length() == 0)) {
                hasNoValueForKSAccess = true;
            }
        }

        //
        // Return existing identifier or set a new one

        SoftCertFileKeyChain softCertFileKeyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();

        // For example "UniqueID_" + "IdentityAgentSecureAndroidKeyChain" is the item looked up for
        // the identity agent.
        String uniqueIDstrItemID = SoftCertSecureSigner.UNIQUE_ID + storeIdentifier;
        byte [] idData = softCertFileKeyChain.getKeyChainItemForID(uniqueIDstrItemID);

        //
        // No value yet
        String uniqueID = uniqueIDstr;
        // First call for a store: with KSAccess holding nothing a random UUID is generated, stored
        // in the key chain and, for the synced store, given to KSAccess too.
        if (idData == null) {

            //
            // Use any existing value from KSAccess
            // or make one up
            if ((uniqueID == null) || (uniqueID.length() == 0)) {
                uniqueID = UUID.randomUUID().toString();
                idData = uniqueID.getBytes(Charset.forName("UTF-8"));
            } else {
                idData = uniqueID.getBytes(Charset.forName("UTF-8"));
            }

            // The create result is not checked, so a failed create leaves the new ID returned but
            // unstored, and the next call generates a different one.
            softCertFileKeyChain.createKeyChainItemForID(uniqueIDstrItemID, idData);

            // Keep KSAccess in sync if we have to update it
            if (hasNoValueForKSAccess) {
                ks.setUniqueID(uniqueID);
            }
        } else {

        //
        // Have a value
        // Store that value for KSAccess if it has none or if it holds a different UUID
            uniqueID = new String(idData, Charset.forName("UTF-8"));

            if (hasUniqueID) {

                // When hasNoValueForKSAccess is false uniqueIDstr is non-null and non-empty, so
                // the equals call is reached only with a value; a mismatch makes KSAccess take the
                // key chain's ID.
                if ((hasNoValueForKSAccess) || (!uniqueIDstr.equals(uniqueID))) {
                    ks.setUniqueID(uniqueID);
                }
            }
        }

        return uniqueID;
    }


    //
    // Has
    private boolean hasContainerName(String certIdentity, String containerID) {
        boolean result = false;
        SoftCertIdentitiesMap softCertIdentitiesMap = createSoftCertIdentitiesMap();
        if (softCertIdentitiesMap != null) {
            // A container counts as present only when the map links a non-empty private key item
            // ID to this container and identity.
            String keyItemID = softCertIdentitiesMap.getPrivateKeyItemIDForContainerIDIdentityName(containerID, certIdentity);
            if ((keyItemID != null) && (keyItemID.length() != 0)) {
                result = true;
            }
        }

        return result;
    }

    @Override
    public boolean hasCertificateForCertIdent(String certIdent) {
        boolean result = false;
        SoftCertIdentitiesMap softCertIdentitiesMap = createSoftCertIdentitiesMap();
        if (softCertIdentitiesMap == null) {
            result = false;
        } else {
            // certIdent is compared against container IDs of all certificates, not against
            // identity names.
            List<String> identities = softCertIdentitiesMap.getContainerIDsForAllCertificates();
            result = identities.contains(certIdent);
        }

        return result;
    }

    boolean hasCredentials() {
        SoftCertIdentitiesMap softCertIdentitiesMap = createSoftCertIdentitiesMap();
        // A missing or unreadable identities map counts as zero certificates; KSAccess
        // certificates are not included here.
        int count = (softCertIdentitiesMap == null) ? 0 : softCertIdentitiesMap.numberOfCertificates();
        return (count > 0);
    }

    @Override
    public boolean hasPrivateKeyForKeyIdent(String keyIdent) {
        boolean result = false;
        SoftCertIdentitiesMap softCertIdentitiesMap = createSoftCertIdentitiesMap();

        if (softCertIdentitiesMap == null) {
            result = false;
        } else {
            // keyIdent is matched against container IDs of all stored private keys.
            List<String> identities = softCertIdentitiesMap.getContainerIDsForAllPrivateKeys();
            result = identities.contains(keyIdent);
        }

        return result;
    }

    protected int numberOfCertificates() {
        int count = 0;
        SoftCertIdentitiesMap softCertIdentitiesMap = createSoftCertIdentitiesMap();
        if (softCertIdentitiesMap != null) {
            // Counts this store's certificate items not starting with "AKC" plus all KSAccess
            // entries; for example IDs "c1", "AKC2", "c3" and 2 KSAccess entries give 4, and with
            // no identities map the result is 0 without consulting KSAccess.
            SoftCertIdentitiesMap.KeyAndCertificateItemIDs keysAndDataItemIDs = new SoftCertIdentitiesMap.KeyAndCertificateItemIDs();
            softCertIdentitiesMap.getItemIDsForKeysAndCertificates(keysAndDataItemIDs);
            if ((keysAndDataItemIDs.certificateItemIDs != null) && (keysAndDataItemIDs.certificateItemIDs.length != 0)) {
                for (String certDataItemID : keysAndDataItemIDs.certificateItemIDs) {
                    // Items with the "AKC" prefix are not counted
                    if (!certDataItemID.startsWith("AKC")) {
                        count++;
                    }
                }
            }

            // Plus those known to KSAccess
            count += mOldIdentitySource.getKsAccess().getAllKeyIDsAndCertData().size();
        }

        return count;
    }


    //
    // True/false
    protected boolean isDeviceKnownByAndroidId() {
        SoftCertFileKeyChain softCertFileKeyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
        Boolean isKnownByMobileDeviceIdentifier = softCertFileKeyChain.hasKeyChainItemForID(MOBILE_DEVICE_IDENTIFIER);

        // True when no MOBILE_DEVICE_IDENTIFIER item exists, so a device is treated as known by
        // Android ID until setNonAndroidIdDeviceIdentifier stores one.
        return !isKnownByMobileDeviceIdentifier;
    }

    boolean isLocked() {
        // Checked by decryptPrivateKeyWithItemID before any private key is decrypted.
        return mSoftCertSecureKeyChainEncryption.isLocked();
    }

    protected void setDeviceKnownByAndroidId() {
        SoftCertFileKeyChain softCertFileKeyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
        // If we have a mobile device identifier, get rid of it
        if (softCertFileKeyChain.hasKeyChainItemForID(MOBILE_DEVICE_IDENTIFIER)) {
            softCertFileKeyChain.deleteKeyChainItemForID(MOBILE_DEVICE_IDENTIFIER);
        }
    }


    //
    // Remove
    public void postInitialise() {
        // Does nothing for soft cert
    }

    public boolean pkcsRecoveredCertificates() {
        // Always reports success; nothing is recovered for this store.
        return true;
    }

    /**
     * Removes the certificate from KSAccess under both identity spellings, removes the
     * user-defined names stashing them in mDeletionUnderwayNames, then deletes the certificate and
     * key items and rewrites the map.
     */
    private boolean deleteCertificateAndPrivateKeyForContainerIdentityAndBackwardCompatibleIdentity(String containerID,
                                                                                                    String certIdentity,
                                                                                                    String backwardCompatibleIdentity) {
        KSAccess ksAccess = mOldIdentitySource.getKsAccess();
        ksAccess.deleteCertificate(backwardCompatibleIdentity, containerID);
        ksAccess.deleteCertificate(certIdentity, containerID);

        boolean success = false;
        SoftCertFileKeyChain softCertFileKeyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
        SoftCertIdentitiesMap softCertIdentitiesMap = createSoftCertIdentitiesMap();
        if ((softCertFileKeyChain != null) && (softCertIdentitiesMap != null)) {

            // Remove the user defined names for this certificate, remembering them so they can be restored later
            String certDataItemID = softCertIdentitiesMap.getCertificateItemIDForContainerIDIdentityName(containerID, certIdentity);
            // The certificate's serial number keys its names, so the certificate data must be read
            // before its items are deleted below.
            if ((certDataItemID != null) && (!certDataItemID.isEmpty())) {
                byte[] certData = softCertFileKeyChain.getKeyChainItemForID(certDataItemID);
                String serialNumber = mSignerOperationsWithOpenSSL.serialNumberOfCertificate(certData);
                if ((serialNumber != null) && (!serialNumber.isEmpty())) {
                    byte[] settingsData = softCertFileKeyChain.getKeyChainItemForID(USER_DEFINED_SETTINGS_MAP);
                    UserSpecifiedIdentities userSpecifiedIdentities = new UserSpecifiedIdentities(settingsData);
                    Map<String, String> defaultNames = userSpecifiedIdentities.getDefaultNames(certIdentity);
                    Map<String, String> specifiedNames = userSpecifiedIdentities.getSpecifiedNames(certIdentity);
                    if ((defaultNames != null) && (specifiedNames != null)) {
                        // Serial numbers are used as lower-case keys, for example "0A1B" becomes
                        // "0a1b", so the case of what serialNumberOfCertificate returns does not
                        // matter.
                        String serialKey = serialNumber.toLowerCase(Locale.ENGLISH);
                        UserDefinedSettingsNames names = new UserDefinedSettingsNames();
                        names.defaultName = defaultNames.get(serialKey);
                        names.displayName = specifiedNames.get(serialKey);
                        defaultNames.remove(serialKey);
                        specifiedNames.remove(serialKey);
                        // Settings are written now without the names; the names survive only in
                        // memory until writeNameForUserSpecifiedDataOfCertificateDataIdentity
                        // restores them, so they are lost if this instance is discarded first.
                        writeModifiedUserDefinedSettingsMap(softCertFileKeyChain, userSpecifiedIdentities);

                        if (mDeletionUnderwayNames == null) {
                            mDeletionUnderwayNames = new HashSet<>();
                        }
                        mDeletionUnderwayNames.add(names);
                    }
                }
            }

            // The map drops its entries and hands back the item IDs to delete; the helper deletes
            // those items and writes the map.
            String[] arrayOfItemIDs = softCertIdentitiesMap.deleteCertificatesAndPrivateKeysForContainerIdentityName(containerID, certIdentity);
            success = deleteCertificateAndPrivateKeyItemsFromSoftCertFileKeyChainAndIdentitiesMap(arrayOfItemIDs,
                    softCertFileKeyChain,
                    softCertIdentitiesMap);
        }

        return success;
    }

    private boolean removeAllCertificatesAndKeys(boolean removeIdentityAgent) {
        // Force the identity source to let go of any certificates it still knows about
        mOldIdentitySource.getKsAccess().clearKnownCertificates();

        boolean success = false;
        SoftCertFileKeyChain softCertFileKeyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
        SoftCertIdentitiesMap softCertIdentitiesMap = createSoftCertIdentitiesMap();
        if ( (softCertFileKeyChain != null) && (softCertIdentitiesMap != null) ) {
            // Starts true so an empty map reports success; each identity's result is then combined
            // with AND.
            success = true;

            // Iterate through identities deleting each
            Set<String> identities =  softCertIdentitiesMap.getAllIdenties();
            Iterator<String> iterator = identities.iterator();
            while (iterator.hasNext()) {
                String identityName = iterator.next();

                // keep the IdentityAgent's own certificate unless we were asked to remove it
                if ((removeIdentityAgent) || (!identityName.contains("MyIDIdentityAgent."))) {
                    String[] arrayOfItemIDs = softCertIdentitiesMap.deleteAllCertificatesAndPrivateKeysForIdentityName(identityName);
                    // The map is written after every identity, not just once at the end, so
                    // earlier removals are already stored if a later one fails.
                    boolean status = deleteCertificateAndPrivateKeyItemsFromSoftCertFileKeyChainAndIdentitiesMap(arrayOfItemIDs,
                            softCertFileKeyChain,
                            softCertIdentitiesMap);
                    success = success && status;
                }

            }
        }

        return success;
    }

    /**
     * Clears KSAccess layout data, removes every layout reference from the map, deletes the
     * referenced items and writes the map; a failed write is only logged.
     */
    private void removeCardLayouts(String serialNumber, String cardType) {
        // Force to let go of cached card layout data
        mOldIdentitySource.getKsAccess().clearAllCardLayoutData();

        SoftCertFileKeyChain softCertFileKeyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
        SoftCertIdentitiesMap softCertIdentitiesMap = createSoftCertIdentitiesMap();
        if ((softCertFileKeyChain != null) && (softCertIdentitiesMap != null)) {
            String[] cardLayoutItemIDs = softCertIdentitiesMap.deleteCardLayoutItemIDsForAllIdentities().toArray(new String[0]);

            // Delete each
            for (int index = 0; index < cardLayoutItemIDs.length; index++) {
                String cardLayoutItemID = cardLayoutItemIDs[index];
                // Null or empty IDs are skipped so deleteKeyChainItemForID is only called with a
                // real item ID.
                if ((cardLayoutItemID != null) && (cardLayoutItemID.length() != 0)) {
                    softCertFileKeyChain.deleteKeyChainItemForID(cardLayoutItemID);
                }
            }

            // Update identity map
            boolean success = writeModifiedIdentitiesMap(softCertFileKeyChain, softCertIdentitiesMap);
            if (!success) {
                MyIDSecurityLibraryPrivate.log(Log.ERROR, "removeCardLayouts: Failed to write modified Identities Map");
            }
        }
    }

    /**
     * Removes layouts one identity at a time and writes the map once at the end; returns false if
     * the key chain or map is missing or the write fails.
     */
    private boolean removeCardLayouts() {
        boolean success = false;
        SoftCertFileKeyChain softCertFileKeyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
        SoftCertIdentitiesMap softCertIdentitiesMap = createSoftCertIdentitiesMap();
        if ( (softCertFileKeyChain != null) && (softCertIdentitiesMap != null) ) {

            // Iterate through certs deleting layout for each
            Set<String> identities =  softCertIdentitiesMap.getAllIdenties();
            Iterator<String> iterator = identities.iterator();
            while (iterator.hasNext()) {
                String identityName = iterator.next();

                // Take a reference currently associated and delete the key chain item for it
                String cardLayoutItemID = softCertIdentitiesMap.deleteCardLayoutItemIDForIdentityName(identityName);
                if ((cardLayoutItemID != null) && (cardLayoutItemID.length() != 0)) {
                    softCertFileKeyChain.deleteKeyChainItemForID(cardLayoutItemID);
                }
            }

            // Update identity map
            success = writeModifiedIdentitiesMap(softCertFileKeyChain, softCertIdentitiesMap);
        }

        return success;
    }

    private void removeIdentities(boolean removeIdentityAgent) {
        // A full removal clears the whole KSAccess store; otherwise only its known certificates
        // are dropped, leaving the identity agent data.
        if (removeIdentityAgent) {
            // We are deleting everything from key chain anyway, including the Identityagent's keys
            mOldIdentitySource.getKsAccess().clearStore();
        } else {
            // Let go of anything cached so we don't have secrets remaining
            mOldIdentitySource.getKsAccess().clearKnownCertificates();
        }

        // Certificates go before card layouts; each step reads its own fresh copy of the map, so
        // layouts see the certificate removals already written.
        removeAllCertificatesAndKeys(removeIdentityAgent);

        removeCardLayouts();
    }


    //
    // set
    protected void resetDataBytes(byte [] data)
    {
        // Overwrites the array in place so decrypted key bytes do not stay in memory; a null array
        // is ignored.
        if (data != null) {
            for (int i = 0 ; i < data.length ; i++) {
                data[i] = (byte) 0x00;
            }
        }
    }

    //
    // Signing
    private byte [] signDataUsingKeyWithContainerIDAndIdentity(byte [] message, String containerID, String certIdentity) {

        byte [] signature = null;
        SoftCertIdentitiesMap softCertIdentitiesMap = createSoftCertIdentitiesMap();

        if ( softCertIdentitiesMap != null ) {
            // Decrypts the private key linked to this container and identity; signing only happens
            // when decryption succeeds.
            byte [] privateKeyData = getDataForPrivateKeyFromIdentitiesMapForContainerIDIdentity(softCertIdentitiesMap, containerID, certIdentity);
            if (privateKeyData == null) {
                MyIDSecurityLibraryPrivate.log(Log.ERROR, "signDataUsingKeyWithContainerIDAndIdentity: Failed to recover private key data");
            } else {

                signature = mSignerOperationsWithOpenSSL.signDataWithPrivateKey(message, privateKeyData);
            }
        }

        return signature;
    }

    protected byte [] getDataForPrivateKeyFromIdentitiesMapForContainerIDIdentity(SoftCertIdentitiesMap softCertIdentitiesMap, String containerID, String certIdentity)
    {
        byte [] result = null;
        // Only the map entry for this exact container and identity pair is used; a missing entry
        // is logged and null returned.
        String privateKeyItemID = softCertIdentitiesMap.getPrivateKeyItemIDForContainerIDIdentityName(containerID, certIdentity);

        if ((privateKeyItemID == null) || (privateKeyItemID.length() == 0))
        {
            MyIDSecurityLibraryPrivate.log(Log.ERROR, "getDataForPrivateKeyFromIdentitiesMapForContainerIDIdentity: No private key found in Identities Map");
        }
        else
        {
            result = decryptPrivateKeyWithItemID(privateKeyItemID);
        }

        return result;
    }

    private int blockSizeOfPrivateKeyForContainerIDAndIdentity(String containerID, String certIdentity)
    {
        // Returns 0 when the map, the key entry or the decryption is missing, so callers cannot
        // tell failure from a zero size.
        int size = 0;
        SoftCertIdentitiesMap softCertIdentitiesMap = createSoftCertIdentitiesMap();
        if (softCertIdentitiesMap != null) {
            byte [] privateKeyData = getDataForPrivateKeyFromIdentitiesMapForContainerIDIdentity(softCertIdentitiesMap, containerID, certIdentity);
            if (privateKeyData == null) {
                MyIDSecurityLibraryPrivate.log(Log.ERROR, "blockSizeOfPrivateKeyForContainerIDAndIdentity: Failed to recover private key data");
            } else {
                size = mSignerOperationsWithOpenSSL.blockSizeOfPrivateKey(privateKeyData);
            }
        }

        return size;
    }

    @Nullable
    byte [] decryptPrivateKeyWithItemID(String keyChainItemID) {
        SoftCertFileKeyChain softCertFileKeyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
        if (softCertFileKeyChain == null) {
            return null;
        }

        byte [] privateKeyData = null;

        byte[] encryptedPrivateKeyData = softCertFileKeyChain.getKeyChainItemForID(keyChainItemID);
        if (encryptedPrivateKeyData == null) {
            MyIDSecurityLibraryPrivate.log(Log.ERROR, "decryptPrivateKeyWithItemID: Failed to get private key data from key chain");
        } else {

            // Checked before decrypting so a locked key chain never reaches
            // usePrivateKeysEncryptionKeyToDecryptData.
            if (isLocked()) {
                MyIDSecurityLibraryPrivate.log(Log.ERROR, "decryptPrivateKeyWithItemID: Unable to get private key data because the key chain is locked");
            } else {

                // Decrypt the private key
                byte[] decipherData = mSoftCertSecureKeyChainEncryption.usePrivateKeysEncryptionKeyToDecryptData(encryptedPrivateKeyData);
                if (decipherData == null) {
                    MyIDSecurityLibraryPrivate.log(Log.ERROR, "Unable to decrypt the private key data");
                } else {
                    privateKeyData = decipherData;
                }
            }
        }

        return privateKeyData;
    }


    //
    // Write
    boolean writeNameForUserSpecifiedDataOfCertificateDataIdentity(String userSpecifiedName,
                                                                   byte [] certData,
                                                                   String certIdentity) {
        boolean success = false;

        // Retrieve serial number
        SoftCertFileKeyChain softCertFileKeyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
        if (softCertFileKeyChain != null) {

            String serialNumber = mSignerOperationsWithOpenSSL.serialNumberOfCertificate(certData);

            // While a deletion is in progress we might have removed the user defined settings
            // We want to restore the same display name.
            String previousDisplayName = null;
            if (mDeletionUnderwayNames != null) {
                Iterator<UserDefinedSettingsNames> iterator = mDeletionUnderwayNames.iterator();
                boolean found = false;
                // Stops at the first match; for example stashed default names "Alice" and "Bob"
                // with userSpecifiedName "bob" restore Bob's display name and leave Alice's entry
                // stashed.
                while ((!found) && (iterator.hasNext())) {

                    // Until we find a match on default name value
                    UserDefinedSettingsNames candidate = iterator.next();
                    found = (candidate.defaultName != null) && (candidate.defaultName.equalsIgnoreCase(userSpecifiedName));
                    if (found) {
                        previousDisplayName = candidate.displayName;
                        iterator.remove();
                    }
                }
            }

            byte [] layoutData = softCertFileKeyChain.getKeyChainItemForID(USER_DEFINED_SETTINGS_MAP);
            UserSpecifiedIdentities userSpecifiedIdentities = new UserSpecifiedIdentities(layoutData);

            // New user defined settings
            userSpecifiedIdentities.addIdentity(certIdentity, true);
            // The display name is the restored one when found, otherwise the given name; the
            // default name is always the given name.
            userSpecifiedIdentities.addUserSpecifiedName(certIdentity, serialNumber, previousDisplayName != null ? previousDisplayName : userSpecifiedName);
            userSpecifiedIdentities.addDefaultUserSpecifiedName(certIdentity, serialNumber, userSpecifiedName);

            // Save in key chain
            success = writeModifiedUserDefinedSettingsMap(softCertFileKeyChain, userSpecifiedIdentities);
        }

        return success;
    }

    public boolean writeCarrierId(byte[] carrierID, String serialNumber) {

        boolean success = false;
        SoftCertFileKeyChain softCertFileKeyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
        SoftCertIdentitiesMap softCertIdentitiesMap = createSoftCertIdentitiesMap();
        if ((softCertFileKeyChain != null) && (softCertIdentitiesMap != null)) {
            // The carrier ID is stored as a new item before the map is changed, and the replaced
            // item is deleted afterwards.
            String carrierIdItemID = softCertFileKeyChain.createKeyChainItemForData(carrierID);
            if ((carrierIdItemID != null) && (carrierIdItemID.length() != 0)) {
                String replacedItemID = softCertIdentitiesMap.replaceCarrierIdItemIDForSerialNum(carrierIdItemID,
                        serialNumber);
                if ((replacedItemID != null) && (replacedItemID.length() != 0)) {
                    softCertFileKeyChain.deleteKeyChainItemForID(replacedItemID);
                }

                // The map is written directly, so unlike writeModifiedIdentitiesMap an empty map
                // is written rather than deleted.
                success = softCertFileKeyChain.updateKeyChainItemForID(IDENTITIES_MAP,
                        softCertIdentitiesMap.getSerializedData());
            }
        }

        return success;
    }


    //
    // Read
    @Override
    public void readAllKeyIDsAndCertData(KeyItemIDsAndCertData out)
    {
        // Fills out in place: certItemIDs and certData line up by index and keyItemIDs is the
        // map's list, set only when both ID arrays exist.
        KeyItemIDsAndCertData result = null;

        SoftCertFileKeyChain softCertFileKeyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
        SoftCertIdentitiesMap softCertIdentitiesMap = createSoftCertIdentitiesMap();
        if ((softCertFileKeyChain != null) && (softCertIdentitiesMap != null)) {
            int appendIndex = 0;
            SoftCertIdentitiesMap.KeyAndCertificateItemIDs keysAndDataItemIDs = new SoftCertIdentitiesMap.KeyAndCertificateItemIDs();
            softCertIdentitiesMap.getItemIDsForKeysAndCertificates(keysAndDataItemIDs);

            result = out;
            result.certData = null;

            // Only get back the data if there are any actual private keys (we have arrays of certificates and associated keys)
            if ((keysAndDataItemIDs.certificateItemIDs != null) && (keysAndDataItemIDs.keyItemIDs != null) ) {

                result.certItemIDs = new String[keysAndDataItemIDs.certificateItemIDs.length];
                result.certData = new byte [keysAndDataItemIDs.certificateItemIDs.length] [];
                for (String certDataItemID : keysAndDataItemIDs.certificateItemIDs) {
                    byte[] dataToAppend = softCertFileKeyChain.getKeyChainItemForID(certDataItemID);
                    // Missing data is tolerated for stores where
                    // doesStoreSupportAccessibleCertificateData is false and recorded as a null
                    // entry; otherwise certData is set to null and the method returns early with
                    // keyItemIDs left unset.
                    if ( (dataToAppend == null) && (SignerUtilities.doesStoreSupportAccessibleCertificateData(certDataItemID)) ) {
                        MyIDSecurityLibraryPrivate.log(Log.ERROR, "readKeyIDsAndCertData: Failed to recover data from key chain");
                        result.certData = null;
                        return;
                    }

                    result.certItemIDs[appendIndex] = certDataItemID;
                    result.certData [appendIndex] = dataToAppend;
                    appendIndex++;
                }
                result.keyItemIDs = keysAndDataItemIDs.keyItemIDs;
            }
        }
    }

    // Not hugely efficient as it has to read everything to find the required certificate
    protected byte [] readCertificateForPrivateKeyItemID(String keyItemID) {
        byte [] cert = null;

        SoftCertFileKeyChain softCertFileKeyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
        if (softCertFileKeyChain != null) {
            KeyItemIDsAndCertData keyItemIDsAndCertData = new KeyItemIDsAndCertData();
            readAllKeyIDsAndCertData(keyItemIDsAndCertData);
            if (keyItemIDsAndCertData.keyItemIDs != null) {
                for (int index = 0; index < keyItemIDsAndCertData.keyItemIDs.length; index++) {
                    String candidate = keyItemIDsAndCertData.keyItemIDs[index];
                    if (keyItemID.equals(candidate)) {
                        cert = keyItemIDsAndCertData.certData[index];
                        break;
                    }
                }
            }
        }

        return cert;
    }


    boolean readHasBeenProvisioned() {
        SoftCertIdentitiesMap softCertIdentitiesMap = createSoftCertIdentitiesMap();
        // False when no identities map can be read; otherwise the map answers for the identity
        // agent unique ID.
        return (softCertIdentitiesMap != null) && softCertIdentitiesMap.readHasBeenProvisioned(getIdentityAgentUniqueID());
    }

    @Override
    public boolean readKeyCertDataForContainerIDAndIdentity(KeyItemIDsAndCertData keyItemIDsAndCertData, String containerID, String certIdentity) {
        boolean success = false;

        SoftCertFileKeyChain softCertFileKeyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
        SoftCertIdentitiesMap softCertIdentitiesMap = createSoftCertIdentitiesMap();
        if ((softCertFileKeyChain != null) && (softCertIdentitiesMap != null)) {
            // If there is no certIdentity, find out whether the container actually names a private key being stored

            // Asking for a key with no identity means we need to get back whatever we have with this container ID
            if ( (certIdentity == null) || (certIdentity.length() == 0) ) {
                certIdentity = softCertIdentitiesMap.findFirstIdentityWithPrivateKeyContainerID(containerID);
                if (certIdentity == null) {
                    return false;
                }
            }

            String certDataItemID = softCertIdentitiesMap.getCertificateItemIDForContainerIDIdentityName(containerID, certIdentity);
            String keyItemID = softCertIdentitiesMap.getPrivateKeyItemIDForContainerIDIdentityName(containerID, certIdentity);

            // One-element arrays are set even when the lookup then fails, so a false result leaves
            // null entries in them.
            keyItemIDsAndCertData.certData = new byte[1] [];
            keyItemIDsAndCertData.keyItemIDs = new String [1];

            if ( (certDataItemID != null) && (certDataItemID.length() != 0) &&
                 (keyItemID != null) && (keyItemID.length() != 0) ) {

                keyItemIDsAndCertData.certData [0] = softCertFileKeyChain.getKeyChainItemForID(certDataItemID);
                if ((keyItemIDsAndCertData.certData [0] == null) || (keyItemIDsAndCertData.certData [0].length == 0)) {
                    MyIDSecurityLibraryPrivate.log(Log.ERROR, "readKeyCertDataForContainerIDAndIdentity: Failed to recover certificate data from key chain");
                } else {
                    keyItemIDsAndCertData.keyItemIDs[0] = keyItemID;
                    success = true;
                }
            }
        }

        return success;
    }

    public String readSerialNumber() {
        // Always empty; this store has no serial number of its own.
        return "";
    }


    //
    // Retry counts
    @Override
    public String remainingAttempts() {
        // Retry counts are keyed by getUniqueID and returned as decimal text, for example 3
        // becomes "3".
        return Integer.toString(mSoftCertSecureKeyChainPINRetry.getPINRetryCount(getUniqueID()));
    }

    @Override
    public String remainingSecurityOfficerPINAttempts() {
        return Integer.toString(mSoftCertSecureKeyChainPINRetry.getSecurityOfficerPINRetryCount(getUniqueID()));
    }


    //
    // Signing & Decryption

    @Override
    public byte [] decryptData(byte []message, String containerID) {
        // containerID is used directly as the key chain item ID of the encrypted private key.
        byte [] privateKeyData = decryptPrivateKeyWithItemID(containerID);
        byte [] plainMessage = null;
        if (privateKeyData == null) {
            MyIDSecurityLibraryPrivate.log(Log.ERROR, "decryptDataWithKeyIdent: Unable to decrypt the private key data");
        } else {
            plainMessage = mSignerOperationsWithOpenSSL.decryptDataWithPrivateKey(message, privateKeyData);
            // The decrypted key is zeroed right after use so it does not outlive the call.
            resetDataBytes(privateKeyData);
        }

        return plainMessage;
    }

    @Override
    public byte [] signData(byte []message, String containerID)
    {
        byte [] privateKeyData = decryptPrivateKeyWithItemID(containerID);
        byte [] secureSignatureData = null;
        if (privateKeyData == null) {
            MyIDSecurityLibraryPrivate.log(Log.ERROR, "signDataWithKeyIdent: Unable to decrypt the private key data");
        } else {
            secureSignatureData = mSignerOperationsWithOpenSSL.signDataWithPrivateKey(message, privateKeyData);
            resetDataBytes(privateKeyData);
        }

        return secureSignatureData;
    }

    @Override
    public byte[] privateKeyDataForKeyIdent(String keyIdent) {
        // Returns the decrypted key bytes without zeroing them, so the caller holds the plain key.
        return decryptPrivateKeyWithItemID(keyIdent);
    }


}
