/*
 * Applies managed Wi‑Fi profiles, delivered as plist dictionaries, to the device, keeps the
 * applied ones in the "wifi" database table, and reports per-payload results back. savePolicy and
 * resetPolicy only stage work in mPoliciesInCache, either adding or replacing an entry by name or
 * flagging it with mIsDelete. loadPolicy later walks that cache, removing flagged networks and
 * configuring the rest. Device work is split by isSAFEDevice between the SAFE and native paths,
 * and database rows are keyed by name plus target. Wi‑Fi is switched on for loadPolicy and
 * resetAll and switched back off if it was off, while the report builders and
 * checkPolicyCompliance read outcomes back from stored rows and errorInConfig flags.
 */
package com.telravio.directcontrol.wifi;

import android.content.ContentValues;
import android.content.Context;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import com.telravio.agent.samsung.aidl.ISAFEAgentService;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.telravio.directcontrol.utilities.FileUltility;
import com.telravio.directcontrol.wifi.samsung.WifiPolicyManager;
import com.telravio.directcontrol.wifi.samsung.WifiPolicyManagerFactory;
import com.telravio.directcontrol.wifi.samsung.WifiPolicyManagerNative;
import com.telravio.directcontrol.wifi.samsung.WifiPolicyManagerSAFE;
import com.telravio.directcontrol.wifi.samsung.WifiPolicyManagerUltility;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Controller for the Wi‑Fi policy type; its shared state is the inherited cache of WifiConfigObj
 * entries that savePolicy, resetPolicy and loadPolicy all read and modify.
 */
final public class WifiProfileManager extends AbstractPolicyController<List<WifiConfigObj>> {
	
	public static final String NONE_SECURITY_TYPE = "None";
	public static final String WPA_SECURITY_TYPE = "WPA";
	public static final String WEP_SECURITY_TYPE = "WEP";
	public static final String WPA_ENTERPRISE_SECURITY_TYPE = "WPAEnterprise";
	public static final String WEP_ENTERPRISE_SECURITY_TYPE = "WEPEnterprise";
	private static final String WIFI_PAYLOAD_TYPE = "com.telravio.wifi.managed";
	private static final String WIFI_COMMON_PAYLOAD_ID = "com.telravio.mobile.wifi";
	private static final String WIFI_COMMON_CERT_PAYLOAD_ID = "com.telravio.mobile.wifi.cacert0";
	private static final String WIFI_COMMON_CA_CERT_PAYLOAD_ID = "com.telravio.mobile.wifi.certificate";
	private static final String WIFI_SAFE_PAYLOAD_ID = "com.telravio.mobile.wifi.safe";
	private static final String WIFI_SAFE_USER_CERT_PAYLOAD_ID = "com.telravio.mobile.wifi.safe.cacert0";
	private static final String WIFI_SAFE_CA_CERT_PAYLOAD_ID = "com.telravio.mobile.wifi.safe.certificate";
	private static final String TAG = "WifiProfileManager";
	private static final String WIFI_PAYLOAD_TYPE_SAFE = "com.telravio.mobiledevice.wifi.safe";
		
	/**
	 * Count of cached profiles whose last configuration failed but whose security type is
	 * supported; written only by checkPolicyCompliance, so it holds the result of its most recent
	 * run.
	 */
	private int mNonCompliantPolicyNumber;
	/**
	 * True when the cache held any profile at the last checkPolicyCompliance run, even if Wi‑Fi
	 * was off and nothing was counted.
	 */
	private boolean mDoesPolicyExist;
	
	/**
	 * Accepts exactly six IDs: a profile ID and two certificate IDs for each of the common and
	 * SAFE families. The comparison is null-safe, so a null ID returns false.
	 */
	private boolean isPayloadRecognized(String payloadId) {
		return StringUtils.equals(payloadId, WIFI_COMMON_PAYLOAD_ID) ||
				StringUtils.equals(payloadId, WIFI_COMMON_CERT_PAYLOAD_ID) ||
				StringUtils.equals(payloadId, WIFI_COMMON_CA_CERT_PAYLOAD_ID) ||
				StringUtils.equals(payloadId, WIFI_SAFE_PAYLOAD_ID) ||
				StringUtils.equals(payloadId, WIFI_SAFE_USER_CERT_PAYLOAD_ID) ||
				StringUtils.equals(payloadId, WIFI_SAFE_CA_CERT_PAYLOAD_ID);
	}
	
	/**
	 * Starts with an empty cache so savePolicy and loadPolicy can run before initialize replaces
	 * the list from the database.
	 */
	public WifiProfileManager() {
		this.mPoliciesInCache = new ArrayList<WifiConfigObj>();
	}
	
	/**
	 * Rebuilds the cache from stored rows; the File argument is not read. A SAFE device loads
	 * through getWIFIsExceptDuplicateNonSAFE, a generic device through getWIFIs.
	 */
	@Override
	public void initialize(File savedGPPolicy) {
		if (mSamsungAgentManager.isSAFEDevice()) {
			this.mPoliciesInCache = mDbAdapter.getWIFIsExceptDuplicateNonSAFE();
		} else {
			this.mPoliciesInCache = mDbAdapter.getWIFIs();
		}
	}

