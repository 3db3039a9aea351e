/*
 * Wraps native cryptographic calls for signing, decryption, PKCS#12 extraction, key-encryption-key
 * handling and certificate field reads. It also builds, in Java, the 32-byte salt used for
 * PIN-based PBKDF2 derivation before handing it to native code. That salt is assembled from four
 * 8-byte quarters.
 */
package com.mideria.myIDSecurityLibrary;

import java.nio.charset.Charset;
import java.util.Date;

final class AndroidSignerOperationsWithOpenSSL
{
    private static final int DIGEST_LEN = 32;

    /**
     * Passed into the native PKCS#12 extraction method as its result holder.
     */
    public static class CertificateAndPrivateKeyResults
    {
        byte[] certificateData;
        byte[] privateKeyData;
    }

    public byte[] getHardCodedTouchIDPrivateKey()
    {
        return getHardTouchIDPrivateKey();
    }

    public native byte[] signDataWithPrivateKey(byte [] dataToBeSigned, byte [] privateKeyData);
    public native byte[] decryptDataWithPrivateKey(byte[] dataToBeDecrypted, byte [] privateKeyData);
    public native byte[] decryptAndUnpadDataWithPrivateKey(byte[] dataToBeDecrypted, byte [] privateKeyData);
    public native boolean extractContentsOfPKCS12WithPasswordReturningCertificateAndPrivateKey(byte[] pkcs12Certificate, String password, CertificateAndPrivateKeyResults returnedResults);
    public native byte[] createPrivateKeysEncryptionKey();
    public native byte[] getHardTouchIDPrivateKey();
    public native byte[] encryptDataWithPrivateKeysEncryptionKey(byte[] dataToBeEncrypted, byte[] keyData);
    public native byte[] decryptDataWithPrivateKeysEncryptionKey(byte[] dataToBeDecrypted, byte[] keyData);
    public native String serialNumberOfCertificate(byte[] certificateData);
    public native Date certificateExpiryDate(byte[] certificateData);
    public native int blockSizeOfPrivateKey(byte[] privateKeyData);
    private native byte[] derivePBKDF2Key(String pin, byte[] salt);

    /**
     * Returns null for a null or empty pin or initialSalt. salt must be non-null, and initialSalt
     * must encode to at least 8 UTF-8 bytes, or the first copy throws.
     */
    public byte[] derivePBKDF2KeyFromPINAndInitialSalt(String pin, String initialSalt, String salt)
    {
        if (pin == null || pin.isEmpty() || initialSalt == null || initialSalt.isEmpty())
        {
            return null;
        }

        byte[] saltAsBytes = initialSalt.getBytes(Charset.forName("UTF-8"));

        // Layout: bytes 0–7 come from initialSalt, 8–15 from SALT_PART2, 16–23 from SALT_PART3,
        // and 24–31 from the hex string salt. Any of bytes 24–31 not filled stay zero.
        byte[] derivedSalt = new byte[DIGEST_LEN];
        System.arraycopy(saltAsBytes, 0, derivedSalt, 0, (DIGEST_LEN / 4));
        System.arraycopy(SoftCertSecureSigner.SALT_PART2, 0, derivedSalt, (DIGEST_LEN / 4), (DIGEST_LEN / 4));
        System.arraycopy(SoftCertSecureKeyChainEncryption.SALT_PART3, 0, derivedSalt, ((DIGEST_LEN / 4) * 2), (DIGEST_LEN / 4));

        int pos = (DIGEST_LEN / 4) * 3;
        String substring;
        int index = 0;

        // Reads salt two hex characters at a time. For example, "0aff3" writes 0x0a at 24 and 0xff
        // at 25, then the lone "3" (endIndex 1) writes 0x03 at 26 and stops the loop.
        while (index < salt.length())
        {
            int endIndex = 2;
            int finalIndex = (index >= salt.length()) ? (index) : (index + 2);

            if (finalIndex > salt.length())
            {
                endIndex = salt.length() - index;
                finalIndex = index + endIndex;
            }

            try
            {
                substring = salt.substring(index, finalIndex);
                if ((substring == null) || (substring.length() == 0))
                {
                    break;
                }

                // Non-hex text throws NumberFormatException, which is not caught here and reaches
                // the caller. "ff" parses to 255 and narrows to byte -1.
                derivedSalt[pos] = (byte)Integer.parseInt(substring, 16);
            }
            catch(IndexOutOfBoundsException iobe)
            {
                break;
            }

            pos++;
            index += 2;

            // Stops after a one-character tail or once all 32 bytes are filled, so hex beyond 16
            // characters is ignored.
            if ((endIndex != 2) || (pos >= DIGEST_LEN))
            {
                break;
            }
        }

        return derivePBKDF2Key(pin, derivedSalt);
    }
}
