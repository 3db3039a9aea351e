// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.deviceinfo;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * What happened to the SIM card, as carried by the SIM change broadcast.
 */
public class SimChangeInfo implements Parcelable {

    public int changeOperation;

    public SimChangeInfo() {
    }

    protected SimChangeInfo(Parcel in) {
        changeOperation = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(changeOperation);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<SimChangeInfo> CREATOR = new Creator<SimChangeInfo>() {
        @Override
        public SimChangeInfo createFromParcel(Parcel in) {
            return new SimChangeInfo(in);
        }

        @Override
        public SimChangeInfo[] newArray(int size) {
            return new SimChangeInfo[size];
        }
    };
}
