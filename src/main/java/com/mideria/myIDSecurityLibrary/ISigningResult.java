package com.mideria.myIDSecurityLibrary;

/**
 * Receives the outcome of MyIDSecurityLibrary.signData with signing and authentication
 * parameters. Called on the signing worker thread.
 */
public interface ISigningResult
{
    void signingSucceeded(byte[] signature);

    void signingFailed(int errorCode);
}
