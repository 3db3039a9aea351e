/*
 * Builds a FastEnrollResult from an enrollment response. Only successful responses are read
 * further. The Status value inside Result then picks one of two outcomes: a redirect that only
 * sets podFQDN, or a full enrollment that fills customer, licensing, certificate, Android for Work
 * and lock fields.
 */
package com.telravio.android.rest.parser;

import com.telravio.android.rest.data.FastEnrollResult;

import org.json.JSONException;
import org.json.JSONObject;

public class FastEnrollResultParser  implements RestResultParser<FastEnrollResult> {

	@Override
	public FastEnrollResult parse(JSONObject obj) throws JSONException {
		FastEnrollResult result = new FastEnrollResult();
        DefaultResultParser.parseBaseResult(result, obj);
        if (result.success){
            
        	JSONObject resObj = obj.getJSONObject("Result");
        	// Status is required; a missing or non-integer value throws JSONException.
        	result.status = resObj.getInt("Status");
            // status 7: the enrollment is redirected to another pod
            if(result.status == 7){
                // In the redirect case PodFqdn is required, and every other result field keeps its
                // default.
                result.podFQDN = resObj.getString("PodFqdn");
            }else{
                // This overwrites the message that parseBaseResult set from the top level with the
                // Message inside Result, or an empty string.
                result.message = resObj.optString("Message", "");
                result.responsedCustomerId = resObj.optString("CustomerID", "");
                result.responsedCustomerName = resObj.optString("CustomerName", "");
                result.responsedUserName = resObj.optString("UserName", "");
                // UseTelravioMDM defaults to true, unlike the other flags here, which default to
                // false.
                result.isTelravioAsMDM = resObj.optBoolean("UseTelravioMDM", true);
                result.isAuthenticatorEnabled = resObj.optBoolean("MobileAuthenticatorEnabled", false);
                result.isLicensingEnforced = resObj.optBoolean("ShouldEnforceLicensing", false);
                result.pushProvider = resObj.optString("PushNotificationProvider", "");
                result.apiKey = resObj.optString("ClientApiKey", "");
                result.userCert = resObj.optString("userCert", "");
                result.deviceCert = resObj.optString("deviceCert", "");
                result.elmLicensekey = resObj.optString("ELMLicenseKey", "");
                result.elmLicenseKeyChecksum = resObj.optString("ELMLicenseChecksum", "");
                result.afwManagedProfilesEnabled = resObj.optBoolean("AfwManagedProfilesEnabled", false);
                result.isAdminAppLocked = resObj.optBoolean("AppLockedByAdmin", false);
                // A missing AdminAppLockedReason gives 0.
                result.adminAppLockedReason = resObj.optInt("AdminAppLockedReason");

                result.isAllowRootedDevice = resObj.optBoolean("AllowRootedDevice", false);
                result.isOpieServer = resObj.optBoolean("IsOpieServer", false);
                result.afwLoginUsers = resObj.optString("AfwLoginUsers", "");
                result.isDisableLocation = resObj.optBoolean("DisableLocation", false);
                result.afwGooglePlaySetupInfo = resObj.optString("AfwGooglePlaySetupInfo", "");
                // WelcomePageInfo stays null when absent or not an object.
                result.welcomeInfo = resObj.optJSONObject("WelcomePageInfo");

            }
        }
		return result;
	}

}
