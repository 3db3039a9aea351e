package com.galnevan.android.mtk.manager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Out-parameter of the manager interface: the error code set by the receiving side, 0 when the
 * call succeeded.
 */
public class ManagerErrorCode implements Parcelable {

	private int errorCode;

	public ManagerErrorCode() {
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
