/*
 * Moves one admin's Bluetooth list entries across a Binder call; writeToParcel and the Parcel
 * constructor must keep the same order, the name before the list.
 */
package com.telravio.agent.samsung.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Parcelable copy of a Knox BluetoothControlInfo: the admin package and its list entries.
 */
public class BluetoothControlInfoSAFE implements Parcelable {
    public String mAdminPackageName;
    public List<String> mEntries;

    public BluetoothControlInfoSAFE() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected BluetoothControlInfoSAFE(Parcel in) {
        mAdminPackageName = in.readString();
        // createStringArrayList returns null when a null list was written, so a null mEntries
        // stays null rather than becoming empty.
        mEntries = in.createStringArrayList();
    }

    /**
     * Parcel and the generated stubs use this to rebuild the object, and newArray sizes arrays for
     * typed-array reads.
     */
    public static final Creator<BluetoothControlInfoSAFE> CREATOR = new Creator<BluetoothControlInfoSAFE>() {
        @Override
        public BluetoothControlInfoSAFE createFromParcel(Parcel in) {
            return new BluetoothControlInfoSAFE(in);
        }

        @Override
        public BluetoothControlInfoSAFE[] newArray(int size) {
            return new BluetoothControlInfoSAFE[size];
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
