package com.galnevan.android.mtk.biometrics;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Holds configuration parameters for verify operations.
 *
 */
public class PBBiometryVerifyConfig implements Parcelable {
	
	/**
	 * False accept rate.
	 *
	 */
	public static enum PBFalseAcceptRate {
		/**
		 * Constants cross parcels by name, so renaming one breaks reading a value written under
		 * the old name; reordering does not.
		 */
		PBFalseAcceptRate5,
		PBFalseAcceptRate10,
		PBFalseAcceptRate50,
		PBFalseAcceptRate100,
		PBFalseAcceptRate500,
		PBFalseAcceptRate1000,
		PBFalseAcceptRate5000,
		PBFalseAcceptRate10000,
		PBFalseAcceptRate50000,
		PBFalseAcceptRate100000,
		PBFalseAcceptRate500000,
		PBFalseAcceptRate1000000
	}
	
	public static final int 					DEFAULT_MINIMUM_QUALITY 		= 15;
	public static final int 					DEFAULT_MINIMUM_AREA 			= 100;
	public static final int 					DEFAULT_TIMEOUT 				= 7500;
	public static final PBFalseAcceptRate		DEFAULT_FALSE_ACCEPT_RATE		= PBFalseAcceptRate.PBFalseAcceptRate10000;
	public static final boolean					DEFAULT_DEFEND_AGAINST_BRUTE_FORCE = true;
	public static final PBBiometryTemplate.PBBiometryTemplateType  DEFAULT_TEMPLATE_TYPE			= PBBiometryTemplate.PBBiometryTemplateType.PBBiometryTemplateTypeISOCompactCard;

	private int 					minimumQuality;
	private int 					minimumArea;
	private int 					timeout;
	private PBFalseAcceptRate 		falseAcceptRate;
	private boolean 				defendAgainstBruteForce;
	private PBBiometryTemplate.PBBiometryTemplateType 	templateType;

	/**
	 * Every field starts at its DEFAULT_* constant.
	 */
	public PBBiometryVerifyConfig() {
		this.minimumQuality = DEFAULT_MINIMUM_QUALITY;
		this.minimumArea 	= DEFAULT_MINIMUM_AREA;
		this.timeout 		= DEFAULT_TIMEOUT;
		this.falseAcceptRate = DEFAULT_FALSE_ACCEPT_RATE;
		this.defendAgainstBruteForce = DEFAULT_DEFEND_AGAINST_BRUTE_FORCE;
		this.templateType	= DEFAULT_TEMPLATE_TYPE;
	}
	
	/**
	 * Construct a PBBiometryVerifyConfig with the provided parameters.
	 * 
	 * @param minimumQuality minimum quality to use for captures (fingerprint specific)
	 * @param minimumArea minimum fingerprint area (fingerprint specific)
	 * @param timeout maximum timeout for verify operation
	 * @param falseAcceptRate false accept rate to use for verify operation
	 * @param defendAgainstBruteForce flag to indicate if brute force defense should be employed
	 * @param templateType type of biometric template to use 
	 */
	public PBBiometryVerifyConfig(int minimumQuality,
								  int minimumArea,
								  int timeout,
								  PBFalseAcceptRate falseAcceptRate,
								  boolean defendAgainstBruteForce,
								  PBBiometryTemplate.PBBiometryTemplateType templateType) {
		// Quality and area are stored as given with no range check, while timeout, rate and
		// template type go through their setters to get clamping and null defaults.
		this.minimumQuality = minimumQuality;
		this.minimumArea 	= minimumArea;
		 
		setTimeout(timeout);
		setFalseAcceptRate(falseAcceptRate);
		this.defendAgainstBruteForce = defendAgainstBruteForce;
		setTemplateType(templateType);
	}
	
