/*
 * Translates restriction policies between three forms: payload key names, numeric client policy
 * keys and display string resource ids. The static table mPolicyList is the source for the
 * name-to-key map, which is built once at class load. That map is registered whole under one
 * payload identifier, and a hand-written four-key subset is registered under another. Numeric keys
 * are then dispatched through switches to a RestrictionPolicyManager: getPolicyStatus reads state
 * from the factory instance, setPolicyValue writes a boolean to a manager supplied by the caller,
 * and resetPolicy builds on setPolicyValue. getDisplayStringId scans the table in the other
 * direction, from a key to its label.
 */
package com.telravio.directcontrol.restriction;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.wifi.samsung.WifiBugHandler;

import java.util.HashMap;
import java.util.Map;

public final class RestrictionPolicyMap {
	/**
	 * Log tag that both switches pass to LogUtil when they get an unknown key.
	 */
	public static final String TAG = "RestrictionPolicyMap";
	
	/**
	 * Column indices into each row of mPolicyList. Index 0 holds the payload key name, index 1 the
	 * client policy key and index 2 the display string resource id.
	 */
	public static final int POLICY_NAME = 0;
	public static final int POLICY_KEY = 1;
	public static final int POLICY_DISPLAY = 2;
	public static final int POLICY_STATUS = 3;
	/**
	 * Maps a payload identifier to a map from recognized key name to client policy key. Its single
	 * entry is the mRecognizedKeys object itself, not a copy, so any change made through
	 * getRecognizedKeys also shows here.
	 */
	public static Map<String, Map<String, Integer>> mRecognizedPolicyKeysSafe = new HashMap<String, Map<String, Integer>>();
	/**
	 * Holds one payload identifier whose map is the four-key subset built in the static block.
	 */
	public static Map<String, Map<String, Integer>> mRecognizedPolicyKeysCommon = new HashMap<String, Map<String, Integer>>();

	/**
	 * Each row is {name, client key, string id}. Names should be unique, because the static block
	 * keeps only the last key for a repeated name. Client keys should also be unique, because
	 * getDisplayStringId returns the first row that matches.
	 */
	private static Object[][] mPolicyList = {

		{"allowCamera", 21, R.string.camera},
		{"AllowBluetooth", 26, R.string.bluetooth},
		{"AllowScreenCapture", 42, R.string.screen_capture},
		{"AllowWiFi", 36, R.string.wifi},
		{"AllowMicrophoneState", 48, R.string.microphone},
		{"AllowUsbTethering", 49, R.string.usb_tethering},
		{"AllowWifiTethering", 50, R.string.wifi_tethering},
		{"AllowEnableNFC", 41, R.string.nfc},
		{"AllowCellularData", 51, R.string.cellular_data},
		{"AllowBackup", 38, R.string.google_backup},
		{"AllowSdCard", 43, R.string.sd_card},
		{"AllowClipboard", 40, R.string.clipboard},
		{"AllowNonMarketApps", 37, R.string.install_non_market},
		{"AllowSettingsChanges", 34, R.string.setting_change},
		{"AllowBackgroundData", 59, R.string.background_data},

		{"AllowUsbDebugging", 45, R.string.usb_debugging},
		{"AllowUsbMediaPlayer", 47, R.string.usb_media_player},

		{"AllowHomeKey", 52, R.string.home_key},
		
		{"AllowUsbMassStorage", 46, R.string.usb_mass_storage},
		{"AllowFactoryReset", 53, R.string.allow_device_wipe},
		{"AllowBluetoothTethering", 54, R.string.bluetooth_tethering},
		
		
		{"AllowMockLocation", 55, R.string.mocklocation},
		{"AllowVpn", 35, R.string.vpn},
		{"AllowSDCardWrite", 33, R.string.sdcard_can_write},
		{"AllowPowerOff", 56, R.string.power_off},
		{"AllowWallpaperChange", 57, R.string.wallpaper_change},
		{"AllowStatusBarExpansion", 58, R.string.status_bar_expansion},

		{"AllowGoogleCrashReport", 27, R.string.google_crash_report},
		{"AllowOTAUpgrade", 32, R.string.ota_upgrade},
		{"AllowTethering", 44, R.string.tethering},		
		{"AllowAudioRecord", 60, R.string.audio_record},
		{"AllowVideoRecord", 61, R.string.video_record},
		{"AllowUserMobileDataLimit", 70, R.string.mobile_data_limit},
		{"AllowKillingActivitiesOnLeave", 62, R.string.kill_activities_on_leave},
		{"AllowBackgroundProcessLimit", 63, R.string.background_process_limit},
		{"AllowSBeam", 64, R.string.sbeam},
		{"AllowAndroidBeam", 65, R.string.android_beam},
		{"AllowSVoice", 66, R.string.svoice},
		{"AllowUsbHostStorage", 67, R.string.usb_host_storage},
		{"AllowClipboardShare", 68, R.string.clipboard_share},
		{"AllowStopSystemApp", 69, R.string.stop_system_app},	

		{"AllowSafeMode", 84, R.string.safe_mode_boot},
		{"AllowFirmwareRecovery", 85, R.string.firmware_recovery},
	
		{"AllowDeviceUnenroll", 86, R.string.allow_device_unenroll},
		{"EnableMultipleUsers", 87, R.string.allow_multiusers},
        {"ForceGps", 88, R.string.force_gps},
        {"PermitIncomingCalls", 89, R.string.permit_incoming_calls},
        {"AllowDateTimeChange", 90, R.string.allow_date_time_change},
        {"ReportInstalledApps", 91, R.string.report_installed_app},
	};
	
