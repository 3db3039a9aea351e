/*
 * Holds one OTP account's settings, secrets and last generated code, and converts it between three
 * forms: an Android Parcel, a JSON object, and a database ContentValues row. The JSON constructor
 * accepts only the "Totp" type, turns the optional IsCma flag into one of three origin constants,
 * and can decrypt the two secrets. convertToString goes the other way and encrypts the secrets;
 * toContentValues stores that JSON next to the uuid and QR code. The DTO constructor sends a
 * stored row back through the JSON path with decryption on. The parcel constructor and
 * writeToParcel must handle the fields in the same order.
 */
package com.telravio.directcontrol.otp;

import android.content.ContentValues;
import android.os.Parcel;
import android.os.Parcelable;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.cipher.CipherController;

import org.apache.commons.lang3.EnumUtils;
import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This class is the basic data structure for OTP account which is shared between OTP related classes
 */
@SuppressWarnings("WeakerAccess")
public class OtpAccount implements Parcelable {
    /**
     * Tag passed to LogUtil for this class's log lines.
     */
    private final String TAG = "OtpAccount";
    private String mUuid;
    private String mIssuer;
    private String mAccountName;
    private String mOathType;
    private String mLabel;
    private String mUriQrCode;
    // stored encrypted when the account is saved
    private String mBase32Secret;
    /**
     * Optional in JSON, so optString gives an empty string rather than null when the key is
     * absent.
     */
    private String mBase64Secret;
    private String mHmacAlgorithm;
    /**
     * Digits and period stay at -1 only for accounts built without JSON or a parcel, because the
     * JSON constructor requires both keys.
     */
    private int mDigits = UNKNOWN_DIGITS;
    private int mPeriod = UNKNOWN_PERIOD;
    /**
     * Read with optInt, so it is 0 when "Version" is missing.
     */
    private int mOtpSecretVersion;
    private Usage mUsage;
    /**
     * Set together with mMilliSecond by setOtpCode; the timestamp is not parcelled or stored, so
     * it is 0 after unparcelling or loading.
     */
    private String mOtpCode;
    private long mMilliSecond;
    /**
     * Origin of the account. It is one of the three constants below and defaults to CUSTOMERIZED
     * until an IsCma flag is read.
     */
    private int mOtpAccountCma = CUSTOMERIZED;
    private String mAuthEndPointUrl;
    /**
     * Compared case-sensitively by the JSON constructor, so only the exact spelling "Totp" is
     * accepted.
     */
    public static final String HOTP = "Hotp";
    public static final String TOTP = "Totp";
    public static final String DEFAULT_ALGORITHM = "Sha1";
    public static final int DEFAULT_DIGITS = 6;
    public static final int DEFAULT_PERIOD = 30;
    public static final int SECRET_MIN_LENGTH = 2;
    public static final int UNKNOWN_DIGITS = -1;
    public static final int UNKNOWN_PERIOD = -1;
    /**
     * IsCma true maps to 0, false maps to 1, and an absent flag keeps 2.
     */
    public static final int MOBILE_AUTHENTICATOR = 0;
    public static final int NEW_OATH_OTP_CLIENT = 1;
    public static final int CUSTOMERIZED = 2;
    public static final Creator<OtpAccount> CREATOR = new Creator<OtpAccount>() {
        @Override
        public OtpAccount createFromParcel(Parcel in) {
            return new OtpAccount(in);
        }

        @Override
        public OtpAccount[] newArray(int size) {
            return new OtpAccount[size];
        }
    };
    /**
     * Long.MIN_VALUE means no round has been set yet; the value is carried through the parcel
     * unchanged.
     */
    private long mCurrentRound = Long.MIN_VALUE;

    /**
     * tells how this OTP account is used
     */
    public enum Usage {
        OfflineOtp // This account(Key) is used for offline OTP.
    }

