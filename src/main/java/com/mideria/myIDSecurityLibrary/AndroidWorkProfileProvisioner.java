/*
 * Installs a PKCS#12 credential into the system key store through DevicePolicyManager. It records
 * the serial number, display name, container and identity in maps under an "AWP" prefix, the
 * prefix that the signer later counts and lists. Deletion and carrier-key operations each build a
 * fresh SoftCertSecureProvisioner on the inherited context. Decrypting with raw key data goes
 * through the native OpenSSL wrapper.
 */
package com.mideria.myIDSecurityLibrary;

import android.app.admin.DevicePolicyManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

class AndroidWorkProfileProvisioner extends AndroidWorkProfileSigner implements SoftCertProvisionerProtocol
{
    public AndroidWorkProfileProvisioner(Context context)
    {
        super(context);
    }

    @Override
    public boolean deleteAllCertificatesAndPrivateKeys()
    {
        // Uses a soft-store identity source so the delegate can enumerate the identities to
        // delete.
        SoftStoreIdentitySource identitySource = new SoftStoreIdentitySource();
        SoftCertSecureProvisioner provisioner = new SoftCertSecureProvisioner(identitySource, mContext);
        return provisioner.deleteAllCertificatesAndPrivateKeys();
    }

    @Override
    public boolean deleteAllCertificatesAndPrivateKeysForIdentityAndBackwardCompatibleIdentity(String identity, String backwardCompatibleIdentity)
    {
        SoftStoreIdentitySource identitySource = new SoftStoreIdentitySource();
        SoftCertSecureProvisioner provisioner = new SoftCertSecureProvisioner(identitySource, mContext);
        return provisioner.deleteAllCertificatesAndPrivateKeysForIdentityAndBackwardCompatibleIdentity(identity, backwardCompatibleIdentity);
    }

    /**
     * Returns false below API 21. Only the first alias in the PKCS#12 is examined. password must
     * be non-null, because toCharArray runs outside the null checks.
     */
    @Override
    public boolean importPKCS12WithPasswordForDisplayNameContainerIdIdentityBackwardCompatibleIdentity(byte[] pkcs12Data, String password, String displayName, String containerId, String identity, String backwardCompatibleIdentity)
    {
        // Use the Android Work Profile / keychain to store the credential private key and associated certificate

        if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.KITKAT_WATCH)
        {
            MyIDSecurityLibraryPrivate.log(Log.ERROR, "importPKCS12WithPasswordForDisplayNameContainerIdIdentityBackwardCompatibleIdentity: Writing to Android Work Profile key store only supported from API 21");
            return false;
        }

