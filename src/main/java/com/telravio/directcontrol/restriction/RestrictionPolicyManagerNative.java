package com.telravio.directcontrol.restriction;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.utils.AfwUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.DAReceiver;
import com.telravio.directcontrol.afw.restrictions.AfwRestrictionManager;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.telravio.directcontrol.profile.ProfileManager;
import com.telravio.directcontrol.utilities.SimplePolicyObject;

import java.util.HashMap;
import java.util.List;

/**
 * This class is used for all common restriction policies
 * It uses public API for all controls
 *
 */
public final class RestrictionPolicyManagerNative implements RestrictionPolicyManager {
    private Context mContext;
    private ComponentName mDeviceAdmin;
    /**
     * Created lazily on the first getInstance() call and then reused, so the context, admin
     * component and policy manager are fetched only once.
     */
    private static RestrictionPolicyManagerNative mInstance;
    private DevicePolicyManager mDeviceManager;
    private static final String TAG = "RestrictionPolicyManagerNative";
    private RestrictionPolicyManagerNative() {
        // The application instance must already exist when the first getInstance() call runs,
        // because the context comes from it.
        mContext = TelravioApplication.getAppInstance().getApplicationContext();
        // Every device policy call in this class is made as this one admin component, DAReceiver.
        mDeviceAdmin = new ComponentName(mContext, DAReceiver.class);
        mDeviceManager = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
    }

    public static RestrictionPolicyManagerNative getInstance() {
        if (mInstance == null) {
            mInstance = new RestrictionPolicyManagerNative();
        }
        return mInstance;
    }


	/**
	 * Methods in this class that only return false apply nothing and read nothing. Setters report
	 * that nothing was applied, and getters report the feature as off or not allowed, whatever the
	 * device state is.
	 */
	@Override
	public boolean allowBluetooth(boolean mode) {
		// Bluetooth is not controllable now
    	return false;
	}

	@Override
	public boolean isBluetoothEnabled(boolean onThread) {
		// Bluetooth is not controllable now
    	return false;
	}
	
	@Override
	public boolean allowGoogleCrashReport(boolean mode) {
		// Google crash report is not controllable now
    	return false;
	}

	@Override
	public boolean isGoogleCrashReportAllowed() {
		// Google crash report is not controllable now
    	return false;
	}
	
	@Override
	public boolean allowOTAUpgrade(boolean mode) {

		// OTA upgrade is not controllable now

        return false;

	}
	
	@Override
	public boolean isOTAUpgradeAllowed() {

		// OTA upgrade is not controllable now

        return false;

	}

	@Override
	public boolean allowSDCardWrite(boolean mode) {
		// Write on SD card is not controllable now
    	return false;
	}
	
	@Override
	public boolean isSDCardWriteAllowed() {
		// Write on SD card is not controllable now
    	return false;
	}

	@Override
	public boolean allowSettingsChanges(boolean mode) {
		return false;
	}

	@Override
	public boolean isSettingsChangesAllowed(boolean onThread) {
		return false;
	}

	@Override
	public boolean allowVpn(boolean mode) {
		return false;
	}

	@Override
	public boolean isVpnAllowed() {
		return false;
	}

	@Override
	public boolean allowWiFi(boolean mode) {
		return false;
	}

	@Override
	public boolean isWiFiEnabled(boolean onThread) {
		return false;
	}

	@Override
	public boolean setAllowNonMarketApps(boolean value) {
		return false;
	}

	@Override
	public boolean getAllowNonMarketAppsEnable() {
		return false;
	}

	@Override
	public boolean setBackup(boolean value) {
		return false;
	}

	@Override
	public boolean getBackupEnable(boolean value) {
		return false;
	}