	/**
	 * Applies one non-deleted profile and records the outcome in the table. It stops early for an
	 * Android-target profile when a row with the same name and target 1 exists. It also stops when
	 * the last attempt succeeded and the platform manager still reports the profile as configured.
	 * Otherwise the old row is dropped and, unless the device is connected to this SSID right now,
	 * the matching device network is replaced. appContext is not used.
	 */
	private void wifiProfileConfigurations(WifiConfigObj wifiProfile, WifiManager wifiManag, Context appContext) {
	
		LogUtil.debug(TAG, "wifiProfileConfigurations 4 param-begin");
	
		DBAdapter adapter = DBAdapter.getDBInstance();
		
		final String whereClause = "name=? AND target=?";
		final String whereArgs[] = { wifiProfile.name,
				String.valueOf(wifiProfile.mTarget) };
		
		LogUtil.debug(TAG, "new wifi ssid: " + wifiProfile.name + " is target to: " + wifiProfile.mTarget);
		
		if (wifiProfile.mTarget == WifiConfigObj.TARGET_ANDROID) {
			LogUtil.debug(TAG, "The new wifi is target to android");
			String args[] = { wifiProfile.name,
					Integer.toString(1) };
			WifiConfigObj wifiSafeData  =adapter.getWifi(whereClause, args);
			if (wifiSafeData != null) {
				// Delete then store: the Android-target row is replaced by the new profile, while
				// the device network is left untouched.
				adapter.delete("wifi", whereClause, whereArgs);
				storeInDB(wifiProfile);
				LogUtil.debug(TAG, "and the same ssid which is target to SAFE exists, just save it to database and do nothing...");
				return;
			}
		}
		
		LogUtil.info(TAG, "wifiProfile.errorInConfig: " + wifiProfile.errorInConfig);
		boolean success = false;
		
		// Only a profile whose previous attempt succeeded (errorInConfig 0) is checked against the
		// device; a failed one is always retried.
		if (wifiProfile.errorInConfig == 0) {
			if (mSamsungAgentManager.isSAFEDevice()) {
				success = WifiPolicyManagerSAFE.getInstance().isWifiConfigured(wifiProfile);
			} else {
				success = WifiPolicyManagerNative.getInstance().isWifiConfigured(wifiProfile);
			}
			if (success)
				return;
		}
		
		// storeInDB inserts a row, so removing the existing name/target row first keeps a single
		// row for this profile on either branch below.
		adapter.delete("wifi", whereClause, whereArgs);
		// If the device is connected to this SSID, only the row is rewritten; the live network is
		// neither removed nor re-added, so the active connection is left alone.
		boolean updateCurrentWifi = isActivatedWifiAP(wifiManag, wifiProfile);
		if(updateCurrentWifi){
			LogUtil.debug(TAG, "wifi profile " + wifiProfile.getName() +  " store to DB since it's currently activated");
			storeInDB(wifiProfile);
		}
		else {
			List<WifiConfiguration> allWifis = wifiManag.getConfiguredNetworks();
			WifiInfo info = wifiManag.getConnectionInfo();
			if (info == null || info.getSSID() == null) {
				// ignore it						
			} else {
				String currentWifiId = getNoQuotationsSSID(info.getSSID());
				// overrideCurrent is false here, and without connection info no old network is
				// removed at all before saveWifiProfilePayload adds the profile.
				removeOneWifi(wifiProfile, allWifis, wifiManag, false, currentWifiId);
			}
			saveWifiProfilePayload(wifiProfile);
		}
		
		LogUtil.debug(TAG, "wifiProfileConfigurations 4 param-end");
	}

	/**
	 * True when any of five bits (0x10, 0x20, 0x40, 0x80, 0x100) is set in mSecurityType. For
	 * example, 0x44 qualifies through 0x40, while 0x0C matches none of them.
	 */
	public static boolean isEnterpriseType(WifiConfigObj wifi) {
		boolean isEnterPrise = false;
		if ((wifi.mSecurityType & 0x40) > 0 ||
				(wifi.mSecurityType & 0x80) > 0 ||
				(wifi.mSecurityType & 0x10) > 0 ||
				(wifi.mSecurityType & 0x20) > 0 ||
				(wifi.mSecurityType & 0x100) > 0) {
			isEnterPrise = true;
		}
		
		LogUtil.debug(TAG, "isEnterpriseSecurityType:" + isEnterPrise);
		
		return isEnterPrise;
	}
	
	/**
	 * Asks the platform's policy manager whether the profile's security type is supported; the
	 * report builders and checkPolicyCompliance use it to tell Pending from NotSupported.
	 */
	public static boolean checkSecurityType(WifiConfigObj wifi) {
		if (SamsungAgentManager.getInstance().isSAFEDevice()) {
			return WifiPolicyManagerSAFE.getInstance().checkSecurityType(wifi);
		} else {
			return WifiPolicyManagerNative.getInstance().checkSecurityType(wifi);
		}
	}

	/**
	 * Returns false only when a stored profile with the same name compares equal by
	 * compareEapWifiObjects and the device already has a configured network with that SSID. Every
	 * other case returns true, which loadPolicy reads as configuration being needed. Only the
	 * first stored row with a matching name is compared, because the loop breaks on it.
	 */
	private static boolean checkIfConfigRequired(WifiConfigObj wifi, WifiManager wifiManag) {
		
		boolean isNotRequired = true;
		
		/* compare the new wifi profile with the one in database */
		DBAdapter adapter = DBAdapter.getDBInstance();
		List<WifiConfigObj> wifiConfigLst = adapter.getWIFIsExceptDuplicateNonSAFE();
		
		boolean isEqual = false;
		for (WifiConfigObj wifiConfigObj : wifiConfigLst) {
			if (wifiConfigObj.getName().equals(wifi.getName())) {
				if (wifiConfigObj.compareEapWifiObjects(wifi)) {
					isEqual = true;
				} 
				break;
			}
		}
		
		LogUtil.info(TAG, "checkIfConfigRequired isEqual: " + isEqual);
		
		/* an unchanged profile needs no configuration only if its network
		 * is already configured on the device. */
		if (isEqual) {
			List<WifiConfiguration> wifiLst = wifiManag.getConfiguredNetworks();
			Iterator<WifiConfiguration> itr = wifiLst.iterator();
			while (itr.hasNext()) {
				WifiConfiguration wifiLstItem = itr.next();
				// Device SSIDs may carry surrounding quotes, so isSameSSID strips them on both
				// sides before comparing.
				if (isSameSSID(wifiLstItem.SSID, wifi.getName())) {
					isNotRequired = false;
					break;
				}
			}
		}
				
		LogUtil.info(TAG, "checkIfConfigRequired " + isNotRequired);
		return isNotRequired;
	}
	