    /**
     * Reads fields in exactly the order writeToParcel writes them; any reordering on one side
     * shifts every later value. Usage is read by name, and EnumUtils.getEnum yields null for a
     * null or unknown name.
     */
    protected OtpAccount(Parcel in) {
        mBase32Secret = in.readString();
        mBase64Secret = in.readString();
        mHmacAlgorithm = in.readString();
        mOathType = in.readString();
        mDigits = in.readInt();
        mPeriod = in.readInt();
        mUuid = in.readString();
        mIssuer = in.readString();
        mAccountName = in.readString();
        mLabel = in.readString();
        mUriQrCode = in.readString();
        mOtpSecretVersion = in.readInt();
        mOtpCode = in.readString();
        mCurrentRound = in.readLong();
        mOtpAccountCma = in.readInt();
        mAuthEndPointUrl = in.readString();
        mUsage = EnumUtils.getEnum(Usage.class, in.readString());
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mBase32Secret);
        dest.writeString(mBase64Secret);
        dest.writeString(mHmacAlgorithm);
        dest.writeString(mOathType);
        dest.writeInt(mDigits);
        dest.writeInt(mPeriod);
        dest.writeString(mUuid);
        dest.writeString(mIssuer);
        dest.writeString(mAccountName);
        dest.writeString(mLabel);
        dest.writeString(mUriQrCode);
        dest.writeInt(mOtpSecretVersion);
        dest.writeString(mOtpCode);
        dest.writeLong(mCurrentRound);
        dest.writeInt(mOtpAccountCma);
        dest.writeString(mAuthEndPointUrl);
        // A missing usage is written as null, which the reading constructor turns back into a null
        // Usage.
        dest.writeString(mUsage != null ? mUsage.name() : null);
    }

    /**
     * to initialize an account from the json string of cloud or cms
     * @param accountInJsonObject the json string of the account
     * @throws JSONException  if we cannot initialize the account from json string, we will throw an exeception
     */
    public OtpAccount(JSONObject accountInJsonObject) throws JSONException {
        this(accountInJsonObject, false);
    }

    /**
     * to initialize an account from the json string of cloud or cms
     * @param accountInJsonObject the json string of the account
     * @param encrypted the secrets in the json are encrypted and will be decrypted if it is true
     * @throws JSONException  if we cannot initialize the account from json string, we will throw an exeception
     */
    public OtpAccount(JSONObject accountInJsonObject, boolean encrypted) throws JSONException {
        // A null argument is reported as JSONException, so callers handle one exception type for
        // all bad input.
        if (accountInJsonObject == null) {
            throw new JSONException("the otp account in jsonobject can't be null");
        }

        mOathType = accountInJsonObject.getString("Type");
        mOathType = accountInJsonObject.getString("Type");
        // StringUtils.equals is case-sensitive, so "totp" or "Hotp" is rejected here before any
        // other field is read.
        if (!StringUtils.equals(mOathType, TOTP)) {
            // we only support totp
            throw new JSONException("we only support Totp." + " Thus " + mOathType + " is not supported");
        }

        mUuid = accountInJsonObject.getString("Uuid");
        mOathType = accountInJsonObject.getString("Type");
        mDigits = accountInJsonObject.getInt("Digits");
        mPeriod = accountInJsonObject.getInt("Period");
        mHmacAlgorithm = accountInJsonObject.getString("Algorithm");
        mIssuer = accountInJsonObject.getString("Issuer");
        mAccountName =  accountInJsonObject.getString("AccountName");
        // Missing "IsCma" leaves mOtpAccountCma at CUSTOMERIZED; getBoolean throws if the value is
        // not a boolean or a "true"/"false" string.
        mOtpSecretVersion = accountInJsonObject.optInt("Version");
        if (accountInJsonObject.has("IsCma")) {
            boolean isCma = accountInJsonObject.getBoolean("IsCma");
            mOtpAccountCma = isCma ? MOBILE_AUTHENTICATOR : NEW_OATH_OTP_CLIENT;
        }

        // For NEW_OATH_OTP_CLIENT the endpoint comes from OTPUtil and any URL in the JSON is
        // ignored; other origins take it from the JSON, or an empty string if it is absent.
        if (mOtpAccountCma == NEW_OATH_OTP_CLIENT) {
            mAuthEndPointUrl = OTPUtil.getCurrentEndPointUrl();
        } else {
            mAuthEndPointUrl = accountInJsonObject.optString("AuthEndPointUrl");
        }

        // The database path passes true because convertToString stored the secrets encrypted.
        // Base32Secret is required, while Base64Secret is optional and may be passed to decrypt as
        // an empty string.
        if (encrypted) {
            mBase32Secret = CipherController.getInstance().decrypt(accountInJsonObject.getString("Base32Secret"));
            mBase64Secret = CipherController.getInstance().decrypt(accountInJsonObject.optString("Base64Secret"));
        } else {
            mBase32Secret = accountInJsonObject.getString("Base32Secret");
            mBase64Secret = accountInJsonObject.optString("Base64Secret");
        }

        // An absent "Usage" gives an empty string, which getEnum maps to null.
        mUsage = EnumUtils.getEnum(Usage.class, accountInJsonObject.optString("Usage"));
    }
    /**
     * Leaves every field at its default: digits and period -1, origin CUSTOMERIZED, current round
     * Long.MIN_VALUE.
     */
    public OtpAccount() {

    }

    /**
     * The row's JSON comes from convertToString with encrypted secrets, so it is parsed with
     * decryption on. The QR code lives in its own column, not in the JSON, so it is restored
     * separately.
     */
    public OtpAccount(OtpAccountManager.OtpAccountDto otpAccountDto) throws JSONException {
        this(new JSONObject(otpAccountDto.accountJsonStr), true);
        setUriQrCode(otpAccountDto.qrCode);
    }

    public void setUuid(String uuid) {
        this.mUuid = uuid;
    }

    public String getUuid() {
        return mUuid;
    }

    public void setIssuer(String issuer) {
        this.mIssuer = issuer;
    }

    public String getIssuer() {
        return mIssuer;
    }

    public String getAccountName() {
        return mAccountName;
    }

    public void setAccountName(String accountName) {
        this.mAccountName = accountName;
    }

    public void setOathType(String oathType) {
        this.mOathType = oathType;
    }

    public String getOathType() {
        return mOathType;
    }

    public void setLabel(String label) {
        this.mLabel = label;
    }

    public String getLabel() {
        return mLabel;
    }

    public void setBase32Secret(String base32Secret) {
        this.mBase32Secret = base32Secret;
    }

    public String getBase32Secret() {
        return mBase32Secret;
    }

    public void setBase64Secret(String base64Secret) {
        this.mBase64Secret = base64Secret;
    }

    public String getBase64Secret() {
        return mBase64Secret;
    }

    public void setPeriod(int period) {
        this.mPeriod = period;
    }

    public int getPeriod() {
        return mPeriod;
    }

    public void setDigits(int digits) {
        this.mDigits = digits;
    }

    public int getDigits() {
        return mDigits;
    }

    public void setUriQrCode(String uriQrCode) {
        this.mUriQrCode = uriQrCode;
    }

    public String getUriQrCode() {
        return mUriQrCode;
    }

    public void setHmacAlgorithm(String hmacAlgorithm) {
        this.mHmacAlgorithm = hmacAlgorithm;
    }

    public String getHmacAlgorithm() {
        return mHmacAlgorithm;
    }

    public int getOtpSecretVersion() {
        return mOtpSecretVersion;
    }

    /**
     * Blank codes are ignored, so the previous code and its System.currentTimeMillis timestamp
     * stay in place.
     */
    public void setOtpCode(String otpCodeUse) {
        if (StringUtils.isNotBlank(otpCodeUse)) {
            this.mOtpCode = otpCodeUse;
            this.mMilliSecond = System.currentTimeMillis();
        } else {
            LogUtil.info(TAG, "failed to get the otp code, will fallback to the previous code");
        }
    }

    public String getOtpCode() {
        return mOtpCode;
    }

    /**
     * Returns 0 until a non-blank code has been accepted.
     */
    public long getCodeGeneratedTimeInMilliSecond() {
        return mMilliSecond;
    }

    public void setOtpAccountCma(int mOtpAccountCma) {
        this.mOtpAccountCma = mOtpAccountCma;
    }

    public int getOtpAccountCma() {
        return mOtpAccountCma;
    }

    public long getCurrentRound() {
        return mCurrentRound;
    }

    public void setCurrentRound(long mCurrentRound) {
        this.mCurrentRound = mCurrentRound;
    }

    public String getAuthEndPointUrl() {
        return mAuthEndPointUrl;
    }

    public void setAuthEndPointUrl(String mEndPointUrl) {
        this.mAuthEndPointUrl = mEndPointUrl;
    }

    public void setUsage(Usage mUsage) {
        this.mUsage = mUsage;
    }

    public Usage getUsage() {
        return mUsage;
    }

    /**
     * convert the otp account information to string, include the encrypted secrets
     * @return a string format of OtpAccount
     */
    private String convertToString() {
        // On JSONException the error is logged and the partly filled object is still returned. The
        // label is not part of this JSON, so it does not survive a database round trip.
        JSONObject object = new JSONObject();
        try {
            object.put("Uuid", mUuid);
            object.put("Type", mOathType);
            object.put("Issuer", mIssuer);
            object.put("Algorithm", mHmacAlgorithm);
            object.put("Base32Secret", CipherController.getInstance().encrypt(mBase32Secret));
            object.put("Base64Secret", CipherController.getInstance().encrypt(mBase64Secret));
            object.put("Digits", mDigits);
            object.put("Period", mPeriod);
            object.put("Version", mOtpSecretVersion);
            object.put("AuthEndPointUrl", mAuthEndPointUrl);
            // Example: MOBILE_AUTHENTICATOR writes IsCma true, NEW_OATH_OTP_CLIENT writes false,
            // and CUSTOMERIZED writes no key, so the constructor restores all three values.
            if (mOtpAccountCma != CUSTOMERIZED) {
                object.put("IsCma", mOtpAccountCma == MOBILE_AUTHENTICATOR);
            }
            object.put("AccountName", mAccountName);
            // JSONObject.put with a null value removes the key, so a null usage leaves "Usage"
            // absent, which the constructor reads back as null.
            object.put("Usage", mUsage != null ? mUsage.name() : null);
        } catch (JSONException e) {
            LogUtil.error(TAG, "failed to put account in the json string: " + mIssuer);
        }
        return object.toString();
    }

    /**
     * @return the content values of current otp account which will be saved to database
     */
    public ContentValues toContentValues() {
        // The uuid is stored in its own column beside the full JSON so rows can be matched by
        // "otp_uuid".
        ContentValues contentValues = new ContentValues();
        contentValues.put("otp_uuid", mUuid);
        contentValues.put("otp_account", convertToString());
        contentValues.put("otp_url_qr_code", mUriQrCode);
        return contentValues;
    }

    /**
     * check whether the two account are same.
     * will check the period, digits, hmacAlgorithm, and base64secret, base32Secret, uuid.
     * @param account the account needs to be compared
     * @return true if they are same, otherwise false
     */
    public boolean isSame(OtpAccount account) {
        // Returns false for null. The algorithm is compared ignoring case; secrets and uuid must
        // match exactly. Type, issuer, account name, label and usage are not compared.
        return account != null && account instanceof OtpAccount && this.mDigits == account.getDigits()
                && this.mPeriod == account.getPeriod() && StringUtils.equalsIgnoreCase(this.mHmacAlgorithm, account.getHmacAlgorithm())
                && StringUtils.equals(this.mBase32Secret, account.getBase32Secret()) && StringUtils.equals(this.mBase64Secret, account.getBase64Secret())
                && StringUtils.equals(this.mUuid, account.getUuid());
    }

    /**
     * check whether the two account are updated.
     * @param newAccount the new account added by the user
     * @return true if the new account is different from current the account
     */
    public boolean isUpdated(OtpAccount newAccount) {
       // Returns true only when isSame(newAccount) holds and some listed field differs. A null
       // argument gives false before any getter is called. Because isSame already requires equal
       // digits, period and secrets, the difference must come from type, issuer, account name,
       // label, usage or the algorithm's letter case.
       return  this.isSame(newAccount) && (this.mDigits != newAccount.getDigits()
                || this.mPeriod != newAccount.getPeriod() || !StringUtils.equalsIgnoreCase(this.mOathType, newAccount.getOathType())
                || !StringUtils.equals(this.mHmacAlgorithm, newAccount.getHmacAlgorithm()) || !StringUtils.equals(this.mIssuer, newAccount.getIssuer())
                || !StringUtils.equals(this.mAccountName, newAccount.getAccountName())
                || !StringUtils.equals(this.mLabel, newAccount.getLabel()) || !StringUtils.equals(this.mBase32Secret, newAccount.getBase32Secret())
                || !StringUtils.equals(this.mBase64Secret, newAccount.getBase64Secret()) || mUsage != newAccount.getUsage());
    }
}
