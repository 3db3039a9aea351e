/*
 * Holds static helpers shared by the wifi policy managers: a table of policy ids and restriction
 * names, checks of enterprise wifi support by SAFE availability and platform version, and database
 * and label helpers. The class initializer fills the id-to-name map, builds its inverse, and files
 * the inverse under the SAFE wifi payload key in mRecognizedPolicyKeys, so all three tables are
 * ready before any method runs.
 */
package com.telravio.directcontrol.wifi.samsung;

import android.content.ContentValues;
import android.content.Context;
import android.net.wifi.WifiManager;
import android.os.Build;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.db.DBAdapter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * we put some public methods to this class
 */
public final class WifiPolicyManagerUltility {

	private static final String TAG = "WifiManagerUltility";
	/**
	 * Maps a policy id to its restriction name, for example 227 to AllowUserProfiles, and is
	 * filled once in the static block.
	 */
	private static Map<Integer, String> mSupportedWifiPolicies = new HashMap<Integer, String>();
	private static Map<String, Integer> mRecongnizedKey = new HashMap<String, Integer>();
	/**
	 * Maps a payload key to that payload's name-to-id table; it is public and mutable, so all
	 * callers share this one instance.
	 */
	public static Map<String, Map<String, Integer>> mRecognizedPolicyKeys = new HashMap<String, Map<String, Integer>>();
	public static final String WIFICONFIG_ENTERPRISE_FIELD = "android.net.wifi.WifiConfiguration$EnterpriseField";

	private WifiPolicyManagerUltility() {
	}

	static {
		mSupportedWifiPolicies = new HashMap<Integer, String>();
		
		// map policy id to wifi restriction name
		mSupportedWifiPolicies.put(208, "BlockedNetworkSSID");
		mSupportedWifiPolicies.put(227, "AllowUserProfiles");
		mSupportedWifiPolicies.put(209, "AllowUserPolicyChanges");
		mSupportedWifiPolicies.put(212, "PromptCredentialsEnabled");
		mSupportedWifiPolicies.put(214, "MinimumRequiredSecurity");
		mSupportedWifiPolicies.put(215, "TlsCertificateSecurityLevel");
		mSupportedWifiPolicies.put(216, "PasswordHidden");
		mSupportedWifiPolicies.put(220, "AllowWifiApSettingUserModification");
		mSupportedWifiPolicies.put(221, "WifiSsidsToWhiteList");
		mSupportedWifiPolicies.put(222, "WifiSsidsToBlackList");
		mSupportedWifiPolicies.put(223, "AllowWifiStateChange");
		mSupportedWifiPolicies.put(224, "AllowOpenWifiAp");
		mSupportedWifiPolicies.put(225, "AllowAutomaticConnectionToWifi");
		mSupportedWifiPolicies.put(226, "WiFiAP");

		// Inverts the id table into mRecongnizedKey. All fourteen names are distinct, so no entry
		// is lost; AllowUserProfiles maps back to 227.
		Iterator<Map.Entry<Integer, String>> itr3 = mSupportedWifiPolicies.entrySet().iterator();
		while (itr3.hasNext()) {
			Map.Entry<Integer, String> element = itr3.next();
			mRecongnizedKey.put(element.getValue(), element.getKey());
		}

		mRecognizedPolicyKeys.put("com.telravio.mobile.wifi.safe.payload", mRecongnizedKey);
	}

	/**
	 * Updates the wifi table rows whose name column equals wifiName, passing the name as a bound
	 * argument, and returns the adapter's result for the update.
	 */
	public static long updateWifiWithName(ContentValues values, String wifiName) {
		DBAdapter dba = DBAdapter.getDBInstance();
		String whereCause = "name=?";
		String[] whereArgs = new String[]{
                wifiName
		};
		return dba.updateColumn("wifi", values, whereCause, whereArgs);
	}
	