	@Override
	public boolean setCameraState(boolean value) {
		LogUtil.debug(TAG, "setCameraState--Begin, enable=" +value);

		boolean blnRet = false;
		// setCameraDisabled is called only when this admin is active. When it is not, nothing is
		// applied and the result is false.
		boolean adminActive = mDeviceManager.isAdminActive(mDeviceAdmin);
		LogUtil.debug(TAG, "adminActive=" + adminActive);
		if(adminActive) {
			// The parameter means "camera enabled", but the platform call takes "disabled", so it
			// is inverted: value=true passes false.
			mDeviceManager.setCameraDisabled(mDeviceAdmin, !value);
			blnRet = true;
		}
		
		LogUtil.debug(TAG, "setCameraState-->end, result=" + blnRet);

		return blnRet;
	}

	@Override
	public boolean isCameraEnabled(boolean onThread) {
		DBAdapter dbAdapter = DBAdapter.getDBInstance();
		// This reads the stored profile policy, not the live device state, and onThread is
		// ignored. The camera counts as allowed when no value is stored.
		boolean retVal = true;

		// device profile policies
		HashMap<Integer, String> restrictionPolicies =
				dbAdapter.getProfilePolicies(2);

		// camera allowed policy; enabled when not set
		String allowCamera =
				restrictionPolicies.get(21);
		// parseBoolean gives true only for "true" in any letter case. For example, "TRUE" gives
		// true, while "yes" or "1" gives false.
		if (allowCamera != null && allowCamera.length() > 0) {
			retVal = Boolean.parseBoolean(allowCamera);
		} 
		
		return retVal;
	}

	@Override
	public boolean setClipboardEnabled(boolean mode) {
		// Clipboard is not controllable now
		return false;
	}

	@Override
	public boolean isClipboardAllowed(boolean onThread) {
		// Clipboard is not controllable now
		return false;
	}

	@Override
	public boolean setEnableNFC(boolean mode) {
		// NFC is not controllable now
		return false;
	}

	@Override
	public boolean isNFCEnabled() {
		// NFC is not controllable now
		return false;
	}

	@Override
	public boolean setScreenCapture(boolean mode) {
		// Screen Capture is not controllable now
		return false;
	}

	@Override
	public boolean isScreenCaptureEnabled(boolean onThread) {
		// Screen Capture is not controllable now
		return false;
	}

	@Override
	public boolean setSdCardState(boolean value) {
		return false;
	}

	@Override
	public boolean isSdCardEnabled() {
		return false;
	}

	@Override
	public boolean setTethering(boolean value) {
		return false;
	}

	@Override
	public boolean isTetheringEnabled() {
		return false;
	}

	@Override
	public boolean setUsbDebuggingEnable(boolean value) {
		// USB Debugging is not controllable now
		return false;
	}

	@Override
	public boolean isUsbDebuggingEnabled() {
		// USB Debugging is not controllable now
		return false;
	}

	@Override
	public boolean setUsbMassStorage(boolean value) {
		return false;
	}

	@Override
	public boolean isUsbMassStorageEnabled(boolean onThread) {
		return false;
	}

	@Override
	public boolean setUsbMediaPlayerAvailability(boolean value) {
		return false;
	}

	@Override
	public boolean isUsbMediaPlayerAvailable(boolean onThread) {
		return false;
	}

	@Override
	public boolean setMicrophoneState(boolean value) {
		// Microphone state is not controllable now
		return false;
	}

	@Override
	public boolean isMicrophoneEnabled(boolean onThread) {
		// Microphone state is not controllable now
		return false;
	}

	@Override
	public boolean setUsbTethering(boolean mode) {
		return false;
	}

	@Override
	public boolean getUsbTetheringEnable() {
		return false;
	}

	@Override
	public boolean setWifiTethering(boolean value) {
		return false;
	}

	@Override
	public boolean isWifiTetheringEnabled() {
		return false;
	}

	@Override
	public boolean setCellularData(boolean mode) {
		return false;
	}

	@Override
	public boolean isCellularDataAllowed() {
		return false;
	}

	@Override
	public boolean setHomeKeyState(boolean value) {
		return false;
	}

	@Override
	public boolean isHomeKeyEnabled() {
		return false;
	}