	/**
	 * Field values come only from the parcel, in the order writeToParcel wrote them.
	 */
	private PBBiometryVerifyConfig(Parcel source) {
		readFromParcel(source);
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#describeContents()
	 */
	@Override
	public int describeContents() {
		return 0;
	}

	/**
	 * Gets the false accept rate used for verify operations. Default value is PBFalseAcceptRate10000.
	 * 
	 * @see PBFalseAcceptRate
	 * @return false accept rate
	 */
	public PBFalseAcceptRate getFalseAcceptRate() {
		return falseAcceptRate;
	}

	/**
	 * Gets the minimum fingerprint area used for verify operations. Default value is 100.
	 * 
	 * @return minimum fingerprint area
	 */
	public int getMinimumArea() {
		return minimumArea;
	}

	/**
	 * Gets the minimum fingerprint quality used for verify operations. Default value is 15.
	 * 
	 * @return minimum fingerprint quality
	 */
	public int getMinimumQuality() {
		return minimumQuality;
	}

	/**
	 * Gets the biometric template type. Default value is PBBiometryTemplateTypeISOCompactCard.
	 * 
	 * @return biometric template type
	 * @see PBBiometryTemplate.PBBiometryTemplateType
	 */
	public PBBiometryTemplate.PBBiometryTemplateType getTemplateType() {
		return templateType;
	}

	/**
	 * Gets the maximum time allotted for verify attempts. The timeout is specified as milliseconds. Default value is 7500 ms.
	 * 
	 * @return maximum time allotted for verify attempts
	 */
	public int getTimeout() {
		return timeout;
	}

	/**
	 * Check if verify operations should defend against brute force attacks. Default value is true.
	 * 
	 * @return true if brute force defense should be enabled, false otherwise
	 */
	public boolean isDefendAgainstBruteForce() {
		return defendAgainstBruteForce;
	}

	/**
	 * Order must match writeToParcel exactly: quality, area, timeout, rate name, brute force flag,
	 * template type name. valueOf throws IllegalArgumentException for a name with no matching
	 * constant.
	 */
	public void readFromParcel(Parcel source) {
		this.minimumQuality 			= source.readInt();
		this.minimumArea				= source.readInt();
		this.timeout					= source.readInt(); 
		this.falseAcceptRate			= PBFalseAcceptRate.valueOf(source.readString());
		// Only 1 reads as true; writeToParcel writes 1 or 0.
		this.defendAgainstBruteForce 	= (source.readInt() == 1);
		this.templateType				= PBBiometryTemplate.PBBiometryTemplateType.valueOf(source.readString());
	}

	/**
	 * Set if verify operations should defend against brute force attacks. Default value is true.
	 * 
	 * @param defendAgainstBruteForce true if brute force defense should be enabled, false otherwise
	 */
	public void setDefendAgainstBruteForce(boolean defendAgainstBruteForce) {
		this.defendAgainstBruteForce = defendAgainstBruteForce;
	}

	/**
	 * Set the false accept rate used for verify operations. Default value is PBFalseAcceptRate10000.
	 * 
	 * @see PBFalseAcceptRate
	 * @param falseAcceptRate false accept rate
	 */
	public void setFalseAcceptRate(PBFalseAcceptRate falseAcceptRate) {
		this.falseAcceptRate = falseAcceptRate;
		// A null rate is replaced by the default rather than stored, which lets writeToParcel call
		// toString on it without a null check.
		if(falseAcceptRate==null) {
			this.falseAcceptRate = DEFAULT_FALSE_ACCEPT_RATE;
		}
	}

	/**
	 * Set the minimum fingerprint area used for verify operations. Default value is 100.
	 * 
	 * @param minimumArea minimum fingerprint area
	 */
	public void setMinimumArea(int minimumArea) {
		this.minimumArea = minimumArea;
	}

	/**
	 * Set the minimum fingerprint quality used for verify operations. Default value is 15.
	 * 
	 * @param minimumQuality minimum fingerprint quality
	 */
	public void setMinimumQuality(int minimumQuality) {
		this.minimumQuality = minimumQuality;
	}

	/**
	 * Set the biometric template type. Default value is PBBiometryTemplateTypeISOCompactCard.
	 * 
	 * @param templateType biometric template type
	 * @see PBBiometryTemplate.PBBiometryTemplateType
	 */
	public void setTemplateType(PBBiometryTemplate.PBBiometryTemplateType templateType) {
		this.templateType = templateType;
		// A null type is replaced by the default rather than stored, which lets writeToParcel call
		// toString on it without a null check.
		if(templateType==null) {
			this.templateType = DEFAULT_TEMPLATE_TYPE;
		}
	}

	/**
	 * Set the maximum time allotted for verify attempts. Specify timeout as milliseconds. Default value is 7500 ms.
	 * 
	 * @param timeout maximum time allotted for verify attempts
	 */
	public void setTimeout(int timeout) {
		// Clamped to 0..65535 ms, the unsigned 16-bit range: -1 becomes 0 and 70000 becomes 65535.
		this.timeout = Math.min(Math.max(timeout, 0), 65535);
	}

	/* (non-Javadoc)
	 * @see android.os.Parcelable#writeToParcel(android.os.Parcel, int)
	 */
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(minimumQuality);
		dest.writeInt(minimumArea);
		dest.writeInt(timeout);
		// Enums are written by name, not ordinal; readFromParcel maps them back with valueOf.
		dest.writeString(falseAcceptRate.toString());
		dest.writeInt((defendAgainstBruteForce ? 1 : 0));
		dest.writeString(templateType.toString());
	}
	
	public static final Parcelable.Creator<PBBiometryVerifyConfig> CREATOR = new Parcelable.Creator<PBBiometryVerifyConfig>() {

		public PBBiometryVerifyConfig createFromParcel(Parcel source) {
			return new PBBiometryVerifyConfig(source);
		}

		public PBBiometryVerifyConfig[] newArray(int size) {
			return new PBBiometryVerifyConfig[size];
		}
	
	};
}
