/*
 * Lazily builds two maps from cloud payload keys to client keys, one used by the per-app and one
 * by the per-device-app VPN reports. Both keys of each map share one client key, so the package
 * list and its all-apps entry use the same status-key prefix.
 */
package com.telravio.directcontrol.knox.vpn;

import java.util.HashMap;
import java.util.Map;

public class KnoxPerVpnPolicyUtils {
	private static Map<String, String> mRecognizedPerAppKey;
	private static Map<String, String> mRecognizedPerDeviceAppKey;

    static Map<String, String> getRecognizedPerAppKey() {
		if (mRecognizedPerAppKey == null)
        {
			mRecognizedPerAppKey = new HashMap<>();
			mRecognizedPerAppKey.put("perAppVpn", "knox_vpn_name");
			mRecognizedPerAppKey.put("AllAppVpn", "knox_vpn_name");
		}
		return mRecognizedPerAppKey;
	}

    static Map<String, String> getRecognizedPerDeviceAppKey() {
		if (mRecognizedPerDeviceAppKey == null) {
			mRecognizedPerDeviceAppKey = new HashMap<>();
			mRecognizedPerDeviceAppKey.put("perDeviceAppVpn", "knox_device_vpn_name");
			mRecognizedPerDeviceAppKey.put("AllDeviceAppVpn", "knox_device_vpn_name");
		}
		return mRecognizedPerDeviceAppKey;
	}

}
