package com.mideria.myIDSecurityLibrary;

import android.content.Context;

/**
 * Signer for certificates held in the Android Key Chain. PIN, password and Touch ID checks return
 * false or null, signing and decryption return null, and listings come from the soft-cert maps
 * under the "AKC" prefix.
 */
class AndroidKeyChainSigner implements SoftCertSignerProtocol {
    static final String UNIQUE_ID_ANDROID_KEY_CHAIN_IDENT = "AndroidKeyChain";

    final Context mContext;

    AndroidKeyChainSigner(Context context) {
        mContext = context;
    }

    /**
     * This method iterates all registered certificates and returns the number that have
     * the identifier beginning with "AKC".
     * @return  the number of registered certificates for android key chain
     */
    protected int numberOfCertificates() {
        int numberOfCertificates = 0;
        // A null identity source is passed; this signer is only used to build the identities map.
        SoftCertSecureSigner softCertSecureSigner = new SoftCertSecureSigner(null, mContext);
        SoftCertIdentitiesMap storeProvider = softCertSecureSigner.createSoftCertIdentitiesMap();
        if (storeProvider == null) {
            return numberOfCertificates;
        }
        SoftCertIdentitiesMap.KeyAndCertificateItemIDs keyAndCertificateItemIDs = new SoftCertIdentitiesMap.KeyAndCertificateItemIDs();

        storeProvider.getItemIDsForKeysAndCertificates(keyAndCertificateItemIDs);
        // A null or empty list of certificate IDs gives 0.
        if ((keyAndCertificateItemIDs.certificateItemIDs != null) && (keyAndCertificateItemIDs.certificateItemIDs.length > 0)) {
            for (String certificateItemID : keyAndCertificateItemIDs.certificateItemIDs) {
                if (certificateItemID.startsWith("AKC")) {
                    ++numberOfCertificates;
                }
            }
        }

        return numberOfCertificates;
    }

    /**************************************************************************
     SoftCertSignerProtocol methods
     **************************************************************************/

    @Override
    public boolean forSecurityOfficerChangeOldPINToNewPIN(String oldPIN, String newPIN) {
        return false;
    }

    @Override
    public boolean authenticateWithSecurityOfficerPINAndThenSetUserPIN(String securityOfficerPIN, String userPIN) {
        return false;
    }

    @Override
    public boolean readKeyCertDataForContainerIDAndIdentity(SoftCertSecureSigner.KeyItemIDsAndCertData keyItemIDsAndCertData, String keyContainerID, String identity) {
        // Not implemented at the moment
        return false;
    }

    @Override
    public void readAllKeyIDsAndCertData(SoftCertSecureSigner.KeyItemIDsAndCertData keyItemIDsAndCertData) {
        // Read the key IDs and certificate data stored under the "AKC" prefix
        SignerUtilities.readAllIdsForIdentityMapPrefix(mContext, keyItemIDsAndCertData, "AKC");
    }

    protected byte[] readCertificateForPrivateKeyItemID(String keyItemID) {
        return null;
    }

    @Override
    public boolean verifyUserPin(String pin) {
        // Use of a PIN makes no sense wrt AndroidKeyChain secured certificates
        return false;
    }

    @Override
    public String remainingAttempts() {
        // Use of a PIN makes no sense wrt AndroidKeyChain secured certificates
        return null;
    }

    @Override
    public boolean isPINBlocked() {
        // Use of a PIN makes no sense wrt AndroidKeyChain secured certificates
        return false;
    }

    @Override
    public String remainingSecurityOfficerPINAttempts() {
        // Use of a PIN makes no sense wrt AndroidKeyChain secured certificates
        return null;
    }

    /**
     * Reports true for any identifier without checking the store.
     */
    @Override
    public boolean hasCertificateForCertIdent(String certIdent) {
        return true;
    }

    @Override
    public byte[] signData(byte[] data, String keyItemID) {
        // Not applicable
        return null;
    }

    /**
     * Reports true for any identifier without checking the store, although private key data is
     * never returned.
     */
    @Override
    public boolean hasPrivateKeyForKeyIdent(String keyIdent) {
        return true;
    }

    @Override
    public byte[] privateKeyDataForKeyIdent(String keyIdent) {
        // We will not allow access to the private key here since we use the Android KeyChain and so don't have direct access to the private key
        return null;
    }

    @Override
    public byte[] decryptData(byte[] encryptedData, String keyIdent) {
        // Not possible to decrypt using a certificate stored in the Android Key Chain
        return null;
    }

    @Override
    public boolean existsPassword() {
        return false;
    }

    @Override
    public boolean touchIDAllowed() {
        return false;
    }

    @Override
    public boolean canVerifyUsingTouchID() {
        return false;
    }

    @Override
    public boolean verifyUsingTouchID() {
        return false;
    }

    @Override
    public void enableTouchID(boolean enabled) {
    }

    @Override
    public boolean verifyPassword(String password, boolean touchID) {
        return false;
    }

    /**
     * Returns an empty string, not null.
     */
    @Override
    public String getContainerName(String identity, String keyContainerID) {
        // Not used for the Android Key Chain
        return "";
    }

    /**
     * The unique ID comes from a new SoftCertSecureSigner with no identity source.
     */
    @Override
    public String getUniqueIDForCredentialStoreWithIdentifier(String credentialIdentifier) {
        // Use a temporary soft cert secure signer to get the unique ID
        SoftCertSecureSigner softCertSecureSigner = new SoftCertSecureSigner(null, mContext);
        return softCertSecureSigner.getUniqueIDForCredentialStoreWithIdentifier(credentialIdentifier);
    }

    @Override
    public byte[] getPinPolicy() {
        // Use of a PIN makes no sense wrt AndroidKeyChain secured certificates
        return null;
    }
}
