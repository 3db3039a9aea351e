package com.telravio.agent.samsung.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable copy of a Knox AppInfo: a package name and its usage figure.
 */
public class AppInfoSAFE implements Parcelable {
    public String mPackageName;
    public double mUsage;

    public AppInfoSAFE() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected AppInfoSAFE(Parcel in) {
        mPackageName = in.readString();
        mUsage = in.readDouble();
    }

    public static final Creator<AppInfoSAFE> CREATOR = new Creator<AppInfoSAFE>() {
        @Override
        public AppInfoSAFE createFromParcel(Parcel in) {
            return new AppInfoSAFE(in);
        }

        @Override
        public AppInfoSAFE[] newArray(int size) {
            return new AppInfoSAFE[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mPackageName);
        dest.writeDouble(mUsage);
    }
}
