package com.galnevan.android.mtk.manager;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds information about an connected device.
 * <p>
 * A single physical device may implement both a biometric sensor as well a
 * smartcard reader. In such a case there will be two PBDeviceType:s, one
 * identifying the biometric sensor device and one identifying the smartcard
 * reader. To interact with both on the same connection use the reference id.
 * 
 *
 */
public class PBDeviceType implements Parcelable {
	
	/**
	 * Driver constant for a device only implementing a smartcard reader.
	 */
	public static final int DRIVER_TYPE_SMARTCARD = 1;
	/**
	 * Driver constant for a device implementing a biometric sensor.
	 */
	public static final int DRIVER_TYPE_BIOMETRIC_SENSOR = 2;
	/**
	 * Driver constant for a device implementing both a biometric sensor and smartcard reader.
	 */
	public static final int DRIVER_TYPE_SMARTCARD_AND_BIOMETRIC_SENSOR = 3;
	/**
	 * Driver constant for a device implementing a device not explicitly identified by one
	 * of the above DRIVER_TYPE_* constants.
	 */
	public static final int DRIVER_TYPE_OTHER = 4;
	
	/**
	 * Expected to be one of the DRIVER_TYPE_* constants; no value is rejected.
	 */
	private int type;
	private int id;

	public PBDeviceType(int type, int id) {
		this.type = type;
		this.id = id;
	}
	
	private PBDeviceType(Parcel source) {
		readFromParcel(source);
	}

	public int describeContents() {
		return 0;
	}

	/**
	 * Equal only when both type and id match, so the two entries of a combined reader that share
	 * an id stay distinct.
	 */
	@Override
	public boolean equals(Object o) {
		boolean iseq = false;
		if( o instanceof PBDeviceType ) {
			PBDeviceType do2 = (PBDeviceType)o;
			iseq = this.getType() == do2.getType() && this.getId() == do2.getId();
		}
		return iseq;
	}
	
	/**
	 * Gets the driver reference id for the device. This is typically 
	 * an index number referencing the device in an zero indexed array.
	 * 
	 * @return reference identifier
	 */
	public int getId() {
		return id;
	}

	/**
	 * Gets the driver type. Use this to understand what the device implements. 
	 *
	 * @return the driver type
	 * @see PBDeviceType#DRIVER_TYPE_SMARTCARD
	 * @see PBDeviceType#DRIVER_TYPE_BIOMETRIC_SENSOR
	 * @see PBDeviceType#DRIVER_TYPE_SMARTCARD_AND_BIOMETRIC_SENSOR
	 * @see PBDeviceType#DRIVER_TYPE_OTHER
	 */
	public int getType() {
		return type;
	}

	/**
	 * Uses id only, which stays consistent with equals because equal objects share an id; entries
	 * that differ only by type land in the same bucket.
	 */
	@Override
	public int hashCode() {
		return id;
	}

	/**
	 * Reads type then id, the order writeToParcel writes them.
	 */
	public void readFromParcel(Parcel source) {
		type = source.readInt();
		id   = source.readInt();
	}

	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type);
		dest.writeInt(id);
	}

	public static final Parcelable.Creator<PBDeviceType> CREATOR = new Parcelable.Creator<PBDeviceType>() {

		public PBDeviceType createFromParcel(Parcel source) {
			return new PBDeviceType(source);
		}

		public PBDeviceType[] newArray(int size) {
			return new PBDeviceType[size];
		}
	};
}
