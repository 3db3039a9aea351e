package com.telravio.directcontrol.knox.email;

import com.telravio.directcontrol.knox.KnoxPolicyProfile;

import java.util.HashMap;
import java.util.Map;

/**
 * The TYPE_ constants are the permisson_type values stored in "knox_email_permission" and the
 * values of the maps below.
 */
public class KnoxEmailUtils {
	public static final int TYPE_ALLOW_FORWARDING = 1;
	public static final int TYPE_ALLOW_HTML = 2;
	public static final int TYPE_ALLOW_ACCOUNT_ADDITION = 3;
	
	/**
	 * get the recognized policy keys' map
	 * @return map of policy key to permission type
	 */
	public static Map<String,Integer> getRecognizedKeyMap(){
		// Each call builds a new map, so a caller can change it without affecting other callers.
		Map<String, Integer> recognizedKeys = new HashMap<String, Integer>();
		recognizedKeys.put("EmailForwarding", TYPE_ALLOW_FORWARDING);
		recognizedKeys.put("EmailUseHtmlFormat", TYPE_ALLOW_HTML);
		recognizedKeys.put("AccountAddition", TYPE_ALLOW_ACCOUNT_ADDITION);
		return recognizedKeys;
	}

	/**
	 * get the policy keys to status keys' map
	 * @return map of permission type to status key
	 */
	public static Map<Integer,String> getPolicyKeyToStatusKeyMap(){
		Map<Integer, String> policyKeyToStatusKeyMap = new HashMap<Integer, String>();
		// checkPolicyResult appends each stored value to these status keys to look up per-value
		// status.
		policyKeyToStatusKeyMap.put(TYPE_ALLOW_FORWARDING, "knox_email_permission_allow_forwarding");
		policyKeyToStatusKeyMap.put(TYPE_ALLOW_HTML, "knox_email_permission_allow_html");
		policyKeyToStatusKeyMap.put(TYPE_ALLOW_ACCOUNT_ADDITION, "knox_email_permission_addition");
		return policyKeyToStatusKeyMap;
	}

	/**
	 *  get the knox policy profile maps
	 */
	public static Map<String,KnoxPolicyProfile> getKnoxProfileMap(){
		Map<String, KnoxPolicyProfile> profileMaps = new HashMap<String,KnoxPolicyProfile>();
		// Links the payload type to the permission table and to both key maps above.
		profileMaps.put("com.telravio.mobile.email.knox.payload",
				new KnoxPolicyProfile("knox_email_permission",
				KnoxEmailUtils.getRecognizedKeyMap(), KnoxEmailUtils.getPolicyKeyToStatusKeyMap()));

		return profileMaps;
	}
	
}
