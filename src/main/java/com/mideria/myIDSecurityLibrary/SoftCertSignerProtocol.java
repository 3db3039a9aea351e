/*
 * Declares the operations a signing credential store offers: password and PIN checks, with
 * separate calls for the security officer PIN, switches for biometric verification, lookup of
 * containers, keys and certificates, and signing and decryption with a key chosen by its
 * identifier. Attempt counts come back as strings and the PIN policy as raw bytes.
 */
package com.mideria.myIDSecurityLibrary;

/**
 * Operations of a credential store used for signing: the soft-cert key chain, the Android Key
 * Chain, the work profile and work profile Wi-Fi stores.
 */
interface SoftCertSignerProtocol
{
    boolean existsPassword();

    boolean verifyPassword(String password, boolean securityOfficerPIN);

    boolean verifyUserPin(String pin);

    boolean isPINBlocked();

    String remainingAttempts();

    String remainingSecurityOfficerPINAttempts();

    boolean forSecurityOfficerChangeOldPINToNewPIN(String oldPIN, String newPIN);

    boolean authenticateWithSecurityOfficerPINAndThenSetUserPIN(String securityOfficerPIN, String userPIN);

    boolean touchIDAllowed();

    boolean canVerifyUsingTouchID();

    boolean verifyUsingTouchID();

    void enableTouchID(boolean enable);

    byte[] getPinPolicy();

    String getContainerName(String identifier, String serialNumber);

    String getUniqueIDForCredentialStoreWithIdentifier(String storeIdentifier);

    boolean hasCertificateForCertIdent(String certIdent);

    boolean hasPrivateKeyForKeyIdent(String keyIdent);

    /**
     * Takes the holder as an argument and returns nothing, so any result reaches the caller only
     * through that object.
     */
    void readAllKeyIDsAndCertData(SoftCertSecureSigner.KeyItemIDsAndCertData keyItemIDsAndCertData);

    boolean readKeyCertDataForContainerIDAndIdentity(SoftCertSecureSigner.KeyItemIDsAndCertData keyItemIDsAndCertData, String containerID, String identity);

    byte[] signData(byte[] data, String keyIdent);

    byte[] decryptData(byte[] data, String keyIdent);

    byte[] privateKeyDataForKeyIdent(String keyIdent);
}
