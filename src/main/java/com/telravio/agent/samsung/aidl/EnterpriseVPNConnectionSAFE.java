/*
 * Copies one enterprise VPN connection into a Parcel for a Binder call and back: five strings,
 * then the certificate byte array, read by the constructor in that same sequence.
 */
package com.telravio.agent.samsung.aidl;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Parcelable copy of an enterprise (AnyConnect) VPN connection. mCertHash holds the user
 * certificate data.
 */
public class EnterpriseVPNConnectionSAFE implements Parcelable {
    public String mName;
    public String mHost;
    public String mType;
    public String mCertAuthMode;
    public String mCertCommonName;
    /**
     * A raw array with no length field of its own; writeByteArray records the length, and null is
     * kept as null.
     */
    public byte[] mCertHash;

    public EnterpriseVPNConnectionSAFE() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected EnterpriseVPNConnectionSAFE(Parcel in) {
        mName = in.readString();
        mHost = in.readString();
        mType = in.readString();
        mCertAuthMode = in.readString();
        mCertCommonName = in.readString();
        // createByteArray allocates a new array of the written length for the receiving instance.
        mCertHash = in.createByteArray();
    }

    public static final Creator<EnterpriseVPNConnectionSAFE> CREATOR = new Creator<EnterpriseVPNConnectionSAFE>() {
        @Override
        public EnterpriseVPNConnectionSAFE createFromParcel(Parcel in) {
            return new EnterpriseVPNConnectionSAFE(in);
        }

        @Override
        public EnterpriseVPNConnectionSAFE[] newArray(int size) {
            return new EnterpriseVPNConnectionSAFE[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Changing this order, or adding a field, needs the same change in the constructor, or
        // every later field is read from the wrong place.
        dest.writeString(mName);
        dest.writeString(mHost);
        dest.writeString(mType);
        dest.writeString(mCertAuthMode);
        dest.writeString(mCertCommonName);
        dest.writeByteArray(mCertHash);
    }
}
