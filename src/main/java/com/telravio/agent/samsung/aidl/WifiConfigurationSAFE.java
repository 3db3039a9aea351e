/*
 * Copies a Wi-Fi network configuration into a Parcel and back. writeToParcel writes the BSSID and
 * SSID strings, five BitSets through Java serialization, a hidden-SSID byte, ints and the
 * pre-shared key, and then the WEP key array and its index. The Parcel constructor reads each
 * value back in that order.
 */
package com.telravio.agent.samsung.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.BitSet;

/**
 * Parcelable copy of a WifiConfiguration. The BitSet fields travel in their serialized form.
 */
public class WifiConfigurationSAFE implements Parcelable {
    public String mBSSID;
    public String mSSID;
    /**
     * BitSet is not Parcelable, so each set is serialized as an object; a null set round-trips as
     * null.
     */
    public BitSet mAllowedAuthAlgorithms;
    public BitSet mAllowedGroupCiphers;
    public BitSet mAllowedKeyManagement;
    public BitSet mAllowedPairwiseCiphers;
    public BitSet mAllowedProtocols;
    public boolean mHiddenSSID;
    public int mNetworkId;
    public String mPreSharedKey;
    public int mPriority;
    public int mStatus;
    /**
     * The array length is written ahead of the elements, so the receiver gets an array of the same
     * size, with null slots kept.
     */
    public String[] mWepKeys;
    public int mWepTxKeyIndex;

    public WifiConfigurationSAFE() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected WifiConfigurationSAFE(Parcel in) {
        mBSSID = in.readString();
        mSSID = in.readString();
        // readSerializable returns Serializable, hence the cast; it holds because the matching
        // write stores a BitSet in each slot.
        mAllowedAuthAlgorithms = (BitSet) in.readSerializable();
        mAllowedGroupCiphers = (BitSet) in.readSerializable();
        mAllowedKeyManagement = (BitSet) in.readSerializable();
        mAllowedPairwiseCiphers = (BitSet) in.readSerializable();
        mAllowedProtocols = (BitSet) in.readSerializable();
        mHiddenSSID = in.readByte() != 0x00;
        mNetworkId = in.readInt();
        mPreSharedKey = in.readString();
        mPriority = in.readInt();
        mStatus = in.readInt();
        // createStringArray returns null when a null array was written.
        mWepKeys = in.createStringArray();
        mWepTxKeyIndex = in.readInt();
    }

    public static final Creator<WifiConfigurationSAFE> CREATOR = new Creator<WifiConfigurationSAFE>() {
        @Override
        public WifiConfigurationSAFE createFromParcel(Parcel in) {
            return new WifiConfigurationSAFE(in);
        }

        @Override
        public WifiConfigurationSAFE[] newArray(int size) {
            return new WifiConfigurationSAFE[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mBSSID);
        dest.writeString(mSSID);
        dest.writeSerializable(mAllowedAuthAlgorithms);
        dest.writeSerializable(mAllowedGroupCiphers);
        dest.writeSerializable(mAllowedKeyManagement);
        dest.writeSerializable(mAllowedPairwiseCiphers);
        dest.writeSerializable(mAllowedProtocols);
        dest.writeByte((byte) (mHiddenSSID ? 1 : 0));
        dest.writeInt(mNetworkId);
        dest.writeString(mPreSharedKey);
        dest.writeInt(mPriority);
        dest.writeInt(mStatus);
        // The key array goes before the index, matching the final readInt in the constructor.
        dest.writeStringArray(mWepKeys);
        dest.writeInt(mWepTxKeyIndex);
    }
}
