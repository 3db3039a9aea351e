/*
 * Mutable holder for one OATH account: issuer, account name, key, current code, code timeout, and
 * a default-account flag. Each setter stores its argument exactly as given, with no validation.
 * Nothing here derives the code from the key or keeps the two in step, so callers must update them
 * together.
 */
package com.telravio.directcontrol.oath;

public class OathAccount {
	private String mIssuer;
	
	private String mAccountName;
	
	private String mAuthKey;
	
	private String mOTPCode;

	private int mOTPTimeout;
	
	private boolean mDefaultAccount;
	
	public String getIssuer() {
		return mIssuer;
	}

	public void setIssuer(String issuer) {
		this.mIssuer = issuer;
	}

	public String getAccountName() {
		return mAccountName;
	}

	public void setAccountName(String accountName) {
		this.mAccountName = accountName;
	}

	public String getAuthKey() {
		return mAuthKey;
	}

	public void setAuthKey(String authKey) {
		this.mAuthKey = authKey;
	}

	public String getOTPCode() {
		return mOTPCode;
	}

	public void setOTPCode(String otpCode) {
		this.mOTPCode = otpCode;
	}

	public int getOTPTimeout() {
		return mOTPTimeout;
	}

	public void setOTPTimeout(int oTPTimeout) {
		this.mOTPTimeout = oTPTimeout;
	}

	public boolean isDefaultAccount() {
		return mDefaultAccount;
	}

	public void setDefaultAccount(boolean isDefaultAccount) {
		this.mDefaultAccount = isDefaultAccount;
	}
}
