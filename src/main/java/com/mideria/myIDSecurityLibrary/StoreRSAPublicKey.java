package com.mideria.myIDSecurityLibrary;

import android.util.Log;

import java.io.ByteArrayInputStream;
import java.math.BigInteger;
import java.security.PublicKey;
import java.security.cert.CertificateFactory;
import java.security.interfaces.RSAPublicKey;

/**
 * Public key of the certificate stored under keyIdentifier. The certificate encoding comes from
 * native code through StoreX509Certificate and is parsed on first use.
 */
public class StoreRSAPublicKey implements RSAPublicKey
{
    private final String keyIdentifier;
    private RSAPublicKey publicKey;

    StoreRSAPublicKey(String keyIdentifier) {
        this.keyIdentifier = keyIdentifier;
    }

    /**
     * Null when the certificate cannot be read or does not hold an RSA key; retried on the next
     * call.
     */
    private RSAPublicKey decodedKey()
    {
        if (publicKey == null)
        {
            try
            {
                byte[] encoded = new StoreX509Certificate(keyIdentifier).getEncoded();
                PublicKey key = CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded)).getPublicKey();
                if (key instanceof RSAPublicKey)
                {
                    publicKey = (RSAPublicKey) key;
                }
            }
            catch (Exception e)
            {
                MyIDSecurityLibraryPrivate.log(Log.ERROR, "StoreRSAPublicKey: Failed to decode the public key: " + e.toString());
            }
        }
        return publicKey;
    }

    @Override
    public BigInteger getPublicExponent()
    {
        RSAPublicKey key = decodedKey();
        return (key == null) ? null : key.getPublicExponent();
    }

    @Override
    public BigInteger getModulus()
    {
        RSAPublicKey key = decodedKey();
        return (key == null) ? null : key.getModulus();
    }

    @Override
    public String getAlgorithm()
    {
        return "RSA";
    }

    @Override
    public String getFormat()
    {
        return "X.509";
    }

    @Override
    public byte[] getEncoded()
    {
        RSAPublicKey key = decodedKey();
        return (key == null) ? null : key.getEncoded();
    }
}
