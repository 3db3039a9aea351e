/*
 * Splits a compact JWS string of the form header.payload.signature into what the verifier needs:
 * the signing input, the first certificate of the header's x5c array, the parsed payload and the
 * raw signature bytes. parse is the only way to get an instance, because the constructor is
 * private. Each segment is base64url-decoded by decode and turned into text by convertToString
 * where needed, then handed to parseCertFromHeader or SafetyNetResponse.parse. A failure in any
 * stage is logged and leaves only that field null, so callers must null-check each getter, not
 * just the returned object.
 */
package com.telravio.directcontrol.safetynet;

import android.util.Base64;

import com.telravio.agent.samsung.utils.LogUtil;

import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.nio.charset.Charset;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SafeNetJWSResult {
    /**
     * Leaf certificate from the header's x5c array; null if the header was undecodable, not JSON
     * or had no usable x5c.
     */
    X509Certificate mX509Cert;
    /**
     * Raw signature bytes from the third segment; null if that segment is not valid base64url.
     */
    byte[] mSignature;
    SafetyNetResponse mResponse;
    /**
     * Kept as the still-encoded "header.payload" text, because that exact text, not the decoded
     * JSON, is what the signature covers.
     */
    String mJWSMessage;

    static final String TAG = "SafeNetJWSResult";

    private SafeNetJWSResult() {
        // To prevent instantiate.
    }

    public SafetyNetResponse getResponse() {
        return mResponse;
    }

    public String getJWSMessage() {
        return mJWSMessage;
    }

    public X509Certificate getX509Cert() {
        return mX509Cert;
    }

    public byte[] getSignature() {
        return mSignature;
    }

    /**
     * Parse result from SafetyNet nonce checking
     * Expected result be like "header.payload.signature"
     * @param JWSResult Result from SafetyNet nonce request.
     * @return SafeNetJWSResult, It may be null if parsing failed.
     */
    public static SafeNetJWSResult parse(String JWSResult) {
        SafeNetJWSResult result = null;
        if (JWSResult != null) {
            // Split the JWS or JWE Message into their three REQUIRED components.
            // These components are the encoded JOSE Header, the Encoded JWS Payload
            // and the Encoded JWS Signature in that order
            String[] jwtParts = JWSResult.split("\\.");
            // split with the default limit drops trailing empty strings, so "a.b." yields two
            // parts and is rejected here, while "a..c" yields three parts with an empty payload
            // and passes.
            if(jwtParts == null || jwtParts.length != 3){
                LogUtil.error(TAG, "The JWS Message is null or in incorrect format");
            } else {
                result = new SafeNetJWSResult();
                // Signing Input is the concatenation of the BASE64URL encoded JWS Header value,
                // a period (.), and the BASE64URL encoded JWS Payload value in that order.
                result.mJWSMessage = jwtParts[0] + "." + jwtParts[1];
                // A null from decode passes through convertToString and parseCertFromHeader as
                // null, so a bad header still yields a result, only with a null certificate.
                result.mX509Cert = parseCertFromHeader(convertToString(decode(jwtParts[0])));
                // SafetyNetResponse.parse never returns null; an undecodable payload gives a
                // response whose fields keep their defaults.
                result.mResponse = SafetyNetResponse.parse(convertToString(decode(jwtParts[1])));
                result.mSignature = decode(jwtParts[2]);
            }
        } else {
            LogUtil.error(TAG, "JWSResult shouldn't null");
        }

        return result;
    }

    private static X509Certificate parseCertFromHeader(String decodedHeader) {
        X509Certificate cert = null;
        if (decodedHeader != null) {
            try {
                JSONObject json = new JSONObject(decodedHeader);
                String alg = json.optString("alg");
                LogUtil.debug(TAG, "alg: " + alg);
                JSONArray jarray = json.optJSONArray("x5c");
                if (jarray != null) {
                    LogUtil.debug(TAG, "Number of cert: " + jarray.length());
                    // Only index 0, the signing certificate, is decoded here, using the standard
                    // base64 alphabet rather than the URL-safe one; an empty array makes getString
                    // throw a JSONException, which is caught below.
                    byte[] decodedCert = Base64.decode(jarray.getString(0), Base64.DEFAULT);
                    CertificateFactory certFactory = CertificateFactory.getInstance("X.509");
                    InputStream in = new ByteArrayInputStream(decodedCert);
                    cert = (X509Certificate) certFactory.generateCertificate(in);
                } else {
                    LogUtil.warning(TAG, "Failed x509 cert is not exist");
                }
            } catch (JSONException e) {
                LogUtil.error(TAG, "parseCertFromHeader Failed", e);
            } catch (CertificateException e) {
                LogUtil.error(TAG, "parseCertFromHeader Failed", e);
            }
        } else {
            LogUtil.error(TAG, "decodedHeader shouldn't be null");
        }
        return cert;
    }

    private static byte[] decode(String urlDecodeMessage){
        byte[] decodedMessage = null;
        try{
            // URL_SAFE expects '-' and '_' in place of '+' and '/'; malformed input throws
            // IllegalArgumentException, which is logged and turned into null.
            decodedMessage = Base64.decode(urlDecodeMessage, Base64.URL_SAFE);
        } catch (IllegalArgumentException e) {
            LogUtil.error(TAG, "Failed to decode message ", e);
        }
        return decodedMessage;
    }

    static private String convertToString(byte[] input) {
        String out = null;
        if (input != null) {
            try {
                // Bytes are decoded with the platform default charset.
                out = StringUtils.toEncodedString(input, Charset.defaultCharset());
            } catch (IllegalArgumentException e) {
                LogUtil.error(TAG, "convertToString", e);
            }
        } else {
            LogUtil.error(TAG, "input shouldn't be null");
        }

        return out;
    }
}
