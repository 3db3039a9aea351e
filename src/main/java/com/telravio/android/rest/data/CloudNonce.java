package com.telravio.android.rest.data;

/**
 * Use this class to parse response for CreateNonce.
 */
public class CloudNonce extends RestResult {
    /**
     * Stays null until it is set from the CreateNonce response.
     */
    public String nonce;
}
