package com.telravio.agent.samsung.aidl;

import android.os.Parcel;
import android.os.Parcelable;

import java.security.cert.Certificate;

/**
 * Parcelable carrier for a keystore certificate. The certificate travels in its serialized form.
 */
public class CertificateInfoSAFE implements Parcelable {
    public Certificate mCertificate;

    public CertificateInfoSAFE() {
    }

    /**
     * Reads the fields in the order writeToParcel writes them.
     */
    protected CertificateInfoSAFE(Parcel in) {
        mCertificate = (Certificate) in.readSerializable();
    }

    public static final Creator<CertificateInfoSAFE> CREATOR = new Creator<CertificateInfoSAFE>() {
        @Override
        public CertificateInfoSAFE createFromParcel(Parcel in) {
            return new CertificateInfoSAFE(in);
        }

        @Override
        public CertificateInfoSAFE[] newArray(int size) {
            return new CertificateInfoSAFE[size];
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
