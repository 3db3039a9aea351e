package com.galnevan.android.mtk.biometrics;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Out-parameter of the biometry interfaces: the error code set by the receiving side, 0 when the
 * call succeeded.
 */
public class BiometryErrorCode implements Parcelable {

	private int errorCode;

	public BiometryErrorCode() {
		errorCode = 0;
	}

	public int getErrorCode() {
		return errorCode;
	}

	public void setErrorCode(int errorCode) {
		this.errorCode = errorCode;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads the single int that writeToParcel writes.
	 */
	public void readFromParcel(Parcel source) {
		errorCode = source.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(errorCode);
	}
}