	// Maps each recognized payload key to its client policy key.
	private static HashMap<String, Integer> mRecognizedKeys = new HashMap<String, Integer>();

	static {
		// The casts assume every row has the types shown. A row with the wrong types would throw
		// ClassCastException while the class initializes, and the class would then be unusable.
		for (int i=0; i<mPolicyList.length; i++) {
			String key = (String) mPolicyList[i][POLICY_NAME];
			int value = (Integer) mPolicyList[i][POLICY_KEY];
			mRecognizedKeys.put(key, value);
		}
		
		// This stores the shared map instance, so the safe payload always sees exactly the full
		// table.
		mRecognizedPolicyKeysSafe.put("com.telravio.mobile.restrictions.safe.payload", mRecognizedKeys);
		
		// These numbers are copied by hand from the table: camera 21, unenroll 86, factory reset
		// 53 and installed-app reporting 91. They must be changed together with the matching rows.
		Map<String, Integer> commonSettings = new HashMap<String, Integer>();
		commonSettings.put("allowCamera", 21);
		commonSettings.put("AllowDeviceUnenroll", 86);
		commonSettings.put("AllowFactoryReset", 53);
		commonSettings.put("ReportInstalledApps", 91);
		mRecognizedPolicyKeysCommon.put("com.telravio.mobile.restrictions.payload", commonSettings);
	}

	/**
	 * Returns the live map, so a caller that adds or removes entries also changes the safe payload
	 * entry.
	 */
	public static HashMap<String, Integer> getRecognizedKeys(){
		return mRecognizedKeys;
	}
	
	/**
	 * The private constructor stops instantiation, since every member is static.
	 */
	private RestrictionPolicyMap() {
		
	}

