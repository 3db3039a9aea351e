package com.galnevan.android.mtk.smartcard;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Out-parameter of the {@link ISmartCard} calls: the PC/SC error code (0 on success) and a
 * message set by the service.
 */
public class SmartCardError implements Parcelable {

	private int code;
	private String message;

	public SmartCardError() {
		code = 0;
		message = null;
	}

	public boolean isError() {
		return code != 0;
	}

	public int getCode() {
		return code;
	}

	public String getMessage() {
		return (message != null) ? message : String.format("PC/SC error 0x%08x", code);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Reads the code and message that writeToParcel writes.
	 */
	public void readFromParcel(Parcel source) {
		code = source.readInt();
		message = source.readString();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(code);
		dest.writeString(message);
	}
}