	/**
	 * Removes a profile that loadPolicy flagged for deletion, working from its stored row. When an
	 * Android-target row has a twin with the same name and target 1, only the Android row is
	 * deleted and the device network is kept. Otherwise the row is deleted first, and the device
	 * network is removed only if a row was actually deleted, overriding the current connection.
	 * Exceptions are logged and swallowed; the configuration is still saved when something was
	 * removed.
	 */
	private static void removeOneWifi(WifiConfigObj object, WifiManager wifiManag) {
		LogUtil.debug(TAG, "removeOneWifi 3 paramter-Begin");

		boolean isMod = false;
		String currentWifiId = "";

		try {
			DBAdapter adapter = DBAdapter.getDBInstance();
			
			
			final String whereClause = "name=? AND target=?";
			final String whereArgs[] = { object.name,
					Integer.toString(object.mTarget) };
			if (object.mTarget == WifiConfigObj.TARGET_ANDROID) {
				String args[] = { object.name, String.valueOf(1) };
				WifiConfigObj wifiSafeData = adapter.getWifi(whereClause, args);
				if (wifiSafeData != null) {
					adapter.delete("wifi", whereClause, whereArgs);
					LogUtil.debug(TAG, "and the same ssid:" + object.name + 
							" which is target to SAFE exists, so just remove it from database");
					return;
				}
			}
			
			List<WifiConfiguration> allWifis = wifiManag.getConfiguredNetworks();
			WifiInfo info = wifiManag.getConnectionInfo();
			if (info == null || info.getSSID() == null) {
				currentWifiId = "";
			} else {
				currentWifiId = getNoQuotationsSSID(info.getSSID());
			}
			LogUtil.debug(TAG, "Current active wifi is ::" + currentWifiId);
			int deleteres = adapter.delete("wifi", whereClause, whereArgs);
			LogUtil.debug(TAG, "adapter.delete: " + deleteres);

			if (deleteres > 0) {
				isMod = removeOneWifi(object, allWifis, wifiManag, true,
						currentWifiId);
				// The certificate file is removed only after the network itself was removed, and
				// only for profiles with the 0x40 bit set.
				if (isMod && ((object.mSecurityType & 0x40) > 0)) {
					removeWifiCertificateFile(object);
				}
				LogUtil.debug(TAG, "removeOneWifi: " + isMod);
			}

		} catch (Exception e) {
			LogUtil.warning(TAG,
					"Problems removing wifi policy: " + object.name);
			e.printStackTrace();
		}

		if (isMod) {
			if (!wifiManag.saveConfiguration()) {
				LogUtil.warning(TAG, "failure to save wifi configuration");
			} else {
				LogUtil.debug(TAG, "Save wifi configuration");
			}
		}

		LogUtil.debug(TAG, "removeOneWifi 3 paramter-End");
	}
	
	/**
	 * Removes every device network whose SSID matches the profile name and returns true if at
	 * least one removal succeeded; a null list returns false. With overrideCurrent false, nothing
	 * is removed when the profile name equals the connected SSID. SAFE devices remove by name
	 * through the SAFE manager, so each matching entry repeats the same call. Other devices use
	 * the matching entry's networkId, and failed removals are logged and skipped.
	 */
	static boolean removeOneWifi(WifiConfigObj object,
			List<WifiConfiguration> allWiFis, WifiManager wifiManag, boolean overrideCurrent,
			String currentWifiId) {
		LogUtil.debug(TAG, "removeOneWifi 5 para-begin ");

		boolean isMod = false;
		if (allWiFis != null) {
			for (WifiConfiguration wifi : allWiFis) {
				if (wifi.SSID == null)
					continue;
				if (!isSameSSID(object.getName(), wifi.SSID)) {
					// the SSIDs of the 2 WiFis are different
					continue;
				}
				if (isSameSSID(object.name, currentWifiId) && !overrideCurrent) {
					// DONOT remove the current wifi
					continue;
				}
				LogUtil.debug(TAG, "removing one wifi id : " + object.name);
				boolean success;
				if (SamsungAgentManager.getInstance().isSAFEDevice()) {
					WifiPolicyManagerSAFE mWifiManager = WifiPolicyManagerSAFE
							.getInstance();
					success = mWifiManager
							.removeNetworkConfiguration(object.name);
					if (success
							&& ((object.mSecurityType & 0x40) > 0)) {
						removeWifiCertificate(object);
					}
				} else {
					success = wifiManag.removeNetwork(wifi.networkId);
				}
				if (!success) {
					LogUtil.warning(TAG, "Removing wifi network failed");
					continue;
				}
				isMod = true;
			}
		}

		LogUtil.debug(TAG, "removeOneWifi 5 para-end");
		
		return isMod;
	}
	
	/**
	 * Compares SSIDs with surrounding quotes stripped from both, so a quoted "\"Lab\"" matches
	 * Lab. Null is turned into an empty string first.
	 */
	public static boolean isSameSSID(String ssid1, String ssid2) {
		return StringUtils.equals(getNoQuotationsSSID(ssid1),
				getNoQuotationsSSID(ssid2));
	}
	
	/**
	 * Turns Wi‑Fi on, then polls its state every 200 ms up to 100 times, which is about 100 × 200
	 * ms = 20 s, before giving up with an error log. An interrupt is logged and polling continues.
	 * Callers switch Wi‑Fi back off afterwards if it had been off.
	 */
	static void enableWifiState(WifiManager wifiManag) {
		wifiManag.setWifiEnabled(true);
		
		int idleTime = 0;
		while (wifiManag.getWifiState() != WifiManager.WIFI_STATE_ENABLED) {
			if (idleTime++ < 100) {
				try {
					Thread.sleep(200);
					LogUtil.debug(TAG, "Waiting for wifi state to become enabled");
				} catch (InterruptedException e) {
					LogUtil.error(TAG, e.getMessage());
					e.printStackTrace();
				}
			} else {
				break;
			}
		}
		
		if (idleTime >= 100) {
			LogUtil.error(TAG, "Could not enable wifi, there adding/removing wifi settings will fail");
		}
	}
	
