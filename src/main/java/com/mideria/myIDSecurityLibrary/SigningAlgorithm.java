package com.mideria.myIDSecurityLibrary;

/**
 * Signature algorithm for headless signing. The object is passed to native code, which reads the
 * int value.
 */
public enum SigningAlgorithm
{
// @formatter:off
    SHA1withRSA   (1),
    SHA256withRSA (2),
    SHA384withRSA (3),
    SHA512withRSA (4);
// @formatter:on

    private final int intValue;

    SigningAlgorithm(int intValue)
    {
        this.intValue = intValue;
    }

    public int getValue()
    {
        return intValue;
    }
}
