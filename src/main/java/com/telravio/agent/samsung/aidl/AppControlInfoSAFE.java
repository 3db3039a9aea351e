package com.telravio.agent.samsung.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Parcelable copy of a Knox AppControlInfo: the admin package and the package entries it set.
 */
public class AppControlInfoSAFE implements Parcelable {
    public String adminPackageName;
    public List<String> entries;

    public AppControlInfoSAFE() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected AppControlInfoSAFE(Parcel in) {
        adminPackageName = in.readString();
        entries = in.createStringArrayList();
    }

    public static final Creator<AppControlInfoSAFE> CREATOR = new Creator<AppControlInfoSAFE>() {
        @Override
        public AppControlInfoSAFE createFromParcel(Parcel in) {
            return new AppControlInfoSAFE(in);
        }

        @Override
        public AppControlInfoSAFE[] newArray(int size) {
            return new AppControlInfoSAFE[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(adminPackageName);
        dest.writeStringList(entries);
    }
}
