/*
 * Presents an RSA private key whose values come from native methods rather than Java fields. The
 * modulus is fetched on every call. The encoded key is cached after the first non-null fetch. The
 * private exponent is extracted natively from that encoding on first request.
 */
package com.mideria.myIDSecurityLibrary;

import java.math.BigInteger;
import java.security.interfaces.RSAPrivateKey;

public class StoreRSAPrivateKey implements RSAPrivateKey
{
    private final String keyIdentifier;
    private BigInteger privateExponent;
    private byte[] keyEncoded;

    StoreRSAPrivateKey(String keyIdentifier) {
        this.keyIdentifier = keyIdentifier;
    }

    @Override
    public BigInteger getModulus()
    {
        // The BigInteger byte constructor reads big-endian two's complement, so the native bytes
        // decide the sign.
        return new BigInteger(modulus());

    }

    @Override
    public BigInteger getPrivateExponent()
    {
        // If loading fails, the exponent stays null, null is returned, and the next call tries
        // again.
        if( privateExponent == null ) loadPrivateExponent();
        return privateExponent;
    }

    @Override
    public String getAlgorithm()
    {
        return "RSA";
    }

    @Override
    public byte[] getEncoded()
    {
        // The same cache is also filled by loadPrivateExponent.
        if( keyEncoded == null ) keyEncoded = privateExponentEncoded();
        return keyEncoded;
    }

    @Override
    public String getFormat()
    {
        return "PKCS#8";
    }


    private native byte[] modulus();

    private native byte[] privateExponentEncoded();
    private native static byte[] extractPrivateExponent(byte[] encodedPrivateKey);

    private boolean loadPrivateExponent()
    {
        // Refetches and overwrites the cached encoding even if getEncoded has already set it.
        keyEncoded = privateExponentEncoded();
        boolean success = false;
        if (keyEncoded!= null)
        {
            byte[] privateExponentEncoded = extractPrivateExponent(keyEncoded);
            // Two's complement conversion, as in getModulus.
            privateExponent = new BigInteger( privateExponentEncoded );
            success = true;
        }
        return success;
    }


}
