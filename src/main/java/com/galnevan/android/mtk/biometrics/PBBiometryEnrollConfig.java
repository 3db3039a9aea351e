package com.galnevan.android.mtk.biometrics;

import android.os.Parcel;
import android.os.Parcelable;

import com.galnevan.android.mtk.biometrics.PBBiometryTemplate.PBBiometryTemplateType;

/**
 * <p>
 * Define the configuration for the enrollment process.
 * </p>
 */
public class PBBiometryEnrollConfig implements Parcelable{

	/**
	 * Default minimum quality for the enrollment process when creating a new configuration object.
	 * Value: 20
	 */
	public static final int DEFAULT_MINIMUM_QUALITY = 20;

	/**
	 * Default minimum area for the enrollment process when creating a new configuration object.
	 * Value: 121
	 */
	public static final int DEFAULT_MINIMUM_AREA = 121; 

	/**
	 * Default timeout for the enrollment process when creating a new configuration object.
	 * Value: 10000
	 */
	public static final int DEFAULT_TIMEOUT = 10000;

	
	/**
	 * Default template type when none is configured.
	 * Value: PBBiometryTemplateTypeISOCompactCard
	 */
	public static final PBBiometryTemplateType DEFAULT_TEMPLATE_TYPE = PBBiometryTemplateType.PBBiometryTemplateTypeISOCompactCard; 
	

	private int minimumQuality  = DEFAULT_MINIMUM_QUALITY;
	
	private int minimumArea = DEFAULT_MINIMUM_AREA;
	
	private int timeout = DEFAULT_TIMEOUT;
	
	
	private PBBiometryTemplateType templateType = DEFAULT_TEMPLATE_TYPE;

	/**
	 * Instantiates a new enrollment config object with default values.
	 */
	public PBBiometryEnrollConfig(){
		super();
	}
	
	/**
	 * Instantiates a new enrollment config object with the specified parameters.
	 * 
	 * @param minimumQuality the minimum quality
	 * @param minimumArea the minimum area
	 * @param timeout the timeout for the enroll process. The timeout will be limited in the range of [0 65535]
	 * @param templateType the template type to return as result
	 */
	public PBBiometryEnrollConfig(int minimumQuality, int minimumArea, int timeout, PBBiometryTemplateType templateType){
		super();
		
		this.minimumQuality = minimumQuality;
		this.minimumArea = minimumArea;
		this.setTimeout(timeout);
		this.setTemplateType(templateType);
	}
	
	/*
	 * Parcel creator for unmarshaling Enroll Config objects.	
	 */
	public static final Parcelable.Creator<PBBiometryEnrollConfig> CREATOR = new Parcelable.Creator<PBBiometryEnrollConfig>() {

		public PBBiometryEnrollConfig createFromParcel(Parcel source) {
			return new PBBiometryEnrollConfig(source);
		}

		public PBBiometryEnrollConfig[] newArray(int size) {
			return new PBBiometryEnrollConfig[size];
		}
	};
	
	private PBBiometryEnrollConfig(Parcel source){
		this.readFromParcel(source);
	}

	//Implementation of Parcelable interface	
	@Override
	public int describeContents() {
		return 0;
	}

	/* (non-Javadoc)
	 * @see com.galnevan.android.mtk.biometrics.PBBiometryEnrollConfig#getMinimumArea()
	 */
	public int getMinimumArea() {
		return minimumArea;
	}

	/* (non-Javadoc)
	 * @see com.galnevan.android.mtk.biometrics.PBBiometryEnrollConfig#getMinimumQuality()
	 */
	public int getMinimumQuality() {
		return minimumQuality;
	}

	/* (non-Javadoc)
	 * @see com.galnevan.android.mtk.biometrics.PBBiometryEnrollConfig#getTemplateType()
	 */
	public PBBiometryTemplateType getTemplateType() {
		return templateType;
	}

	/* (non-Javadoc)
	 * @see com.galnevan.android.mtk.biometrics.PBBiometryEnrollConfig#getTimeout()
	 */
	public int getTimeout() {
		return timeout;
	}
	public void readFromParcel(Parcel source){
		this.minimumQuality = source.readInt();
		this.minimumArea = source.readInt();
		this.timeout = source.readInt();
		this.templateType = PBBiometryTemplateType.valueOf(source.readString());
	}
	
	
	/* (non-Javadoc)
	 * @see com.galnevan.android.mtk.biometrics.PBBiometryEnrollConfig#setMinimumArea(int)
	 */
	public void setMinimumArea(int minimumArea) {
		this.minimumArea = minimumArea;
	}

	/* (non-Javadoc)
	 * @see com.galnevan.android.mtk.biometrics.PBBiometryEnrollConfig#setMinimumQuality(int)
	 */
	public void setMinimumQuality(int minimumQuality) {
		this.minimumQuality = minimumQuality;
	}

	/* (non-Javadoc)
	 * @see com.galnevan.android.mtk.biometrics.PBBiometryEnrollConfig#setTemplateType(com.galnevan.android.mtk.biometrics.PBBiometryTemplate.PBBiometryTemplateType)
	 */
	public void setTemplateType(PBBiometryTemplateType templateType) {
		this.templateType = templateType;
		
		if (templateType == null){
			this.templateType = DEFAULT_TEMPLATE_TYPE;
		}
	}

	/* (non-Javadoc)
	 * @see com.galnevan.android.mtk.biometrics.PBBiometryEnrollConfig#setTimeout(int)
	 */
	public void setTimeout(int timeout) {
		this.timeout = Math.min(Math.max(timeout, 0), 65535);
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(minimumQuality);
		dest.writeInt(minimumArea);
		dest.writeInt(timeout);
		dest.writeString(templateType.toString());
	}

}
