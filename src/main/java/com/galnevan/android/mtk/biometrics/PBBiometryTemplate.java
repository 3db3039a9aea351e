package com.galnevan.android.mtk.biometrics;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * The Biometry Template class defines fingerprint template object with the template type.
 */
public class PBBiometryTemplate implements Parcelable {
	
	

	/**
	 * This enum defines the different type of Template that can be retrieved.  
	 * It defines template ISO19794, ANSI and BioMatch Template as well as the different version available.
	 */
	public enum PBBiometryTemplateType {
		
		/** Undefined template type, used to return an unknown template without template type information. */
		PBBiometryTemplateUnknown,
		
		/** ISO/IEC 19794-2:2005 Biometric Data Interchange. */	
	    PBBiometryTemplateTypeISO19794_2005,
	    
	  	/** ISO/IEC 19794-2:2011 Biometric Data Interchange. */	
	    PBBiometryTemplateTypeISO19794_2011,
	    
	    /** ISO/IEC 19794-2:2005 Biometric Data Interchange "Smartcard" version. */		
	    PBBiometryTemplateTypeISOCompactCard19794_2005,
	    
	    /** ISO/IEC 19794-2:2011 Biometric Data Interchange "Smartcard" version. */		
	    PBBiometryTemplateTypeISOCompactCard19794_2011,
	    
	    /** ANSI INCITS 378:2004 - Fingerprint Minutiae Interchange Format for Data Interchange. */		
	    PBBiometryTemplateTypeANSI378_2004,

	    /** ANSI INCITS 378:2009 - Fingerprint Minutiae Interchange Format for Data Interchange. */	
	    PBBiometryTemplateTypeANSI378_2009,
	    
	    /** ISO/IEC 19794-2 Biometric Data Interchange. */	
	    PBBiometryTemplateTypeISO,
	    
	    /** ISO/IEC 19794-2 Biometric Data Interchange "Smartcard" version. */		
	    PBBiometryTemplateTypeISOCompactCard,
	    
	    /** ANSI INCITS 378 - Fingerprint Minutiae Interchange Format for Data Interchange. */	
	    PBBiometryTemplateTypeANSI,
	    
	    /** BioMatch 3.0 enrollment format. */	
	    PBBiometryTemplateTypeBioMatch3Enrollment,
	    
	    /** BioMatch 3.0 verification format. */	
	    PBBiometryTemplateTypeBioMatch3Verification,
	    
	    /** BioMatch 3.0 header format. */	
	    PBBiometryTemplateTypeBioMatch3Header};
	
	private byte[] data;
	
	private PBBiometryTemplateType templateType;
	
	
	/**
	 * Instantiates a new PBBiometryTemplate.
	 *
	 * @param data The byte[] data for this template.
	 */
	public PBBiometryTemplate(byte[] data){
		super();
		this.data = data;
		this.templateType = PBBiometryTemplateType.PBBiometryTemplateTypeISOCompactCard;
	}
	
	/**
	 * Instantiates a new PBBiometryTemplate.
	 *
	 * @param data The byte[] data for this template.
	 * @param templateType The type of Template.
	 */
	public PBBiometryTemplate(byte[] data, PBBiometryTemplateType templateType){
		super();
		this.data = data;
		this.templateType = templateType;
	}
	
	private PBBiometryTemplate(Parcel data){
		this.readFromParcel(data);
	}
	
	public void readFromParcel(Parcel data) {
		int length = data.readInt();
		if (length < 0 || length > data.dataAvail()) {
			throw new IllegalArgumentException("Invalid template data length: " + length);
		}
		this.data = new byte[length];
		data.readByteArray(this.data);
		this.templateType = (PBBiometryTemplateType) data.readSerializable();
	}

	 public static final Parcelable.Creator<PBBiometryTemplate> CREATOR = new Parcelable.Creator<PBBiometryTemplate>() {

		public PBBiometryTemplate createFromParcel(Parcel source) {
			return new PBBiometryTemplate(source);
		}

		public PBBiometryTemplate[] newArray(int size) {
			return new PBBiometryTemplate[size];
		}
	};
	
	//Implementation of Parcelable interface	
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Gets the data as byte[].
	 *
	 * @return the template data
	 */
	public byte[] getData(){
		return this.data;
	}
	
	/**
	 * Gets the template type for this template.
	 *
	 * @return the template type
	 */
	public PBBiometryTemplateType getTemplateType(){
		return this.templateType;
	}
	
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(this.data.length);
		dest.writeByteArray(this.data);
		dest.writeSerializable(this.templateType);
	}
}
