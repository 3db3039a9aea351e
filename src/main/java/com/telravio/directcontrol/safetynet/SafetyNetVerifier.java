/*
 * Decides whether one attestation result is genuine and matches this app and this request. It is
 * constructed with the nonce and start time of a single request, then given the parsed result
 * through setSafeNetJWSResult, which must come before verifyJWSResult. Verification runs in two
 * stages joined by short-circuit &&: first the envelope checks (certificate validity, chain trust
 * and host name, then the RSA signature over the signing input), then the payload checks (no
 * error, nonce, time window, package name, signing-certificate digests). The first failing check
 * stops the rest, and each check logs its own outcome.
 */
package com.telravio.directcontrol.safetynet;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Base64;

import com.telravio.agent.samsung.utils.LogUtil;

import java.io.ByteArrayInputStream;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.Signature;
import java.security.SignatureException;
import java.security.cert.CertificateException;
import java.security.cert.CertificateExpiredException;
import java.security.cert.CertificateFactory;
import java.security.cert.CertificateNotYetValidException;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SafetyNetVerifier {
    /**
     * The exact bytes sent in the request; checkNonce compares their base64 form.
     */
    byte[] mNonce;
    /**
     * Request start time in milliseconds; a value of 0 or less makes checkTimeStamp fail.
     */
    long mTimeStamp;
    Context mContext;
    SafeNetJWSResult mJwsResult;

    static final String HOST_NAME = "attest.android.com";
    /**
     * 2 * 60 * 1000 = 120000 ms.
     */
    static final long TIME_LIMITED = 2 * 60 * 1000L;  // 2 minutes

    final static String TAG = "SafetyNetVerifier";

    public SafetyNetVerifier(Context context, byte[] requestNonce, long timestamp) {
        mContext = context;
        mNonce = requestNonce;
        mTimeStamp = timestamp;
    }

    public void setSafeNetJWSResult(SafeNetJWSResult jwsResult) {
        mJwsResult = jwsResult;
    }

    public boolean verifyJWSResult() {
        boolean isSuccess = false;
        // The signature is checked with the header certificate only after ValidateCert has
        // accepted that certificate, so an untrusted certificate fails before its key is used.
        isSuccess = mJwsResult != null && ValidateCert(mJwsResult) && checkJWSMessageSignature(mJwsResult);
        if (isSuccess) {
            // verify the attestation statement
            SafetyNetResponse response = mJwsResult.getResponse();
            // Payload fields are read only after the signature check has passed.
            isSuccess = checkResponse(response) && checkNonce(response) && checkTimeStamp(response) &&
                checkPackageName(response) && checkApkCertsSha256(response);
        }

        LogUtil.info(TAG, "verifyJWSResult : " + isSuccess);
        return isSuccess;
    }

    private boolean ValidateCert(@NonNull SafeNetJWSResult jwsResult) {
        boolean match = false;
        X509Certificate cert = jwsResult.getX509Cert();
        if (cert != null) {
            try {
                // Checked against the device clock; throws the expired or not-yet-valid exceptions
                // caught below.
                cert.checkValidity();
                // The header's chain (x5c) must lead to a root the device trusts.
                X509Certificate[] chain = getCertChain(jwsResult.getJWSMessage());
                TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes the factory use the platform's default trusted roots.
                tmf.init((KeyStore) null);
                for (TrustManager trustManager : tmf.getTrustManagers()) {
                    ((X509TrustManager) trustManager).checkServerTrusted(chain, "RSA");
                }
                Principal subject = cert.getSubjectX500Principal();
                if (subject != null) {
                    String name = subject.getName();
                    LogUtil.debug(TAG, "name: " + name);
                    // The lookbehind splits only on commas not preceded by a backslash, so
                    // "CN=attest.android.com,O=Example\, Inc.,C=US" gives three parts, keeps the
                    // escaped comma inside the second, and the first part matches after trim,
                    // ignoring case.
                    for (String rdn : name.split("(?<!\\\\),")) {
                        if (StringUtils.equalsIgnoreCase(rdn.trim(), "CN=" + HOST_NAME)) {
                            match = true;
                        }
                    }
                }
            } catch (CertificateExpiredException e) {
                LogUtil.debug(TAG, "Cert expired", e);
            } catch (CertificateNotYetValidException e) {
                LogUtil.debug(TAG, "Cert Not Yet Valid", e);
            } catch (GeneralSecurityException | JSONException e) {
                LogUtil.debug(TAG, "Cert chain not trusted", e);
            }
        }

        LogUtil.debug(TAG, "checkCertValid matched:" + match);
        return match;
    }

    /**
     * The certificates of the x5c array in the JWS header, the signing one first.
     */
    private static X509Certificate[] getCertChain(String jwsMessage) throws JSONException, CertificateException {
        // The characters before the first '.' of the signing input are the encoded header; parse
        // builds that text from two split segments, so the header part itself contains no '.'.
        String header = new String(Base64.decode(jwsMessage.substring(0, jwsMessage.indexOf('.')), Base64.URL_SAFE));
        // getJSONArray throws JSONException when x5c is missing; ValidateCert catches it.
        JSONArray x5c = new JSONObject(header).getJSONArray("x5c");
        CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
        // Keeps the x5c order, leaf first, which is the order checkServerTrusted expects.
        X509Certificate[] chain = new X509Certificate[x5c.length()];
        for (int i = 0; i < chain.length; i++) {
            chain[i] = (X509Certificate) certFactory.generateCertificate(
                    new ByteArrayInputStream(Base64.decode(x5c.getString(i), Base64.DEFAULT)));
        }
        return chain;
    }

    private boolean checkJWSMessageSignature(@NonNull SafeNetJWSResult jwsResult) {
        boolean match = false;
        X509Certificate cert = jwsResult.getX509Cert();
        byte[] signature = jwsResult.getSignature();
        String jwsMessage = jwsResult.getJWSMessage();
        if (cert != null && signature != null && jwsMessage != null) {
            match = false;
            try {

                Signature sig = Signature.getInstance("SHA256withRSA");
                sig.initVerify(cert);
                // The signing input is base64url text and a dot, all ASCII, so any
                // ASCII-compatible default charset gives the same bytes.
                sig.update(jwsMessage.getBytes());
                match = sig.verify(signature);
            } catch (NoSuchAlgorithmException e) {
                LogUtil.error(TAG, "checkSignature", e);
            } catch (InvalidKeyException e) {
                LogUtil.error(TAG, "checkSignature", e);
            } catch (SignatureException e) {
                LogUtil.error(TAG, "checkSignature", e);
            }
        }

        LogUtil.debug(TAG, "checkJWSMessageSignature matched: " + match);
        return match;
    }

    private boolean checkResponse(SafetyNetResponse response) {
        boolean match = false;
        if (response == null) {
            LogUtil.debug(TAG, "response shouldn't be null");
        } else if (response.getError() != null) {
            LogUtil.debug(TAG, "response shouldn't contain error " + response.getError());
        } else {
            match = true;
        }

        LogUtil.debug(TAG, "checkResponse matched: " + match);
        return match;
    }

    private boolean checkNonce(@NonNull SafetyNetResponse response) {
        boolean match = false;
        if (mNonce != null) {
            // The DEFAULT flag appends a newline, which trim removes; 32 nonce bytes become 44
            // base64 characters.
            String nonce = Base64.encodeToString(mNonce, Base64.DEFAULT).trim();
            match = StringUtils.equalsIgnoreCase(response.getNonce(), nonce);
        }

        LogUtil.debug(TAG, "checkNonce matched: " + match);
        return match;
    }

    private boolean checkTimeStamp(@NonNull SafetyNetResponse response) {
        boolean match = false;
        long currentTimestamp = response.getTimestampMs();
        if (currentTimestamp > 0 && mTimeStamp > 0) {
            // Only the elapsed time after the request is bounded: a start of 1,000,000 and a
            // payload of 1,100,000 gives 100000 < 120000 and matches, a payload of 1,130,000
            // fails, and a payload earlier than the start gives a negative difference, which also
            // matches.
            match = (currentTimestamp - mTimeStamp) < TIME_LIMITED;
        }

        LogUtil.debug(TAG, "checkTimeStamp matched: " + match);
        return match;
    }

    private boolean checkPackageName(@NonNull SafetyNetResponse response) {
        // StringUtils.equalsIgnoreCase accepts nulls; a missing package name arrives as "" and
        // does not match.
        boolean match = StringUtils.equalsIgnoreCase(response.getApkPackageName(), mContext.getPackageName());

        LogUtil.debug(TAG, "checkPackageName matched: " + match);
        return match;
    }

    private boolean checkApkCertsSha256(@NonNull SafetyNetResponse response) {
        boolean match = false;
        List<String> responseSha = response.getApkCertificateDigestSha256();
        List<String> calculatedSha = SafetyNetUtils.calApkCertsSha256Base64Encoded(mContext);
        if(responseSha != null && calculatedSha != null) {
            // Containment in both directions compares the lists as sets, ignoring order and
            // duplicates, so ["A","A"] matches ["A"]; two empty lists match, and a null on either
            // side fails.
            match = responseSha.containsAll(calculatedSha) && calculatedSha.containsAll(responseSha);
        }

        LogUtil.debug(TAG, "checkApkCertsSha256 matched: " + match);
        return match;
    }

    private boolean checkApkSha256(@NonNull SafetyNetResponse response) {
        // Compares the payload's APK digest with a fresh hash of the installed APK file from
        // SafetyNetUtils.
        boolean match = StringUtils.equalsIgnoreCase(response.getApkDigestSha256(),
            SafetyNetUtils.calApkSha256Base64Encoded(mContext));
        LogUtil.debug(TAG, "checkApkSha256 matched: " + match);
        return match;
    }

}
