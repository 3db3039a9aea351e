/*
 * Declares what a provisioning credential store must offer. Boolean methods report success, and
 * byte-array methods return the decrypted data or key. A store decrypts either with a key it finds
 * by container ID and identity or with private key data passed in directly. Carrier private keys
 * are stored, read and deleted by serial number.
 */
package com.mideria.myIDSecurityLibrary;

/**
 * Operations of a credential store used for provisioning: importing and deleting credentials and
 * keeping the carrier private key.
 */
interface SoftCertProvisionerProtocol
{
    boolean importPKCS12WithPasswordForDisplayNameContainerIdIdentityBackwardCompatibleIdentity(byte[] pkcs12Data, String password, String displayName, String containerID, String identity, String backwardCompatibleIdentity);

    boolean deleteAllCertificatesAndPrivateKeys();

    boolean deleteAllCertificatesAndPrivateKeysForIdentityAndBackwardCompatibleIdentity(String identity, String backwardCompatibleIdentity);

    byte[] decryptAndUnpadDataUsingKeyWithContainerIDAndIdentity(byte[] data, String containerID, String identity);

    byte[] decryptAndUnpadDataUsingPrivateKeyData(byte[] data, byte[] privateKeyData);

    byte[] getCarrierPrivateKey(String serialNum);

    boolean writeCarrierPrivateKeyForSerialNum(byte[] privateKey, String serialNum);

    boolean deleteCarrierKeyForSerialNum(String serialNum);
}
