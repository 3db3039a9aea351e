package com.telravio.android;

/**
 * Licensing failure. The constructors pass the message and cause unchanged to TelravioException.
 */
public class LicenseException extends TelravioException {
	private static final long serialVersionUID = 1L;
	
	public LicenseException() {
		super();
	}
	
	public LicenseException(String msg) {
		super(msg);
	}
	
	public LicenseException(String msg, Throwable throwable) {
		super(msg, throwable);
	}
}
