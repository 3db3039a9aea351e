/*
 * Carries one uid's byte counters through a Parcel: writeToParcel writes the int uid and then four
 * longs, and the constructor reads the same five values back in order.
 */
package com.telravio.agent.samsung.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable copy of a Knox NetworkStats: mobile and Wi-Fi byte counters of one uid.
 */
public class NetworkStatsSAFE implements Parcelable {
    public int uid;
    /**
     * The counters are longs, so totals above 2^31 bytes, such as a 3 GB transfer, keep their
     * value across the Parcel.
     */
    public long mobileRxBytes;
    public long mobileTxBytes;
    public long wifiRxBytes;
    public long wifiTxBytes;

    public NetworkStatsSAFE() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected NetworkStatsSAFE(Parcel in) {
        uid = in.readInt();
        mobileRxBytes = in.readLong();
        mobileTxBytes = in.readLong();
        wifiRxBytes = in.readLong();
        wifiTxBytes = in.readLong();
    }

    public static final Creator<NetworkStatsSAFE> CREATOR = new Creator<NetworkStatsSAFE>() {
        @Override
        public NetworkStatsSAFE createFromParcel(Parcel in) {
            return new NetworkStatsSAFE(in);
        }

        @Override
        public NetworkStatsSAFE[] newArray(int size) {
            return new NetworkStatsSAFE[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The payload is 4 bytes for uid plus 4 × 8 for the counters, 36 bytes per record.
        dest.writeInt(uid);
        dest.writeLong(mobileRxBytes);
        dest.writeLong(mobileTxBytes);
        dest.writeLong(wifiRxBytes);
        dest.writeLong(wifiTxBytes);
    }
}
