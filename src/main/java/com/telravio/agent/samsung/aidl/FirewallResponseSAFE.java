/*
 * Wraps the error code, result and message of a Knox FirewallResponse so they can pass through a
 * Parcel. The two enums are written as their names and parsed back with EnumUtils. The order is
 * always error code, then result, then message.
 */
package com.telravio.agent.samsung.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import com.samsung.android.knox.net.firewall.FirewallResponse;

import org.apache.commons.lang3.EnumUtils;

public class FirewallResponseSAFE implements Parcelable {
    public static final Creator<FirewallResponseSAFE> CREATOR = new Creator<FirewallResponseSAFE>() {
        @Override
        public FirewallResponseSAFE createFromParcel(Parcel in) {
            return new FirewallResponseSAFE(in);
        }

        @Override
        public FirewallResponseSAFE[] newArray(int size) {
            return new FirewallResponseSAFE[size];
        }
    };
    private FirewallResponse.ErrorCode errorCode;
    private FirewallResponse.Result result;
    private String message;

    /**
     * Copies the three values out of the Knox response.
     */
    public FirewallResponseSAFE(FirewallResponse response) {
        this.errorCode = response.getErrorCode();
        this.result = response.getResult();
        this.message = response.getMessage();
    }

    public FirewallResponseSAFE(Parcel in) {
        // EnumUtils.getEnum returns null for a null or unmatched name, so a null written by
        // writeToParcel, or a name this side's enum lacks, comes back as null instead of throwing.
        this.errorCode = EnumUtils.getEnum(FirewallResponse.ErrorCode.class, in.readString());
        this.result = EnumUtils.getEnum(FirewallResponse.Result.class, in.readString());
        this.message = in.readString();
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null enum is written as a null string, which the Parcel constructor turns back into
        // null.
        dest.writeString(errorCode == null ? null : errorCode.name());
        dest.writeString(result == null ? null : result.name());
        dest.writeString(message);
    }

    public FirewallResponse.ErrorCode getErrorCode() {
        return errorCode;
    }

    public FirewallResponse.Result getResult() {
        return result;
    }

    public String getMessage() {
        return message;
    }

    @Override
    public String toString() {
        return "FirewallResponseSAFE{" +
                "errorCode=" + errorCode +
                ", result=" + result +
                ", message='" + message + '\'' +
                '}';
    }
}
