/*
 * Builds three maps once, when the class loads: numeric firewall policy IDs to policy names, the
 * reverse from names to IDs, and a map that files the reverse table under the payload identifier.
 * It also turns a stored policy value into display text with localized words.
 */
package com.telravio.directcontrol.firewall;

import android.content.Context;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

public final class FirewallPolicyManagerUltility {

	private static final String TAG = "FirewallPolicyManagerUltility";

	private FirewallPolicyManagerUltility() {
	}

	/**
	 * Maps the payload identifier to its name-to-ID table, and is filled by the second static
	 * block.
	 */
	public static Map<String, Map<String, Integer>> mRecognizedPolicyKeys = new HashMap<String, Map<String, Integer>>();
	// The mapping between policy ID and policy name.
    private static HashMap<Integer, String> mSupportedFirewallPolicies = new HashMap<Integer, String>();
    private static HashMap<String, Integer> mRecognizedKeys = null;
    
	static {
		// These are the same numbers that FirewallPolicyViewOnclickLsntr switches on. That class
		// also handles 905 and 906, which have no entry here.
		mSupportedFirewallPolicies.put(900, FirewallPolicyConstants.IP_TABLES_ALLOW_RULES);
        mSupportedFirewallPolicies.put(901, FirewallPolicyConstants.IP_TABLES_DENY_RULES);
        mSupportedFirewallPolicies.put(902, FirewallPolicyConstants.IP_TABLES_REROUTE_RULES);
        mSupportedFirewallPolicies.put(903, FirewallPolicyConstants.IP_TABLES_PROXY_RULES);
        mSupportedFirewallPolicies.put(907, FirewallPolicyConstants.NETWORK_FOR_MARKET);
        mSupportedFirewallPolicies.put(908, FirewallPolicyConstants.IP_TABLES_REDIRECT_EXCEPTION_RULES);
	}
    
	static {
		// Runs after the first static block because of textual order, so the ID table is already
		// full when it is inverted. Each name appears once, so no ID is lost.
		mRecognizedKeys = new HashMap<String, Integer>();
        Iterator<Integer> it = mSupportedFirewallPolicies.keySet().iterator();
        while (it.hasNext()) {
        	Integer realValue = it.next();
            String value = mSupportedFirewallPolicies.get(realValue);
            mRecognizedKeys.put(value, realValue);
        }
        
        mRecognizedPolicyKeys.put(FirewallPolicyConstants.POLICY_ID, mRecognizedKeys);
	}
	
    /**
     * Get the supported firewall policy list.
     * @return HashMap<Integer, String>
     */
    public static HashMap<Integer, String> getSupportedFirewallPolicies() {
        // Returns the shared map itself rather than a copy, so a change made by a caller alters
        // the lookup for every user.
        return mSupportedFirewallPolicies;
    }
    
    /**
     * Get the recognized firewall policy keys list.
     * @return HashMap<String, Integer>
     */
    public static HashMap<String, Integer> getRecognizedKeys() {
        return mRecognizedKeys;
    }
    
    /**
     * Null input returns null. Trace for "*,data;wifi": splitting on ';' gives "*,data" and "wifi"
     * (a lone "*" token would become the localized all text). Then "*," becomes the all text plus
     * a comma, data and wifi are swapped for their localized words, and each remaining comma
     * becomes a line separator. The result is the all text, then a new line, then the data text,
     * ';' and the wifi text.
     */
    public static String getDisplaySummary(String policyValue) {
        LogUtil.debug(TAG, "getDisplaySummary Begain");
        String str = null;
        if (policyValue == null) {
            return str;
        }
        final Context context = TelravioApplication.getAppInstance();
        StringBuilder valueBuilder = new StringBuilder();
        
        valueBuilder.setLength(0);
        String[] valList = StringUtils.split(policyValue, ";");
        for (String value : valList) {
            if (valueBuilder.length() > 0) {
                valueBuilder.append(";");
            }
            if (value.equalsIgnoreCase("*")) {
                valueBuilder.append(context.getString(R.string.all));
            } else {
                valueBuilder.append(value);
            }
        }
        
        str = StringUtils.replace(valueBuilder.toString(), "*,", (context.getString(R.string.all) + ","));
        str = StringUtils.replace(str, "data", context.getString(R.string.data));
        str = StringUtils.replace(str, "remote", context.getString(R.string.remote));
        str = StringUtils.replace(str, "local", context.getString(R.string.local));
        str = StringUtils.replace(str, "wifi", context.getString(R.string.wifi_string));
        final String ls = System.getProperty("line.separator");
        str = StringUtils.replace(str, ",", ls);
        
        return str;        
    }

}
