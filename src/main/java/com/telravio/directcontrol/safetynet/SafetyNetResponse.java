/*
 * Holds the decoded attestation payload as typed fields read from its JSON keys. parse always
 * returns an object: on null or non-JSON input it logs and returns one whose fields keep Java
 * defaults (null strings and list, 0, false). Callers read the fields through getters:
 * SafetyNetVerifier compares the error, nonce, timestamp, package name and certificate digests
 * with local values, and SafetyNetHelper reads the CTS flag.
 */
package com.telravio.directcontrol.safetynet;

import com.telravio.agent.samsung.utils.LogUtil;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SafetyNetResponse {
    private static final String ERROR = "error";
    private static final String NONCE = "nonce";
    private static final String TIMESTAMP_MS = "timestampMs";
    private static final String APK_PACKAGE_NAME = "apkPackageName";
    private static final String APK_CERTIFICATE_DIGEST_SHA256 = "apkCertificateDigestSha256";
    private static final String APK_DIGEST_SHA256 = "apkDigestSha256";
    private static final String CTS_PROFILE_MATCH = "ctsProfileMatch";
    private static final String BASIC_INTEGRITY = "basicIntegrity";
    private static final String EXTENSION = "extension";
    private static final String TAG = "SafetyNetResponse";
    private String mNonce;
    private long mTimestampMs;
    private String mApkPackageName;
    private List<String> mApkCertificateDigestSha256;
    private String mApkDigestSha256;
    private boolean mCtsProfileMatch;
    private boolean mBasicIntegrity;
    private String mExtension;
    private String mError;

    private SafetyNetResponse() {
        // To prevent instantiate
    }

    public String getNonce() {
        return mNonce;
    }

    public long getTimestampMs() {
        return mTimestampMs;
    }

    public String getApkPackageName() {
        return mApkPackageName;
    }

    public List<String> getApkCertificateDigestSha256() {
        return mApkCertificateDigestSha256;
    }

    public String getApkDigestSha256() {
        return mApkDigestSha256;
    }

    public String getExtension() {
        return mExtension;
    }

    public String getError() {
        return mError;
    }

    public boolean isCtsProfileMatch() {
        return mCtsProfileMatch;
    }

    public boolean isBasicIntegrity() {
        return mBasicIntegrity;
    }

    public static SafetyNetResponse parse(String payLoad) {
        SafetyNetResponse response = new SafetyNetResponse();
        if (payLoad != null) {
            try {
                JSONObject json = new JSONObject(payLoad);
                // The explicit null fallback keeps a missing key as null; optString without it
                // returns "" for a missing key, and checkResponse fails on any non-null error.
                response.mError = json.optString(ERROR, null);
                // Missing keys give "" for strings, 0 for timestampMs and false for both booleans,
                // so an absent ctsProfileMatch reads the same as a failed one.
                response.mNonce = json.optString(NONCE);
                response.mTimestampMs = json.optLong(TIMESTAMP_MS);
                response.mApkPackageName = json.optString(APK_PACKAGE_NAME);
                response.mApkDigestSha256 = json.optString(APK_DIGEST_SHA256);

                // Null when the key is missing or not an array; an empty array gives an empty
                // list, which the verifier treats differently from null.
                List<String> jsonArray = parseJSONArray(json, APK_CERTIFICATE_DIGEST_SHA256);
                response.mApkCertificateDigestSha256 = jsonArray;
                response.mCtsProfileMatch = json.optBoolean(CTS_PROFILE_MATCH);
                response.mBasicIntegrity = json.optBoolean(BASIC_INTEGRITY);
                response.mExtension = json.optString(EXTENSION);
            } catch (JSONException e) {
                LogUtil.error(TAG, "JSONException while parse", e);
            }
        } else {
            LogUtil.error(TAG, "payload should be null");
        }

        return response;
    }

    private static List<String> parseJSONArray(JSONObject json, String key) {
        List<String> list = null;
        try {
            JSONArray jarray = json.optJSONArray(key);
            if (jarray != null) {
                int len = jarray.length();
                list = new ArrayList<String>();
                for (int i = 0; i < len; i++) {
                    // The catch sits outside the loop, so a JSONException on one element leaves
                    // the list holding the earlier elements, and that partial list is returned.
                    list.add(jarray.getString(i));
                }
            }
        } catch (JSONException e) {
            LogUtil.error(TAG, "JSONException while parseJSONArray", e);
        }
        return list;
    }

    @Override
    public String toString() {
        // Debug text listing every field, including the nonce and digests.
        return "SafetyNetResponse{" +
            "mNonce='" + mNonce + '\'' +
            ", mTimestampMs=" + mTimestampMs +
            ", mApkPackageName='" + mApkPackageName + '\'' +
            ", mApkCertificateDigestSha256=" + mApkCertificateDigestSha256 +
            ", mApkDigestSha256='" + mApkDigestSha256 + '\'' +
            ", mCtsProfileMatch=" + mCtsProfileMatch +
            ", mBasicIntegrity=" + mBasicIntegrity +
            ", mExtension='" + mExtension + '\'' +
            ", mError='" + mError + '\'' +
            '}';
    }
}
