/*
 * Gathers device, OS, management-agent, network, location and app data into one shared JSONObject
 * and hands that object to a registered DailyReportListener. send runs every collector in a fixed
 * order, while each sendXxx method stamps the device id, runs one collector and tries to deliver
 * at once. All collectors write into mDevInfos, and the integer set mReporters gates delivery: the
 * listener is called only while that set is empty. Register the listener with
 * setDailyReportListener before calling any send method, because delivery happens inside that call
 * and is not retried later.
 */
package com.telravio.directcontrol.reporting;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.FeatureInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.RemoteException;
import android.text.TextUtils;
import android.util.Patterns;

import com.telravio.agent.samsung.aidl.IKnoxAgentService;
import com.telravio.agent.samsung.aidl.ISAFEAgentService;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.model.DeviceProfile;
import com.telravio.android.utils.AfwUtils;
import com.telravio.android.utils.AppUtils;
import com.telravio.android.utils.DeviceUtils;
import com.telravio.android.utils.MDMUtils;
import com.telravio.android.utils.PermissionUtils;
import com.telravio.directcontrol.ADevice;
import com.telravio.directcontrol.DAReceiver;
import com.telravio.directcontrol.ProfileController;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.afw.AfwIdObserver;
import com.telravio.directcontrol.afw.AfwManager;
import com.telravio.directcontrol.base.dagger2.BaseComponentHolder;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.deviceinventory.DeviceInventoryController;
import com.telravio.directcontrol.exchange.ExchangeManager;
import com.telravio.directcontrol.exchange.samsung.AbstractExchangeManager;
import com.telravio.directcontrol.exchange.samsung.ExchangeManagerFactory;
import com.telravio.directcontrol.exchange.samsung.ExchangeManagerKnox;
import com.telravio.directcontrol.knox.KLMSUtil;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.telravio.directcontrol.profile.ProfileManager;
import com.telravio.directcontrol.pushnotification.PushNotificationUtil;
import com.telravio.directcontrol.restriction.RestrictionPolicyUtil;
import com.telravio.directcontrol.utilities.ApplicationInfoCollector;
import com.telravio.directcontrol.utilities.NetworkUtils;
import com.telravio.directcontrol.wifi.WifiConfigObj;

import java.net.NetworkInterface;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.regex.Pattern;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Collect device information used to report.
 * 
 */
public class DailyReportManager {
	/**
	 * Receives the manager's own mDevInfos object rather than a copy, so keys it sees may still
	 * change if the same manager runs another collector later; it is called on whatever thread
	 * invoked the send method.
	 */
	public static interface DailyReportListener {
		public void onReport(JSONObject info);
	}
	public static final String DEVICE_ACTIVITIES_VALUE_SIM_CARD_REMOVAL = "SimCardRemoval";

	private static final String TAG = "DailyReportManager";
	/**
	 * Public so callers can look for it in the delivered JSON; sendC2DMToken logs whether it is
	 * present, because collectPushTokenInfo can leave it out.
	 */
	public static final String KEY_PUSH_TOKEN = "Token";

	public static final String KEY_APP_NAME = "Name";
	public static final String KEY_APP_IDENTIFIER = "Identifier";
	public static final String KEY_APP_VERSION = "Version";
	public static final String KEY_APP_TOTAL_SIZE = "AppTotalSize";
    public static final String KEY_APP_CACHE_SIZE = "AppCacheSize";
    public static final String KEY_APP_CODE_SIZE = "AppCodeSize";
    public static final String KEY_APP_DATA_SIZE = "AppDataSize";
    public static final String KEY_APP_LAST_LAUNCH_TIME = "LastLaunchTime";
    public static final String KEY_APP_LAST_USAGE = "LastAppUsage";
    public static final String KEY_APP_LAST_COUNT_PER_MONTH = "LastCountPerMonth";
	
	/**
	 * Still written by collectOsInfo whenever MDM is enabled and the matching value is non-blank;
	 * the annotation does not stop that write. The same holds for the other deprecated keys below.
	 */
	@Deprecated
	private static final String KEY_SAFE_SDK_VERSION = "SafeSdkVersion";
	private static final String KEY_APPVERSION = "MobileManagerVersion";
	private static final String KEY_CLIENT_PACKAGE_NAME = "ClientPkgName";
	private static final String KEY_OSVERSION = "OSVersion";
	/**
	 * Shares the string "Name" with KEY_PROFILE_NAME and KEY_APP_NAME; at the top level it holds
	 * the device name from DeviceProfile.
	 */
	private static final String KEY_NAME = "Name";
	private static final String KEY_MODEL = "Model";
	private static final String KEY_MODEL_NAME = "ModelName";
	private static final String KEY_OSBUILD = "OSBuild";
	private static final String KEY_IMEI = "Imei";
	private static final String KEY_MANUFACTURER = "Manufacturer";
	private static final String KEY_SERIAL = "Serial";
	private static final String KEY_PHONE_NUMBER = "PhoneNumber";
	private static final String KEY_AFW_ACCOUNTS = "AfwAccounts";
	/**
	 * Filled from getDeviceUDID, the same value that every send path also writes under
	 * KEY_DEVICE_ID.
	 */
	private static final String KEY_UUID = "Uuid";
	private static final String KEY_PRODUCT = "Product";
	private static final String KEY_CARRIER = "Carrier";
	/**
	 * Written as the string "1" or "0", not as a JSON boolean.
	 */
	private static final String KEY_JAIL_BROKEN = "Jailbroken";
	private static final String KEY_INTERNAL_DEVICE_TYPE = "InternalDeviceType";
	/**
	 * Both capacity keys hold raw long values from DeviceCapacityUtils and are written on every
	 * full send.
	 */
	private static final String KEY_DEVICE_CAPACITY = "DeviceCapacity";
	private static final String KEY_AVAILABLE_DEVICE_CAPACITY = "AvailableDeviceCapacity";
	@Deprecated
	private static final String KEY_KNOX_SDK_VERSION = "KnoxSdkVersion";
	private static final String KEY_KNOX_API_LEVEL = "KnoxApiLevel";
	@Deprecated
	private static final String KEY_SAFE_KEY_VERSION = "SafeKeyVersion";
	/**
	 * The four logging keys hold the strings "true" or "false" (String.valueOf of a boolean), not
	 * JSON booleans.
	 */
	private static final String KEY_LOGGING_CALL_INFO = "LoggingCallInfo";
	private static final String KEY_LOGGING_SMS = "LoggingSMS";
	private static final String KEY_LOGGING_CARRIER_DATA_USAGE = "LoggingCarrierDataUsage";
	private static final String KEY_LOGGING_WIFI_STATISTIC = "LoggingWiFiStatistic";
	private static final String KEY_MISSED_CALLS_COUNT = "MissedCallsCount";
	private static final String KEY_SUCCESS_CALLS_COUNT = "SuccessCallsCount";
	private static final String KEY_BYTES_SENT_WIFI = "BytesSentWIFI";
	private static final String KEY_BYTES_RECEIVED_WIFI = "BytesReceivedWIFI";
	private static final String KEY_BYTES_SENT_NETWORK = "BytesSentNetwork";
	private static final String KEY_BYTES_RECEIVED_NETWORK = "BytesReceivedNetwork";
	/**
	 * At most three EAS id keys can appear; each one holds the empty string instead of a missing
	 * value when the exchange manager returns null.
	 */
	private final static String KEY_EAS_ID = "EasId";
	private final static String KEY_KNOX_EAS_ID = "KnoxEasId";
	private final static String KEY_AFW_EAS_ID = "AfwEasId";
	/**
	 * Public key; collectOsInfo fills it from the ELM_LICENSE_CHECKSUM preference, falling back to
	 * "" when that preference is unset.
	 */
	public final static String KEY_ELM_CHECKSUM = "ELMLicenseChecksum";
	private static final String KEY_SAFE_DEVICE_ID = "SafeDeviceID";
	private static final String KEY_IP_ADDRESS = "IpAddress";
	private static final String KEY_BATTERY_LEVEL = "BatteryLevel";
	private static final String KEY_BASEBAND = "ModemFirmwareVersion";
	private static final String KEY_DEVICE_ENROLLING = "DeviceEnrollingReport";
	private static final String KEY_AFW_CAPABLE_DEVICE = "AfwCapableDevice";
	private static final String KEY_CLIENT_APP_PROFILES = "ClientAppProfiles";
	private static final String KEY_PROFILE_NAME = "Name";
	private static final String KEY_PROFILE_IDENTIFIER = "Identifier";
	private static final String KEY_PROFILE_REMOVAL_DISALLOWED = "RemovalDisallowed";
	private static final String KEY_PROFILE_VERSION = "Version";
	/**
	 * Public key that each send entry point writes first, so even a single-item upload carries the
	 * device UDID.
	 */
	public static final String KEY_DEVICE_ID = "DeviceID";
	private static final String KEY_AUDITLOG_ENABLED = "AuditLogEnabled";
	/**
	 * Holds the int from the agent's getContainerStatus, or CONTAINER_EXIST_NOT_OWNED when the
	 * stored preferences say a container exists that this client does not own.
	 */
	private static final String KEY_KNOX_CONTAINER_STATUS = "KnoxContainerStatus";
	private static final String KEY_KNOX_LICENSE_ACTIVATED = "KnoxLicenseActivated";
	public static final String KEY_APPS = "Apps";
	public static final String KEY_GOOGLE_SERVICE_ENABLED = "GoogleServiceEnabled";
    public static final String KEY_DEVICE_SIMPLE_NAME = "DeviceSimpleName";
	private static final String KEY_TIMEZONE = "TimeZone";
	public static final String KEY_DEVICE_ACTIVITIES = "DeviceActivities";
	public static final String KEY_REPORTING_EVENT = "ReportingEvent";


