package com.mideria.myIDSecurityLibrary;

import android.util.Log;

import java.nio.charset.Charset;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;

/**
 * Stores PIN and SO PIN retry counts in the file keychain as SHA-256 hex of the count, salted with
 * the device ID, a constant and the PIN. Reading a count means hashing every candidate value and
 * looking for a match.
 */
class SoftCertSecureKeyChainPINRetry {
    private SoftStoreIdentitySource mOldIdentitySource;
    private String mAndroidId;

    /**
     * Maps hash to count, valid only for the PIN it was built with. It is dropped on a miss and by
     * the clear methods.
     */
    private Map<String, Integer> mHashedRetryCounts;

    public SoftCertSecureKeyChainPINRetry(SoftStoreIdentitySource oldIdentitySource, String androidId) {
        mOldIdentitySource = oldIdentitySource;
        mAndroidId = androidId;
    }

    // The IDs under which the PIN retry counts are stored in the file keychain.
    private static final String PIN_RETRY_COUNT = "dszGc7rMwcFotJZ1mU1u";
    private static final String SOPIN_RETRY_COUNT = "hwlk5uiE7ScvBqpHked6";

    // The default number of times the user will be allowed to try to enter a correct PIN.
    private static final int DEFAULT_PIN_RETRY_COUNT = 5;
    // The default number of times the user will be allowed to try to enter a correct Security Officer PIN.
    private static final int DEFAULT_SOPIN_RETRY_COUNT = 10;

    // The maximum number of times the PIN retry can be incremented to.
    private static final int MAX_RETRY_COUNT = 10;

    private String createHashedVersion(int retryValue, String pin) {
        // 8 bytes for the count as decimal text, zero-padded, followed by the 24-byte salt.
        // Example: count 5 is the byte '5' then seven zero bytes.
        byte[] contentsBuffer = new byte[32];
        int dstPos = 0;

        // First 8 bytes is the PIN retry count
        byte[] retryCountBytes = Integer.toString(retryValue).getBytes(Charset.forName("UTF-8"));
        int numRetryBytesToCopy = retryCountBytes.length > 8 ? 8 : retryCountBytes.length;
        System.arraycopy(retryCountBytes, 0, contentsBuffer, dstPos, numRetryBytesToCopy);
        dstPos += 8;

        byte[] pinRetrySalt = createPINRetrySalt(pin);
        System.arraycopy(pinRetrySalt, 0, contentsBuffer, dstPos, pinRetrySalt.length);

        StringBuffer hexString = new StringBuffer();

        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");

            byte[] hash = digest.digest(contentsBuffer);

            // Each byte is padded to two hex digits, so the result is always 64 characters.
            for (byte aHash : hash) {
                String hex = Integer.toHexString(0xff & aHash);
                if (hex.length() == 1) {
                    hexString.append("0");
                }
                hexString.append(hex);
            }

            // This really shouldn't happen... Sigh...
        } catch (Exception e) {
            MyIDSecurityLibraryPrivate.log(Log.ERROR, "createHashedVersion: Caught exception: " + e.getMessage());
            // Callers check for null.
            return null;
        }

