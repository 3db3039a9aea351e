/*
 * Static lookup tables for the key store payload: the payload key EnableTimaKeyStore maps to
 * policy key 5801, and 5801 maps to status key "knox_timakeystore". getKnoxProfileMap combines
 * both into a KnoxPolicyProfile under the payload id. Each call builds new HashMaps, so a caller
 * can change its copy without affecting later calls.
 */
package com.telravio.directcontrol.knox.timakeystore;

import com.telravio.directcontrol.knox.KnoxPolicyProfile;

import java.util.HashMap;
import java.util.Map;

public class TIMAKeyStoreUtils {

	public static Map<String, Integer> getRecognizedKeyMap() {
		Map<String, Integer> recognizedKeyMap = new HashMap<>();
		recognizedKeyMap.put("EnableTimaKeyStore", 5801);
		return recognizedKeyMap;
	}

	public static Map<Integer, String> getPolicyKeyToStatusKeyMap() {
		Map<Integer, String> policyKeyToStatusKey = new HashMap<>();
		policyKeyToStatusKey.put(5801, "knox_timakeystore");
		return policyKeyToStatusKey;
	}

	public static Map<String, KnoxPolicyProfile> getKnoxProfileMap(){
		Map<String, KnoxPolicyProfile> map = new HashMap<>();
		map.put(
				"com.telravio.mobile.timakeystore.knox.payload",
				new KnoxPolicyProfile(
						"knox_timakeystore",
						getRecognizedKeyMap(),
						getPolicyKeyToStatusKeyMap()));
		return map;
	}
}