	/** Internal device type value for Android. */
	private static final String VALUE_ANDROID = "A";
	/**
	 * Set only on devices whose profile has never been updated (see collectDeviceFeatures); the
	 * SDK, touchscreen, navigation and keyboard keys after it are written on every full send.
	 */
	private static final String KEY_DEVICE_FEATURES = "DeviceFeatures";
	private static final String KEY_OS_SDK_VERSION = "OSSdkVersion";
	private static final String KEY_TOUCHSCREEN_MODE = "TouchScreenMode";
	private static final String KEY_NAVIGATION_MODE = "NavigationMode";
	private static final String KEY_KEYBOARD_TYPE = "KeyboardType";
	private static final String KEY_ICCID = "ICCID";
	private static final String KEY_WIFI_MAC = "WiFiMAC";
    private static final String KEY_ADMIN_APP_LOCKED = "IsAppLockedByAdmin";
    private static final String KEY_ADMIN_APP_LOCKED_REASON = "AdminAppLockedReason";

	/**
	 * Single accumulator shared by every collector; nothing in this class clears it, so repeated
	 * calls on one instance overwrite or add keys on top of earlier ones.
	 */
	private JSONObject mDevInfos = new JSONObject();
	private Context mContext;
	private ADevice mDevice;
	/**
	 * Id that send adds to mReporters before collecting and removes after the last collector,
	 * which keeps collectLocationInfo's own delivery attempt from firing early.
	 */
	private static final int REPORTER_NORMAL = 0;
	/**
	 * Replacement container status reported when a container exists but is not owned; it overrides
	 * whatever the agent returned.
	 */
	private static final int CONTAINER_EXIST_NOT_OWNED = -5999;
    /**
     * Used only as the size bound in checkAndNotifyGotReport: with value 1, delivery needs size 0,
     * so any single pending reporter blocks it.
     */
    private static final int REPORTER_LOCATION = REPORTER_NORMAL + 1;
	
	// Reporters still collecting; the report is only handed to the listener once none is left.
	private Set<Integer> mReporters = new HashSet<Integer>();
	/**
	 * Stays null until setDailyReportListener is called; while it is null every delivery attempt
	 * is silently skipped and the collected data stays only in mDevInfos.
	 */
	private DailyReportListener mReportListener;
	private DeviceProfile deviceProfile;
	/**
	 * Read once in the constructor, so a change to the MDM state is not seen by an existing
	 * instance; it gates the OS extras, Knox, EAS and SAFE inventory collection.
	 */
	private boolean mIsMDMEnable;
	
	// Minimal supported feature list. The features in this list might not
	// be exact same as OS features.
	private static final String[] LIST_FEATURES_TO_REPORT = {
		PackageManager.FEATURE_LOCATION, PackageManager.FEATURE_CAMERA_ANY,
		PackageManager.FEATURE_BLUETOOTH, PackageManager.FEATURE_CAMERA,
		PackageManager.FEATURE_SIP_VOIP, PackageManager.FEATURE_DEVICE_ADMIN,
		PackageManager.FEATURE_WIFI, PackageManager.FEATURE_LOCATION_NETWORK,
		PackageManager.FEATURE_NFC,
		"com.sec.android.mdm",
		PackageManager.FEATURE_BLUETOOTH_LE,
		PackageManager.FEATURE_SENSOR_GYROSCOPE,
		"com.sec.feature.sensorhub",
		PackageManager.FEATURE_USB_ACCESSORY,
		PackageManager.FEATURE_TELEPHONY,
		PackageManager.FEATURE_SIP,
		PackageManager.FEATURE_SENSOR_BAROMETER,
		PackageManager.FEATURE_USB_HOST,
		PackageManager.FEATURE_SENSOR_COMPASS,
		PackageManager.FEATURE_HOME_SCREEN,
		"com.sec.feature.multiwindow.phone",
		PackageManager.FEATURE_LOCATION_GPS,
		PackageManager.FEATURE_TELEPHONY_GSM,
		PackageManager.FEATURE_SENSOR_STEP_DETECTOR,
		PackageManager.FEATURE_CAMERA_FRONT,
		PackageManager.FEATURE_TOUCHSCREEN,
		PackageManager.FEATURE_SENSOR_ACCELEROMETER,
		PackageManager.FEATURE_MICROPHONE};

	/**
	 * Lookup set for filterFeatureList; each entry maps a name to itself and only containsKey is
	 * used, so the values have no effect.
	 */
	private static final Map<String, String> FEATURE_MAP;
	
	public static final String KEY_AFW_DEVICE_ID = "AfwDeviceId";

	/**
	 * Keys written by collectAdminLocationTrackingStatus and collectCorporateOwnedSetByUser, both
	 * as JSON booleans.
	 */
	private static final String KEY_AMS_POLICY_ENFORCED = "AMSPolicyEnforced";
	private static final String KEY_IS_ADMIN_LOCATION_TRACKING_ALLOWED = "IsAdminLocationTrackingAllowed";
	private static final String KEY_CORPORATE_OWNED_SET_BY_USER = "CorporateOwnedSetByUser";

