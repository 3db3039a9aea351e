/*
 * Holds the constants and lookup tables for the Knox firewall payload: integer rule-type codes, a
 * map from payload keys to those codes, a map from codes to status keys, and a profile map that
 * joins both under the payload subtype. Every call builds new HashMaps, so callers may change the
 * result without affecting later calls.
 */
package com.telravio.directcontrol.knox.firewall;

import com.telravio.directcontrol.knox.KnoxPolicyProfile;

import java.util.HashMap;
import java.util.Map;

public class KnoxFireWallUtils {
	static final String TAG = "KnoxFireWallUtils";
	
	public static final int TYPE_ALLOW_RULES = 1;
	public static final int TYPE_DENY_RULES = 2;
	public static final int TYPE_REDIRECT_EXCEPTIONS_RULES = 3;
	public static final int TYPE_REROUTE_RULES = 4;
	
	/**
	 * Codes 5 and 6 are stored by KnoxFirewallManager but appear in neither map below.
	 */
	public static final int TYPE_URL_FILTER_LIST = 5;
	public static final int TYPE_URL_FILTER_REPORT_ENABLED = 6;

	public static Map<String, Integer> getRecognizedKeyMap(){
		Map<String, Integer> recognizedKeyMap = new HashMap<String, Integer>();
		recognizedKeyMap.put("IptablesAllowRules", TYPE_ALLOW_RULES);
		recognizedKeyMap.put("IptablesDenyRules", TYPE_DENY_RULES);
		recognizedKeyMap.put("IptablesRedirectExceptionsRules", TYPE_REDIRECT_EXCEPTIONS_RULES);
        recognizedKeyMap.put("IptablesRerouteRules", TYPE_REROUTE_RULES);
        
        return recognizedKeyMap;
	}
	
	public static Map<Integer, String> getPolicyKeyToStatusKeyMap(){
    	Map<Integer, String> policyKeyToStatusKeyMap = new HashMap<Integer, String>();
    	policyKeyToStatusKeyMap.put(TYPE_ALLOW_RULES, "knox_firewall_allow_rules");
    	policyKeyToStatusKeyMap.put(TYPE_DENY_RULES, "knox_firewall_deny_rules");
    	policyKeyToStatusKeyMap.put(TYPE_REDIRECT_EXCEPTIONS_RULES, "knox_firewall_redirect_ex_rules");
    	policyKeyToStatusKeyMap.put(TYPE_REROUTE_RULES, "knox_firewall_reroute_rules");

        return policyKeyToStatusKeyMap;
    }
	
	/**
	 * The "knox_firewall" name given here is also the table that KnoxFirewallManager reads and
	 * writes.
	 */
	public static Map<String, KnoxPolicyProfile> getKnoxProfileMap(){
    	Map<String, KnoxPolicyProfile> mObjectSubtypeToProfile = new HashMap<String, KnoxPolicyProfile>();
    	
    	mObjectSubtypeToProfile.put("com.telravio.mobile.firewall.knox.payload", new KnoxPolicyProfile("knox_firewall", 
			getRecognizedKeyMap(), getPolicyKeyToStatusKeyMap()));	
		
		return mObjectSubtypeToProfile;
	}

}