        return hexString.toString();
    }

    // The format of the salt used for the PIN/SO PIN value is:
    //
    // [8 bytes]  : DeviceID
    // [8 bytes]  : Constant Value
    // [0-8 bytes]: PIN/SO PIN
    private byte[] createPINRetrySalt(String pin) {
        // Parts shorter than their 8-byte slot are left zero-filled.
        byte[] salt = new byte[8 + 8 + 8];

        try {
            int offset = 0;
            int length = mAndroidId.length();

            // Reads mAndroidId as hex pairs, for example "a1b2" gives 0xA1 and 0xB2. The loop ends
            // on an empty pair, or on the caught IndexOutOfBoundsException for an odd length or a
            // full salt.
            int i = 0;
            while (true) {
                int sindex = i * 2;
                int eindex = sindex + 2 > length ? length : sindex + 2;

                String part = mAndroidId.substring(sindex, eindex);
                if (part == null || part.length() == 0) {
                    break;
                }

                int value = Integer.parseInt(part, 16);

                salt[offset++] = (byte) value;

                ++i;
            }
        } catch (IndexOutOfBoundsException ex) {
        }

        // The salt part 2 value
        System.arraycopy(SoftCertSecureSigner.SALT_PART2, 0, salt, 8, 8);

        // The PIN
        byte[] pinBytes = pin.getBytes(Charset.forName("UTF-8"));
        // Only the first 8 UTF-8 bytes count, so PINs sharing them produce the same salt.
        System.arraycopy(pinBytes, 0, salt, 16, pinBytes.length > 8 ? 8 : pinBytes.length);

        return salt;
    }

    // Helper. Iterate over all possible PIN retry values looking for a match with the passed in value.
    private int decodePINRetryCount(String pinRetry, String pin) {

        if (mHashedRetryCounts == null) {
            mHashedRetryCounts = new HashMap<>();

            // Zero is never hashed. A stored zero misses the map and decodes as 0 anyway.
            for (int i = 1; i <= MAX_RETRY_COUNT; i++) {
                String hashedVersion = createHashedVersion(i, pin);
                if (hashedVersion == null || hashedVersion.length() == 0) {
                    MyIDSecurityLibraryPrivate.log(Log.ERROR, "decodePINRetryCount: Failed to create hash value");
                }

                mHashedRetryCounts.put(hashedVersion, i);
            }
        }

        Integer result = mHashedRetryCounts.get(pinRetry);

        // 0 covers a stored count of zero, a different PIN, or a different device ID.
        return result == null ? 0 : result.intValue();
    }

    private int decodePINRetryCountWithRehashing(String pinRetry, String pin) {
        int result = decodePINRetryCount(pinRetry, pin);

        // If we get a value of 0 then it indicates that the PIN has been changed since we last hashed the values (or we haven't hashed them yet),
        // so clear and re-hash them
        if (result == 0) {
            // A miss may only mean the cache was built for another PIN, so it is rebuilt once. A
            // real zero costs two rebuilds, about 20 hashes.
            mHashedRetryCounts = null;

            // and try again
            result = decodePINRetryCount(pinRetry, pin);
        }

        return result;
    }

    // Set the number of PIN retries in the secure key chain
    private boolean setPINRetryCount(int retryCount, String pin) {
        return writeToSecureKeyChain(PIN_RETRY_COUNT, retryCount, pin);
    }

    // Set the number of Security PIN retries in the secure key chain
    private boolean setSecurityOfficerPINRetryCount(int retryCount, String pin) {
        return writeToSecureKeyChain(SOPIN_RETRY_COUNT, retryCount, pin);
    }

    // Helper. Write the PIN retry count to the secure key chain
    private boolean writeToSecureKeyChain(String retryCountId, int retryCount, String pin) {
        boolean result = false;
        SoftCertFileKeyChain softCertFileKeyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
        if (softCertFileKeyChain != null) {
            String hashedCount = createHashedVersion(retryCount, pin);

            // Should never happen
            if (hashedCount == null || hashedCount.length() == 0) {
                MyIDSecurityLibraryPrivate.log(Log.ERROR, "writeToSecureKeyChain: hashedCount doesn't contain a valid value");
            } else {
                result = softCertFileKeyChain.updateKeyChainItemForID(retryCountId, hashedCount.getBytes(Charset.forName("UTF-8")));
            }
        }

        return result;
    }

    // Clear the PIN retry count from the secure key chain
    public boolean clearPINRetryCount() {
        boolean result = false;

        // Forces the next read to rebuild the cache.
        mHashedRetryCounts = null;

        SoftCertFileKeyChain softCertFileKeyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
        if (softCertFileKeyChain != null) {
            if (softCertFileKeyChain.hasKeyChainItemForID(PIN_RETRY_COUNT)) {
                result = softCertFileKeyChain.deleteKeyChainItemForID(PIN_RETRY_COUNT);
            } else {
                result = true;
            }
        }

        return result;
    }

    // Clear the Security Officer PIN retry count from the secure key chain
    public boolean clearSecurityOfficerPINRetryCount() {
        boolean result = false;

        mHashedRetryCounts = null;

        SoftCertFileKeyChain softCertFileKeyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
        if (softCertFileKeyChain != null) {
            if (softCertFileKeyChain.hasKeyChainItemForID(SOPIN_RETRY_COUNT)) {
                result = softCertFileKeyChain.deleteKeyChainItemForID(SOPIN_RETRY_COUNT);
            } else {
                result = true;
            }
        }

        return result;
    }

    // Decrement the number of PIN retries left
    public void decrementPINRetryCount(String pin) {
        int retryCount = getPINRetryCount(pin);
        // At 0 nothing is written, so the count never goes negative.
        if (retryCount > 0) {
            --retryCount;
            setPINRetryCount(retryCount, pin);
        }
    }

    // Decrement the number of Security Officer PIN retries left
    public void decrementSecurityOfficerPINRetryCount(String pin) {
        int retryCount = getSecurityOfficerPINRetryCount(pin);
        if (retryCount > 0) {
            --retryCount;
            setSecurityOfficerPINRetryCount(retryCount, pin);
        }
    }

    // Query the number of PIN retries left
    public int getPINRetryCount(String pin) {
        int result = 0;

        SoftCertFileKeyChain softCertFileKeyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
        if (softCertFileKeyChain != null) {
            byte[] retryCount = softCertFileKeyChain.getKeyChainItemForID(PIN_RETRY_COUNT);
            if (retryCount == null) {
                // A missing PIN entry reads as 0, meaning blocked, unlike the SO PIN below.
                MyIDSecurityLibraryPrivate.log(Log.DEBUG, "getPINRetryCount: No PIN retry count in new key chain");
            } else {
                // Decodes only with the PIN used when writing; any other PIN reads as 0.
                result = decodePINRetryCountWithRehashing(new String(retryCount, Charset.forName("UTF-8")), pin);
            }
        }

        return result;
    }

    // Query the number of Security PIN retries left
    public int getSecurityOfficerPINRetryCount(String pin) {
        int result = 0;

        SoftCertFileKeyChain softCertFileKeyChain = SoftCertFileKeyChain.getSoftCertFileKeyChain();
        if (softCertFileKeyChain != null) {
            byte[] retryCount = softCertFileKeyChain.getKeyChainItemForID(SOPIN_RETRY_COUNT);

            if (retryCount == null) {
                // No SO PIN retry count stored yet, so apply the migration by resetting it
                MyIDSecurityLibraryPrivate.log(Log.DEBUG, "getSecurityOfficerPINRetryCount: No SOPIN retry count in new key chain applying migration");
                // If the write fails, the result stays 0.
                if (resetSecurityOfficerPINRetryCount(pin)) {
                    result = DEFAULT_SOPIN_RETRY_COUNT;
                }
            } else {
                result = decodePINRetryCountWithRehashing(new String(retryCount, Charset.forName("UTF-8")), pin);
            }
        }

        return result;
    }

    // Check if the PIN is blocked (has exceeded the number of allowed attempts)
    public boolean isPINBlocked(String pin) {
        int retryCount = getPINRetryCount(pin);
        // Also true when the keychain is unavailable.
        return retryCount < 1;
    }

    // Check if the SecurityOfficer PIN is locked (has exceeded the number of allowed attempts)
    public boolean isSecurityOfficerPINLocked(String pin) {
        int retryCount = getSecurityOfficerPINRetryCount(pin);
        return retryCount < 1;
    }

    // Reset the PIN retry count
    public boolean resetPINRetryCount(String pin) {
        return setPINRetryCount(DEFAULT_PIN_RETRY_COUNT, pin);
    }

    // Reset the Security Officer PIN retry count
    public boolean resetSecurityOfficerPINRetryCount(String pin) {
        return setSecurityOfficerPINRetryCount(DEFAULT_SOPIN_RETRY_COUNT, pin);
    }
}
