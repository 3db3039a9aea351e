package com.telravio.android.rest.data;

/**
 * Holds one certificate as text, a public key and raw bytes.
 */
public class ServerCertInfo {
    public String certData;
    public String publicKey;
    public byte[] certByteData;
}