	static {
		// Holds the same feature names as LIST_FEATURES_TO_REPORT, so a name added to one and not
		// the other is not matched by filterFeatureList.
		Map<String, String> map = new HashMap<String, String>();
		map.put(PackageManager.FEATURE_LOCATION, PackageManager.FEATURE_LOCATION);
		map.put(PackageManager.FEATURE_CAMERA_ANY, PackageManager.FEATURE_CAMERA_ANY);
		map.put(PackageManager.FEATURE_BLUETOOTH, PackageManager.FEATURE_BLUETOOTH);
		map.put(PackageManager.FEATURE_CAMERA, PackageManager.FEATURE_CAMERA);
		map.put(PackageManager.FEATURE_SIP_VOIP, PackageManager.FEATURE_SIP_VOIP);
		map.put(PackageManager.FEATURE_DEVICE_ADMIN, PackageManager.FEATURE_DEVICE_ADMIN);
		map.put(PackageManager.FEATURE_WIFI, PackageManager.FEATURE_WIFI);
		map.put(PackageManager.FEATURE_LOCATION_NETWORK, PackageManager.FEATURE_LOCATION_NETWORK);
		map.put(PackageManager.FEATURE_NFC, PackageManager.FEATURE_NFC);
		map.put("com.sec.android.mdm", "com.sec.android.mdm");
		map.put(PackageManager.FEATURE_BLUETOOTH_LE, PackageManager.FEATURE_BLUETOOTH_LE);
		map.put(PackageManager.FEATURE_SENSOR_GYROSCOPE, PackageManager.FEATURE_SENSOR_GYROSCOPE);
		map.put("com.sec.feature.sensorhub", "com.sec.feature.sensorhub");
		map.put(PackageManager.FEATURE_USB_ACCESSORY, PackageManager.FEATURE_USB_ACCESSORY);
		map.put(PackageManager.FEATURE_TELEPHONY, PackageManager.FEATURE_TELEPHONY);
		map.put(PackageManager.FEATURE_SIP, PackageManager.FEATURE_SIP);
		map.put(PackageManager.FEATURE_SENSOR_BAROMETER, PackageManager.FEATURE_SENSOR_BAROMETER);
		map.put(PackageManager.FEATURE_USB_HOST, PackageManager.FEATURE_USB_HOST);
		map.put(PackageManager.FEATURE_SENSOR_COMPASS, PackageManager.FEATURE_SENSOR_COMPASS);
		map.put(PackageManager.FEATURE_HOME_SCREEN, PackageManager.FEATURE_HOME_SCREEN);
		map.put("com.sec.feature.multiwindow.phone", "com.sec.feature.multiwindow.phone");	
		map.put(PackageManager.FEATURE_LOCATION_GPS, PackageManager.FEATURE_LOCATION_GPS);
		map.put(PackageManager.FEATURE_TELEPHONY_GSM, PackageManager.FEATURE_TELEPHONY_GSM);
		map.put(PackageManager.FEATURE_SENSOR_STEP_DETECTOR, PackageManager.FEATURE_SENSOR_STEP_DETECTOR);
		map.put(PackageManager.FEATURE_CAMERA_FRONT, PackageManager.FEATURE_CAMERA_FRONT);
		map.put(PackageManager.FEATURE_TOUCHSCREEN, PackageManager.FEATURE_TOUCHSCREEN);
		map.put(PackageManager.FEATURE_SENSOR_ACCELEROMETER, PackageManager.FEATURE_SENSOR_ACCELEROMETER);
		map.put(PackageManager.FEATURE_MICROPHONE, PackageManager.FEATURE_MICROPHONE);

		// Wrapped so the shared static lookup cannot be changed after class initialisation.
		FEATURE_MAP = Collections.unmodifiableMap(map);
	}

    /**
     * Resolves the device singleton and the injected DeviceProfile once; BaseComponentHolder must
     * already hold its base component, or the profile lookup here fails.
     */
    public DailyReportManager(Context context) {
        mContext = context;
        mDevice = ADevice.getInstance(context);
        deviceProfile = BaseComponentHolder.getBaseComponent().getDeviceProfile();
        mIsMDMEnable = MDMUtils.isMDMEnabled();
    }
    
    /**
     * Replaces any earlier listener; passing null turns delivery off.
     */
    public void setDailyReportListener(DailyReportListener listener) {
        mReportListener = listener;
    }

    /**
     * Puts the profile controller's report object under ClientAppProfiles; a JSONException from
     * toString(2) or put is logged, and the report then goes out without this key.
     */
    private void collectReceivedProfiles() {
        LogUtil.debug(TAG, "Daily report profile to cloud");
        ProfileController profileController = ProfileManager.getProfileController();
        JSONObject report = profileController.getProfileToReport();
        try {
            LogUtil.debug(TAG, "report: " + report.toString(2));
            mDevInfos.put(KEY_CLIENT_APP_PROFILES, report);
        } catch (JSONException e) {
            LogUtil.error(TAG, "failed to add installed profiles in the mDevInfos with e: " + e);
        }
    }

	/**
	 * Collect all the information here.
	 */
	public void send(Bundle bundle) {
		// Any JSONException thrown by the collectors that declare it ends the whole sequence:
		// later collectors are skipped and REPORTER_NORMAL is never removed, so nothing is
		// delivered from this call.
		try {
			mDevInfos.put(KEY_DEVICE_ID, deviceProfile.getDeviceUDID());
			// Adding this id first makes mReporters size 1, so the checkAndNotifyGotReport call
			// inside collectLocationInfo sees 1, which is not below REPORTER_LOCATION, and does
			// not fire.
			mReporters.add(REPORTER_NORMAL);
			collectPushTokenInfo();
			collectOsInfo();
			collectKnoxInfo();
			collectInstalledAppInfo(bundle);
			collectDeviceInventoryInfo();
			collectEASID();
			collectDeviceFeatures();
			collectAfwInfo();
			collectAdminAppLockStatus();
			collectWifiMac();
			collectICCID();
			collectLocationInfo();
			collectTimeZone();
			collectDeviceActivities();
			// A null bundle, or a bundle without the event-type entry, gives null, which skips the
			// profile report below.
			ReportingManager.ReportingEventType reportingType = bundle != null
					? (ReportingManager.ReportingEventType) bundle.getSerializable("repoting_event_type") : null;
			// Profiles are attached only for the daily event and only when
			// AppUtils.isCloud1611Above() is true; other event types still get every other
			// collector.
			if (reportingType == ReportingManager.ReportingEventType.DAILY_REPORTING && AppUtils.isCloud1611Above()) {
			    collectReceivedProfiles();
            }
			collectAdminLocationTrackingStatus();
			collectCorporateOwnedSetByUser();
			// Removing the id leaves the set empty, which is the only state in which
			// checkAndNotifyGotReport calls the listener.
			mReporters.remove(REPORTER_NORMAL);
			// This call delivers the full report once to the listener set at this point; with no
			// listener, the data is collected but not sent.
			checkAndNotifyGotReport();
		} catch (JSONException e) {
			LogUtil.error(TAG, " send Failed", e);
		}
	}
	
	
	/**
	 * Runs only in AFW mode with contact permission; otherwise it returns without adding any AFW
	 * keys, so sendAFWInfo then delivers just the device id.
	 */
	private void collectAfwInfo() {
		try {
			if (!AfwUtils.isInAfwMode(mContext) || !PermissionUtils.hasContactPermission(mContext)) {
				return;
			}
			String afwDevId = AfwIdObserver.getAfwProfileId(mContext);
			LogUtil.info(TAG, "Current Afw devid" + afwDevId);
			mDevInfos.put(KEY_AFW_DEVICE_ID, afwDevId);
			
			AccountManager am = AccountManager.get(mContext);
	        // Only accounts of type com.google are read, and an account is listed only when its
	        // name matches the platform email pattern.
	        Account[] accArray = am.getAccountsByType("com.google"); 
	        
	        JSONArray jsonArray = new JSONArray();
	        if (accArray != null && accArray.length > 0) {
		        Pattern emailPattern = Patterns.EMAIL_ADDRESS;
		        for(Account account : accArray){
		        	LogUtil.info(TAG, account.name); 
		        	if (emailPattern.matcher(account.name).matches()) {
						jsonArray.put(account.name);
					}
		        }
	        }
	        // The accounts are stored as the JSON text of the array rather than as a nested array;
	        // no matches give the text "[]".
	        mDevInfos.put(KEY_AFW_ACCOUNTS, jsonArray.toString());
	        
	        // AfwAccountMode is added only after Google binding is complete and the mode is not
	        // blank.
	        if (AfwManager.getInstance().isBindingGoogleComplete()) {
		        String accountMode = AfwManager.getInstance().getAfwAccountMode();
		        if (StringUtils.isNotBlank(accountMode)) {
		        	mDevInfos.put("AfwAccountMode", accountMode);
		        }
	        }
        } catch (JSONException e) {
			LogUtil.error(TAG, " collectAfwInfo Failed", e);
		}
	}
	
