/*
 * Wraps a single int user id as an Android Parcelable, so it can cross a Binder call; equality and
 * hashing both use only that id, and writeToParcel and readFromParcel carry just the one int.
 */
package com.galnevan.android.mtk.biometrics;

import android.os.Parcel;
import android.os.Parcelable;

public class PBBiometryUser implements Parcelable {

	private int id;

	public PBBiometryUser(int id) {
		this.id = id;
	}

	/**
	 * Only reached through CREATOR, which rebuilds the object from the int that writeToParcel
	 * wrote.
	 */
	private PBBiometryUser(Parcel source) {
		readFromParcel(source);
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public boolean equals(Object o) {
		boolean result = false;

		if(o instanceof PBBiometryUser) {
			PBBiometryUser u = (PBBiometryUser)o;
			result = (getId() == u.getId());
		}

		return result;
	}

	public int getId() {
		return id;
	}

	@Override
	public int hashCode() {
		// Returning the id keeps equal users at equal hashes, e.g. two users with id 7 both hash
		// to 7.
		return getId();
	}

	public void readFromParcel(Parcel source) {
		id = source.readInt();
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(id);
	}

	public static final Parcelable.Creator<PBBiometryUser> CREATOR = new Parcelable.Creator<PBBiometryUser>() {

		public PBBiometryUser createFromParcel(Parcel source) {
			return new PBBiometryUser(source);
		}

		public PBBiometryUser[] newArray(int size) {
			return new PBBiometryUser[size];
		}

	};

}