        String serialNumber = null;
        try
        {
            KeyStore keyStore = KeyStore.getInstance("pkcs12");
            keyStore.load(new ByteArrayInputStream(pkcs12Data), password.toCharArray());
            Enumeration<String> enumerationOfAliases = keyStore.aliases();
            if (enumerationOfAliases.hasMoreElements())
            {
                String alias = enumerationOfAliases.nextElement();
                if (keyStore.isKeyEntry(alias))
                {
                    KeyStore.PrivateKeyEntry entry = (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias, new KeyStore.PasswordProtection(password.toCharArray()));
                    PrivateKey privateKey = entry.getPrivateKey();
                    Certificate certificate = keyStore.getCertificate(alias);

                    // serialNumber stays null for a non-X.509 certificate, and that null is passed
                    // on to getDisplayName and writeToMaps.
                    if (certificate instanceof X509Certificate)
                    {
                        X509Certificate x509Certificate = (X509Certificate) certificate;
                        serialNumber = x509Certificate.getSerialNumber().toString();
                    }

                    // The stored name comes from ProvisionerUtilities, not directly from
                    // displayName, so the "AWP" map key below uses the returned value.
                    String returnedDisplayName = ProvisionerUtilities.getDisplayName(mContext, "AWP", serialNumber, displayName, identity);

                    DevicePolicyManager dpm = (DevicePolicyManager)mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
                    if (dpm.installKeyPair(null, privateKey, certificate, returnedDisplayName))
                    {
                        MyIDSecurityLibraryPrivate.log(Log.VERBOSE, "importPKCS12WithPasswordForDisplayNameContainerIdIdentityBackwardCompatibleIdentity: DevicePolicyManager successfully installed private key and certificate");

                        // Record serial number, containerID, identity and displayname in maps
                        boolean result = ProvisionerUtilities.writeToMaps(mContext, serialNumber, returnedDisplayName, "AWP" + returnedDisplayName, containerId, identity);

                        // Deletes the alias only from the in-memory key store loaded from
                        // pkcs12Data; the key pair already installed is unaffected.
                        keyStore.deleteEntry(alias);
                        return result;
                    }
                    else
                    {
                        MyIDSecurityLibraryPrivate.log(Log.ERROR, "importPKCS12WithPasswordForDisplayNameContainerIdIdentityBackwardCompatibleIdentity: DevicePolicyManager failed to install");
                    }

                    keyStore.deleteEntry(alias);
                }
                else
                {
                    MyIDSecurityLibraryPrivate.log(Log.ERROR, "importPKCS12WithPasswordForDisplayNameContainerIdIdentityBackwardCompatibleIdentity: Failed to locate private key in PKCS#12");
                }
            }
            else
            {
                MyIDSecurityLibraryPrivate.log(Log.ERROR, "importPKCS12WithPasswordForDisplayNameContainerIdIdentityBackwardCompatibleIdentity: Unable to decode contents of PKCS#12");
            }
        }
        catch (GeneralSecurityException | IOException ex)
        {
            MyIDSecurityLibraryPrivate.log(Log.ERROR, "importPKCS12WithPasswordForDisplayNameContainerIdIdentityBackwardCompatibleIdentity: Exception - " + ex.getLocalizedMessage());
        }

        // Reached on an old API, an empty or keyless PKCS#12, an installation failure, or a caught
        // exception.
        return false;
    }

    /**
     * Returns null because this store has no container-based key to decrypt with.
     */
    @Override
    public byte[] decryptAndUnpadDataUsingKeyWithContainerIDAndIdentity(byte[] dataToDecrypt, String containerID, String identity)
    {
        return null;
    }

    /**
     * A null key yields null with a log entry; otherwise decryption and unpadding run natively on
     * the raw key bytes.
     */
    @Override
    public byte[] decryptAndUnpadDataUsingPrivateKeyData(byte[] dataToDecrypt, byte[] privateKeyData)
    {
        if (privateKeyData == null)
        {
            MyIDSecurityLibraryPrivate.log(Log.ERROR, "decryptAndUnpadDataUsingPrivateKeyData: Private key data is empty");
            return null;
        }

        return (new AndroidSignerOperationsWithOpenSSL()).decryptAndUnpadDataWithPrivateKey(dataToDecrypt, privateKeyData);
    }

    @Override
    public String getContainerName(String displayName, String fullID)
    {
        return "";
    }

    @Override
    public byte[] getCarrierPrivateKey(String serialNumber)
    {
        // Carrier-key operations need no identity source, so null is passed.
        SoftCertSecureProvisioner provisioner = new SoftCertSecureProvisioner(null, mContext);
        return provisioner.getCarrierPrivateKey(serialNumber);
    }

    @Override
    public boolean writeCarrierPrivateKeyForSerialNum(byte[] serialNumData, String serialNumber)
    {
        SoftCertSecureProvisioner provisioner = new SoftCertSecureProvisioner(null, mContext);
        return provisioner.writeCarrierPrivateKeyForSerialNum(serialNumData, serialNumber);
    }

    @Override
    public boolean deleteCarrierKeyForSerialNum(String serialNumber)
    {
        SoftCertSecureProvisioner provisioner = new SoftCertSecureProvisioner(null, mContext);
        return provisioner.deleteCarrierKeyForSerialNum(serialNumber);
    }
}