	// Returns the current status of the policy with the given client policy key.
	public static boolean getPolicyStatus(int policyKey){
		// The manager comes from the factory here, whereas setPolicyValue and resetPolicy take one
		// from the caller.
		RestrictionPolicyManager policyMgr = RestrictionPolicyMangerFactory.getInstance();
		// Stays false for any key that has no case below.
		boolean bResult = false;

		switch(policyKey) {
			case 37:
				bResult = policyMgr.getAllowNonMarketAppsEnable();
				break;
			// Key 31 is an alias that reads the same setting as 37. It has no row in mPolicyList,
			// so only callers that pass the number directly reach it.
			case 31:
				bResult = policyMgr.getAllowNonMarketAppsEnable();
				break;
			case 41:
				bResult = policyMgr.isNFCEnabled();
				break;
			case 38:
				// Several getters take a boolean argument, and this method always passes false to
				// them.
				bResult = policyMgr.getBackupEnable(false);
				break;
			case 26:
				bResult = policyMgr.isBluetoothEnabled(false);
				break;
			case 54:
				bResult = policyMgr.isBluetoothTetheringEnabled();
				break;
			case 21:
				bResult = policyMgr.isCameraEnabled(false);
				break;
			// Key 39 is an alias of 21 for the camera and also has no row in the table.
			case 39:
				bResult = policyMgr.isCameraEnabled(false);
				break;
			case 40:
				bResult = policyMgr.isClipboardAllowed(false);
				break;
			case 45:
				bResult = policyMgr.isUsbDebuggingEnabled();
				break;
			case 52:
				bResult = policyMgr.isHomeKeyEnabled();
				break;
			case 48:
				bResult = policyMgr.isMicrophoneEnabled(false);
				break;
			case 42:
				bResult = policyMgr.isScreenCaptureEnabled(false);
				break;
			case 43:
				bResult = policyMgr.isSdCardEnabled();
				break;
			case 33:
				bResult = policyMgr.isSDCardWriteAllowed();
				break;
			case 34:
				bResult = policyMgr.isSettingsChangesAllowed(false);
				break;
			case 46:
				bResult = policyMgr.isUsbMassStorageEnabled(false);
				break;
			case 47:
				bResult = policyMgr.isUsbMediaPlayerAvailable(false);
				break;
			case 36:
				bResult = policyMgr.isWiFiEnabled(false);
				break;
			case 50:
				bResult = policyMgr.isWifiTetheringEnabled();
				break;
			case 49:
				bResult = policyMgr.getUsbTetheringEnable();
				break;
			case 53:
				bResult = policyMgr.isFactoryResetAllowed();
				break;
			case 51:
				bResult = policyMgr.isCellularDataAllowed();
				break;
			case 55:
				bResult = policyMgr.isMockLocationEnabled();
				break;
			case 35:
				bResult = policyMgr.isVpnAllowed();
				break;
			case 56:
				bResult = policyMgr.isPowerOffAllowed();
				break;
			case 57:
				bResult = policyMgr.isWallpaperChangeAllowed();
				break;
			case 58:
				bResult = policyMgr.isStatusBarExpansionAllowed();
				break;
			case 27:
				bResult = policyMgr.isGoogleCrashReportAllowed();
				break;
			case 32:
				bResult = policyMgr.isOTAUpgradeAllowed();
				break;
			case 59:
				bResult = policyMgr.isBackgroundDataEnabled();
				break;
			case 85:
				bResult = policyMgr.isFirmwareRecoveryAllowed(false);
				break;
			case 84:
				bResult = policyMgr.isSafeModeAllowed();
				break;
			case 87:
				bResult = policyMgr.multipleUsersAllowed();
				break;
			case 44:
				bResult = policyMgr.isTetheringEnabled();
				break;
			case 60:
				bResult = policyMgr.isAudioRecordAllowed();
				break;
			case 61:
				bResult = policyMgr.isVideoRecordAllowed();
				break;
			case 70:
				bResult = policyMgr.isUserMobileDataLimitAllowed();
				break;
			case 62:
				bResult = policyMgr.isKillingActivitiesOnLeaveAllowed();
				break;
			case 63:
				bResult = policyMgr.isBackgroundProcessLimitAllowed();
				break;
			case 64:
				bResult = policyMgr.isSBeamAllowed();
				break;
			case 65:
				bResult = policyMgr.isAndroidBeamAllowed();
				break;
			case 66:
				bResult = policyMgr.isSVoiceAllowed();
				break;
			case 67:
				bResult = policyMgr.isUsbHostStorageAllowed();
				break;
			case 68:
				bResult = policyMgr.isClipboardShareAllowed();
				break;
			case 69:
				bResult = policyMgr.isStopSystemAppAllowed();
				break;
			case 90:
				bResult = policyMgr.isDateTimeChangeAllowed();
				break;
			// An unknown key only logs at debug level and returns false. A false result therefore
			// cannot be told apart from a disabled policy. For example, getPolicyStatus(88) for
			// ForceGps has no case and returns false.
			default:
				LogUtil.debug(TAG, "policyKey=" + policyKey + "not found!");
				break;
		}
		return bResult;
	}
	
