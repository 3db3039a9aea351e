/*
 * Signer side of the work-profile store. Most protocol methods return fixed values: no password,
 * PIN or touch ID support, and null for signatures and decryption. The real work is done by three
 * methods: listing item IDs under the "AWP" prefix, looking up a unique ID through
 * SoftCertSecureSigner, and counting "AWP" certificates.
 */
package com.mideria.myIDSecurityLibrary;

import android.content.Context;

class AndroidWorkProfileSigner implements SoftCertSignerProtocol  {

    final static String UNIQUE_ID_ANDROID_WORK_PROFILE_IDENT = "AndroidWorkProfile";
    final Context mContext;

    AndroidWorkProfileSigner(Context context)
    {
        mContext = context;
    }

    @Override
    public boolean existsPassword()
    {
        return false;
    }

    /**
     * Reports true for any keyIdent without checking the store; hasCertificateForCertIdent does
     * the same.
     */
    @Override
    public boolean hasPrivateKeyForKeyIdent(String keyIdent)
    {
        return true;
    }

    @Override
    public boolean hasCertificateForCertIdent(String certIdent)
    {
        return true;
    }

    /**
     * Delegates to a SoftCertSecureSigner built with no identity source, so the unique ID matches
     * the one that class produces for the same identifier.
     */
    @Override
    public String getUniqueIDForCredentialStoreWithIdentifier(String identifier)
    {
        SoftCertSecureSigner signer = new SoftCertSecureSigner(null, mContext);
        return signer.getUniqueIDForCredentialStoreWithIdentifier(identifier);
    }

    @Override
    public byte[] getPinPolicy()
    {
        return null;
    }

    @Override
    public byte[] privateKeyDataForKeyIdent(String keyIdent)
    {
        return null;
    }

    protected
    byte[] readCertificateForPrivateKeyItemID(String itemID)
    {
        return null;
    }

    @Override
    public boolean forSecurityOfficerChangeOldPINToNewPIN(String oldPIN, String newPin)
    {
        return false;
    }

    @Override
    public boolean authenticateWithSecurityOfficerPINAndThenSetUserPIN(String securityOfficerPIN, String userPIN)
    {
        return false;
    }

    @Override
    public byte[] signData(byte[] dataToSign, String keyIdent)
    {
        return null;
    }

    @Override
    public byte[] decryptData(byte[] dataToDecrypt, String keyIdent)
    {
        return null;
    }

    @Override
    public String remainingAttempts()
    {
        return null;
    }

    @Override
    public String remainingSecurityOfficerPINAttempts()
    {
        return null;
    }

    @Override
    public boolean verifyPassword(String password, boolean saveToKeyChain)
    {
        return false;
    }

    @Override
    public boolean isPINBlocked()
    {
        return false;
    }

    @Override
    public String getContainerName(String displayName, String fullID)
    {
        return "";
    }
        
    /**
     * Collects only the identity-map entries with the "AWP" prefix, the prefix the work-profile
     * provisioner writes.
     */
    @Override
    public void readAllKeyIDsAndCertData(SoftCertSecureSigner.KeyItemIDsAndCertData keyItemIDsAndCertData)
    {
        // Read the identity map items from the keychain
        SignerUtilities.readAllIdsForIdentityMapPrefix(mContext, keyItemIDsAndCertData, "AWP");
    }

    @Override
    public boolean readKeyCertDataForContainerIDAndIdentity(SoftCertSecureSigner.KeyItemIDsAndCertData keyItemIDsAndCertData, String containerID, String identity)
    {
        return false;
    }

    @Override
    public boolean verifyUserPin(String pin)
    {
        return false;
    }

    @Override
    public boolean canVerifyUsingTouchID()
    {
        return false;
    }

    @Override
    public void enableTouchID(boolean enable)
    {
       // Not supported
    }

    @Override
    public boolean touchIDAllowed()
    {
        return false;
    }

    @Override
    public boolean verifyUsingTouchID()
    {
        return false;
    }

    /**
     * Returns 0 when the identities map is missing or holds no certificate item IDs. Otherwise it
     * counts certificate IDs that begin with "AWP". For example, {"AWPWork", "AWIFIWifi", "X"}
     * gives 1, because "AWIFI" does not start with "AWP".
     */
    protected int numberOfCertificates()
    {
        SoftCertSecureSigner signer = new SoftCertSecureSigner(null, mContext);
        SoftCertIdentitiesMap identitiesMap = signer.createSoftCertIdentitiesMap();
        if (identitiesMap == null)
        {
            return 0;
        }
        SoftCertIdentitiesMap.KeyAndCertificateItemIDs keyAndCertItemIds = new SoftCertIdentitiesMap.KeyAndCertificateItemIDs();
        identitiesMap.getItemIDsForKeysAndCertificates(keyAndCertItemIds);

        if ((keyAndCertItemIds.certificateItemIDs == null) || (keyAndCertItemIds.certificateItemIDs.length == 0))
        {
            return 0;
        }

        int numberOfActualKeys = 0;

        for (String itemId : keyAndCertItemIds.certificateItemIDs)
        {
            // A case-sensitive prefix test, so "awpX" is not counted.
            if (itemId.startsWith("AWP"))
            {
                numberOfActualKeys++;
            }
        }

        return numberOfActualKeys;
    }
}
