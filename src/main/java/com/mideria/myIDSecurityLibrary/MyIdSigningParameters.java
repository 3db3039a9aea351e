package com.mideria.myIDSecurityLibrary;

/**
 * What to sign with in headless signing: the key container, the identity (application identifier)
 * it belongs to and the algorithm.
 */
public final class MyIdSigningParameters
{
    public String container;
    public String identity;
    public SigningAlgorithm algorithm;
}