	/**
	 * Adds the profile through the factory's policy manager, recording success as errorInConfig 0
	 * and failure as 1. When the factory returns no manager, addNonSafeWifiProfile adds it instead
	 * and errorInConfig keeps its parsed value.
	 */
	private static void saveWifiProfilePayload(
			WifiConfigObj wifiConfigObj) {

		LogUtil.debug(TAG, "saveWifiProfilePayload-begin");
	
		WifiPolicyManager wifiMan = WifiPolicyManagerFactory.getWifiManager();
		if (wifiMan != null) {
			boolean result = wifiMan.addWifiProfile(wifiConfigObj);
			if (result)
				wifiConfigObj.errorInConfig = 0;// configured successfully
			else
				wifiConfigObj.errorInConfig = 1; // error in configuration
		} else {
			WifiProfileManager.addNonSafeWifiProfile(wifiConfigObj);
		}

		// The row is stored whether or not the add succeeded, so errorInConfig 1 reaches reports
		// and the compliance count, and the next loadPolicy retries the profile.
		long opReqult = storeInDB(wifiConfigObj);
		LogUtil.debug(TAG, "storeInDB: " + opReqult);

		LogUtil.debug(TAG, "saveWifiProfilePayload-end");
	}
	
	/**
	 * Fallback add path used by saveWifiProfilePayload when WifiPolicyManagerFactory yields no
	 * manager; its result is not checked.
	 */
	public static void addNonSafeWifiProfile(WifiConfigObj wifiConfig) {

		LogUtil.debug(TAG, "addNonSafeWifiProfile-start");

		WifiProfileManagerFactory.getWifiProfileManager().addWifiProfile(wifiConfig);
		LogUtil.debug(TAG, "addNonSafeWifiProfile-end");
	}
	
	/**
	 * Serializes the profile with toContentValues and inserts it into the "wifi" table. Callers
	 * delete any existing name/target row beforehand, and the return value is only logged.
	 */
	private static long storeInDB(WifiConfigObj wifi) {
		DBAdapter adapter = DBAdapter.getDBInstance();
		ContentValues value = wifi.toContentValues();
		return adapter.insert("wifi", value);
	}
	
	/**
	 * True when a row with the same name and target is stored.
	 */
	static boolean isWifiExist(WifiConfigObj object) {
		DBAdapter adapter = DBAdapter.getDBInstance();

		final String whereClause = "name=? AND target=?";
		final String whereArgs[] = { object.name,
				Integer.toString(object.mTarget) };
		WifiConfigObj otherWifi = adapter.getWifi(whereClause, whereArgs);	
		return otherWifi != null;
	}
	
	/* If root cert or user cert of the new wifi profile is different from the
	 * cert in database, delete the old certificates in keystore and cache and
	 * save the new certs into cache.
	 */
	private static void handleWifiCertificate(WifiConfigObj newWifi) {
		DBAdapter adapter = DBAdapter.getDBInstance();
		
		LogUtil.info(TAG, "newWifi.mSecurityType " + newWifi.mSecurityType);

		boolean isRootCertEqual = false;
		boolean isUserCertEqual = false;	
		
		// Certificate bookkeeping applies only to profiles with the 0x40 bit; all others pass
		// straight through.
		if ((newWifi.mSecurityType & 0x40) > 0) {
			final String whereClause = "name=? AND target=?";
			final String whereArgs[] = { newWifi.name, String.valueOf(newWifi.mTarget) };
			List<WifiConfigObj> wifiList = adapter.getWIFIs(whereClause, whereArgs);
			
			LogUtil.info(TAG, "wifiList list size: " + wifiList.size());

			if (wifiList.size() > 0) { // compare root ca cert and user cert in database and cache
				
				ISAFEAgentService sAgent = SamsungAgentManager.getInstance().getAgentService(); 

				// Only the first stored row with this name and target is compared. A changed root
				// cert deletes the old cached file and its keystore entry. The user cert counts as
				// changed if either its password or its data differs, and then the old file and
				// two keystore entries are removed.
				WifiConfigObj oldWifi = wifiList.get(0);
				isRootCertEqual = newWifi.compareRootCert(oldWifi);

				if (!isRootCertEqual) {
					LogUtil.debug(TAG, "root cert changed");	//delete old root cert file in cache
					FileUltility.deleteFile(oldWifi.mRootCertFileName);
					FileUltility.removeTelravioCert(sAgent, oldWifi.mRootCertName, 0, 2);
				} else {
					LogUtil.debug(TAG, "root cert unchanged");
				}
				
				if (TextUtils.equals(newWifi.mClientCertPassword, oldWifi.mClientCertPassword) &&
					newWifi.compareUserCert(oldWifi)) {
					LogUtil.debug(TAG, "user cert unchanged");
					isUserCertEqual = true;
				} else {
					LogUtil.debug(TAG, "user cert changed");	//delete old user cert file in cache
					FileUltility.deleteFile(oldWifi.mUserCertFileName);
					FileUltility.removeTelravioCert(sAgent, oldWifi.mUserCertFileName, 0, 2);
					FileUltility.removeTelravioCert(sAgent, oldWifi.mUserCertFileName, 1, 2);
				}
			}
			
			// With no stored row both flags stay false, so a first-time profile always writes both
			// certificate files.
			if (!isRootCertEqual) {	//save new root cert file in cache
				FileUltility.saveFile(newWifi.mRootCertData, newWifi.mRootCertFileName);
			}
			if (!isUserCertEqual) {
				FileUltility.saveFile(newWifi.mUserCertData, newWifi.mUserCertFileName);
			}
		}
	}
	
	/**
	 * Removes the profile's certificate through the SAFE manager; called from the SAFE branch of
	 * the five-argument removeOneWifi after a successful network removal.
	 */
	private static boolean removeWifiCertificate(WifiConfigObj wifiObj) {
		LogUtil.debug(TAG, "removeWifiClientCertificate-Begin");
		boolean success = false;
		WifiPolicyManagerSAFE wifiMan = WifiPolicyManagerSAFE.getInstance();
		success = wifiMan.removeWifiCertificate(wifiObj);

		LogUtil.debug(TAG, "removeClientCertificate: " + success);
		LogUtil.debug(TAG, "removeWifiClientCertificate-end");

		return success;
	}
	
