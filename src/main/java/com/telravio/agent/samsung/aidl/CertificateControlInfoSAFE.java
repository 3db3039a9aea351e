package com.telravio.agent.samsung.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.List;

/**
 * Parcelable copy of a Knox CertificateControlInfo: the admin package and the certificates it
 * set, each wrapped in an X509CertificateSAFE.
 */
public class CertificateControlInfoSAFE implements Parcelable {
    public String adminPackageName;
    public List<X509CertificateSAFE> entries;

    public CertificateControlInfoSAFE() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected CertificateControlInfoSAFE(Parcel in) {
        adminPackageName = in.readString();
        entries = in.createTypedArrayList(X509CertificateSAFE.CREATOR);
    }

    public static final Creator<CertificateControlInfoSAFE> CREATOR = new Creator<CertificateControlInfoSAFE>() {
        @Override
        public CertificateControlInfoSAFE createFromParcel(Parcel in) {
            return new CertificateControlInfoSAFE(in);
        }

        @Override
        public CertificateControlInfoSAFE[] newArray(int size) {
            return new CertificateControlInfoSAFE[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(adminPackageName);
        dest.writeTypedList(entries);
    }
}
