/*
 * Static helpers for TOTP accounts. parseSecret turns an otpauth URI into an OtpAccount, filling
 * defaults and checking ranges. setOtpCodeAndRound and getCountDown drive the rolling code from
 * the wall clock; the code is built through getOTPCode, makePCode and getSigningOracle, using the
 * HMAC chosen by convertAlgorithm. The other methods send accounts and codes to the server through
 * a REST service created on each call, or build endpoint URLs from stored preferences. Code
 * generation looks the account up by uuid in the application's account manager, so an account
 * missing there gets a null code.
 */
package com.telravio.directcontrol.otp;

import android.content.Context;
import android.net.Uri;
import android.support.annotation.NonNull;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.TelravioHttpException;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.rest.TelravioRestService;
import com.telravio.android.rest.RestServiceFactory;
import com.telravio.android.rest.data.OTPEnrollResult;
import com.telravio.android.rest.data.OtpSaveProfilerResult;
import com.telravio.android.rest.data.SubmitOTPResult;
import com.telravio.android.utils.AppUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.otp.Base32String.DecodingException;
import com.telravio.directcontrol.otp.PasscodeGenerator.Signer;

import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class OTPUtil {
    private static final String TAG = "OTPUtil";

    /**
     * Compared case-insensitively with the URI scheme in parseSecret.
     */
    private static final String OTP_SCHEME = "otpauth";
    /**
     * Mac algorithm names returned by convertAlgorithm and passed to Mac.getInstance.
     */
    private static final String HMACSHA1 = "HmacSha1";
    private static final String HMACSHA256 = "HmacSha256";
    private static final String HMACSHA512 = "HmacSha512";
    private static final String HMACMD5 = "HmacMD5";
    
    private static final String SECRET_PARAM = "secret";
    private static final String DIGITS = "digits";
    private static final String PERIOD = "period";
    private static final String ISSUER = "issuer";
    private static final String ALGORITHM = "algorithm";
    private static final String END_POINT_URL= "endpointUrl";
    
    /**
     * Normalised algorithm spellings stored on an account; parseSecret lower-cases then
     * capitalises user input into this form, so "SHA256" becomes "Sha256".
     */
    private static final String SHA1 = "Sha1";
    private static final String SHA256 = "Sha256";
    private static final String SHA512 = "Sha512";
    private static final String MD5 = "Md5";
    
    /**
     * Query parameter name that getSubmitOtpUrl appends to the endpoint URL.
     */
    private static final String OTP_CODE= "otpCode";
    
    private static final int ONE_SECOND_IN_MILLISECOND = 1000;

    /**
     * Inclusive bounds for the digits parameter; MIN_DIGITS is also the default when the URI omits
     * digits.
     */
    private static final int MIN_DIGITS = 6;
    private static final int MAX_DIGITS = 8;

    private OTPUtil() {

    }

    /**
     * Copies the code, secret version, generation time, period and uuid from the account into a
     * single REST call, together with the acceptance flag and the challenge answer; HTTP, IO and
     * JSON failures propagate to the caller.
     */
    public static SubmitOTPResult submitOtpCode(Context ctx, OtpAccount otpAccount, boolean userAccepted, String challengeAnswer) throws TelravioHttpException,
            IOException, JSONException {
        LogUtil.info(TAG,"submitOtpCode-begin code generation time is: " + otpAccount.getCodeGeneratedTimeInMilliSecond()
                                          +" userAccepted: " + userAccepted);
        TelravioRestService service = RestServiceFactory.createRestService(ctx);
        SubmitOTPResult submitCodeResult = service.submitOtpCode(otpAccount.getOtpCode(),otpAccount.getOtpSecretVersion()
                ,otpAccount.getCodeGeneratedTimeInMilliSecond(),userAccepted,otpAccount.getPeriod(),challengeAnswer,otpAccount.getUuid());
        LogUtil.info(TAG, "submitOtpCode-end");
        return submitCodeResult;
    }

    public static OTPEnrollResult getProfileListForDevice(Context ctx) throws TelravioHttpException,
            IOException, JSONException{
        TelravioRestService service = RestServiceFactory.createRestService(ctx);
        return service.getProfileListForDevice();
    }

    /**
     * Serialises an account for saving. Uuid is added only when it is non-blank, and issuer and
     * AuthEndPointUrl are copied unchecked. A blank account name, secret, algorithm or type, or a
     * digits or period value of -1, throws OtpException, so that value is treated as unset.
     */
    private static JSONObject convertToJsonObject(OtpAccount otpAccount)
            throws JSONException, OtpException {
        JSONObject obj = new JSONObject();

        String uuid = otpAccount.getUuid();
        if (StringUtils.isNotBlank(uuid)) {
            obj.put("Uuid", uuid);
        }

        String issuer = otpAccount.getIssuer();
        obj.put("Issuer", issuer);

        String accountName = otpAccount.getAccountName();
        if (StringUtils.isBlank(accountName)) {
            throw new OtpException("missing account name");
        }
        obj.put("AccountName", accountName);

        String base32Secret = otpAccount.getBase32Secret();
        if (StringUtils.isBlank(base32Secret)) {
            throw new OtpException("missing secret");
        }
        obj.put("Base32Secret", base32Secret);

        String hmacAlgorithm = otpAccount.getHmacAlgorithm();
        if (StringUtils.isBlank(hmacAlgorithm)) {
            throw new OtpException("missing algorithm");
        }
        obj.put("Algorithm", hmacAlgorithm);

        int digits = otpAccount.getDigits();
        if (digits == -1) {
            throw new OtpException("missing digits");
        }
        obj.put("Digits", digits);

        int period = otpAccount.getPeriod();
        if (period == -1) {
            throw new OtpException("missing period");
        }
        obj.put("Period", period);

        String type = otpAccount.getOathType();
        if (StringUtils.isBlank(type)) {
            throw new OtpException("missing type");
        }
        obj.put("Type", type);

        obj.put("AuthEndPointUrl", otpAccount.getAuthEndPointUrl());

        return obj;
    }

    public static OtpSaveProfilerResult saveProfile(Context ctx,
                                             String challengeId,
                                             OtpAccount otpAccount)
            throws JSONException, OtpException, TelravioHttpException, IOException {
        TelravioRestService service = RestServiceFactory.createRestService(ctx);
        // Validation runs before the request, so an incomplete account throws OtpException without
        // service.saveProfile being called.
        JSONObject profileParam = convertToJsonObject(otpAccount);
        return service.saveProfile(challengeId, profileParam);
    }
    
    public static JSONObject deleteProfiles(Context ctx, OtpAccount otpAccount)
            throws JSONException, TelravioHttpException, IOException{
        TelravioRestService service = RestServiceFactory.createRestService(ctx);
        JSONObject profileParam = new JSONObject();
        // Deletion takes an array of uuids; this sends a one-element array holding the account's
        // uuid.
        profileParam.put("Uuids",new JSONArray().put(otpAccount.getUuid()));
        return service.deleteProfiles(profileParam);
    }

    public static void setOtpCodeAndRound(OtpAccount otpAccount){
        if (otpAccount == null) {
            LogUtil.error(TAG, "the otp account is null");
            return;
        }
        // Round is the number of whole periods since the epoch, e.g. 1,000,045,000 ms with period
        // 30 gives 1,000,045 / 30 = 33,334. A period of 0 makes this long division throw
        // ArithmeticException.
        long currentRound = (System.currentTimeMillis() / ONE_SECOND_IN_MILLISECOND) / otpAccount.getPeriod();
        // The code is regenerated only when the round changes, so calling this on every UI tick
        // costs one division until the period rolls over.
        if (otpAccount.getCurrentRound() != currentRound) {
            otpAccount.setCurrentRound(currentRound);
            // getOTPCode computes the code from the account the manager holds for this uuid, using
            // that object's round rather than otpAccount's.
            String otpCode = OTPUtil.getOTPCode(otpAccount.getUuid());
            otpAccount.setOtpCode(otpCode);
        }

    }
    
    /**
     * Returns the seconds left until the current round ends. Example: round 33,334 with period 30
     * ends at 33,335 × 30 = 1,000,050 s, so at 1,000,045 s it returns 5. The result depends on the
     * stored round, not on one recomputed here.
     */
    public static int getCountDown(final OtpAccount otpAccount) {
        if (!StringUtils.isBlank(otpAccount.getOtpCode())) {
            // only when it has a valid otp code, we show the countdown.
            long nextRound = otpAccount.getCurrentRound() + 1;
            return (int) (otpAccount.getPeriod() * (nextRound)
                    - (System.currentTimeMillis() / ONE_SECOND_IN_MILLISECOND));

        } else {
            // Without a code the full period is reported, as if a round had just started.
            return otpAccount.getPeriod();
        }
    }

    public static Signer getSigningOracle(OtpAccount otpAccount) throws
            DecodingException, NoSuchAlgorithmException, InvalidKeyException {
        // Base32String.decode throws DecodingException for a secret that cannot be decoded, before
        // any algorithm lookup happens.
        byte[] key = Base32String.decode(otpAccount.getBase32Secret());
        String alg = convertAlgorithm(otpAccount.getHmacAlgorithm());
        // A null here means convertAlgorithm did not recognise the name, including names
        // parseSecret accepted without checking.
        if (alg == null) {
            throw new NoSuchAlgorithmException("unknown algorithm: " + otpAccount.getHmacAlgorithm());
        }
        final Mac mac = Mac.getInstance(alg);
        mac.init(new SecretKeySpec(key, ""));
        // The returned Signer wraps this single Mac; doFinal resets it after each call, so the
        // same signer can sign repeatedly.
        return new Signer() {
            @Override
            public byte[] sign(byte[] data) {
                return mac.doFinal(data);
            }
        };
    }

    public static OtpAccount parseSecret(Uri otpUri) throws OtpException,
            JSONException {
        String scheme = otpUri.getScheme();
        if (!StringUtils.equalsIgnoreCase(scheme, OTP_SCHEME)) {
            LogUtil.error(TAG,
                    "The uri doesn't follow the otp scheme expected : "
                            + OTP_SCHEME + " but " + scheme);
            throw new OtpException(
                    "The uri doesn't follow the otp scheme expected : "
                            + OTP_SCHEME + " but " + scheme);
        }

        OtpAccount acc = new OtpAccount();

        // The authority carries the OATH type. Only TOTP is accepted; a null or unknown authority
        // falls through to the final branch and throws.
        String type = otpUri.getAuthority();
        if (StringUtils.equalsIgnoreCase("Hotp", type)) {
            LogUtil.error(TAG, "HOTP is not supported");
            throw new OtpException("HOTP is not supported");
        } else if (StringUtils.equalsIgnoreCase("Totp", type)) {
            // do nothing
        } else {
            LogUtil.error(TAG, "unknown oath type: " + type
                    + ", it should be TOTP");
            throw new OtpException("unknown oath type: " + type
                    + ", it should be TOTP");
        }
        // Reached only when type matched "Totp" ignoring case, so this always stores "Totp".
        acc.setOathType(StringUtils.capitalize(type.toLowerCase()));
        LogUtil.info(TAG, "type: " + acc.getOathType());

        String base32Secret = otpUri.getQueryParameter(SECRET_PARAM);
        // A secret shorter than two characters is rejected here, while decoding problems surface
        // only later, in getSigningOracle.
        if (StringUtils.isBlank(base32Secret) || base32Secret.length() < 2) {
            LogUtil.error(TAG, "invalid secret");
            throw new OtpException("invalid secret");
        }
        acc.setBase32Secret(base32Secret);

        String algorithm = otpUri.getQueryParameter(ALGORITHM);
        if (StringUtils.isBlank(algorithm)) {
            acc.setHmacAlgorithm(SHA1);
        } else {
            // Only the case is normalised, e.g. "SHA512" becomes "Sha512"; an unrecognised name is
            // stored unchanged.
            acc.setHmacAlgorithm(StringUtils.capitalize(algorithm.toLowerCase()));
        }
        LogUtil.info(TAG, "Algorithm: " + acc.getHmacAlgorithm());

        String digitsStr = otpUri.getQueryParameter(DIGITS);
        if (StringUtils.isBlank(digitsStr)) {
            acc.setDigits(MIN_DIGITS);
        } else {
            // A non-numeric value makes Integer.valueOf throw NumberFormatException rather than
            // OtpException.
            int digits = Integer.valueOf(digitsStr);
            if (digits < MIN_DIGITS || digits > MAX_DIGITS) {
                LogUtil.error(TAG, "DIGITS : " + digits
                        + " should be in between " + MIN_DIGITS + " And "
                        + MAX_DIGITS);
                throw new OtpException("DIGITS : " + digits
                        + " should be in between " + MIN_DIGITS + " And "
                        + MAX_DIGITS);
            }
            acc.setDigits(digits);
        }
        LogUtil.info(TAG, DIGITS + ": " + acc.getDigits());

        String periodStr = otpUri.getQueryParameter(PERIOD);
        if (StringUtils.isBlank(periodStr)) {
            // A missing period defaults to 30 seconds; an explicit value must be positive, which
            // keeps the division in setOtpCodeAndRound from reaching zero.
            acc.setPeriod(30);
        } else {
            int period = Integer.valueOf(periodStr);
            if (period <= 0) {
                LogUtil.error(TAG, PERIOD + " : " + period + " should be positive");
                throw new OtpException(PERIOD + " : " + period + " should be positive");
            }
            acc.setPeriod(period);

        }
        LogUtil.info(TAG, PERIOD + ": " + acc.getPeriod());

        // The label is the URI path, e.g. "/Example:user"; the leading slash is required and then
        // stripped.
        String label = otpUri.getPath();
        if (label == null || !label.startsWith("/")) {
            LogUtil.error(TAG, "invalid issuer or account name");
            throw new OtpException("invalid issuer or account name");
        }
        label = label.substring(1).trim();
        LogUtil.info(TAG, "label: " + label);

        // The first colon separates an issuer prefix from the account name. An issuer query
        // parameter takes precedence over the prefix, but the prefix is still removed from the
        // account name: "/Example:user" with issuer=Other gives issuer Other and account user.
        int index = label.indexOf(':');

        String otpIssuer = otpUri.getQueryParameter(ISSUER);
        if (StringUtils.isBlank(otpIssuer)) {
            if (index < 0) {
                // With no colon and no issuer parameter, the issuer is empty and the whole label
                // becomes the account name.
                otpIssuer = "";
            } else {
                otpIssuer = label.substring(0, index);
            }
        }
        acc.setIssuer(otpIssuer);
        LogUtil.info(TAG, ISSUER + ": " + acc.getIssuer());

        String accountName = label.substring(index >= 0 ? index + 1 : 0);
        if (StringUtils.isBlank(accountName)) {
            LogUtil.error(TAG, "Cannot find account name");
            throw new OtpException("Cannot find account name");
        }
        acc.setAccountName(accountName);
        LogUtil.info(TAG, "AccountName: " + acc.getAccountName());
        // The endpoint URL is optional and may be stored as null; it decides whether the account
        // belongs to the current user.
        acc.setAuthEndPointUrl(otpUri.getQueryParameter(END_POINT_URL));
        if(OTPUtil.isCurrentUserOtp(acc)){
            acc.setOtpAccountCma(1);
        }
        return acc;
    }

    /**
     * @return true if the account's endpoint belongs to the signed-in user on the current pod
     */
    public static boolean isCurrentUserOtp(@NonNull OtpAccount otpAccount){
        // True only when the endpoint host matches the pod host, ignoring case, and the endpoint's
        // userUuid query parameter matches the stored LI_USERID, ignoring case. A blank endpoint
        // or a missing preference gives false.
        boolean isCurrentUser = false;
        String endPointUrl = otpAccount.getAuthEndPointUrl();
        if(!StringUtils.isBlank(endPointUrl)){
            // The pod URL comes from POD_URL, falling back to LOGINURL; getCurrentEndPointUrl uses
            // the same lookup.
            String podUrl = TelravioPreferenceUtils.getString(
                    "POD_URL", null);
            if(StringUtils.isBlank(podUrl)){
                podUrl = TelravioPreferenceUtils.getString(
                        "LOGINURL", null);
            }
            String userUuid = TelravioPreferenceUtils.getString(
                    "LI_USERID", null);
            if(StringUtils.isNoneBlank(podUrl) && StringUtils.isNoneBlank(userUuid)){
                Uri podUri = Uri.parse(podUrl);
                Uri uri = Uri.parse(endPointUrl);
                String otpUserUuid = uri.getQueryParameter("userUuid");
                isCurrentUser = StringUtils.equalsIgnoreCase(podUri.getHost(),uri.getHost())
                        && StringUtils.equalsIgnoreCase(userUuid,otpUserUuid);
            }
        }
        return isCurrentUser;
    }

    /**
     * Builds the pod URL with the path segments security/SubmitOathOtpCode and a userUuid query
     * parameter taken from LI_USERID. It returns null, and logs the values, when either preference
     * is blank.
     */
    public static String getCurrentEndPointUrl(){
        String podUrl = TelravioPreferenceUtils.getString(
                "POD_URL", null);
        if(StringUtils.isBlank(podUrl)){
            podUrl = TelravioPreferenceUtils.getString(
                    "LOGINURL", null);
        }
        String userUuid = TelravioPreferenceUtils.getString(
                "LI_USERID", null);
        String submitOtpUrl = null;
        if(StringUtils.isNoneBlank(podUrl) && StringUtils.isNoneBlank(userUuid)){
            Uri uri = Uri.parse(podUrl);
            Uri newUri = uri.buildUpon()
                    .appendPath("security")
                    .appendPath("SubmitOathOtpCode")
                    .appendQueryParameter("userUuid",userUuid).build();
            submitOtpUrl = newUri.toString();
        } else {
            LogUtil.error(TAG, "url: " + podUrl + " userID " + userUuid + " is Null");
        }
        return submitOtpUrl;
    }
    
    /**
     * Appends "&otpCode=" and the code to the stored endpoint, so the endpoint must already carry
     * a query string, as the URL from getCurrentEndPointUrl does. It returns null when the
     * endpoint or the code is blank.
     */
    public static String getSubmitOtpUrl(@NonNull OtpAccount otpAccount) {
        String submitOtpUrl = null;
        if(StringUtils.isNoneBlank(otpAccount.getAuthEndPointUrl()) && StringUtils.isNoneBlank(otpAccount.getOtpCode())){
           
            submitOtpUrl = otpAccount.getAuthEndPointUrl() + "&" + OTP_CODE + "=" + otpAccount.getOtpCode();
        } else {
            LogUtil.info(TAG, "getSubmitOtpUrl is null");
        }
        return submitOtpUrl;
    }

    
    /**
     * Maps the normalised names case-insensitively to Mac algorithm names. Any other value,
     * including null, is logged and returns null.
     */
    private static String convertAlgorithm(String alg) {
        String retVal = null;
        if (StringUtils.equalsIgnoreCase(SHA1, alg)) {
            retVal = HMACSHA1;
        } else if (StringUtils.equalsIgnoreCase(SHA256, alg)) {
            retVal = HMACSHA256;
        } else if (StringUtils.equalsIgnoreCase(SHA512, alg)) {
            retVal = HMACSHA512;
        } else if (StringUtils.equalsIgnoreCase(MD5, alg)) {
            retVal = HMACMD5;
        } else {
            LogUtil.error(TAG, "unknown algorithm: " + alg);

        }
        return retVal;
    }

    /**
     * Builds a signer and a PasscodeGenerator sized to the account's digits, then derives the code
     * for the given moving factor. Every crypto failure, and IllegalStateException, is logged and
     * yields null instead of propagating.
     */
    private static String makePCode(OtpAccount entry, long otp_state) {
        String code = null;
        try {
            final Signer signer = getSigningOracle(entry);
            PasscodeGenerator pcg = new PasscodeGenerator(signer,
                    entry.getDigits());
            code = pcg.generateResponseCode(otp_state);
        } catch (DecodingException e) {
            LogUtil.error(TAG, e);
        } catch (NoSuchAlgorithmException e) {
            LogUtil.error(TAG, e);
        } catch (InvalidKeyException e) {
            LogUtil.error(TAG, e);
        } catch (GeneralSecurityException e) {
            LogUtil.error(TAG, e);
        } catch (IllegalStateException e) {
            LogUtil.error(TAG, e);
        }
        return code;

    }


    /**
     * Looks the account up by uuid and returns null when it is absent. For Totp the moving factor
     * is the stored round; for any other type it stays 0 and a code is still generated from that
     * value.
     */
    private static String getOTPCode(String uuid) {
        OtpAccountManager accountManager = TelravioApplication.getAppInstance().getOtpAccountManager();
        String code = null;
        OtpAccount entry = accountManager.getAccount(uuid);
        if (entry != null) {
            long otp_state = 0;
            if (StringUtils.equalsIgnoreCase(entry.getOathType(), "Totp")) {
                otp_state = entry.getCurrentRound();

            } else if (StringUtils.equals(entry.getOathType(), "Hotp")) {
                LogUtil.error(TAG, "we don't support the HOTP");
            }
            code = makePCode(entry, otp_state);
        }
        return code;

    }

    public static boolean isSubmitCodeSupported(@NonNull OtpAccount otpAccount) {
        // Requires all three: AppUtils.isCloud177Above, a non-blank endpoint URL, and usage other
        // than OfflineOtp.
        return AppUtils.isCloud177Above() && StringUtils.isNotBlank(otpAccount.getAuthEndPointUrl()) &&
        		otpAccount.getUsage() != OtpAccount.Usage.OfflineOtp;
    }
}
