/*
 * Extends the trust record with the false-accept rate actually reached in verification. isGranted
 * compares that rate against the one the trust requires. The Parcel form is the base fields
 * followed by verifiedFar, so the Parcel constructor must read in that same order after super(in).
 */
package com.galnevan.android.mtk.biometrics;

import android.os.Parcel;
import android.os.Parcelable;

import com.galnevan.android.mtk.biometrics.PBBiometryVerifyConfig.PBFalseAcceptRate;

/**
 * Internal class containing implementation of security trust. 
 */
public class PBBiometryTrustInternal extends PBBiometryTrust {

	public PBBiometryTrustInternal(int id, String trusteeName, PBFalseAcceptRate far, PBFalseAcceptRate verifiedFar, byte[] blob, boolean valid){
		super(id, trusteeName, far, blob, valid);
		this.verifiedFar = verifiedFar;
	}
	
	public static final Parcelable.Creator<PBBiometryTrustInternal> CREATOR = new Parcelable.Creator<PBBiometryTrustInternal>() {
		
		public PBBiometryTrustInternal createFromParcel(Parcel source) {
			return new PBBiometryTrustInternal(source);
		}
		
		public PBBiometryTrustInternal[] newArray(int size) {
			return new PBBiometryTrustInternal[size];
		}
	};

	
	private PBBiometryTrustInternal(Parcel in) {
		super(in);
		
		// Runs only after super(in) has consumed the base fields. writeValue in writeToParcel may
		// have stored null, and readValue returns null in that case.
		Object value = in.readValue(this.getClass().getClassLoader());

		if(value == null)
			this.verifiedFar = null;
		else
			this.verifiedFar = (PBBiometryVerifyConfig.PBFalseAcceptRate) value; 
	}
	
	//Implementation of Parcelable interface	
	@Override
	public int describeContents() {
		return 0;
	}
	
	
	/**
	 * Stays null until a verification result is set, which keeps isGranted false.
	 */
	private PBFalseAcceptRate verifiedFar;
	
	/* (non-Javadoc)
	 * @see com.galnevan.android.mtk.biometrics.PBBiometryTrustInternal#isGranted()
	 */
	@Override
	public boolean isGranted() {
		// Enum compareTo follows declaration order. Access is granted only if the trust is valid
		// and verifiedFar is declared at or after the required rate; for example, equal rates pass
		// and a null verifiedFar fails.
		return  (this.verifiedFar != null) && 
				this.isValid() && 
				(this.verifiedFar.compareTo(this.getFalseAcceptRate()) >= 0);
	}
	
	/**
	 * Sets the verified far for this trust
	 *
	 * @param verifiedFar the new verified false accept rate
	 */
	public void setVerifiedFar(PBFalseAcceptRate verifiedFar){
		this.verifiedFar = verifiedFar;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		super.writeToParcel(out, flags);
		// Appended last, so it matches the read order in the Parcel constructor.
		out.writeValue(this.verifiedFar);
	} 
}