	/**
	 * Asks the SAFE manager to remove the profile's certificate file; called from the
	 * three-argument removeOneWifi after the device network was removed.
	 */
	private static boolean removeWifiCertificateFile(WifiConfigObj wifiObj) {
		LogUtil.debug(TAG, "removeWifiClientCertificateFile-Begin");
		boolean success = false;
		WifiPolicyManagerSAFE wifiMan = WifiPolicyManagerSAFE.getInstance();
		success = wifiMan.removeWifiCertificateFile(wifiObj);

		LogUtil.debug(TAG, "removeClientCertificate: " + success);
		LogUtil.debug(TAG, "removeWifiClientCertificateFile-end");

		return success;
	}
    /**
     * True only when the supplicant state is COMPLETED and the connected SSID, with quotes
     * stripped, equals the profile name exactly. A null manager returns false.
     */
    public static boolean isActivatedWifiAP(WifiManager wifiMag,WifiConfigObj wifi){
    	LogUtil.debug(TAG, "isActivatedWifiAP-Begin");
    	boolean ret = false;
    	if(wifiMag != null){
    		WifiInfo info = wifiMag.getConnectionInfo();
    		String currentWifiId ="";
    		if(info != null){
    			SupplicantState supState = info.getSupplicantState();
    			if(supState ==SupplicantState.COMPLETED ){
    				currentWifiId = getNoQuotationsSSID(info.getSSID());
    			}
    		}
    		if(currentWifiId.equals(wifi.getName())){
    			ret = true;
    		}
    	}
    	LogUtil.debug(TAG, "isActivatedWifiAP return " + ret);
    	return ret;
    }
	
	/**
	 * Strips one pair of surrounding double quotes, so "\"Office\"" becomes Office. A string of
	 * two characters or fewer is returned unchanged, so a bare pair of quotes stays as it is, and
	 * null returns an empty string.
	 */
	static String getNoQuotationsSSID(String SSID) {
		String newSSID = "";

		if (SSID != null) {
			if (SSID.length() > 2 && SSID.startsWith("\"")
					&& SSID.endsWith("\"")) {
				newSSID = SSID.substring(1, SSID.length() - 1);
			} else {
				newSSID = SSID;
			}
		}

		return newSSID;
	}
	
	/**
	 * Parses one profile payload and stages it in the cache; a parse failure raised as
	 * IllegalArgumentException returns false. On a SAFE device, an Android-target profile is
	 * skipped when the cache already holds a SAFE-target profile with the same name, while
	 * SAFE-target profiles are always staged. On a generic device only Android-target profiles are
	 * staged; the rest are dropped but still return true.
	 */
	@Override
	public boolean savePolicy(NSDictionary policyDic) {
		try {
			WifiConfigObj wifiProfile = new WifiConfigObj(policyDic);
			if (mSamsungAgentManager.isSAFEDevice()) {
				if (wifiProfile.mTarget == WifiConfigObj.TARGET_ANDROID) {
					boolean ignore = ignoreCommonWifiProfileOnSafeDevice(wifiProfile.getName());
					if (!ignore) {
						addProfileInCache(wifiProfile);
					}
				} else {
					addProfileInCache(wifiProfile);
				}
			} else { // on non-SAFE device
				if (wifiProfile.mTarget == WifiConfigObj.TARGET_ANDROID) {
					LogUtil.info(TAG, "add a common wifi in generic device: " + wifiProfile.name);
					addProfileInCache(wifiProfile);
				}
			}
			return true;
		} catch (IllegalArgumentException e) {
			LogUtil.error(TAG, e);
		}
		return false;
	}
	
	/**
	 * Applies the staged cache. Entries flagged for deletion are removed using their stored row
	 * and then dropped from the cache. The rest are configured, but enterprise ones only when
	 * checkIfConfigRequired allows it and only after their certificates are handled. Wi‑Fi is
	 * enabled for the pass and disabled again if it was off.
	 */
	@Override
	public void loadPolicy() {
		TelravioApplication appContext = TelravioApplication.getAppInstance();
		if (this.mPoliciesInCache.size() == 0) {
			LogUtil.debug(TAG, "no wifi gp to handle,  return... ");
		} else {
			WifiManager wifiManag = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
			boolean isWifiOn = wifiManag.isWifiEnabled();
			LogUtil.debug(TAG, "Wifi state : " + isWifiOn);

			if (!isWifiOn) {
				enableWifiState(wifiManag);
			}
	
			Iterator<WifiConfigObj> iterator = this.mPoliciesInCache.iterator();
			
			LogUtil.info(TAG, "mPoliciesInCache size: " + this.mPoliciesInCache.size());
			while (iterator.hasNext()) {
				WifiConfigObj wifiProfile = iterator.next();
				
				if (wifiProfile.mIsDelete) {
					final String whereClause = "name=? AND target=?";
					final String whereArgs[] = { wifiProfile.name, String.valueOf(wifiProfile.mTarget) };
					// The stored row, not the staged entry, drives removal; with no stored row
					// nothing on the device is touched, but the entry still leaves the cache.
					List<WifiConfigObj> wifiObjList = mDbAdapter.getWIFIs(whereClause, whereArgs);
					if (wifiObjList.size() > 0) {
						removeOneWifi(wifiObjList.get(0), wifiManag);
					}

					iterator.remove();
					continue;
				}
				
				boolean isEnterprise = isEnterpriseType(wifiProfile);
				
				if (isEnterprise) {
					boolean required = checkIfConfigRequired(wifiProfile, wifiManag);	
					if (required) {
						// handleWifiCertificate must run before wifiProfileConfigurations, because
						// it compares against the old row and its certificate file names, and
						// wifiProfileConfigurations deletes that row.
						handleWifiCertificate(wifiProfile);
						wifiProfileConfigurations(wifiProfile, wifiManag, appContext);
					}
				} else {
					wifiProfileConfigurations(wifiProfile, wifiManag, appContext);
				}
			}

			// Restores the off state that enableWifiState changed; Wi‑Fi that was already on stays
			// on.
			if (!isWifiOn) {
				LogUtil.debug(TAG, " wifi state: " + isWifiOn);
				wifiManag.setWifiEnabled(false);
				LogUtil.debug(TAG, "Disable wifi");
			}
	
			LogUtil.debug(TAG, "loadPolicy-end");
		}
	}