	/**
	 * Returns the shared map itself rather than a copy.
	 */
	public static Map<Integer, String> getSupportedWifiPolicies() {
		return mSupportedWifiPolicies;
	}

	/**
	 * Maps the digit strings 0 to 7 to localized labels, from open up to EAP-TLS, and any other
	 * text, including an empty string, gives the unknown label. The argument must not be null, as
	 * equals is called on it.
	 */
	public static String getMinimumSecurityLevelString(String securityLevel) {
		LogUtil.debug(TAG, "getMinimumSecurityLevelString securityLevel: " + securityLevel);
		String value;
		Context context = TelravioApplication.getAppInstance();
		if (securityLevel.equals("0")) {
			value = context.getString(R.string.minimum_security_level_connected_wifi_open);
		} else if (securityLevel.equals("1")) {
			value = context.getString(R.string.minimum_security_level_connected_wifi_wep);
		} else if (securityLevel.equals("2")) {
			value = context.getString(R.string.minimum_security_level_connected_wifi_wpa_wpa2psk);
		} else if (securityLevel.equals("3")) {
			value = context.getString(R.string.minimum_security_level_connected_wifi_eap_leap);
		} else if (securityLevel.equals("4")) {
			value = context.getString(R.string.minimum_security_level_connected_wifi_eap_fast);
		} else if (securityLevel.equals("5")) {
			value = context.getString(R.string.minimum_security_level_connected_wifi_eap_peap);
		} else if (securityLevel.equals("6")) {
			value = context.getString(R.string.minimum_security_level_connected_wifi_eap_ttls);
		} else if (securityLevel.equals("7")) {
			value = context.getString(R.string.minimum_security_level_connected_wifi_eap_tls);
		} else {
			value = context.getString(R.string.unknown);
		}
		LogUtil.debug(TAG, "getMinimumSecurityLevelString-end value: " + value);
		return value;

	}
	/**
	 * Fetches the WifiManager service on every call instead of keeping it.
	 */
	public static boolean isWifiEnabled() {
		LogUtil.debug(TAG, "isWifiEnabled->Begin");
		Context context = TelravioApplication.getAppInstance();
		WifiManager mWifiManager = (WifiManager) context.getApplicationContext().getSystemService(
        Context.WIFI_SERVICE);
		boolean result = mWifiManager.isWifiEnabled();
		LogUtil.debug(TAG, "isWifiEnabled->End, result=" + result);
		return result;
	}

	/**
	 * SAFE devices always count as supporting PEAP. Elsewhere support is assumed from API 18;
	 * below it, support depends on the EnterpriseField class loading by reflection, and a
	 * ClassNotFoundException is logged and leaves the result false.
	 */
	public static boolean checkPeapWifiSupport() {
		boolean isSupported = false;
		SamsungAgentManager safeManager = SamsungAgentManager.getInstance();
		if (safeManager.isSAFEDevice()){
			isSupported = true;
		}else{
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
			try {
				if(Class.forName(WIFICONFIG_ENTERPRISE_FIELD)!= null){
					isSupported = true;
				}
			} catch (ClassNotFoundException e) {
				LogUtil.error(TAG, e.getMessage());
			}
		}
        else
        	isSupported = true;
			
		}
        return isSupported;
	}

	/**
	 * True on SAFE devices or from API 18 on; older non-SAFE devices report no TLS or TTLS
	 * support, with no reflection fallback.
	 */
	public static boolean checkTLSOrTTLSWifiSupport() {
		boolean isSupported = false;
		SamsungAgentManager safeManager = SamsungAgentManager.getInstance();
		if (safeManager.isSAFEDevice()){
			isSupported = true;
		}else{
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
			isSupported = true;
		}
			
		}
        return isSupported;
	}

	/**
	 * True when either PEAP or TLS/TTLS support holds, with PEAP tested first.
	 */
	public static boolean checkEnterpriseWifiSupport() {
        return (checkPeapWifiSupport()  || checkTLSOrTTLSWifiSupport());
	}

}
