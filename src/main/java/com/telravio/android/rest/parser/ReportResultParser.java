/*
 * Maps a report response into ReportResult. Fields are only read when the base parse reports
 * success. The "Status" flag picks between error details and licensing flags, and the remaining
 * settings are read from top-level keys. Most keys use opt getters with defaults, so absent keys
 * rarely fail the parse.
 */
package com.telravio.android.rest.parser;

import android.text.TextUtils;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.rest.data.ReportResult;

import org.json.JSONException;
import org.json.JSONObject;

public class ReportResultParser implements RestResultParser<ReportResult>{
	private static String TAG = "ReportResultParser";
	public ReportResultParser() {
	}

	@Override
	public ReportResult parse(JSONObject obj) throws JSONException {
		ReportResult result = new ReportResult();
		DefaultResultParser.parseBaseResult(result, obj);
		if (result.success) {
			// Guarded with has() because getBoolean throws on a missing key; when absent the field
			// keeps its default.
			if(obj.has("DisableLocation"))
				result.isDisableLocation = obj.getBoolean("DisableLocation");
			result.appMinVersion = obj.optString("AppMinVersion");
			result.appLatestVersion = obj.optString("AppLatestVersion");
			result.elmLicenseKey = obj.optString("ELMLicenseKey");
			result.elmLicenseChecksum = obj.optString("ELMLicenseChecksum");
			result.clientApiKey = obj.optString("ClientApiKey");
			result.pushNotificationProvider = obj.optString("PushNotificationProvider");
			// Three outcomes: Status false stores the error code and message, true stores the
			// feature and licensing flags, and a missing Status sets neither group.
			if (obj.has("Status")) {
				result.status = obj.getBoolean("Status");
				if (!result.status) {
					result.reportErrorCode = obj.optInt("ErrorCode");
					result.message = obj.optString("ErrorMessage");
				} else {
					result.isDisableAppStore = obj.optBoolean("DisableAppStore", false);
					// The license and MDM flags default to true, unlike the other flags, so a
					// missing key counts as licensed.
					result.samsungSafeLicensed = obj.optBoolean("SamsungSafeLicensed", true);
					result.samsungKnoxLicensed = obj.optBoolean("SamsungKnoxLicensed", true);
					result.useTelravioAsMDM = obj.optBoolean("UseTelravioMDM", true);
					result.isMobileAuthenticatorEnabled = obj.optBoolean("MobileAuthenticatorEnabled", false);
					result.shouldEnforceLicensing = obj.optBoolean("ShouldEnforceLicensing", false);
					result.skipAttestation = obj.optBoolean("SkipAttestation", false);
				}
			}
			result.forceAppPin = obj.optBoolean("ForceAppPin");
			result.isAppLockOnExit = obj.optBoolean("AppLockOnExit");
			result.appLockInactivityTimeOut = obj.optInt("AppInactivityTimeout");
			result.showCPSOnMobile = obj.optBoolean("ShowCpsOnMobile");
			result.showLapmOnMobile = obj.optBoolean("ShowLapmOnMobile");
			result.appLockedByAdmin = obj.optBoolean("AppLockedByAdmin");
			result.adminAppLockedReason = obj.optInt("AdminAppLockedReason");
			result.hasAfwEntitlement = obj.optBoolean("HasAfwEntitlement");
			result.deviceInfoFrequency = obj.optLong("BasicDeviceInfoFrequency");
			result.allowAfwProvisioningMode = obj.optBoolean("AllowAfwProvisioningMode");
			// -1 marks a missing value, so a response without "RemainDays" can be told apart from
			// one that sends 0 days.
			result.passwordExpiryRemainDays = obj.optInt("RemainDays", -1);
			result.passwordExpirySoftDays = obj.optInt("PasswordChangeSoftDays", -1);
			// A null fallback leaves the expiry date null, not "", when the key is absent.
			result.passwordExpiryExpiryDate = obj.optString("UserPasswordExpiryDate", null);
			result.notAllowedToChangePassword = obj.optBoolean("NotAllowToChangePassword", false);
			result.isDisableDerivedCredential = obj.optBoolean("DisableDerivedCredential",false);
			result.derivedCredsData = obj.optJSONArray("DerivedCredsData");
			result.isEmailSystemEnabled = obj.optBoolean("EmailSystemEnabled", false);
			result.ownerType = obj.optString("OwnerType", "");
			// CloudVersionInfo arrives as a JSON string. A non-empty value is parsed again and
			// only its "Version" is kept; malformed text throws JSONException out of parse().
			String cloudVersionInfo = obj.optString("CloudVersionInfo", "");
			if(!TextUtils.isEmpty(cloudVersionInfo)){
				LogUtil.info(TAG,"Cloud version info::"+cloudVersionInfo);
				result.currentCloudVersion = new JSONObject(cloudVersionInfo).optString("Version", "");
			}
			result.disallowDeviceUnenrollmentByUser = obj.optBoolean("DisallowDeviceUnenrollmentByUser", false);
			result.deviceState = obj.optInt("DeviceState", 0);
			result.preferredTenantCName = obj.optString("PreferredTenantCname");
			result.systemTenantCName = obj.optString("TenantSystemCname");
		}
		return result;
	}
}
