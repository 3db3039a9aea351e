/*
 * REST result for fast enrollment, carrying the server FQDN, API key, customer and user names,
 * certificates, push and Afw settings, license key data and a set of policy flags.
 */
package com.telravio.android.rest.data;

import org.json.JSONObject;

public class FastEnrollResult extends RestResult {
	/**
	 * Named values for the status field: 0 and 7 are the only codes given names here.
	 */
	public static final int STATUS_OK = 0;
	public static final int STATUS_PODCHANGE = 7;
	public String podFQDN;
	public String apiKey;
	public String responsedCustomerId;
	public String responsedCustomerName;
	public String responsedUserName;
	public boolean isTelravioAsMDM;
	public int status;
	public String deviceCert;
	public String userCert;
	public String pushProvider;
	public JSONObject welcomeInfo;
	public String afwLoginUsers;
	public boolean afwManagedProfilesEnabled;
	public String afwGooglePlaySetupInfo;

	public String elmLicensekey;
	public String elmLicenseKeyChecksum;

	public boolean isLicensingEnforced;
	public boolean isAdminAppLocked;
	public int adminAppLockedReason;
	/**
	 * A boxed Boolean, unlike the other flags, so it can also hold null when no value was set.
	 */
	public Boolean isDisableLocation;
	public boolean isAllowRootedDevice;
	public boolean isAuthenticatorEnabled;
    public boolean isOpieServer;

}
