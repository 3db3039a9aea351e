/*
 * Serves certificates and private-key operations from a KSAccess store to an identity-source
 * caller. ReadAllKeyIDsAndCertData loads the alias-to-certificate map and builds an index list
 * from its keys. CertificateNameForIndex and CertificateDataForName then read that cached state,
 * so they need that load first, or they throw NullPointerException. Sign and Decrypt fetch the
 * private key by alias on each call and run raw RSA with it. The PIN and password methods pass
 * straight through to KSAccess. Failures are logged and returned as null.
 */
package com.mideria.myIDSecurityLibrary;

import android.util.Log;

import java.security.KeyStore;
import java.security.PrivateKey;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;

 class SoftStoreIdentitySource
{

    private KSAccess mSoftCertKeyStore;
    private List<String> mCertificateAliases;
    /**
     * Filled by ReadAllKeyIDsAndCertData and keyed by alias; the alias list is built from its key
     * set.
     */
    private Map<String, Certificate> mCertificates;

    public SoftStoreIdentitySource() {
	    mSoftCertKeyStore = new KSAccess(null);
    }

    private byte[] CertificateDataForName(String name)
	{
        byte[] certificateData = null;

        // Reads only the cached map, so a certificate added to the store after the last load is
        // not found until the next load.
        Certificate certificate = mCertificates.get(name);
        if ( certificate != null )
        {
            try {
                certificateData = certificate.getEncoded();
            } catch (CertificateEncodingException e) {
                MyIDSecurityLibraryPrivate.log(Log.ERROR, "CertificateDataForName: Failed to retrieve certificate data for " + name + ", error: " + e.toString() );
            }
        }

	    return certificateData;
	}

    /**
     * With two aliases, index 2 returns null, but index -1 reaches get and throws
     * IndexOutOfBoundsException.
     */
    private String CertificateNameForIndex(int index)
	{
        String characterType = null;

        if( index < mCertificateAliases.size() )
        {
            characterType = mCertificateAliases.get( index );
        }

        return characterType;
	}

    private byte[] Decrypt(String identifierID, byte[] dataToDecrypt)
	{
        MyIDSecurityLibraryPrivate.log(Log.VERBOSE, "Called SoftStoreIdentitySource.Decrypt");
        byte[] decryptedValue = null;

        try
        {
            // Raw RSA with no padding, so the caller must pass data already formatted and sized
            // for the key's modulus. The provider is named explicitly.
            Cipher cipher = Cipher.getInstance("RSA/NONE/NoPadding", "AndroidOpenSSL");
            // A missing alias (null entry) or an entry that is not a private-key entry throws
            // here; the catch below turns that into a null result.
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) mSoftCertKeyStore.getEntry(identifierID, null);
            PrivateKey key = privateKeyEntry.getPrivateKey();
            cipher.init(Cipher.DECRYPT_MODE, key);
            decryptedValue = cipher.doFinal(dataToDecrypt);
        }
        catch (Exception e)
        {
            MyIDSecurityLibraryPrivate.log( Log.ERROR, "Failed to decrypt: " + e.toString() );
            decryptedValue = null;
        }

        return decryptedValue;
	}

    private boolean ExistsPassword( boolean useStoredValue )
	{
        return mSoftCertKeyStore.existsPassword( useStoredValue );
	}

    private boolean PinBlocked()
	{
        return mSoftCertKeyStore.pinBlocked();
	}

    private int ReadAllKeyIDsAndCertData()
	{
        MyIDSecurityLibraryPrivate.log(Log.VERBOSE, "Called SoftStoreIdentitySource.readAllKeyIDsAndCertData");
        mCertificates = mSoftCertKeyStore.getAllKeyIDsAndCertData();
        // Index order follows the map's key-set iteration order, so an index is only meaningful
        // against the same load.
        mCertificateAliases = new ArrayList<String>( mCertificates.keySet() );

        // The count lets a caller iterate CertificateNameForIndex from 0 to count minus one.
        return mCertificateAliases.size();
	}

    private  byte[] ReadContainerCertificate(String identiferID)
	{
        MyIDSecurityLibraryPrivate.log(Log.VERBOSE, "Called SoftStoreIdentitySource.ReadContainerCertificate");

        byte[] certificate = null;
        // Unlike CertificateDataForName, this asks the store directly and does not need the cached
        // map.
        Certificate cert = mSoftCertKeyStore.getCert(identiferID);
        if ( cert != null )
        {
            try {
                certificate = cert.getEncoded();
            } catch (CertificateEncodingException e) {
                MyIDSecurityLibraryPrivate.log(Log.ERROR, "ReadContainerCertificate: Failed to retrieve certificate data for " + identiferID + ", error: " + e.toString() );
            }
        }

        return certificate;
    }

    private String RemainingAttempts()
	{
        return mSoftCertKeyStore.remainingAttempts();
	}

    private String SerialNumber()
	{
        MyIDSecurityLibraryPrivate.log(Log.VERBOSE, "Called SoftStoreIdentitySource.SerialNumber");
        return mSoftCertKeyStore.getUniqueID();
	}

    private byte[] Sign(String identifierID, byte[] dataToSign)
	{
        MyIDSecurityLibraryPrivate.log(Log.VERBOSE, "Called SoftStoreIdentitySource.Sign");
        byte[] signedData = null;

        try
        {
            Cipher cipher = Cipher.getInstance("RSA/NONE/NoPadding", "AndroidOpenSSL");
            KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) mSoftCertKeyStore.getEntry(identifierID, null);
            PrivateKey key = privateKeyEntry.getPrivateKey();
            // Encrypt mode with a private key applies the raw RSA private-key operation, so the
            // caller must supply the padded block to be signed.
            cipher.init(Cipher.ENCRYPT_MODE, key);
            signedData = cipher.doFinal(dataToSign);
        }
        catch (Exception e)
        {
            MyIDSecurityLibraryPrivate.log( Log.ERROR, "Failed to sign: " + e.toString() );
            signedData = null;
        }

        return signedData;
	}

    private boolean VerifyPassword( String password, boolean  useStoredValue)
	{
        return mSoftCertKeyStore.verifyPassword( password, useStoredValue );
	}

    /**
     * Returns the shared store instance itself, so changes through it affect this source.
     */
    public KSAccess getKsAccess()
    {
        return mSoftCertKeyStore;
    }
}
