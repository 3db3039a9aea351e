/*
 * Transfers the control and install state of one managed package across a Binder call.
 * writeToParcel writes the package name, six ints, the disable-cause metadata string and two more
 * ints, and the Parcel constructor reads them back in that order.
 */
package com.telravio.agent.samsung.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable copy of a ManagedAppInfo: install and control state of one managed package.
 */
public class ManagedAppInfoSAFE implements Parcelable {
    public String mAppPkg;
    /**
     * The state values are plain ints copied as written; this class gives them no range or meaning
     * of its own.
     */
    public int mAppDisabled;
    public int mAppInstallationDisabled;
    public int mAppInstallCount;
    public int mAppUninstallationDisabled;
    public int mAppUninstallCount;
    public int mControlStateDisableCause;
    /**
     * The only string besides mAppPkg, and it sits between int fields, so moving it on one side
     * alone makes the ints after it read as string data.
     */
    public String mControlStateDisableCauseMetadata;
    public int mIsEnterpriseApp;
    public int mIsInstallSourceMDM;

    public ManagedAppInfoSAFE() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected ManagedAppInfoSAFE(Parcel in) {
        mAppPkg = in.readString();
        mAppDisabled = in.readInt();
        mAppInstallationDisabled = in.readInt();
        mAppInstallCount = in.readInt();
        mAppUninstallationDisabled = in.readInt();
        mAppUninstallCount = in.readInt();
        mControlStateDisableCause = in.readInt();
        mControlStateDisableCauseMetadata = in.readString();
        mIsEnterpriseApp = in.readInt();
        mIsInstallSourceMDM = in.readInt();
    }

    public static final Creator<ManagedAppInfoSAFE> CREATOR = new Creator<ManagedAppInfoSAFE>() {
        @Override
        public ManagedAppInfoSAFE createFromParcel(Parcel in) {
            return new ManagedAppInfoSAFE(in);
        }

        @Override
        public ManagedAppInfoSAFE[] newArray(int size) {
            return new ManagedAppInfoSAFE[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mAppPkg);
        dest.writeInt(mAppDisabled);
        dest.writeInt(mAppInstallationDisabled);
        dest.writeInt(mAppInstallCount);
        dest.writeInt(mAppUninstallationDisabled);
        dest.writeInt(mAppUninstallCount);
        dest.writeInt(mControlStateDisableCause);
        // Null metadata is written as a null marker and read back as null.
        dest.writeString(mControlStateDisableCauseMetadata);
        dest.writeInt(mIsEnterpriseApp);
        dest.writeInt(mIsInstallSourceMDM);
    }
}
