// Stand-in for the Exchange agent app's MDM interface (another app's AIDL, not served): a response code (0 for success) and message.
package com.mdm.android.aidl;

import android.os.Parcel;
import android.os.Parcelable;

public class ServiceResponse implements Parcelable {

    private final int mResponseCode;
    private final String mResponseMessage;

    public ServiceResponse(int responseCode, String responseMessage) {
        mResponseCode = responseCode;
        mResponseMessage = responseMessage;
    }

    protected ServiceResponse(Parcel in) {
        mResponseCode = in.readInt();
        mResponseMessage = in.readString();
    }

    public int getResponseCode() {
        return mResponseCode;
    }

    public String getResponseMessage() {
        return mResponseMessage;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(mResponseCode);
        dest.writeString(mResponseMessage);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<ServiceResponse> CREATOR = new Creator<ServiceResponse>() {
        @Override
        public ServiceResponse createFromParcel(Parcel in) {
            return new ServiceResponse(in);
        }

        @Override
        public ServiceResponse[] newArray(int size) {
            return new ServiceResponse[size];
        }
    };
}
