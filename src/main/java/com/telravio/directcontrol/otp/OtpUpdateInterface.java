package com.telravio.directcontrol.otp;

/**
 * This interface is a callback interface to notify user that the OtpAccount has been
 * updated.
 *
 */
public interface OtpUpdateInterface {
	/**
	 * This is a callback interface which is called when the submitting OTP code is complete. 
	 * @param success the submit is success or not
	 * @param errorMsg The error message for unsuccess opt code submit
	 */
	public void otpCodeIsSubmitted(boolean success, String errorMsg);

	/**
	 * otpAccountUpdated is a callback interface which is called when one otpAccount is added, updated.
	 * @param otpAccount the otpAccount which the wanted action is done or null if unknown
	 */
	public void otpAccountIsUpdated(OtpAccount otpAccount);
}
