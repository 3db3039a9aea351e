/*
 * Carries an authentication result across a Parcel: the base response code and message, then a
 * user name and a last-auth time held as a long in milliseconds. Reading and writing follow the
 * same field order, with the base fields first.
 */
package com.telravio.android.sso.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class AuthUserInformation extends ServiceResponseBase implements Parcelable {
    private String userName;
    private long lastAuthMillis;

    public AuthUserInformation() {

    }

    /**
     * The base no-arg constructor runs first, then this overridden readFromParcel fills both the
     * base fields and this class's fields from the Parcel.
     */
    public AuthUserInformation(Parcel in) {
        readFromParcel(in);
    }

    @Override
    protected void readFromParcel(Parcel in) {
        super.readFromParcel(in);
        this.userName = in.readString();
        this.lastAuthMillis = in.readLong();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel dest, int flags) {
        super.writeToParcel(dest, flags);
        dest.writeString(userName);
        dest.writeLong(lastAuthMillis);
    }

    public static final Parcelable.Creator<AuthUserInformation> CREATOR = new Creator<AuthUserInformation>() {
        public AuthUserInformation createFromParcel(Parcel in) {
            return new AuthUserInformation(in);
        }

        public AuthUserInformation[] newArray(int size) {
            return new AuthUserInformation[size];
        }
    };

    public String getUserName() {
        return userName;
    }

    public long getLastAuthMillis() {
        return lastAuthMillis;
    }

    /**
     * Only the response code is checked. An unset int code is 0, which is SUCCESS, so a freshly
     * built object reports true until a failure code is set.
     */
    public boolean isAuthenticated() {
        return this.responseCode == SUCCESS;
    }

    public void setUserName(String userName) {
        this.userName = userName;
    }

    public void setLastAuthMillis(long lastAuthMillis) {
        this.lastAuthMillis = lastAuthMillis;
    }
}
