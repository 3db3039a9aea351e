/*
 * Moves a VPN profile across a Binder call. writeToParcel writes eight strings, a boolean byte,
 * two strings, another boolean byte and then three string lists, and the Parcel constructor reads
 * them back in the same order.
 */
package com.telravio.agent.samsung.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Parcelable copy of a VPN admin profile: type, server, credentials, IPSec and L2TP secrets,
 * and the DNS and route lists.
 */
public class VpnAdminProfileSAFE implements Parcelable {
    public String mProfileName;
    public String mVpnType;
    public String mUserName;
    /**
     * Credentials and keys are copied as plain strings; null values round-trip as null.
     */
    public String mUserPassword;
    public String mServerName;
    public String mIPSecPreSharedKey;
    public String mIPsecIdentifier;
    public String mL2TPSecret;
    /**
     * Both booleans travel as one byte, 1 for true and 0 for false, and any non-zero byte reads
     * back as true.
     */
    public boolean mL2TPSecretEnable;
    public String mIPSecCaCertificate;
    public String mIPSecUserCertificate;
    public boolean mPPTPEncryptionEnable;
    /**
     * Lists keep their element order. A null list is written with a null marker and comes back
     * null, while an empty list comes back empty.
     */
    public List<String> mDNSServers;
    public List<String> mSearchDomains;
    public List<String> mForwardRoutes;

    public VpnAdminProfileSAFE() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected VpnAdminProfileSAFE(Parcel in) {
        mProfileName = in.readString();
        mVpnType = in.readString();
        mUserName = in.readString();
        mUserPassword = in.readString();
        mServerName = in.readString();
        mIPSecPreSharedKey = in.readString();
        mIPsecIdentifier = in.readString();
        mL2TPSecret = in.readString();
        mL2TPSecretEnable = in.readByte() != 0x00;
        mIPSecCaCertificate = in.readString();
        mIPSecUserCertificate = in.readString();
        mPPTPEncryptionEnable = in.readByte() != 0x00;
        // The three lists are read last, in the order DNS servers, search domains, forward routes;
        // swapping two writes would silently swap the lists on the receiver.
        mDNSServers = in.createStringArrayList();
        mSearchDomains = in.createStringArrayList();
        mForwardRoutes = in.createStringArrayList();
    }

    public static final Creator<VpnAdminProfileSAFE> CREATOR = new Creator<VpnAdminProfileSAFE>() {
        @Override
        public VpnAdminProfileSAFE createFromParcel(Parcel in) {
            return new VpnAdminProfileSAFE(in);
        }

        @Override
        public VpnAdminProfileSAFE[] newArray(int size) {
            return new VpnAdminProfileSAFE[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(mProfileName);
        dest.writeString(mVpnType);
        dest.writeString(mUserName);
        dest.writeString(mUserPassword);
        dest.writeString(mServerName);
        dest.writeString(mIPSecPreSharedKey);
        dest.writeString(mIPsecIdentifier);
        dest.writeString(mL2TPSecret);
        dest.writeByte((byte) (mL2TPSecretEnable ? 1 : 0));
        dest.writeString(mIPSecCaCertificate);
        dest.writeString(mIPSecUserCertificate);
        dest.writeByte((byte) (mPPTPEncryptionEnable ? 1 : 0));
        dest.writeStringList(mDNSServers);
        dest.writeStringList(mSearchDomains);
        dest.writeStringList(mForwardRoutes);
    }
}
