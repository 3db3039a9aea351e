package com.telravio.agent.samsung.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Parcelable copy of a WifiControlInfo: the admin package and the SSID entries it set.
 */
public class WifiControlInfoSAFE implements Parcelable {
    public String mAdminPackageName;
    public List<String> mEntries;

    public WifiControlInfoSAFE() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected WifiControlInfoSAFE(Parcel in) {
        mAdminPackageName = in.readString();
        mEntries = in.createStringArrayList();
    }

    public static final Creator<WifiControlInfoSAFE> CREATOR = new Creator<WifiControlInfoSAFE>() {
        @Override
        public WifiControlInfoSAFE createFromParcel(Parcel in) {
            return new WifiControlInfoSAFE(in);
        }

        @Override
        public WifiControlInfoSAFE[] newArray(int size) {
            return new WifiControlInfoSAFE[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAdminPackageName);
        dest.writeStringList(mEntries);
    }
}
