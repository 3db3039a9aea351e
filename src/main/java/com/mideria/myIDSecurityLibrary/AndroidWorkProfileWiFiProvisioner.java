/*
 * Loads a PKCS#12 credential and hands the Java-serialized private key and certificate to a host
 * application class found by reflection, instead of using the system key store. Map entries are
 * recorded under an "AWIFI" prefix using the caller's display name unchanged. Deletion, decryption
 * and carrier-key operations mirror the work-profile provisioner.
 */
package com.mideria.myIDSecurityLibrary;

import android.content.Context;
import android.util.Log;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutput;
import java.io.ObjectOutputStream;
import java.lang.reflect.Method;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

class AndroidWorkProfileWiFiProvisioner extends AndroidWorkProfileWiFiSigner implements SoftCertProvisionerProtocol {

    public AndroidWorkProfileWiFiProvisioner(Context context)
    {
        super(context);
    }

    @Override
    public boolean deleteAllCertificatesAndPrivateKeys()
    {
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
     * Java-serializes object into a byte array. On any exception, such as a non-serializable
     * object, it logs and returns null.
     */
    private byte[] toByteArray(Object object)
    {
        byte[] bytes = null;
        ByteArrayOutputStream bos = new ByteArrayOutputStream(2048);

        try {
            ObjectOutput out = null;
            out = new ObjectOutputStream(bos);
            out.writeObject(object);
            bytes = bos.toByteArray();
        } catch (Exception e){
            MyIDSecurityLibraryPrivate.log(Log.ERROR, "getSerializedData throws exception: " + e.toString());
        }

        return bytes;
    }

    /**
     * Has no API-level check. result stays false unless both the reflective handoff and
     * writeToMaps succeed. password must be non-null.
     */
    @Override
    public boolean importPKCS12WithPasswordForDisplayNameContainerIdIdentityBackwardCompatibleIdentity(byte[] pkcs12Data, String password, String displayName, String containerId, String identity, String backwardCompatibleIdentity)
    {
        // Hand the credential private key and associated certificate to the host application

        String serialNumber = null;
        boolean result = false;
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

                    // For a non-X.509 certificate nothing is handed over, result stays false, and
                    // the alias is still deleted.
                    if (certificate instanceof X509Certificate)
                    {
                        X509Certificate x509Certificate = (X509Certificate) certificate;
                        serialNumber = x509Certificate.getSerialNumber().toString();

                        // Either array may be null if serialization fails, and it is passed to the
                        // host method as is.
                        byte[] privateKeyData = toByteArray(privateKey);
                        byte[] certificateData = toByteArray(certificate);
                        try {
                            // Resolves the host class at runtime and invokes its method with a
                            // null target, which works only for a static method. A missing class
                            // or method, or any exception thrown inside it, is caught and logged,
                            // and result stays false.
                            Class <?> clazz = Class.forName("com.mideria.mcm.HostApplication");                            
                            Method method = clazz.getDeclaredMethod("setPrivateKeyAndCertificate", byte[].class, byte[].class);
                            method.setAccessible(true);
                            method.invoke(null, privateKeyData, certificateData);
                            // Maps are written only after the handoff returns without throwing,
                            // under the key "AWIFI" + displayName.
                            result = ProvisionerUtilities.writeToMaps(mContext, serialNumber, displayName, "AWIFI" + displayName, containerId, identity);
                        } catch (Exception ex) {
                            MyIDSecurityLibraryPrivate.log(Log.ERROR, "importPKCS12WithPasswordForDisplayNameContainerIdIdentityBackwardCompatibleIdentity: " + ex.getLocalizedMessage());
                        }                        
                    }
                    // Affects only the in-memory key store loaded from pkcs12Data.
                    keyStore.deleteEntry(alias);                    
                    return result;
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

        // False for an empty or keyless PKCS#12 or a caught load exception.
        return result;
    }

    /**
     * Returns null because this store has no container-based key to decrypt with.
     */
    @Override
    public byte[] decryptAndUnpadDataUsingKeyWithContainerIDAndIdentity(byte[] dataToDecrypt, String containerID, String identity)
    {
        return null;
    }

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

    /**
     * Carrier-key calls delegate with a null identity source, as in the work-profile provisioner.
     */
    @Override
    public byte[] getCarrierPrivateKey(String serialNumber)
    {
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