	/**
	 * Maps a removed payload ID to an SSID and flags the matching cache entry; the device itself
	 * is changed later by loadPolicy. A SAFE profile is ignored on a generic device. On a SAFE
	 * device, a common profile is ignored when a SAFE-target entry with the same name is cached,
	 * matching savePolicy.
	 */
	@Override
	public void resetPolicy(String payloadId) {
		LogUtil.debug(TAG, "resetPolicy-Begin: " + payloadId);

		String removedProfileName = null;
		boolean isSafeWifiProfile = false;
		
		// Test the SAFE prefix first, because it begins with the common prefix and would otherwise
		// be taken for a common profile named "safe.<ssid>". For example,
		// "com.telravio.mobile.wifi.safe.Office" yields the SSID "Office" with isSafeWifiProfile
		// set.
		if (payloadId.startsWith("com.telravio.mobile.wifi.safe.")) {
			isSafeWifiProfile = true;
			removedProfileName = payloadId.substring("com.telravio.mobile.wifi.safe.".length());
		} else if (payloadId.startsWith("com.telravio.mobile.wifi.")) {
			removedProfileName = payloadId.substring("com.telravio.mobile.wifi.".length());
		} else {
			LogUtil.warning(TAG, "unknown identifier for the wifi being removed: " + payloadId);
		}

		LogUtil.debug(TAG, "ssid=" + removedProfileName);
		
		if (isSafeWifiProfile) {
			if (mSamsungAgentManager.isSAFEDevice()) {
				markProfileRemovalInCache(removedProfileName);
			} else {
				// do nothing
			}
		} else { // common wifi profile
			if (mSamsungAgentManager.isSAFEDevice()) {
				boolean ignore = ignoreCommonWifiProfileOnSafeDevice(removedProfileName);
				if (!ignore) {
					markProfileRemovalInCache(removedProfileName);
				}
			} else {
				markProfileRemovalInCache(removedProfileName);
			}
		}
	
		LogUtil.debug(TAG, "resetPolicy-end");
	}

	/**
	 * Removes every network recorded in the table from the device, overriding the current
	 * connection, then clears the table; the cache is not changed. An empty table returns early
	 * without touching Wi‑Fi state. Exceptions are logged, the configuration is saved if anything
	 * was removed, and Wi‑Fi is switched back off if it was off.
	 */
	@Override
	public void resetAll() {

		TelravioApplication appContext = TelravioApplication.getAppInstance();
		
		WifiManager wifiManag = (WifiManager) appContext.getSystemService(Context.WIFI_SERVICE);
		boolean isMod = false;

		boolean isWifiOn = wifiManag.isWifiEnabled();
		LogUtil.debug(TAG, "Wifi state : " + isWifiOn);

		try {
			DBAdapter adapter = DBAdapter.getDBInstance();
			List<WifiConfigObj> myWifis = adapter.getWIFIs();
			if (myWifis.size() == 0) {
				return;
			}

			if (!isWifiOn) {
				enableWifiState(wifiManag);
			}
			List<WifiConfiguration> allWifis = wifiManag.getConfiguredNetworks();
			WifiInfo info = wifiManag.getConnectionInfo();
			String currentWifiId = "";
			if (info != null) {
				currentWifiId = getNoQuotationsSSID(info.getSSID());
			}

			for (WifiConfigObj object : myWifis) {
				if (removeOneWifi(object, allWifis, wifiManag, true, currentWifiId)) {
					isMod = true;
				}
			}

			adapter.clear("wifi");

		} catch (Exception e) {
			LogUtil.warning(TAG, "Problems removing all wifi policies");
			e.printStackTrace();
		}

		if (isMod) {
			if (!wifiManag.saveConfiguration()) {
				LogUtil.warning(TAG, "failure to save wifi configuration");
			}
		}
		
		if (!isWifiOn) {
			LogUtil.debug(TAG, " wifi state: " + isWifiOn);
			wifiManag.setWifiEnabled(false);
			LogUtil.debug(TAG, "Disable wifi");
		}
	}