	/**
	 * Capacity is always written; the SAFE inventory block below needs MDM enabled, a SAFE device
	 * and the named policy controller to be a DeviceInventoryController, and writes nothing when
	 * any of these fails.
	 */
	private void collectDeviceInventoryInfo() throws JSONException {
	    LogUtil.debug(TAG, "collectDeviceInventoryInfo-start");
	    long totalCapacity = DeviceCapacityUtils.getTotalDeviceCapacity();
        long availableCapacity  = DeviceCapacityUtils.getAvailableDeviceCapacity();
        mDevInfos.put(KEY_DEVICE_CAPACITY, totalCapacity);
        mDevInfos.put(KEY_AVAILABLE_DEVICE_CAPACITY, availableCapacity);
		// for device inventory in SAFE devices
        if (mIsMDMEnable && SamsungAgentManager.getInstance().isSAFEDevice()) {
        	AbstractPolicyController apc = ProfileManager.getProfileController().getPolicyController("com.telravio.mobile.deviceinventory.safe");
    		if (apc != null && apc instanceof DeviceInventoryController) {
    			DeviceInventoryController dc = (DeviceInventoryController) apc;

    			boolean isEnabled = dc.isCallingCaptureEnabled();
    			// The four capture flags are always written when the controller is present, while
    			// the counters below are written only when non-negative.
    			mDevInfos.put(KEY_LOGGING_CALL_INFO, String.valueOf(isEnabled));

    			isEnabled = dc.isSMSCaptureEnabled();
    			mDevInfos.put(KEY_LOGGING_SMS, String.valueOf(isEnabled));

    			isEnabled = dc.getDataCallLoggingEnabled();		
    			mDevInfos.put(KEY_LOGGING_CARRIER_DATA_USAGE, String.valueOf(isEnabled));
    			
    			isEnabled = dc.getWifiStatisticEnabled();
    			mDevInfos.put(KEY_LOGGING_WIFI_STATISTIC, String.valueOf(isEnabled));
    			
    			long bytesSent = dc.getBytesSentWiFi();
    			LogUtil.debug(TAG, "getBytesSentWiFi: "+ bytesSent);
    			// A negative result leaves the key out; for example, if getBytesSentWiFi returns
    			// -1 the report has no BytesSentWIFI entry at all, not a -1.
    			if (bytesSent >= 0) {
    				mDevInfos.put(KEY_BYTES_SENT_WIFI, String.valueOf(bytesSent));
    			}
    			
    			long bytesReceived = dc.getBytesReceivedWiFi();
    			LogUtil.debug(TAG, "getBytesReceivedWiFi: "+ bytesReceived);
    			if (bytesReceived >= 0) {
    				mDevInfos.put(KEY_BYTES_RECEIVED_WIFI, String.valueOf(bytesReceived));
    			}
    			
    			int missedCallsCount = dc.getMissedCallsCount();
    			if (missedCallsCount >= 0) {
    				mDevInfos.put(KEY_MISSED_CALLS_COUNT, String.valueOf(missedCallsCount));			
    			}
    			LogUtil.debug(TAG, "missedCallCount: " + missedCallsCount);
    			
    			int successCallsCount = dc.getSuccessCallsCount();
    			if (successCallsCount >= 0) {
    				mDevInfos.put(KEY_SUCCESS_CALLS_COUNT, String.valueOf(successCallsCount));		
    			}
    			LogUtil.debug(TAG, "successCallCount: " + successCallsCount);
    			
    			bytesSent = dc.getBytesSentNetwork();
    			LogUtil.debug(TAG, "getBytesSentNetwork: "+ bytesSent);
    			if (bytesSent >= 0) {
    				mDevInfos.put(KEY_BYTES_SENT_NETWORK, String.valueOf(bytesSent));	
    			}
    			
    			bytesReceived = dc.getBytesReceivedNetwork();
    			LogUtil.debug(TAG, "getBytesReceivedNetwork: "+ bytesReceived);
    			if (bytesReceived >= 0) {
    				mDevInfos.put(KEY_BYTES_RECEIVED_NETWORK, String.valueOf(bytesReceived));		
    			}
    		}
        }
        LogUtil.debug(TAG, "collectDeviceInventoryInfo-end");
	}

	/**
	 * upload the c2dm token only
	 */
	public void sendC2DMToken() {
		// Does not add REPORTER_NORMAL, so delivery happens at once whenever no full send is
		// pending on this instance; the token itself is present only if collectPushTokenInfo's two
		// conditions hold.
		try {
			mDevInfos.put(KEY_DEVICE_ID, deviceProfile.getDeviceUDID());
			collectPushTokenInfo();
			LogUtil.info(TAG, "sendC2DMToken hasToken: " + mDevInfos.has(KEY_PUSH_TOKEN));
			checkAndNotifyGotReport();
		} catch (JSONException e) {
			LogUtil.error(TAG, " sendC2DMToken Failed: ", e);
		}
	}

	/**
	 * upload the EASID only
	 */
	public void sendEasId() {
		// Sends the device id plus whatever EAS ids collectEASID finds; with MDM disabled that is
		// only the device id.
		LogUtil.info(TAG, "sendEasId-begin");
		try {
			mDevInfos.put(KEY_DEVICE_ID, deviceProfile.getDeviceUDID());
			collectEASID();
			checkAndNotifyGotReport();
		} catch (JSONException e) {
			LogUtil.error(TAG, " sendEasId Failed", e);
		}
		LogUtil.info(TAG, "sendEasId-end: " + mDevInfos.toString());
	}

	/**
	 * upload the AFW info only
	 */
	public void sendAFWInfo() {
		// The try only guards the device-id put, since collectAfwInfo catches its own
		// JSONException.
		LogUtil.info(TAG, "sendAFWId-begin");
		try {
			mDevInfos.put(KEY_DEVICE_ID, deviceProfile.getDeviceUDID());
			collectAfwInfo();
			LogUtil.info(TAG, "sendAFWInfo mDevInfos: " + mDevInfos.toString());
			checkAndNotifyGotReport();
		} catch (JSONException e) {
			LogUtil.error(TAG, " sendAFWId Failed ", e);
		}
		LogUtil.info(TAG, "sendAFWId-end: " + mDevInfos.toString());
	}

    /**
     * upload the admin app lock status to the cloud
     */
    public void sendAdminAppLock() {
        // Reports the lock flag and reason; if a full send on this instance left REPORTER_NORMAL
        // pending, nothing is delivered here.
        LogUtil.info(TAG, "sendAdminAppLock-begin");
        try {
            mDevInfos.put(KEY_DEVICE_ID, deviceProfile.getDeviceUDID());
            collectAdminAppLockStatus();
            checkAndNotifyGotReport();
        } catch (JSONException e) {
            LogUtil.error(TAG, "sendAdminAppLock Failed", e);
        }
        LogUtil.info(TAG, "sendAdminAppLock-end: " + mDevInfos.toString());
    }

    /**
     * Same single-item pattern as the other sendXxx methods: device id, one collector, then one
     * delivery attempt.
     */
    public void sendAdminLocationTrackingOnly(){
        LogUtil.info(TAG, "sendAdminLocationTrackingOnly-begin");
        try {
            mDevInfos.put(KEY_DEVICE_ID, deviceProfile.getDeviceUDID());
            collectAdminLocationTrackingStatus();
            checkAndNotifyGotReport();
        } catch (JSONException e) {
            LogUtil.error(TAG, "sendAdminLocationTrackingOnly Failed", e);
        }
        LogUtil.info(TAG, "sendAdminLocationTrackingOnly-end: " + mDevInfos.toString());
    }

    /**
     * Unlike send, this attaches the received profiles with no reporting-type or cloud-version
     * check.
     */
    public void sendComplianceReportOnly(){
        LogUtil.info(TAG, "sendComplianceReportOnly-begin");
        try {
            mDevInfos.put(KEY_DEVICE_ID, deviceProfile.getDeviceUDID());
            collectReceivedProfiles();
            checkAndNotifyGotReport();
        } catch (JSONException e) {
            LogUtil.error(TAG, "sendComplianceReportOnly Failed", e);
        }
        LogUtil.info(TAG, "sendComplianceReportOnly-end: " + mDevInfos.toString());
    }

