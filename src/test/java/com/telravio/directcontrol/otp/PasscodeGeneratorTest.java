/*
 * Checks PasscodeGenerator's 8-digit codes against the RFC 6238 reference vectors for SHA-1,
 * SHA-256 and SHA-512, and that Base32String refuses characters outside the Base32 alphabet. check
 * builds an OtpAccount with the algorithm and a Base32 secret formatted the way users type keys.
 * It gets a signing oracle from OTPUtil and compares the code at each of TIMES converted to a
 * 30-second step.
 */
package com.telravio.directcontrol.otp;

import static org.junit.Assert.assertEquals;

import org.apache.commons.codec.binary.Base32;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.nio.charset.StandardCharsets;

@RunWith(RobolectricTestRunner.class)
public class PasscodeGeneratorTest {
    /**
     * Unix seconds; divided by 30 they give the counter, e.g. 59 gives 1, 1111111109 gives
     * 37037036 and 1111111111 gives 37037037, straddling a step boundary.
     */
    private static final long[] TIMES = {59L, 1111111109L, 1111111111L, 1234567890L, 2000000000L, 20000000000L};

    /** RFC 6238 appendix B: the reference keys and codes for SHA-1, SHA-256 and SHA-512. */
    @Test
    public void codesMatchTheRfc6238TestVectors() throws Exception {
        // Each seed is ASCII digits repeated to 20, 32 or 64 bytes, one length per algorithm.
        check("Sha1", "12345678901234567890",
                "94287082", "07081804", "14050471", "89005924", "69279037", "65353130");
        check("Sha256", "12345678901234567890123456789012",
                "46119246", "68084774", "67062674", "91819424", "90698825", "77737706");
        check("Sha512", "1234567890123456789012345678901234567890123456789012345678901234",
                "90693936", "25091201", "99943326", "93441116", "38618901", "47863826");
    }

    private static void check(String algorithm, String seed, String... codes) throws Exception {
        OtpAccount account = new OtpAccount();
        account.setHmacAlgorithm(algorithm);
        // Lower case, no padding and spaces, as users type keys.
        account.setBase32Secret(new Base32().encodeAsString(seed.getBytes(StandardCharsets.US_ASCII))
                .replace("=", "").toLowerCase().replaceAll("(.{4})", "$1 "));
        // 8 is the code length in digits, matching the eight-digit reference codes.
        PasscodeGenerator generator = new PasscodeGenerator(OTPUtil.getSigningOracle(account), 8);
        for (int i = 0; i < TIMES.length; i++) {
            assertEquals(algorithm + " at " + TIMES[i], codes[i], generator.generateResponseCode(TIMES[i] / 30));
        }
    }

    @Test(expected = Base32String.DecodingException.class)
    public void aKeyOutsideTheBase32AlphabetIsRefused() throws Exception {
        // The digits 1, 8, 9 and 0 are outside Base32's A–Z and 2–7, so decoding must throw
        // DecodingException.
        Base32String.decode("ABCD1890");
    }
}