	/**
	 * Writes bValue, where true means allowed for the plain allow-style keys, and returns whatever
	 * the manager's call reports. A null policyMgr throws NullPointerException for every known
	 * key, but the default branch never dereferences it and returns false.
	 */
	public static boolean setPolicyValue(int policyKey, boolean bValue, RestrictionPolicyManager policyMgr){
		boolean bResult = false;
		switch(policyKey){
		case 86:
			bResult = policyMgr.allowUserUnenroll(bValue);
			break;
		case 37:
			bResult = policyMgr.setAllowNonMarketApps(bValue);
			break;
		// Key 31 writes the same setting as 37, just as it does in getPolicyStatus.
		case 31:
			bResult = policyMgr.setAllowNonMarketApps(bValue);
			break;
		case 41:
			bResult = policyMgr.setEnableNFC(bValue);
			break;
		case 38:
			bResult = policyMgr.setBackup(bValue);
			break;
		case 26:
			bResult = policyMgr.allowBluetooth(bValue);
			break;
		case 54:
			bResult = policyMgr.setBluetoothTethering(bValue);
			break;
		case 21:
			bResult = policyMgr.setCameraState(bValue);
			break;
		case 39:
			bResult = policyMgr.setCameraState(bValue);
			break;
		case 40:
			bResult = policyMgr.setClipboardEnabled(bValue);
			break;
		case 45:
			bResult = policyMgr.setUsbDebuggingEnable(bValue);
			break;
		case 52:
			bResult = policyMgr.setHomeKeyState(bValue);
			break;
		case 48:
			bResult = policyMgr.setMicrophoneState(bValue);
			break;
		case 42:
			bResult = policyMgr.setScreenCapture(bValue);
			break;
		case 43:
			bResult = policyMgr.setSdCardState(bValue);
			break;
		case 33:
			bResult = policyMgr.allowSDCardWrite(bValue);
			break;
		case 34:
			// The value is handed to WifiBugHandler before the settings-change restriction is
			// applied, so it is saved even if allowSettingsChanges then fails.
			WifiBugHandler.saveWifiState(bValue);
			bResult = policyMgr.allowSettingsChanges(bValue);
			break;
		case 46:
			bResult = policyMgr.setUsbMassStorage(bValue);
			break;
		case 47:
			bResult = policyMgr.setUsbMediaPlayerAvailability(bValue);
			break;
		case 36:
			bResult = policyMgr.allowWiFi(bValue);
			break;
		case 50:
			bResult = policyMgr.setWifiTethering(bValue);
			break;
		case 49:
			bResult = policyMgr.setUsbTethering(bValue);
			break;
		case 53:
			bResult = policyMgr.allowFactoryReset(bValue);
			break;
		case 51:
			bResult = policyMgr.setCellularData(bValue);
			break;
		case 55:
			bResult = policyMgr.setMockLocation(bValue);
			break;
		case 35:
			bResult = policyMgr.allowVpn(bValue);
			break;
		case 56:
			bResult = policyMgr.allowPowerOff(bValue);
			break;
		case 57:
			bResult = policyMgr.allowWallpaperChange(bValue);
			break;
		case 58:
			bResult = policyMgr.allowStatusBarExpansion(bValue);
			break;
		case 27:
			bResult = policyMgr.allowGoogleCrashReport(bValue);
			break;
		case 32:
			bResult = policyMgr.allowOTAUpgrade(bValue);
			break;
		case 59:
			bResult = policyMgr.setBackgroundData(bValue);
			break;
		case 85:
			bResult = policyMgr.allowFirmwareRecovery(bValue);
			break;
		case 84:
			bResult = policyMgr.allowSafeMode(bValue);
			break;
		case 87:
			bResult = policyMgr.allowMultipleUsers(bValue);
			break;
		case 44:
			bResult = policyMgr.setTethering(bValue);
			break;
		case 60:
			bResult = policyMgr.allowAudioRecord(bValue);
			break;
		case 61:
			bResult = policyMgr.allowVideoRecord(bValue);
			break;
		case 70:
			bResult = policyMgr.allowUserMobileDataLimit(bValue);
			break;
		case 62:
			bResult = policyMgr.allowKillingActivitiesOnLeave(bValue);
			break;
		case 63:
			bResult = policyMgr.allowBackgroundProcessLimit(bValue);
			break;
		case 64:
			bResult = policyMgr.allowSBeam(bValue);
			break;
		case 65:
			bResult = policyMgr.allowAndroidBeam(bValue);
			break;
		case 66:
			bResult = policyMgr.allowSVoice(bValue);
			break;
		case 67:
			bResult = policyMgr.allowUsbHostStorage(bValue);
			break;
		case 68:
			bResult = policyMgr.allowClipboardShare(bValue);
			break;
		case 69:
			bResult = policyMgr.allowStopSystemApp(bValue);
			break;
		case 88:
			bResult = policyMgr.forceGps(bValue);
			break;
		case 89:
			// The boolean is mapped onto two different calls. True removes the incoming-call
			// restriction. False installs the pattern ".*", which as a regular expression matches
			// any string.
			if(bValue){
				bResult = policyMgr.removeIncomingCallRestriction();
			} else {
				bResult = policyMgr.setIncomingCallRestriction(".*");
			}
			break;
		case 90:
			bResult = policyMgr.allowDateTimeChange(bValue);
			break;
		// Key 91 is the only key that is both in the common payload subset and dispatched here
		// without an allow-style call.
		case 91:
			bResult = policyMgr.setReportInstalledApps(bValue);
			break;			
		// As in getPolicyStatus, an unknown key is only logged, and the result stays false.
		default:
			LogUtil.debug(TAG, "policyKey=" + policyKey + "not found!");
			break;
		}
		return bResult;
	}
	
