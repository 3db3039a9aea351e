/*
 * Implements SoftCertSignerProtocol for entries whose item IDs start with the prefix "AWIFI",
 * holding only an application Context. Two members do real work by reaching the shared soft-cert
 * store: numberOfCertificates builds an identities map through a new SoftCertSecureSigner and
 * counts matching certificate IDs, and readAllKeyIDsAndCertData hands the same prefix to
 * SignerUtilities. The unique ID also comes from a fresh SoftCertSecureSigner. Every other member
 * returns a fixed value (false, true, null or an empty string) or does nothing, without reading or
 * changing state.
 */
package com.mideria.myIDSecurityLibrary;

import android.content.Context;

class AndroidWorkProfileWiFiSigner implements SoftCertSignerProtocol
{
    final static String UNIQUE_ID_ANDROID_WORK_PROFILE_WIFI_IDENT = "AndroidWorkProfileWiFi";

    final Context mContext;

    AndroidWorkProfileWiFiSigner(Context context)
    {
        mContext = context;
    }

    public boolean canVerifyUsingTouchID()
    {
        return false;
    }

    public byte[] decryptData(byte[] encryptedData, String certificateIdent)
    {
        return null;
    }

    public void enableTouchID(boolean enable)
    {
    }

    public boolean authenticateWithSecurityOfficerPINAndThenSetUserPIN(String securityOfficerPIN, String userPIN)
    {
        return false;
    }

    public boolean existsPassword()
    {
        return false;
    }

    public boolean forSecurityOfficerChangeOldPINToNewPIN(String oldPIN, String newPIN)
    {
        return false;
    }

    public String getUniqueIDForCredentialStoreWithIdentifier(String appIdentifier)
    {
        // A new SoftCertSecureSigner is built on each call, with null as its first argument and
        // this signer's Context, and the ID comes entirely from it.
        SoftCertSecureSigner aSoftCertSecureSigner = new SoftCertSecureSigner(null, mContext);

        return aSoftCertSecureSigner.getUniqueIDForCredentialStoreWithIdentifier(appIdentifier);
    }

    public String getContainerName(String uniqueID, String applicationIdent)
    {
        // Returns a new empty string whatever the arguments are.
        return new String();
    }

    public byte[] getPinPolicy()
    {
        return null;
    }

    public boolean hasCertificateForCertIdent(String certIget)
    {
        // Reports true for any ident, including null, without looking at storage;
        // hasPrivateKeyForKeyIdent below behaves the same way.
        return true;
    }

    public boolean hasPrivateKeyForKeyIdent(String keyIdent)
    {
        return true;
    }

    public boolean isPINBlocked()
    {
        return false;
    }

    protected int numberOfCertificates()
    {
        int nCerts = 0;

        SoftCertSecureSigner aSoftCertSecureSigner = new SoftCertSecureSigner(null, mContext);

        SoftCertIdentitiesMap anIdentitiesMap = aSoftCertSecureSigner.createSoftCertIdentitiesMap();
        // Without an identities map there is nothing to count, so the result stays 0.
        if (anIdentitiesMap == null)
            return nCerts;

        SoftCertIdentitiesMap.KeyAndCertificateItemIDs keysAndCertificateItemIDs = new SoftCertIdentitiesMap.KeyAndCertificateItemIDs();

        anIdentitiesMap.getItemIDsForKeysAndCertificates(keysAndCertificateItemIDs);

        // Only certificate item IDs are counted and key item IDs are ignored; for example
        // certificate IDs "AWIFI1", "AWIFI2" and "SC1" give 2.
        if (keysAndCertificateItemIDs.certificateItemIDs != null && keysAndCertificateItemIDs.certificateItemIDs.length != 0)
        {
            for (String aCertificateItemID : keysAndCertificateItemIDs.certificateItemIDs)
            {
                if (aCertificateItemID.startsWith("AWIFI"))
                    nCerts++;
            }
        }

        return nCerts;
    }

    public byte[] privateKeyDataForKeyIdent(String keyIdent)
    {
        return null;
    }

    public void readAllKeyIDsAndCertData(SoftCertSecureSigner.KeyItemIDsAndCertData itemIDsAndCertData)
    {
        // Filters with the same "AWIFI" prefix that numberOfCertificates counts with, so the two
        // stay in step if the prefix changes in one place only.
        SignerUtilities.readAllIdsForIdentityMapPrefix(mContext, itemIDsAndCertData, "AWIFI");
    }

    protected byte[] readCertificateForPrivateKeyItemID(String privateKeyItemID)
    {
        return null;
    }

    public boolean readKeyCertDataForContainerIDAndIdentity(SoftCertSecureSigner.KeyItemIDsAndCertData itemIDsAndCertData, String identifier, String imgName)
    {
        return false;
    }

    public String remainingAttempts()
    {
        return null;
    }

    public String remainingSecurityOfficerPINAttempts()
    {
        return null;
    }

    public byte[] signData(byte[] dataToSign, String keyIdent)
    {
        return null;
    }

    public boolean touchIDAllowed()
    {
        return false;

    }

    public boolean verifyPassword(String enteredPasswordData, boolean checkOnlynotDelete)
    {
        return false;

    }

    public boolean verifyUserPin(String userPIN)
    {
        return false;

    }

    public boolean verifyUsingTouchID()
    {
        return false;

    }

}
