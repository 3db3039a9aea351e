package com.galnevan.android.mtk.biometrics;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The Class PBBiometryFinger. Will be used to store finger data. 
 */
public class PBBiometryFinger implements Parcelable {
	
	/**
	 * Finger position values
	 */
	public enum PBFingerPosition {
		PBFingerPositionUnknown,
		PBFingerPositionRightThumb,
		PBFingerPositionRightIndex,
		PBFingerPositionRightMiddle,
		PBFingerPositionRightRing,
		PBFingerPositionRightLittle,
		PBFingerPositionLeftThumb,
		PBFingerPositionLeftIndex,
		PBFingerPositionLeftMiddle,
		PBFingerPositionLeftRing,
		PBFingerPositionLeftLittle,	
	}
	
	 private PBFingerPosition position;
	 
	 private PBBiometryUser user;
	 
	 
	 /**
 	 * Instantiates a new pB biometry finger.
 	 *
 	 * @param position the position
 	 * @param user the user
 	 */
 	public PBBiometryFinger(PBFingerPosition position, PBBiometryUser user){
		 this.position = position;
		 this.user = user;
	 }
	 
	 /**
 	 * Instantiates a new pB biometry finger.
 	 *
 	 * @param data the data
 	 */
 	private PBBiometryFinger(Parcel data){
		 this.readFromParcel(data);
	 }
	 
		 public static final Parcelable.Creator<PBBiometryFinger> CREATOR = new Parcelable.Creator<PBBiometryFinger>() {

			public PBBiometryFinger createFromParcel(Parcel source) {
				return new PBBiometryFinger(source);
			}

			public PBBiometryFinger[] newArray(int size) {
				return new PBBiometryFinger[size];
			}
		};
		
		//Implementation of Parcelable interface	
		@Override
		public int describeContents() {
			return 0;
		}

		/* (non-Javadoc)
		 * @see java.lang.Object#equals(java.lang.Object)
		 */
		@Override
		public boolean equals(Object o) {
			boolean result = false;
			if( o instanceof PBBiometryFinger ){				
				PBBiometryFinger oUser = (PBBiometryFinger) o;
				
				result = ( this == oUser ) || ( oUser.getUser() != null && this.getUser() != null );
				result &= ( this.getPosition() == oUser.getPosition() );
				result &= ( this.getUser() == null || this.getUser().equals(oUser.getUser()) );
			}
			return result;
		}

		/**
		 * Return the position for this finger.
		 *
		 * @return the finger Position
		 */
		public PBFingerPosition getPosition() {
			return position;
		}
		
		/**
		 * Gets the user.
		 *
		 * @return the user
		 */
		public PBBiometryUser getUser() {
			return user;
		}
		
		@Override
		public int hashCode() {
			return (this.position.toString() + (this.user == null ? "" : this.user.getId())).hashCode();
		}

		/**
		 * Reads the object data from a Parcel input.
		 *
		 * @param data the Parcel input that contains this object data 
		 */
		public void readFromParcel(Parcel data) {
			this.position = PBFingerPosition.valueOf(data.readString());
			this.user =  (PBBiometryUser) data.readParcelable(PBBiometryUser.class.getClassLoader());
		}

		/**
		 * Write the object to a Parcel
		 *
		 * @param dest the Parcel to be written
		 * @param flags additional flags about how the object should be written,
		 *        such as <code>PARCELABLE_WRITE_RETURN_VALUE</code>
		 */
		public void writeToParcel(Parcel dest, int flags) {
			dest.writeString(position.toString());
			dest.writeParcelable(this.user , flags);
		}
}