	/**
	 * Builds one report per payload of the common family. wifiConfigObj carries across iterations:
	 * the profile payload sets it from the row with its SSID, and the certificate payloads read
	 * file names from the last one set. A stored profile reports Success when errorInConfig is 0,
	 * otherwise Pending if its security type is supported and NotSupported if not.
	 */
	private JSONObject getCommonWifiPoliciesToReport(NSObject[] payloadsInServer) throws JSONException {
		JSONObject payloadsReport = new JSONObject();
		WifiConfigObj wifiConfigObj = null;
		for (NSObject aPayload : payloadsInServer) {
			String payloadId = getId(aPayload);
			JSONObject payloadReport = initializePayloadReport(payloadId);

			if (StringUtils.isBlank(payloadId) || !(aPayload instanceof NSDictionary)) {
				markInvalid(payloadReport);
			} else {
				if (!isPayloadRecognized(payloadId)) {
					markNotRecognized(payloadReport);
				} else if (!isPayloadSupported(payloadId)) {
					markNotSupported(payloadReport);
				} else {
					LogUtil.info(TAG, "the policy keys inside the payload can be parsed, should be PartiallyApplied first");
		
					if (StringUtils.equals(payloadId, WIFI_COMMON_PAYLOAD_ID)) {
						NSDictionary wifiProfileDic = (NSDictionary) aPayload;
						String ssid = "";
						if (wifiProfileDic.objectForKey("SSID_STR") != null)  {
							ssid = ((NSString) wifiProfileDic.objectForKey("SSID_STR")).toString();
						}
						
						DBAdapter db = DBAdapter.getDBInstance();
						final String whereClause = "name=? AND target=?";
						// Target 0 selects the common-family row; the SAFE builder queries with
						// target 1 instead.
						final String whereArgs[] = { ssid, String.valueOf(0) };
						List<WifiConfigObj> wifiArray = db.getWIFIs(whereClause, whereArgs);

						if (wifiArray.size() > 0) {
							wifiConfigObj = wifiArray.get(0);
							
							if (wifiConfigObj.errorInConfig == 0) {
								payloadReport.getJSONObject("Result")
										.getJSONObject("Success")
										.put("SSID_STR", new JSONObject());
							} else {
								if (checkSecurityType(wifiConfigObj)) {
									payloadReport.getJSONObject("Result")
											.getJSONObject("Pending")
											.put("SSID_STR", new JSONObject());
								} else {
									payloadReport.getJSONObject("Result")
											.getJSONObject("NotSupported")
											.put("SSID_STR", new JSONObject());
								}
							}
						} else {
							// Reset so later certificate payloads report Failure instead of
							// reading the files of an earlier profile.
							wifiConfigObj = null;
							payloadReport.getJSONObject("Result")
									.getJSONObject("NotValid")
									.put("SSID_STR", new JSONObject());
						}
					} else if (StringUtils.equals(payloadId, WIFI_COMMON_CERT_PAYLOAD_ID)) {
						// A read that throws leaves the data null, so an unreadable file reports
						// Failure just like a missing profile.
						byte[] userCertData = null;
						if (wifiConfigObj != null) {
							try {
								userCertData = FileUltility.read2array(wifiConfigObj.mUserCertFileName);							
							} catch (IOException e) {
								LogUtil.error(TAG, e);
							}
						} else {
							userCertData = null;
						}
						if (userCertData != null) {
							payloadReport.getJSONObject("Result")
									.getJSONObject("Success")
									.put("name", new JSONObject());
						} else {
							payloadReport.getJSONObject("Result")
									.getJSONObject("Failure")
									.put("name", new JSONObject());
						}
					} else if (StringUtils.equals(payloadId, WIFI_COMMON_CA_CERT_PAYLOAD_ID)) {
						byte[] rootCertData = null;
						if (wifiConfigObj != null) {
							try {
								rootCertData = FileUltility.read2array(wifiConfigObj.mRootCertFileName);
							} catch (IOException e) {
								LogUtil.error(TAG, e);
							}
						} else {
							rootCertData = null;
						}
						
						if (rootCertData != null) {
							payloadReport.getJSONObject("Result")
									.getJSONObject("Success")
									.put("name", new JSONObject());
						} else {
							payloadReport.getJSONObject("Result")
									.getJSONObject("Failure")
									.put("name", new JSONObject());
						}
					} else {
						LogUtil.error(TAG, "the payload: " + payloadId + " is not handled");
					}
					this.markPayloadStatusByKeys(payloadReport);
				}
			}
			payloadsReport.put(payloadId, payloadReport);
		}
		return payloadsReport;
	}

	/**
	 * Follows the same scheme as the common report, but for the SAFE payload IDs, looking rows up
	 * with target 1. An unreadable CA certificate also sets the report's Status to NotApplied
	 * directly, before markPayloadStatusByKeys runs.
	 */
	private JSONObject getSafeWifiProfileToReport(NSObject[] payloadsInServer)
			throws JSONException {
		JSONObject payloadsReport = new JSONObject();
		WifiConfigObj wifiConfigObj = null;
		for (NSObject aPayload : payloadsInServer) {
			String payloadId = getId(aPayload);
			JSONObject payloadReport = initializePayloadReport(payloadId);

			if (StringUtils.isBlank(payloadId) || !(aPayload instanceof NSDictionary)) {
				markInvalid(payloadReport);
			} else {
				if (!isPayloadRecognized(payloadId)) {
					markNotRecognized(payloadReport);
				} else if (!isPayloadSupported(payloadId)) {
					markNotSupported(payloadReport);
				} else {
					LogUtil.info(TAG, "the policy keys inside the payload can be parsed, should be PartiallyApplied first");
		
					if (StringUtils.equals(payloadId, WIFI_SAFE_PAYLOAD_ID)) {
						NSDictionary wifiProfileDic = (NSDictionary) aPayload;
						String ssid = "";
						if (wifiProfileDic.objectForKey("SSID_STR") != null) {
							ssid = ((NSString) wifiProfileDic.objectForKey("SSID_STR")).toString();
						}

						DBAdapter db = DBAdapter.getDBInstance();
						final String whereClause = "name=? AND target=?";
						final String whereArgs[] = { ssid, String.valueOf(1) };
						List<WifiConfigObj> wifiArray = db.getWIFIs(whereClause, whereArgs);

						if (wifiArray.size() > 0) {
							wifiConfigObj = wifiArray.get(0);

							if (wifiConfigObj.errorInConfig == 0) {
								payloadReport.getJSONObject("Result")
										.getJSONObject("Success")
										.put("SSID_STR", new JSONObject());
							} else {
								if (checkSecurityType(wifiConfigObj)) {
									payloadReport.getJSONObject("Result")
											.getJSONObject("Pending")
											.put("SSID_STR", new JSONObject());
								} else {
									payloadReport.getJSONObject("Result")
											.getJSONObject("NotSupported")
											.put("SSID_STR", new JSONObject());
								}
							}
						} else {
							wifiConfigObj = null;
							payloadReport.getJSONObject("Result")
									.getJSONObject("NotValid")
									.put("SSID_STR", new JSONObject());
						}
					} else if (StringUtils.equals(payloadId, WIFI_SAFE_USER_CERT_PAYLOAD_ID)) {
						byte[] userCertData = null;
						if (wifiConfigObj != null) {
							try {
								userCertData = FileUltility.read2array(wifiConfigObj.mUserCertFileName);
							} catch (IOException e) {
								LogUtil.error(TAG, e);
							}
						} else {
							userCertData = null;
						}
						if (userCertData != null) {
							payloadReport.getJSONObject("Result")
									.getJSONObject("Success")
									.put("name", new JSONObject());
						} else {
							payloadReport.getJSONObject("Result")
									.getJSONObject("Failure")
									.put("name", new JSONObject());
						}
					} else if (StringUtils.equals(payloadId, WIFI_SAFE_CA_CERT_PAYLOAD_ID)) {
						byte[] rootCertData = null;
						if (wifiConfigObj != null) {
							try {
								rootCertData = FileUltility.read2array(wifiConfigObj.mRootCertFileName);
							} catch (IOException e) {
								LogUtil.error(TAG, e);
								payloadReport.put("Status", AbstractPolicyController.Status.NotApplied.name());
							}
						} else {
							rootCertData = null;
						}

						if (rootCertData != null) {
							payloadReport.getJSONObject("Result")
									.getJSONObject("Success")
									.put("name", new JSONObject());
						} else {
							payloadReport.getJSONObject("Result")
									.getJSONObject("Failure")
									.put("name", new JSONObject());
						}
					} else {
						LogUtil.error(TAG, "the payload: " + payloadId + " is not handled");
					}
					this.markPayloadStatusByKeys(payloadReport);
				}
			}
			payloadsReport.put(payloadId, payloadReport);
		}
		return payloadsReport;
	}
	
