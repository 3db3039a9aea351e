/*
 * REST result with three license key strings, each paired with its own checksum string.
 */
package com.telravio.android.rest.data;

public class LicenseKey extends RestResult {
	public String elmLicenseKey;
	public String elmLicenseKeyChecksum;
	public String klmsLicenseKey;
	public String klmsLicenseKeyChecksum;
	public String oldLicenseKey;
	public String oldLicenseKeyChecksum;
}
