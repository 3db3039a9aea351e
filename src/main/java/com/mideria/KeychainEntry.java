package com.mideria;

/**
 * One provisioned identity of the keychain, as exported by the native keychain: its display name,
 * its certificate and its private key (both DER encoded).
 */
public class KeychainEntry {
    public String name;
    public byte[] certificate;
    public byte[] privateKey;
}