	/**
	 * Chooses the report builder from the "type" key of the first payload, so all payloads are
	 * handled as one family. The array must be non-empty and its first element an NSDictionary, or
	 * the index or cast throws. An unknown type yields an empty report.
	 */
	@NonNull
	@Override
	protected JSONObject getPayloadsReport(NSObject[] payloadsInServer) throws JSONException {
		NSDictionary firstPayload = (NSDictionary) payloadsInServer[0];
		String receviedWifiProfileType = "";
		if (firstPayload.objectForKey("type") != null) {
			receviedWifiProfileType = ((NSString) firstPayload.objectForKey("type")).toString();
		}
		JSONObject payloadsReport = new JSONObject();
		if (StringUtils.equals(receviedWifiProfileType, WIFI_PAYLOAD_TYPE)) {
			payloadsReport = getCommonWifiPoliciesToReport(payloadsInServer);
		} else if (StringUtils.equals(receviedWifiProfileType, WIFI_PAYLOAD_TYPE_SAFE)) {
			payloadsReport = getSafeWifiProfileToReport(payloadsInServer);
		} else {
			LogUtil.warning(TAG, "unknown wifi type");
		}
		return payloadsReport;
	}
	
	/**
	 * Every payload passes the precondition check.
	 */
	@Override
	protected boolean checkPrecondition(NSDictionary policyContentDics) {
		return true;
	}
	
	@Override
	public JSONObject getProfileToReport(NSObject payloadsInServerCache, String profileId) throws JSONException {

		return doGetProfileReport(payloadsInServerCache, profileId);
	}

	/**
	 * Recounts from scratch on each call, and counts only while Wi‑Fi is enabled. A profile counts
	 * when errorInConfig is 1 and its security type is supported. For example, three cached
	 * profiles with errorInConfig 1, 0 and 1, where the last has an unsupported type, give a count
	 * of 1.
	 */
	@Override
	public void checkPolicyCompliance() {
		LogUtil.info(TAG, "checkWifiNonCompliance-begin");
		
		mNonCompliantPolicyNumber = 0;
		mDoesPolicyExist = false;
		
		if (mPoliciesInCache.size() > 0) {
			mDoesPolicyExist = true;
			if (WifiPolicyManagerUltility.isWifiEnabled()) {
				Iterator<WifiConfigObj> iterator = mPoliciesInCache.iterator();
				while(iterator.hasNext()) {
					WifiConfigObj wifiProfile = iterator.next();
					boolean isSupport = checkSecurityType(wifiProfile);
					if (wifiProfile.getErrorInConfig() == 1 && isSupport) {
						mNonCompliantPolicyNumber++;
					}
				}
			}
		}
		LogUtil.info(TAG, "mDoesPolicyExist" + mDoesPolicyExist + "mNonCompliantPolicyNumber: " + mNonCompliantPolicyNumber);
	}
	
	@Override
	public boolean doesPolicyExist() {
		return mDoesPolicyExist;
	}

	@Override
	public int getNonCompliantPolicyNumber() {
		return mNonCompliantPolicyNumber;
	}
	
	/**
	 * Flags only the first cache entry with this name, whatever its target, and loadPolicy
	 * performs the removal. A name not in the cache changes nothing.
	 */
	private void markProfileRemovalInCache(String removedProfileName) {
		LogUtil.debug(TAG, "markProfileRemovalInCache: " + removedProfileName);
		
		Iterator<WifiConfigObj> iterator = this.mPoliciesInCache.iterator();
		while (iterator.hasNext()) {
			WifiConfigObj wifiProfile = iterator.next();
			if (StringUtils.equals(wifiProfile.name, removedProfileName)) {
				wifiProfile.mIsDelete = true;
				break;
			}
		}
	}
	
	/**
	 * Replaces the first entry with the same name, whatever its target, and appends the new one at
	 * the end. For example, cache [A, B] plus a new B gives [A, B′], with B′ last.
	 */
	private void addProfileInCache(WifiConfigObj wifiProfile) {
		Iterator<WifiConfigObj> iterator = this.mPoliciesInCache.iterator();
		while (iterator.hasNext()) {
			WifiConfigObj wifi = iterator.next();
			if (StringUtils.equals(wifi.name, wifiProfile.name)) {
				iterator.remove();
				break;
			}
		}
		this.mPoliciesInCache.add(wifiProfile);
	}
	
	/**
	 * True when the cache holds an entry with this name that targets SAFE. savePolicy and
	 * resetPolicy use it so that, on a SAFE device, a common profile neither replaces nor flags a
	 * same-named SAFE entry.
	 */
	private boolean ignoreCommonWifiProfileOnSafeDevice(String wifiName) {
		boolean ignore = false;
		
		Iterator<WifiConfigObj> iterator2 = this.mPoliciesInCache.iterator();
		while (iterator2.hasNext()) {
			WifiConfigObj wifi = iterator2.next();
			if (StringUtils.equals(wifi.name, wifiName)) {
				if (WifiConfigObj.TARGET_SAFE == wifi.mTarget) {
					LogUtil.info(TAG, "found the same safe ssid already added in the cache, ignore it : " + wifiName);
					ignore = true;
					break;
				}
			}
		}
		
		return ignore;
	}

} // End of the Class
