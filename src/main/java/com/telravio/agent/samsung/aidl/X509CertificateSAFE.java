package com.telravio.agent.samsung.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.security.cert.X509Certificate;

/**
 * Parcelable carrier for one X.509 certificate, which travels in its serialized form.
 */
public class X509CertificateSAFE implements Parcelable {
    public X509Certificate mCertificate;

    public X509CertificateSAFE() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected X509CertificateSAFE(Parcel in) {
        mCertificate = (X509Certificate) in.readSerializable();
    }

    public static final Creator<X509CertificateSAFE> CREATOR = new Creator<X509CertificateSAFE>() {
        @Override
        public X509CertificateSAFE createFromParcel(Parcel in) {
            return new X509CertificateSAFE(in);
        }

        @Override
        public X509CertificateSAFE[] newArray(int size) {
            return new X509CertificateSAFE[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeSerializable(mCertificate);
    }
}
