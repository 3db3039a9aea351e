/*
 * Notification item for a multi-factor authentication request, holding twelve string fields plus
 * the inherited message, read from and written to a JSON content object. parseContent and
 * getContent use the same keys, and writeToParcel and the Parcel constructor move the twelve
 * fields in one shared order after the superclass's own data. The expiry string is converted to
 * milliseconds to decide whether the request has expired. The login type is matched against four
 * fixed values to tell which kind of login raised the request.
 */
package com.telravio.directcontrol.notification;

import android.database.Cursor;
import android.os.Parcel;
import android.os.Parcelable;
import android.support.annotation.NonNull;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.command.payload.BaseOperation;

import java.text.ParseException;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class MfaNotification extends NotificationItem {
    private static final String TAG = "MfaNotification";

    private static final String TAG_COUNTRY_CODE = "CountryCode";
    private static final String TAG_APP_NAME = "AppName";
    private static final String TAG_TITLE = "Title";
    private static final String TAG_CHALLENGE_ANSWER = "ChallengeAnswer";
    private static final String TAG_AUTH_REQUEST_DATE = "AuthRequestDate";
    private static final String TAG_COUNTRY_NAME = "CountryName";
    private static final String TAG_APP_ICON_URL = "AppIconUrl";
    private static final String TAG_IP_ADDRESS = "IpAddress";
    private static final String TAG_LOCATION = "Location";
    private static final String TAG_EXPIRY_DATE = "ExpiryDate";
    private static final String TAG_LOGIN_TYPE = "LoginType";
    private static final String TAG_TARGET_AUTH_USER = "TargetAuthUser";

    /**
     * Exact, case-sensitive values of the LoginType field, compared by the login-type checks
     * below.
     */
    private static final String APP_LOGIN = "AppLogin";
    private static final String USER_PORTAL = "UserPortal";
    private static final String ADMIN_PORTAL = "AdminPortal";
    private static final String MOBILE_ENROLLMENT = "Enrollment";

    private String countryCode;
    private String appName;
    private String title;
    private String challengeAnswer;
    private String authRequestDate;
    private String countryName;
    private String appIconUrl;
    private String ipAddress;
    private String location;
    private String expiryDate;
    private String loginType;
    private String targetAuthUser;


    public MfaNotification(String notiType, String notiStr, String notifyTime)
            throws JSONException, ParseException {
        super(notiType, notiStr, notifyTime);
    }

    public MfaNotification(BaseOperation operation) throws JSONException, ParseException {
        super(operation);
    }

    public MfaNotification(Cursor cursor) throws JSONException, ParseException {
        super(cursor);
    }

    @Override
    protected void parseContent(@NonNull JSONObject content) throws JSONException {
        countryCode = content.optString(TAG_COUNTRY_CODE);
        appName = content.optString(TAG_APP_NAME);
        title = content.optString(TAG_TITLE);
        challengeAnswer = content.optString(TAG_CHALLENGE_ANSWER);
        authRequestDate = content.optString(TAG_AUTH_REQUEST_DATE);
        countryName = content.optString(TAG_COUNTRY_NAME);
        appIconUrl = content.optString(TAG_APP_ICON_URL);
        ipAddress = content.optString(TAG_IP_ADDRESS);
        location = content.optString(TAG_LOCATION);
        expiryDate = content.optString(TAG_EXPIRY_DATE);
        message = content.optString("Message");
        loginType = content.optString(TAG_LOGIN_TYPE);
        targetAuthUser = content.optString(TAG_TARGET_AUTH_USER);
    }

    @NonNull
    @Override
    protected JSONObject getContent() throws JSONException {
        // Mirrors parseContent key for key. A null field drops its key, because put with null
        // removes the mapping.
        JSONObject content = new JSONObject();
        content.put(TAG_COUNTRY_CODE, countryCode);
        content.put(TAG_APP_NAME, appName);
        content.put(TAG_TITLE, title);
        content.put(TAG_CHALLENGE_ANSWER, challengeAnswer);
        content.put(TAG_AUTH_REQUEST_DATE, authRequestDate);
        content.put(TAG_COUNTRY_NAME, countryName);
        content.put(TAG_APP_ICON_URL, appIconUrl);
        content.put(TAG_IP_ADDRESS, ipAddress);
        content.put(TAG_LOCATION, location);
        content.put(TAG_EXPIRY_DATE, expiryDate);
        content.put("Message", message);
        content.put(TAG_LOGIN_TYPE, loginType);
        content.put(TAG_TARGET_AUTH_USER, targetAuthUser);
        return content;
    }


    /**
     * Returns 0 when the expiry string is null, empty or whitespace, or when getMillisecondFrom
     * cannot parse it. A parse failure is logged, not thrown.
     */
    public long getExpiredDateInMills() {
        long expiryDateInMills = 0;
        if ( StringUtils.isNoneBlank(expiryDate) ) {
            try {
                expiryDateInMills = getMillisecondFrom(expiryDate);
            } catch (ParseException e) {
                LogUtil.error(TAG, "getExpiredDateInMills", e);
            }
        }
        return expiryDateInMills;
    }

    /**
     * A result of 0 or less means there is no usable expiry, which is treated as not expired.
     * Otherwise the request is expired once the expiry time is at or before now. For example, an
     * expiry 5000 ms ahead leaves a positive gap of 5000 and returns false.
     */
    public boolean isExpired() {
        long expiredGap = getExpiredDateInMills();
        if ( expiredGap <= 0 ) {
            return false;
        } else {
            return (expiredGap - System.currentTimeMillis() <= 0);
        }
    }

    public String getCountryCode() {
        return countryCode;
    }

    public String getAppName() {
        return appName;
    }

    public String getTitle() {
        return title;
    }

    public String getChallengeAnswer() {
        return challengeAnswer;
    }

    public String getAuthRequestDate() {
        return authRequestDate;
    }

    public String getCountryName() {
        return countryName;
    }

    public String getAppIconUrl() {
        return appIconUrl;
    }

    public String getIpAddress() {
        return ipAddress;
    }

    public String getLocation() {
        return location;
    }

    public String getExpiryDate() {
        return expiryDate;
    }

    public String getLoginType() {
        return loginType;
    }

    public String getTargetAuthUser() { return targetAuthUser; }

    /**
     * Each of these four checks is true only for an exact match, so a null or empty login type
     * makes all of them false.
     */
    public boolean isWebAppMfa() {
        return StringUtils.equals(loginType, APP_LOGIN);
    }

    public boolean isUserPortalMfa() {
        return StringUtils.equals(loginType, USER_PORTAL);
    }

    public boolean isAdminPortalMfa() {
        return StringUtils.equals(loginType, ADMIN_PORTAL);

    }

    public boolean isMobileEnrollmentMfa() {
        return StringUtils.equals(loginType, MOBILE_ENROLLMENT);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The superclass writes first, and the twelve strings follow in the order the Parcel
        // constructor reads them. A new field must be added at the same place in both methods.
        super.writeToParcel(dest, flags);
        dest.writeString(this.countryCode);
        dest.writeString(this.appName);
        dest.writeString(this.title);
        dest.writeString(this.challengeAnswer);
        dest.writeString(this.authRequestDate);
        dest.writeString(this.countryName);
        dest.writeString(this.appIconUrl);
        dest.writeString(this.ipAddress);
        dest.writeString(this.location);
        dest.writeString(this.expiryDate);
        dest.writeString(this.loginType);
        dest.writeString(this.targetAuthUser);
    }

    /**
     * Reads the superclass data first, then the twelve strings in write order. A mismatch would
     * shift every later value into the wrong field.
     */
    protected MfaNotification(Parcel in) {
        super(in);
        this.countryCode = in.readString();
        this.appName = in.readString();
        this.title = in.readString();
        this.challengeAnswer = in.readString();
        this.authRequestDate = in.readString();
        this.countryName = in.readString();
        this.appIconUrl = in.readString();
        this.ipAddress = in.readString();
        this.location = in.readString();
        this.expiryDate = in.readString();
        this.loginType = in.readString();
        this.targetAuthUser = in.readString();
    }

    /**
     * Lets Parcel readers rebuild an MfaNotification through the protected Parcel constructor.
     */
    public static final Creator<MfaNotification> CREATOR = new Creator<MfaNotification>() {
        @Override
        public MfaNotification createFromParcel(Parcel source) {
            return new MfaNotification(source);
        }

        @Override
        public MfaNotification[] newArray(int size) {
            return new MfaNotification[size];
        }
    };
}
