/*
 * REST result for OTP enrollment. status takes one of four named codes, and the key fields start
 * as an empty string or -1, so they read as unset until they are assigned.
 */
package com.telravio.android.rest.data;

import org.json.JSONArray;

public class OTPEnrollResult extends RestResult {
	public static final int STATUS_OK = 0;
	public static final int STATUS_AUTH_REJECT = 1;
	public static final int STATUS_OTP_ENROLLMENT_REQUIRED = 2; 
	public static final int STATUS_UNKNOWN = 3;
	public int status;

	public String otpKey = "";
	public int otpKeyVersion = -1;
	public int otpCodeMinlenght = -1;
	public int otpCodeExpiryInterval = -1;
	
	public JSONArray otpAccounts;
}
