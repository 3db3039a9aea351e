/*
 * Carries one package's usage record across a Binder call. writeToParcel flattens the five fields,
 * and CREATOR rebuilds an instance through the Parcel constructor, so both must keep the same
 * field order and types.
 */
package com.telravio.agent.samsung.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable copy of an AppInfoLastUsage: the package, its usage and when and how often it was
 * last launched.
 */
public class AppInfoLastUsageSAFE implements Parcelable {
    public String mPackageName;
    public double mUsage;
    public long mLastAppUsage;
    public long mLastLaunchTime;
    public int mLaunchCountPerMonth;

    public AppInfoLastUsageSAFE() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected AppInfoLastUsageSAFE(Parcel in) {
        mPackageName = in.readString();
        mUsage = in.readDouble();
        mLastAppUsage = in.readLong();
        mLastLaunchTime = in.readLong();
        mLaunchCountPerMonth = in.readInt();
    }

    /**
     * Parcel and the AIDL stubs use this static field to unmarshal the class; newArray serves
     * typed-array reads.
     */
    public static final Creator<AppInfoLastUsageSAFE> CREATOR = new Creator<AppInfoLastUsageSAFE>() {
        @Override
        public AppInfoLastUsageSAFE createFromParcel(Parcel in) {
            return new AppInfoLastUsageSAFE(in);
        }

        @Override
        public AppInfoLastUsageSAFE[] newArray(int size) {
            return new AppInfoLastUsageSAFE[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // A null package name round-trips as null; the numeric fields have no null form and arrive
        // as their written values.
        dest.writeString(mPackageName);
        dest.writeDouble(mUsage);
        dest.writeLong(mLastAppUsage);
        dest.writeLong(mLastLaunchTime);
        dest.writeInt(mLaunchCountPerMonth);
    }
}
