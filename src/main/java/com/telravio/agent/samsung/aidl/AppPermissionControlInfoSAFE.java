/*
 * Sends an admin package name and an optional list of string entries through a Parcel.
 * writeToParcel puts a one-byte flag before the list, and readFromParcel reads a list only when
 * that flag is 1, so a null list arrives as null rather than as an empty list.
 */
package com.telravio.agent.samsung.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppPermissionControlInfoSAFE implements Parcelable {
    public static final Parcelable.Creator<AppPermissionControlInfoSAFE> CREATOR = new Parcelable.Creator<AppPermissionControlInfoSAFE>() {
        @Override
        public AppPermissionControlInfoSAFE createFromParcel(Parcel in) {
            return new AppPermissionControlInfoSAFE(in);
        }

        @Override
        public AppPermissionControlInfoSAFE[] newArray(int size) {
            return new AppPermissionControlInfoSAFE[size];
        }
    };
    public String adminPackageName;
    public List<String> entries;
    public Map<String, Set<String>> mapEntries;

    public AppPermissionControlInfoSAFE(Parcel in) {
        readFromParcel(in);
    }

    public AppPermissionControlInfoSAFE() {
    }

    /**
     * Must read in the order writeToParcel writes: the package name, then the flag byte, then the
     * list if the flag says one follows.
     */
    private void readFromParcel(Parcel in) {
        adminPackageName = in.readString();
        // Any flag other than 1 leaves entries null, matching the 0 that writeToParcel writes for
        // a null list.
        boolean isEntriesAvailable = in.readByte() == 1;
        if (isEntriesAvailable) {
            entries = new ArrayList<>();
            in.readStringList(entries);
        }
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(adminPackageName);
        // Without this flag a null list could not be told apart from an empty one on the reading
        // side.
        if (entries != null) {
            dest.writeByte((byte) 1);
            dest.writeStringList(entries);
        } else {
            dest.writeByte((byte) 0);
        }
    }
}