	@Override
	public boolean allowFactoryReset(boolean value) {
		boolean ret = false;
		// Only applied through the AfW restriction controller in device owner mode
		if (AfwUtils.isClientDeviceOwner(mContext)) {
			// Factory reset is applied only through the AfW restriction controller, and only on a
			// device-owner client. In every other case the result is false and nothing is applied.
			AbstractPolicyController controller = ProfileManager.getProfileController().getPolicyController("com.telravio.mobile.restrictions.androidforwork");
			// The instanceof test also rejects null. A controller of any other type leaves ret
			// false.
			if (controller != null && controller instanceof AfwRestrictionManager) {
				AfwRestrictionManager manager = (AfwRestrictionManager)controller;
				// Allowing reset means turning the restriction off, so value=true passes false.
				ret = manager.enableRestriction(2103, !value);
			}
		}
		
		return ret;
	}

	@Override
	public boolean isFactoryResetAllowed() {
		// Always false. It does not reflect what allowFactoryReset applied.
		return false;

	}

	@Override
	public boolean setBluetoothTethering(boolean value) {
		return false;
	}

	@Override
	public boolean isBluetoothTetheringEnabled() {
		return false;
	}

	@Override
	public boolean setMockLocation(boolean value) {
		return false;
	}

	@Override
	public boolean isMockLocationEnabled() {
		return false;
	}

	@Override
	public boolean allowPowerOff(boolean mode) {
		// Power Off is not controllable in native
		return false;
	}

	@Override
	public boolean isPowerOffAllowed() {
		// Power Off is not controllable in native
		return false;
	}

	@Override
	public boolean allowWallpaperChange(boolean mode) {
		// Wallpaper Change is not controllable in native
		return false;
	}

	@Override
	public boolean isWallpaperChangeAllowed() {
		// Wallpaper Change is not controllable in native
		return false;
	}

	@Override
	public boolean allowStatusBarExpansion(boolean mode) {
		return false;
	}

	@Override
	public boolean isStatusBarExpansionAllowed() {
		return false;
	}

	@Override
	public boolean setBackgroundData(boolean mode) {
		return false;
	}

	@Override
	public boolean isBackgroundDataEnabled() {
		return false;
	}

	@Override
	public boolean allowAudioRecord(boolean mode) {
		// Audio Record  is not controllable in native
		return false;
	}

	@Override
	public boolean isAudioRecordAllowed() {
		// Audio Record is not controllable in native
		return false;
	}

	@Override
	public boolean allowVideoRecord(boolean mode) {
		// Video Record is not controllable in native
		return false;
	}

	@Override
	public boolean isVideoRecordAllowed(){
		// Video Record is not controllable in native
		return false;
	}

	@Override
	public boolean allowUserMobileDataLimit(boolean mode) {
		// User Mobile Data Limit is not controllable in native
		return false;
	}

	@Override
	public boolean isUserMobileDataLimitAllowed() {
		// User Mobile Data Limit is not controllable in native
		return false;
	}

	@Override
	public boolean allowKillingActivitiesOnLeave(boolean mode) {
		// Killing activities when they leave is not controllable in native
		return false;
	}

	@Override
	public boolean isKillingActivitiesOnLeaveAllowed() {
		// Killing activities when they leave is not controllable in native
		return false;
	}

	@Override
	public boolean allowBackgroundProcessLimit(boolean mode) {
		// Background processes limit is not controllable in native
		return false;
	}

	@Override
	public boolean isBackgroundProcessLimitAllowed() {
		// Background processes limit is not controllable in native
		return false;
	}

	@Override
	public boolean allowSBeam(boolean value) {
		return false;
	}

	@Override
	public boolean isSBeamAllowed() {
		return false;
	}

	@Override
	public boolean allowAndroidBeam(boolean value) {
		return false;
	}

	@Override
	public boolean isAndroidBeamAllowed() {
		return false;
	}

	@Override
	public boolean allowSVoice(boolean value) {
		return false;
	}

	@Override
	public boolean isSVoiceAllowed() {
		return false;
	}

	@Override
	public boolean allowUsbHostStorage(boolean value) {
		return false;
	}