	/**
	 * Delivers the device id and the default time zone id of this process.
	 */
	public void sendTimeZoneOnly() {
		LogUtil.info(TAG, "sendTimeZoneOnly-begin");
		try {
			mDevInfos.put(KEY_DEVICE_ID, deviceProfile.getDeviceUDID());
			collectTimeZone();
			checkAndNotifyGotReport();
		} catch (JSONException e) {
			LogUtil.error(TAG, "sendTimeZoneOnly Failed", e);
		}
		LogUtil.info(TAG, "sendTimeZoneOnly-end");
	}

	/**
	 * The activities preference set is read but not cleared here, so the same entries stay in
	 * every report until other code resets it.
	 */
	public void sendDeviceActivities() {
		LogUtil.info(TAG, "sendDeviceActivities-begin");
		try {
			mDevInfos.put(KEY_DEVICE_ID, deviceProfile.getDeviceUDID());
			collectDeviceActivities();
			checkAndNotifyGotReport();
		} catch (JSONException e) {
			LogUtil.error(TAG, "sendDeviceActivities Failed", e);
		}
		LogUtil.info(TAG, "sendDeviceActivities-end");
	}


	/**
	 * Reads the sticky battery broadcast without registering a real receiver, so it returns at
	 * once and needs no unregister.
	 */
	private int getBatteryLevel() {
		LogUtil.debug(TAG, "getBatteryLevel()--->begin");
		IntentFilter ifilter = new IntentFilter(Intent.ACTION_BATTERY_CHANGED);
		// A null result, when no sticky battery intent is available, leaves the level at 0.
		Intent intent = mContext.registerReceiver(null, ifilter);
		int level = 0;
		if (intent != null) {
			LogUtil.debug(TAG, "result is not null");
			// EXTRA_LEVEL is reported as is, without dividing by EXTRA_SCALE, so the value is
			// relative to whatever scale the device uses.
			level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, level);
		}