	/**
	 * Puts a policy back to its unrestricted state. That means true for every key except ForceGps,
	 * where true means GPS is forced on, so it resets to false. The manager's result is returned
	 * for every key.
	 */
	public static boolean resetPolicy(int policyKey, RestrictionPolicyManager policyMgr){
		// Only ForceGps needs its own case; every other key, known or not, goes through
		// setPolicyValue with true.
		boolean bResult = false;
		switch(policyKey){
		case 88:
		    bResult = policyMgr.forceGps(false);
            break;
		// For example, resetPolicy(36, m) calls m.allowWiFi(true), and resetPolicy(89, m) ends in
		// m.removeIncomingCallRestriction(). An unknown key still logs in setPolicyValue and
		// returns false.
		default:
			bResult = setPolicyValue(policyKey, true, policyMgr);
			break;
		}
		return bResult;
	}
	
	/**
	 * Returns the live array, not a copy. Changing a row affects getDisplayStringId, but not
	 * mRecognizedKeys, which was built from the table at class load.
	 */
	public static Object[][] getPolicyMap(){
		return mPolicyList;
	}
	
	/**
	 * Scans linearly and returns the string id of the first row whose client key matches. If no
	 * row matches, it returns 0, which Android never assigns as a resource id. For example, 48
	 * gives R.string.microphone, while 31 and 39 have no row and give 0.
	 */
	public static int getDisplayStringId(int policyKey){
		int stringId = 0;
		int length = mPolicyList.length;
		for(int i=0; i<length; i++){
			// The cast unboxes the stored Integer, so == compares int values, not object
			// references.
			if((Integer)mPolicyList[i][RestrictionPolicyMap.POLICY_KEY] == policyKey){
				stringId = (Integer) mPolicyList[i][RestrictionPolicyMap.POLICY_DISPLAY];
				break;
			}
		}
		return  stringId; 
	}
}
