/*
 * Builds lookup tables that link Knox certificate payload identifiers to the settings each payload
 * may carry and to their numeric policy keys. getKnoxProfileMap wraps the two key maps in
 * KnoxPolicyProfile entries, one per payload id, and passes null for the other two profile
 * arguments.
 */
package com.telravio.directcontrol.knox.certificate;

import com.telravio.directcontrol.knox.KnoxPolicyProfile;

import java.util.HashMap;
import java.util.Map;

/**
 * Knox certificate utils
 */

public class KnoxCertUtils {

    static final String TRUSTED_CERTIFICATE_AUTHORITIES = "TrustedCertificateAuthorities";
    static final String CERT_VALIDATION_BEFORE_INSTALL = "CertificateValidationBeforeInstall";
    static final String APP_REVOCATION_CHECK = "AppRevocationCheck";

    /**
     * Builds a new map on each call, so a caller can change the result without affecting other
     * callers.
     */
    public static Map<String, Integer> getTrustedCertRecognizedKeyMap() {
        Map<String, Integer> recognizedKeys = new HashMap<String, Integer>();
        recognizedKeys.put(TRUSTED_CERTIFICATE_AUTHORITIES, 5401);
        return recognizedKeys;
    }

    public static Map<String, Integer> getValidationRecognizedKeyMap() {
        Map<String, Integer> recognizedKeys = new HashMap<String, Integer>();
        recognizedKeys.put(APP_REVOCATION_CHECK, 5403);
        recognizedKeys.put(CERT_VALIDATION_BEFORE_INSTALL, 5402);
        return recognizedKeys;
    }

    /**
     * The validation payload gets both validation keys, and the plain certificate payload gets
     * only the trusted authorities key.
     */
    public static Map<String, KnoxPolicyProfile> getKnoxProfileMap() {
        Map<String, KnoxPolicyProfile> map = new HashMap<>();
        map.put("com.telravio.mobile.certificate.validation.knox.payload",
                new KnoxPolicyProfile(null, getValidationRecognizedKeyMap(), null));
        map.put("com.telravio.mobile.certificate.knox.payload",
                new KnoxPolicyProfile(null, getTrustedCertRecognizedKeyMap(), null));
        return map;
    }

}
