package com.mideria.myIDSecurityLibrary;

import android.util.Log;

import java.security.cert.Certificate;
import java.util.ArrayList;
import java.util.EnumSet;

/**
 * A credential known to the library, identified by its container ID (the key chain container or
 * the keystore alias).
 */
public final class Credential
{
    /**
     * Kinds of credential a caller asks for. Native code and KSAccess.getCerts receive the OR of
     * the bit values, so the numbers must stay as they are.
     */
    public enum DesiredCredential
    {
// @formatter:off
        SIGN          (0x01),
        ENCRYPT       (0x02),
        CLIENT_AUTH   (0x04),
        SIGN_EMAIL    (0x08),
        ENCRYPT_EMAIL (0x10),
        VALID_TIME    (0x20),
        IGNORE_TYPE   (0x40),
        ALL           (0x80);
// @formatter:on

        private final int intValue;

        DesiredCredential(int intValue)
        {
            this.intValue = intValue;
        }

        public int getValue()
        {
            return intValue;
        }

        public static int get(EnumSet<DesiredCredential> desiredCredentials)
        {
            int value = 0;
            for (DesiredCredential desiredCredential : desiredCredentials)
            {
                value |= desiredCredential.getValue();
            }
            return value;
        }
    }

    /**
     * Certificate serial number as the native library formats it; empty when the credential was
     * not found.
     */
    public final String serial;

    private Credential(String serial)
    {
        this.serial = serial;
    }

    /**
     * Looks the credential up in the soft-cert key chain first, then among the Android keystore
     * certificates that match desiredCredentials. Never returns null.
     */
    public static Credential Get(String credentialId, EnumSet<DesiredCredential> desiredCredentials)
    {
        byte[] certificateData = softCertCertificateData(credentialId);
        if (certificateData == null)
        {
            Certificate certificate = new KSAccess(null).getCerts(DesiredCredential.get(desiredCredentials)).get(credentialId);
            try
            {
                certificateData = (certificate == null) ? null : certificate.getEncoded();
            }
            catch (Exception e)
            {
                MyIDSecurityLibraryPrivate.log(Log.ERROR, "Credential.Get: " + e.toString());
            }
        }

        String serial = (certificateData == null) ? null : new AndroidSignerOperationsWithOpenSSL().serialNumberOfCertificate(certificateData);
        return new Credential((serial == null) ? "" : serial);
    }

    private static byte[] softCertCertificateData(String containerID)
    {
        SoftCertFileKeyChain keyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
        SoftCertIdentitiesMap identitiesMap = new SoftCertIdentitiesMap();
        if ((keyChain == null) || !identitiesMap.initWithSerializedData(keyChain.getKeyChainItemForID(SoftCertSecureSigner.IDENTITIES_MAP)))
        {
            return null;
        }

        for (String identity : new ArrayList<>(identitiesMap.getAllIdenties()))
        {
            String itemID = identitiesMap.getCertificateItemIDForContainerIDIdentityName(containerID, identity);
            if (itemID != null)
            {
                return keyChain.getKeyChainItemForID(itemID);
            }
        }
        return null;
    }
}
