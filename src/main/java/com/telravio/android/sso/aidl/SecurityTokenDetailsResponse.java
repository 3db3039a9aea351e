/*
 * Parcelable summary of a security token's details: version, issuer, signature type, subject data,
 * recipient, confirmation method, expiry, audience, authentication method and a string-to-string
 * attribute map. Writing emits the base code and message, then each field in a fixed order, with
 * the expiry as a long and the attributes packed into a Bundle. The Parcel constructor reads them
 * back in exactly that order. The attribute map starts empty, is rebuilt on read, and is returned
 * and replaced by reference through its accessors.
 */
package com.telravio.android.sso.aidl;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class SecurityTokenDetailsResponse extends ServiceResponseBase implements Parcelable {
    private int version;
    private String issuer;
    private String signatureType;
    private String subjectName;
    private String nameFormat;
    private String recipient;
    private String subjectConfirmationMethod;
    private Date expiredTime;
    private String audience;
    private String authenticationMethod;
    /**
     * Starts empty so a default-constructed object can be written without a null map.
     * setAttributes may still replace it with null, and writeToParcel handles that by writing an
     * empty Bundle.
     */
    private Map<String, String> attributes = new HashMap<String, String>();

    /**
     * Reads only the base code and message. Unlike in the sibling responses, this class's own
     * fields are read in the Parcel constructor after this call.
     */
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
    }

    public SecurityTokenDetailsResponse() {

    }

    public SecurityTokenDetailsResponse(Parcel in) {
        // Must run first because writeToParcel writes the base fields before the version. Every
        // read that follows has to keep the write order, or values land in the wrong fields.
        readFromParcel(in);
        this.version = in.readInt();
        this.issuer = in.readString();
        this.signatureType = in.readString();
        this.subjectName = in.readString();
        this.nameFormat = in.readString();
        this.recipient = in.readString();
        this.subjectConfirmationMethod = in.readString();
        // A null expiry is written as 0, so it comes back as new Date(0), the epoch, rather than
        // as null.
        this.expiredTime = new Date(in.readLong());
        this.audience = in.readString();
        this.authenticationMethod = in.readString();
        this.attributes = new HashMap<String, String>();
        // writeToParcel always writes a Bundle, even for a null map, so the reader gets one here.
        // A null or empty map therefore comes back as an empty map.
        Bundle bundle = in.readBundle();
        Set<String> keySet = bundle.keySet();
        for (String key : keySet) {
            this.attributes.put(key, bundle.getString(key));
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeInt(this.version);
        dest.writeString(this.issuer);
        dest.writeString(this.signatureType);
        dest.writeString(this.subjectName);
        dest.writeString(this.nameFormat);
        dest.writeString(this.recipient);
        dest.writeString(this.subjectConfirmationMethod);
        dest.writeLong(this.expiredTime == null ? 0 : this.expiredTime.getTime());
        dest.writeString(this.audience);
        dest.writeString(this.authenticationMethod);
        // Each map entry becomes a string entry in this Bundle. With a null map the loop is
        // skipped and an empty Bundle is still written.
        Bundle bundle = new Bundle();
        if (null != this.attributes) {
            Set<String> keySet = this.attributes.keySet();
            for (String key : keySet) {
                bundle.putString(key, attributes.get(key));
            }
        }
        dest.writeBundle(bundle);
    }

    public static final Parcelable.Creator<SecurityTokenDetailsResponse> CREATOR = new Creator<SecurityTokenDetailsResponse>() {
        public SecurityTokenDetailsResponse createFromParcel(Parcel in) {
            return new SecurityTokenDetailsResponse(in);
        }

        public SecurityTokenDetailsResponse[] newArray(int size) {
            return new SecurityTokenDetailsResponse[size];
        }
    };

    public int getVersion() {
        return version;
    }

    public void setVersion(int version) {
        this.version = version;
    }

    public String getIssuer() {
        return issuer;
    }

    public void setIssuer(String issuer) {
        this.issuer = issuer;
    }

    public String getSignatureType() {
        return signatureType;
    }

    public void setSignatureType(String signatureType) {
        this.signatureType = signatureType;
    }

    public String getSubjectName() {
        return subjectName;
    }

    public void setSubjectName(String subjectName) {
        this.subjectName = subjectName;
    }

    public String getNameFormat() {
        return nameFormat;
    }

    public void setNameFormat(String nameFormat) {
        this.nameFormat = nameFormat;
    }

    public String getRecipient() {
        return recipient;
    }

    public void setRecipient(String recipient) {
        this.recipient = recipient;
    }

    public String getSubjectConfirmationMethod() {
        return subjectConfirmationMethod;
    }

    public void setSubjectConfirmationMethod(String subjectConfirmationMethod) {
        this.subjectConfirmationMethod = subjectConfirmationMethod;
    }

    public Date getExpiredTime() {
        return expiredTime;
    }

    public void setExpiredTime(Date expiredTime) {
        this.expiredTime = expiredTime;
    }

    public String getAudience() {
        return audience;
    }

    public void setAudience(String audience) {
        this.audience = audience;
    }

    public String getAuthenticationMethod() {
        return authenticationMethod;
    }

    public void setAuthenticationMethod(String authenticationMethod) {
        this.authenticationMethod = authenticationMethod;
    }

    /**
     * Returns the live map, so the caller's edits change what is written later.
     */
    public Map<String, String> getAttributes() {
        return attributes;
    }

    public void setAttributes(Map<String, String> attributes) {
        this.attributes = attributes;
    }
}