	@Override
	public boolean isUsbHostStorageAllowed() {
		return false;
	}

	@Override
	public boolean allowClipboardShare(boolean value) {
		// Clipboard Share is not controllable in native
		return false;
	}

	@Override
	public boolean isClipboardShareAllowed() {
		// Clipboard Share is not controllable in native
		return false;
	}

	@Override
	public boolean allowStopSystemApp(boolean value) {
		return false;
	}

	@Override
	public boolean isStopSystemAppAllowed() {
		return false;
	}

	@Override
	public boolean allowSafeMode(boolean allow) {
		return false;
	}

	@Override
	public boolean isSafeModeAllowed() {
		return false;
	}

	@Override
	public boolean allowFirmwareRecovery(boolean allow) {
		return false;
	}

	@Override
	public boolean isFirmwareRecoveryAllowed(boolean onThread) {
		return false;
	}

	@Override
	public boolean allowUserUnenroll(boolean allow) {
		// The only refusal is a request to allow unenroll on a device-owner client. A request to
		// disallow always returns true, in any mode.
		if(AfwUtils.isClientDeviceOwner(mContext)  && allow == true)
		{// In DO mode, we don't allow user unenroll
			return false;
		}
		
		return true;
	}

	@Override
	public boolean isUserUnenrollAllowed() {

		// Only the first stored row is read. If there is no row, or the list is null, unenroll
		// counts as allowed.
		List<SimplePolicyObject> SimplePolicyObjectArray = DBAdapter.getDBInstance().getProfilePoliciesSAFE(2, 86);
		boolean allowUserUnenroll = true;
		if (SimplePolicyObjectArray != null && SimplePolicyObjectArray.size() > 0 ){
			// Boolean.valueOf is true only for "true" in any letter case. A null value gives
			// false, so it blocks unenroll.
			allowUserUnenroll = Boolean.valueOf(SimplePolicyObjectArray.get(0).mPolicyValue);
		}
		// Device-owner mode overrides the stored policy, so this returns false even when the
		// policy allows unenroll.
		if(AfwUtils.isClientDeviceOwner(mContext) || !allowUserUnenroll)// in DO mode, user unenroll is never allowed
		{
			return false;
		}

		return  true;
	}

	@Override
	public boolean allowMultipleUsers(boolean allow) {
		return false;
	}

	@Override
	public boolean multipleUsersSupport() {
		return false;
	}

	@Override
	public boolean multipleUsersAllowed() {
		return false;
	}
	
	@Override
	public boolean isUserDeviceResetAllowed() {
		// Same lookup as the unenroll check, using policy 53, but there is no device-owner
		// override. Only the first row counts, and it defaults to true when empty.
		List<SimplePolicyObject> SimplePolicyObjectArray = DBAdapter.getDBInstance().getProfilePoliciesSAFE(2, 53);
		boolean allowUserReset = true;
		if (SimplePolicyObjectArray != null && SimplePolicyObjectArray.size() > 0 ){
			allowUserReset = Boolean.valueOf(SimplePolicyObjectArray.get(0).mPolicyValue);
		}
		return allowUserReset;
	}
	
	@Override
	public boolean allowDateTimeChange(boolean mode) {
		return false;
	}

	@Override
	public boolean isDateTimeChangeAllowed() {
		return false;
	}

	@Override
	public boolean forceGps(boolean mode) {
		return false;
	}

	@Override
	public boolean setIncomingCallRestriction(String regex) {
		return false;
	}

	@Override
	public boolean removeIncomingCallRestriction() {
		return false;
	}

	@Override
	public boolean setReportInstalledApps(boolean isReport) {
		// isReport is only logged. RestrictionPolicyUtil.setReportInstalledApps takes no argument,
		// so the value does not reach it.
		LogUtil.debug(TAG,"setReportInstalledApps: "+isReport);
		return RestrictionPolicyUtil.setReportInstalledApps();

	}

	@Override
	public boolean isReportInstalledApps() {
		return RestrictionPolicyUtil.isReportInstalledApps();

	}

}
