package com.galnevan.android.mtk.biometrics;

import android.os.Parcel;
import android.os.Parcelable;

import com.galnevan.android.mtk.biometrics.PBBiometryVerifyConfig.PBFalseAcceptRate;

import java.util.Arrays;

/**
 * Internal class that defines all properties for a trust object
 */
public abstract class PBBiometryTrust implements Parcelable{
	
	protected final int id;
	protected final PBBiometryVerifyConfig.PBFalseAcceptRate far;
	protected final byte[] blob;
	protected final String trusteeName;
	protected boolean valid;
	
	protected PBBiometryTrust(int id, String trusteeName, PBFalseAcceptRate far, byte[] blob, boolean valid){
		this.id = id;
		this.trusteeName = trusteeName;
		this.far = far;
		this.blob = blob;
		this.valid = valid;
	}

	protected PBBiometryTrust(Parcel in){
		this.id = in.readInt();
		this.trusteeName = in.readString();
		this.far = PBBiometryVerifyConfig.PBFalseAcceptRate.valueOf(in.readString());
		
		int blobLength = in.readInt();
		if (blobLength > in.dataAvail()) {
			throw new IllegalArgumentException("Invalid blob length: " + blobLength);
		}
		
		if(blobLength >= 0){
			this.blob = new byte[blobLength];
			in.readByteArray(this.blob);
		}else{
			this.blob = null;
		}
		this.valid = (in.readInt() == 1);
	}
	
	@Override
	public boolean equals(Object object) {
		boolean result = false;
		
		if (object instanceof PBBiometryTrust) {
			PBBiometryTrust trust = (PBBiometryTrust) object;
			result = ( this.getId() == trust.getId() && (this.getBlob() == null) == (trust.getBlob() == null));
			result &= (this.getFalseAcceptRate() == trust.getFalseAcceptRate());
			result &= (this.getBlob() == null || ( Arrays.equals(this.getBlob(), trust.getBlob()) && this.getId() == trust.getId()));
		}
		
    	return result;
	}
	
	/**
	 * Checks if the trust is granted. Implemented by subclasses.
	 *
	 * @return true, if conditions are met
	 */
	public abstract boolean isGranted();
	
	
	//getters and setters
	public byte[] getBlob() {
		return blob;
	}
	
	/**
     * Gets the false accept rate, how secure the trust was created with.
     *
     * @return the false accept rate
     */
    public PBBiometryVerifyConfig.PBFalseAcceptRate getFalseAcceptRate() {
		return far;
	}
	
	/**
	 * Gets the id for this trust object.
	 *
	 * @return the id
	 */
	public int getId() {
		return id;
	}
	
	/**
	 * Gets the name of the trustee for this trust object 
	 *
	 * @return the trustee name
	 */
	public String getTrusteeName(){
		return trusteeName;
	}
	
	@Override
	public int hashCode() {
		return getFalseAcceptRate().hashCode() + Arrays.hashCode(getBlob()) + id;
	}
	
	public void invalidate(){
		valid = false;
	}
	
	/**
	 * Gets the valid flag for this trust object.
	 *
	 * @return the valid flag, false once the trust object has been invalidated
	 */
	public boolean isValid() {
		return valid;
	}
	
	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(this.id);
		out.writeString(this.trusteeName);
		out.writeString(this.far.toString());
		
		//check for null value
		if(this.blob == null){
			out.writeInt(-1);
		}else{
			out.writeInt(this.blob.length);
			out.writeByteArray(this.blob);
		}
		out.writeInt(this.valid ? 1 : 0);
	}
}