		LogUtil.debug(TAG, "level=" + level);
		LogUtil.debug(TAG, "getBatteryLevel()--->end");
		return level;
	}

	/**
	 * The token is added only when it is non-blank and the need-report preference is true; that
	 * preference is not reset here.
	 */
	private void collectPushTokenInfo() throws JSONException {
		final String token = PushNotificationUtil.getDecryptedToken();
		if (StringUtils.isNotBlank(token) && TelravioPreferenceUtils.getBoolean("prefs_push_notification_token_need_report", false)) {
			mDevInfos.put(KEY_PUSH_TOKEN, token);
		}
	}

	/**
	 * Writes the device identity, build, client version, network and enrollment fields, then the
	 * MDM-only agent fields; any JSONException from a put ends send before the later collectors
	 * run.
	 */
	private void collectOsInfo() throws JSONException {
		LogUtil.debug(TAG, "collectDevInfo-begin");

		com.telravio.directcontrol.utilities.AppUtils.getPackageInstaller();
		// Running on the main thread is only logged; collection still goes ahead on that thread.
		if (Looper.myLooper() != null && Looper.myLooper() == Looper.getMainLooper()) {
			LogUtil.debug(TAG, "WE SHOULDN'T RUN IT IN THE UI THREAD");
		}

		// check root
		boolean isRooted = deviceProfile.isDeviceRooted();
		// Example: a rooted device gives the string "1" under Jailbroken.
		mDevInfos.put(KEY_JAIL_BROKEN, isRooted ? "1" : "0");

		mDevInfos.put(KEY_APPVERSION, Integer.toString(mDevice.getClientVersionCode()));
		mDevInfos.put(KEY_CLIENT_PACKAGE_NAME, mDevice.getClientPackageName());
		mDevInfos.put(KEY_OSVERSION, deviceProfile.getDeviceVersion());
		mDevInfos.put(KEY_NAME, deviceProfile.getDeviceName());
        mDevInfos.put(KEY_DEVICE_SIMPLE_NAME, deviceProfile.getDeviceSimpleName());
		mDevInfos.put(KEY_MODEL, deviceProfile.getDeviceModel());
		// get device model name
		mDevInfos.put(KEY_MODEL_NAME, deviceProfile.getDeviceModelName());
		mDevInfos.put(KEY_OSBUILD, deviceProfile.getDeviceOsBuild());
		mDevInfos.put(KEY_IMEI, deviceProfile.getImei());
		mDevInfos.put(KEY_MANUFACTURER, deviceProfile.getDeviceManufacturer());
		mDevInfos.put(KEY_BASEBAND, deviceProfile.getBaseband());

		String serial = DeviceUtils.getSerialString(mContext);
		// An empty serial, or the text "noSerialNumber" in any letter case, leaves the Serial key
		// out.
		if (!TextUtils.isEmpty(serial) && !"noSerialNumber".equalsIgnoreCase(serial)) {
			mDevInfos.put(KEY_SERIAL, serial);
		}

		String phoneNumber = deviceProfile.getPhoneNumber();
		LogUtil.debug(TAG, "phone Number:[" + phoneNumber +"]");
		// Written even when blank; with Android's JSONObject a null value removes the key instead
		// of storing it.
		mDevInfos.put(KEY_PHONE_NUMBER, phoneNumber);
		mDevInfos.put(KEY_UUID, deviceProfile.getDeviceUDID());
		mDevInfos.put(KEY_PRODUCT, deviceProfile.getDeviceProduct());
		mDevInfos.put(KEY_CARRIER, deviceProfile.getDeviceCarrier());
		mDevInfos.put(KEY_INTERNAL_DEVICE_TYPE, VALUE_ANDROID);
		// Stored as an int from getBatteryLevel, 0 when no battery intent was returned.
		mDevInfos.put(KEY_BATTERY_LEVEL, getBatteryLevel());
		String ip = NetworkUtils.getLocalIpAddress();
		if (StringUtils.isNotEmpty(ip)) {
			mDevInfos.put(KEY_IP_ADDRESS, ip);
		}
		
		mDevInfos.put(KEY_GOOGLE_SERVICE_ENABLED, AppUtils.isGoogleServiceAvailable(mContext));

		// device enrolling flag
		if (!com.telravio.directcontrol.utilities.AppUtils.hasFirstContacted()) {
			// Before the first cloud contact the device is flagged as enrolling, and the invite id
			// is added only when it is not blank.
			LogUtil.debug(TAG, "has NOT contact cloud for the profile yet");
			mDevInfos.put(KEY_DEVICE_ENROLLING, true);
			if (StringUtils.isNotBlank(com.telravio.directcontrol.utilities.AppUtils.getEnrollmentInviteId())) {
				mDevInfos.put("EnrollInviteId", com.telravio.directcontrol.utilities.AppUtils.getEnrollmentInviteId());
			}
		}
		if (deviceProfile.isAfwCapable()) {
			LogUtil.debug(TAG, "Afw capable device");
			mDevInfos.put(KEY_AFW_CAPABLE_DEVICE, true);
		}
		
		LogUtil.debug(TAG, "isMDMEnable: " + mIsMDMEnable);
		if (mIsMDMEnable) {
			// Each non-blank SDK and key version is also saved to preferences, so the last seen
			// value persists for other code.
			mDevInfos.put(KEY_ELM_CHECKSUM, TelravioPreferenceUtils.getString("ELM_LICENSE_CHECKSUM", ""));
			String safeSdkVersion = deviceProfile.getSafeSdkVersion();
			if (StringUtils.isNotBlank(safeSdkVersion)) {
				mDevInfos.put(KEY_SAFE_SDK_VERSION, safeSdkVersion);
				TelravioPreferenceUtils.putString("SAMSUNG_SAFE_SDK_VERSION", safeSdkVersion);
			}
			String knoxSdkVersion = deviceProfile.getKnoxSdkVersion();
			if (StringUtils.isNotBlank(knoxSdkVersion)) {
				mDevInfos.put(KEY_KNOX_SDK_VERSION, knoxSdkVersion);
				TelravioPreferenceUtils.putString("SAMSUNG_KNOX_SDK_VERSION", knoxSdkVersion);
			}
			String safeKeyVersion = DeviceUtils.getDeviceKeyVersion(mContext);
			if (StringUtils.isNotBlank(safeKeyVersion)) {
				mDevInfos.put(KEY_SAFE_KEY_VERSION, safeKeyVersion);
				TelravioPreferenceUtils.putString("SAMSUNG_SAFE_KEY_VERSION", safeKeyVersion);
			}

			// Written whenever MDM is enabled, whatever the API level value is.
			mDevInfos.put(KEY_KNOX_API_LEVEL, deviceProfile.getKnoxApiLevel());
			
			// A null agent service skips SafeDeviceID; a RemoteException from the agent is logged
			// and only that key is missing.
			ISAFEAgentService saService = SamsungAgentManager.getInstance().getAgentService();
			if (saService != null) {
				try {
					String safeDeviceId = saService.getSafeDeviceId();
					LogUtil.debug(TAG, "agentService.getSafeDeviceId(): "+ safeDeviceId);
					
					mDevInfos.put(KEY_SAFE_DEVICE_ID, safeDeviceId);
				} catch (RemoteException e) {
					// The earlier MDM keys stay in mDevInfos even when this call fails.
					LogUtil.warning(TAG, e);
				}
			}
			
			LogUtil.debug(TAG, "collectDevInfo-end");
		}
	}

	private void collectKnoxInfo() throws JSONException {
		// knox license key
		SamsungAgentManager samsungAgentMgr = SamsungAgentManager.getInstance();
		// All three conditions plus mIsMDMEnable must hold; for example a licensed device with the
		// agent bound but KLMS mode off gets no container or audit keys.
		boolean isSamsungLicensedKnoxDev = samsungAgentMgr.isLicensedKnoxDevice();
		boolean isKnoxMode = KLMSUtil.isKLMSModeActivated();
		IKnoxAgentService kAgentService = samsungAgentMgr.getKnoxAgentService();
		LogUtil.debug(TAG, "collectKnoxInfo knoxlicense: " + isSamsungLicensedKnoxDev + " knoxMode " + isKnoxMode + " isMDMEnable: " + mIsMDMEnable);
		// Knox audit and container status are only reported for licensed Knox devices in Knox mode.
		if (mIsMDMEnable && isSamsungLicensedKnoxDev && isKnoxMode && kAgentService != null) {
			LogUtil.info(TAG, "Device capable to collect Knox information");
			try {
				// Both flags come from stored preferences, not from the agent; only when a
				// container exists and is not owned is the agent status replaced.
				boolean hasOwnContainers = TelravioPreferenceUtils.getBoolean("KnoxContainerOwned", false);
				LogUtil.debug(TAG, "hasOwnContainers: " + hasOwnContainers);
				boolean doesContainerExist = TelravioPreferenceUtils.getBoolean("KnoxContainerExisted", false);
				LogUtil.debug(TAG, "doesContainerExist: " + doesContainerExist);
				int status = kAgentService.getContainerStatus();
				if (doesContainerExist && !hasOwnContainers) {
					status = CONTAINER_EXIST_NOT_OWNED;
				}
				// The status is put before the audit-log call, so if isAuditLogEnabled throws, the
				// status stays in the report without AuditLogEnabled.
				mDevInfos.put(KEY_KNOX_CONTAINER_STATUS, status);

				boolean isEnabled = kAgentService.isAuditLogEnabled();
				LogUtil.debug(TAG, "isEnabled: " + isEnabled);
				mDevInfos.put(KEY_AUDITLOG_ENABLED, String.valueOf(isEnabled));
			} catch (RemoteException e) {
				LogUtil.warning(TAG, e);
			} catch (SecurityException e) {
				LogUtil.warning(TAG, e);
			}

		}
		
		// Checked separately from the block above, so KnoxLicenseActivated is reported on any Knox
		// device, even with MDM disabled or no agent service.
		if (SamsungAgentManager.getInstance().isKnoxDevice()) {
		    mDevInfos.put(KEY_KNOX_LICENSE_ACTIVATED, KLMSUtil.isKLMSModeActivated());
		}
	}

	/**
	 * Installed apps go into the report only when the restriction policy asks for them, AFW is not
	 * enrolling, and either the bundle requests them or the device has not yet contacted the
	 * cloud.
	 */
	private void collectInstalledAppInfo(Bundle bundle) throws JSONException {
		LogUtil.debug(TAG, "collectInstalledAppInfo-begin");
		// When the policy does not require app reporting, both bundle flags are ignored.
		if (!RestrictionPolicyUtil.isRequiredReportInstalledApps()) {
		    LogUtil.debug(TAG, "collectInstalledAppInfo-end ");
		    return;
		}
		boolean reportInstalledAppInfo = false;
        boolean reportInstalledAppInfoExtra = false;
		boolean isAfwEnrolling = AfwUtils.isAfwEnrolling(mContext);
        // A null bundle counts as both flags false, so apps are then sent only before the first
        // cloud contact.
        if (bundle != null)
        {
            reportInstalledAppInfo = bundle.getBoolean("ReportInstalledAppInfo");
            reportInstalledAppInfoExtra = bundle.getBoolean("ReportInstalledAppInfoExtra");
        }
        LogUtil.debug(TAG, "reportInstalledAppInfo: " + reportInstalledAppInfo + "reportInstalledAppInfoExtra: " + reportInstalledAppInfoExtra);
		// Skip the installed app info while AFW is enrolling.
		if (!isAfwEnrolling && (reportInstalledAppInfo || !com.telravio.directcontrol.utilities.AppUtils.hasFirstContacted())) {
	        // The extra flag only changes what ApplicationInfoCollector puts in each entry, not
	        // whether the Apps key is written.
	        JSONArray array = ApplicationInfoCollector.getInstalledApps(reportInstalledAppInfoExtra);
			mDevInfos.put(KEY_APPS, array);
		}
		LogUtil.debug(TAG, "collectInstalledAppInfo-end ");
	}
	
	/**
	 * Always writes a JSON boolean; a put failure is logged and not passed up, so send carries on.
	 */
	private void collectAdminLocationTrackingStatus(){
	    LogUtil.debug(TAG, "collectAdminLocationTrackingStatus-Begin");
	    boolean enabledStatus = com.telravio.directcontrol.utilities.AppUtils.isAdminLocationTrackingEnabled();
	    LogUtil.info(TAG, "Admin location tracking status reported to cloud:" + enabledStatus);
	    try {
	        mDevInfos.put(KEY_IS_ADMIN_LOCATION_TRACKING_ALLOWED, enabledStatus);
	        LogUtil.debug(TAG, "collectAdminLocationTrackingStatus-End");
	    } catch (JSONException e) {
	        LogUtil.error(TAG, " collectAdminLocationTrackingStatus Failed", e);
	    }
	}
	
	/**
	 * Copies every entry of the last known location map straight into the top level of the report,
	 * so its keys can overwrite keys written earlier.
	 */
	private void collectLocationInfo(){
		LogUtil.debug(TAG, "collectLocationInfo-Begin");
		LocationController controller = LocationController.getInstance();
		// The map is used as returned; an empty map adds nothing.
		Map<String, Object>  data = controller.getLastKnownLocation();
		Set<String> keySet = data.keySet();
		for (String key : keySet) {
			try {
				// Each key has its own try so one bad value, such as a NaN double that JSONObject
				// rejects, drops only that key.
				mDevInfos.put(key, data.get(key));
			} catch (JSONException e) {
				LogUtil.error(TAG, " collectLocationInfo Failed", e);
			}
		}
		// Inside send this attempt never delivers, since REPORTER_NORMAL is still pending; it only
		// matters when the reporter set is already empty.
		checkAndNotifyGotReport();
		LogUtil.debug(TAG, "collectLocationInfo-End");
	}

	/**
	 * Does nothing unless MDM is enabled; each branch turns a null EAS id into the empty string so
	 * the key is always present once its branch runs.
	 */
	private void collectEASID() throws JSONException {
		LogUtil.debug(TAG, "collectEASID-begin");
		if (mIsMDMEnable) {
			String eaid;
			SamsungAgentManager samsungAgentMgr = SamsungAgentManager.getInstance();

			// Collect KNOX EASID if knox device and the container is created.
			if (samsungAgentMgr.isKnoxDevice() && samsungAgentMgr.isContainerCreated()) {
				// Only when the device is a Knox device and a container has been created, since
				// only then is getEASID asked for the Knox id.
				eaid = ExchangeManagerKnox.getInstance().getEASID();
				if (eaid == null) {
					eaid = StringUtils.EMPTY;
				}
				mDevInfos.put(KEY_KNOX_EAS_ID, eaid);
			} else {
				LogUtil.debug(TAG, "Container is not created, don't call getEASID() for KNOX.");
			}
			
			// SAFE devices read the id from the factory-chosen exchange manager.
			if (samsungAgentMgr.isSAFEDevice()) {
				AbstractExchangeManager exchangeManager = ExchangeManagerFactory.getExchangeManager();
				eaid = exchangeManager.getEASID();
				if (eaid == null) {
					eaid = StringUtils.EMPTY;
				}
				mDevInfos.put(KEY_EAS_ID, eaid);
			} 
			// In AFW mode the factory manager's id goes under AfwEasId; otherwise a new
			// ExchangeManager supplies the value put under EasId.
			if (AfwUtils.isInAfwMode(mContext)) {
				AbstractExchangeManager exchangeManager = ExchangeManagerFactory.getExchangeManager();
				eaid = exchangeManager.getEASID();
				if (eaid == null) {
					eaid = StringUtils.EMPTY;
				}
				mDevInfos.put(KEY_AFW_EAS_ID, eaid);
			} else {
			    // On a SAFE device outside AFW mode this put runs after the SAFE one, so the value
			    // written here is the one left under EasId.
			    ExchangeManager exchangeManager = new ExchangeManager();
	            eaid = exchangeManager.getEASID();
	            if (eaid == null) {
	                eaid = StringUtils.EMPTY;
	            }
	            mDevInfos.put(KEY_EAS_ID, eaid);
			}
		}
		LogUtil.debug(TAG, "collectEASID-end");
	}
	
	/**
	 * Catches its own JSONException, so a failure here drops the remaining feature and
	 * configuration keys but does not stop send.
	 */
	private void collectDeviceFeatures() {
		LogUtil.debug(TAG, "collectDeviceFeatures-begin");
		try {
			// A missing preference gives -1, so a device with no recorded profile update reports
			// its feature list; once the time is positive the list is skipped.
			final long lastTime = TelravioPreferenceUtils.getLong("PROFILE_LAST_UPDATE_TIME", -1L);
            if (lastTime <= 0) {
				JSONArray jsonArray = new JSONArray();
				// Only names found in FEATURE_MAP are kept; an empty result leaves DeviceFeatures
				// out instead of sending an empty array.
				FeatureInfo[] features = mContext.getPackageManager().getSystemAvailableFeatures();
				if (features != null) {
					// Get the feature list which is belong to the minimal list, and filter out the not belong ones.
					filterFeatureList(jsonArray, features);
					if (jsonArray.length() >0 ) {
						mDevInfos.put(KEY_DEVICE_FEATURES, jsonArray);
						LogUtil.debug(TAG, "checkFeatureList->"+jsonArray.toString());
					}
				}
            }
			// Report device specific settings.
			Configuration config = mContext.getResources().getConfiguration();

			// These four values are written on every full send, whatever the profile update time
			// is.
			mDevInfos.put(KEY_OS_SDK_VERSION, Build.VERSION.SDK_INT);
			mDevInfos.put(KEY_TOUCHSCREEN_MODE, config.touchscreen);
			mDevInfos.put(KEY_NAVIGATION_MODE, config.navigation);
			mDevInfos.put(KEY_KEYBOARD_TYPE, config.keyboard);
		} catch (JSONException e) {
			LogUtil.debug(TAG, "collectDeviceFeatures Failed", e);
		}
		LogUtil.debug(TAG, "collectDeviceFeatures-end");
	}

    /**
     * The lock flag is stored as the string "true" or "false", while the reason is passed on as
     * getAdminAppLockStatus returns it.
     */
    private void collectAdminAppLockStatus() {
        try {
            boolean isAdminAppLocked = com.telravio.directcontrol.utilities.AppUtils.isAdminAppLockEnabled();
            mDevInfos.put(KEY_ADMIN_APP_LOCKED, String.valueOf(isAdminAppLocked));
            mDevInfos.put(KEY_ADMIN_APP_LOCKED_REASON, com.telravio.directcontrol.utilities.AppUtils.getAdminAppLockStatus());
        } catch (JSONException e) {
            LogUtil.error(TAG, "collectAdminAppLockStatus Failed", e);
        }
    }
	
	/**
	 * Always writes WiFiMAC; getWifiMacAddress turns a blank address into the empty string.
	 */
	private void collectWifiMac() {
		try {
			String address = getWifiMacAddress();
			mDevInfos.put(KEY_WIFI_MAC, address);
		} catch (JSONException e) {
			LogUtil.error(TAG, "collectWifiMac Failed", e);
		}
	}
	
	/**
	 * Picks a source by API level: below 23 the WifiManager connection info, from 24 in device
	 * owner mode the DevicePolicyManager, and otherwise the interface scan in
	 * getMacAddrWorkaround.
	 */
	@SuppressWarnings("deprecation")
	private String getWifiMacAddress() {
		String WiFiMAC;
		int apiLevel = Build.VERSION.SDK_INT;
		LogUtil.debug(TAG, "getting wifi mac address in the device api level: " + apiLevel);
		if (apiLevel >= 23) { 
			// Device owner mode alone is not enough; at API 23 exactly, even a device owner takes
			// the interface-scan path.
			if (AfwUtils.isClientDeviceOwner(mContext) && apiLevel >= 24) {
				LogUtil.info(TAG, "it is in device owner mode, using android native api");
        	    DevicePolicyManager devicePolicyManager = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
        	    ComponentName cn = new ComponentName(mContext, DAReceiver.class);
        	    // Uppercased so it matches the uppercase hex that getMacAddrWorkaround produces;
        	    // StringUtils.upperCase passes a null result through as null.
        	    WiFiMAC = StringUtils.upperCase(devicePolicyManager.getWifiMacAddress(cn));
        	} else {
        		LogUtil.debug(TAG, "fall back to the workaround");
        		WiFiMAC = getMacAddrWorkaround();
        	}
		} else {
			WifiManager wifiMgr = (WifiManager)mContext.getSystemService(Context.WIFI_SERVICE);
			WifiInfo wifi = wifiMgr.getConnectionInfo();
			// The pre-23 path returns the connection info's address unchanged.
			WiFiMAC = wifi.getMacAddress();
		} 
		// Null, empty or whitespace-only addresses all become the empty string, so callers never
		// receive null.
		if (StringUtils.isBlank(WiFiMAC)) {
			WiFiMAC = StringUtils.EMPTY;
		}
		return WiFiMAC;
	}
	
	/**
	 * Looks for an interface named wlan0 (any letter case) and builds the address from its
	 * hardware bytes.
	 */
	private String getMacAddrWorkaround() {
	    // Returned unchanged when no wlan0 interface is found, when it has no hardware address, or
	    // when listing interfaces throws SocketException.
	    String res = "02:00:00:00:00:00";
	    try {
	        // Interfaces are walked in the order NetworkInterface returns them; a later wlan0
	        // match would replace an earlier result.
	        List<NetworkInterface> interfaces = Collections.list(NetworkInterface.getNetworkInterfaces());
	        for (NetworkInterface nif : interfaces) {
	            if (nif.getName().equalsIgnoreCase("wlan0")){
	                byte[] macBytes = nif.getHardwareAddress();
	                // Interfaces without a hardware address are skipped, keeping the default.
	                if (macBytes == null) {
	                    continue;
	                }
	                StringBuilder res1 = new StringBuilder();
	                for (byte b : macBytes) {
	                    // Each byte becomes two uppercase hex digits and a colon; a negative byte
	                    // such as -1 prints as "FF", so bytes {0x0A, -1} give "0A:FF:".
	                    res1.append(String.format("%02X:",b));
	                }
	                // Drops the trailing colon, so "0A:FF:" becomes "0A:FF"; an empty byte array
	                // skips this and yields the empty string.
	                if (res1.length() > 0) {
	                    res1.deleteCharAt(res1.length() - 1);
	                }
	                res = res1.toString();
	            }
	        }
	    } catch (SocketException e) {
	    	LogUtil.error(TAG, e);
	    }
	    return res;
	}
	
	/**
	 * Writes whatever getSimSerialNumber returns; a null value leaves the ICCID key out.
	 */
	private void collectICCID() {
		try {
			mDevInfos.put(KEY_ICCID, DeviceUtils.getSimSerialNumber(mContext));
		} catch (JSONException e) {
			LogUtil.error(TAG, "collectICCID Failed", e);
		}
	}
	
	private void collectTimeZone() {
		try {
			// Uses the process default zone, so the id reflects the device setting as this process
			// sees it at call time.
			String id = TimeZone.getDefault().getID();
			LogUtil.info(TAG, "collectTimeZone: [" + id + "]");
			mDevInfos.put(KEY_TIMEZONE,id );
		} catch (JSONException e) {
			LogUtil.error(TAG, "collectTimeZone: ", e);
		}
	}

	/**
	 * Turns the pending activity names from preferences into a JSON array; the set's iteration
	 * order decides the array order, so it is not fixed.
	 */
	private void collectDeviceActivities() {
		LogUtil.debug(TAG, "collectDeviceActivities");
		try {
			// An absent preference falls back to an empty set, which gives an empty array.
			Set<String> needReportActivities = TelravioPreferenceUtils.getStringSet("pref_device_activities_need_report", new HashSet<String>());
			JSONArray array = new JSONArray();
			for (String activity : needReportActivities) {
				array.put(activity);
			}
			LogUtil.debug(TAG, "collectDeviceActivities: " + array.toString());

			// With no pending activities the key is left out rather than sent as an empty array.
			if (array.length() != 0) {
				mDevInfos.put(KEY_DEVICE_ACTIVITIES, array);
			}
		} catch(JSONException e) {
			LogUtil.error(TAG, "collectDeviceActivities: ", e);
		}
	}

    /**
     * Reads the stored flag under the key pref_corporate_owned_set_by_set, defaulting to false,
     * and writes it as a JSON boolean.
     */
    private void collectCorporateOwnedSetByUser(){
        try {
            mDevInfos.put(KEY_CORPORATE_OWNED_SET_BY_USER, TelravioPreferenceUtils.getBoolean(
                    "pref_corporate_owned_set_by_set", false));
        } catch(JSONException e){
            LogUtil.error(TAG, "collectCorporateOwnedSetByUser", e);
        }
    }
	
	/**
	 * Keeps the system feature names that appear in FEATURE_MAP, in the order the package manager
	 * returns them.
	 */
	private void filterFeatureList(JSONArray jsonArray, FeatureInfo[] features) {
		for (FeatureInfo feature : features) {	
			// A FeatureInfo with a null name, which the platform uses for the OpenGL ES version
			// entry, gives false from containsKey and is skipped.
			if (FEATURE_MAP.containsKey(feature.name)) {
				jsonArray.put(feature.name);
			} 
		}
	}

	/**
	 * Delivers mDevInfos only when mReporters is empty and a listener is set; otherwise it only
	 * logs, and the attempt is not kept for later.
	 */
	private void checkAndNotifyGotReport() {
		LogUtil.debug(TAG, "checkAndNotifyGotReport-Begin");
		int size = mReporters.size();
		LogUtil.debug(TAG, "mReporters.size(): " + size);
		// REPORTER_LOCATION is 1, so the test is size 0: during send the set holds REPORTER_NORMAL
		// and the test fails until that id is removed.
		if (size < REPORTER_LOCATION && mReportListener != null) {
			mReportListener.onReport(mDevInfos);
		}
		LogUtil.debug(TAG, "checkAndNotifyGotReport-end");
	}

	/**
	 * Builds one entry per stored Wi-Fi config, then at most one restriction entry and one
	 * password entry, all using the same four profile keys.
	 */
	private JSONArray getProfileList() throws JSONException {
		DBAdapter dbAdapter = DBAdapter.getDBInstance();
		List<WifiConfigObj> wifis = dbAdapter.getWIFIs();
		boolean safeRestriction = false;
		
		// When the type-2 policy map is empty, the type-6 map is used instead and safeRestriction
		// selects its set of field keys below.
		HashMap<Integer, String> deviceRestriction = dbAdapter.getProfilePolicies(2);
		
		// If both maps are empty, no restriction entry is added.
		if(deviceRestriction.size() == 0) {
			deviceRestriction = dbAdapter.getProfilePolicies(6);
			safeRestriction = true;
		}
		
		LogUtil.debug(TAG,"safeRestriction="+safeRestriction + "devicePolicyMap.size() = " + deviceRestriction.size());
		HashMap<Integer, String> passwordPolicies = dbAdapter.getProfilePolicies(1);
		JSONArray array = new JSONArray();
		JSONObject json ;
		for (WifiConfigObj config : wifis) {
			json = new JSONObject();
			// Both Name and Identifier are filled from getIdentifier, so a Wi-Fi entry repeats its
			// identifier under both keys.
			json.put(KEY_PROFILE_NAME, config.getProfileInfo().getIdentifier());
			json.put(KEY_PROFILE_IDENTIFIER, config.getProfileInfo().getIdentifier());
			json.put(KEY_PROFILE_REMOVAL_DISALLOWED, config.getProfileInfo().isRemovalDisallowed());
			json.put(KEY_PROFILE_VERSION, config.getProfileInfo().getVersion());
			array.put(json);
		}
		
		// In the safeRestriction branch, entries 80, 81, 83 and 82 become Name, Identifier,
		// RemovalDisallowed and Version; in the other branch, entries 22, 23, 25 and 24 do.
		if (deviceRestriction.size() > 0) {
			json = new JSONObject();
			if (safeRestriction) {
				json.put(KEY_PROFILE_NAME, deviceRestriction.get(80)); // profile name
				json.put(KEY_PROFILE_IDENTIFIER, deviceRestriction.get(81));
				json.put(KEY_PROFILE_REMOVAL_DISALLOWED, Boolean.valueOf(deviceRestriction.get(83)));
				// Integer.parseInt throws NumberFormatException when the version entry is absent
				// or not numeric; that is not a JSONException, so it is not covered by this
				// method's throws clause.
				json.put(KEY_PROFILE_VERSION, Integer.parseInt(deviceRestriction.get(82)));
			}
			else {
				json.put(KEY_PROFILE_NAME, deviceRestriction.get(22)); // profile name
				json.put(KEY_PROFILE_IDENTIFIER, deviceRestriction.get(23));
				json.put(KEY_PROFILE_REMOVAL_DISALLOWED, Boolean.valueOf(deviceRestriction.get(25)));
				json.put(KEY_PROFILE_VERSION, Integer.parseInt(deviceRestriction.get(24)));
			}
			array.put(json);
		}
		
		// The password entry reads entries 19, 110, 112 and 111 for Name, Identifier,
		// RemovalDisallowed and Version; Boolean.valueOf turns anything other than "true" in any
		// case, null included, into false.
		if (passwordPolicies.size() > 0) {
			json = new JSONObject();
			json.put(KEY_PROFILE_NAME, passwordPolicies.get(19)); // profile name
			json.put(KEY_PROFILE_IDENTIFIER, passwordPolicies.get(110));
			json.put(KEY_PROFILE_REMOVAL_DISALLOWED, Boolean.valueOf(passwordPolicies.get(112)));
			json.put(KEY_PROFILE_VERSION, Integer.parseInt(passwordPolicies.get(111)));
			array.put(json);
		}
		return array;
	}
}
