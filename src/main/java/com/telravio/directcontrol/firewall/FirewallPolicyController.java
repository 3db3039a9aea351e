/*
 * Keeps firewall policies from device-management profiles in profile table 14 and pushes them to
 * the device firewall through FirewallPolicyManager. savePolicy merges an incoming payload with
 * the stored rows and writes them back without applying them; loadPolicy later applies each row
 * whose set result is false and stores the outcomes, so rows that succeeded are skipped next time.
 * A list of default allow rules is built from the login URL, the optional pod URL and GCM_RULE,
 * and kept both in mCloudGcmAllowRules and in preferences. checkDefaultUrlChange must fill that
 * field before the allow-rule methods read it. The reset paths undo each stored policy on the
 * device and delete the rows.
 */
package com.telravio.directcontrol.firewall;

import android.content.Context;
import android.content.res.Resources;
import android.text.TextUtils;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.policy.AbstractProfileTableController;
import com.telravio.directcontrol.utilities.SimplePolicyObject;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 
 * Responsible for all the firewall policy related functionality including set, load and retrieving policy information
 * 
 *
 */
public final class FirewallPolicyController extends AbstractProfileTableController {
	/**
	 * Log Tag
	 */
	private static final String TAG = "FirewallPolicyController";
	/**
	 * Preference key holding the default allow rules joined with commas.
	 * handleProfileIfDependExist also treats its absence as the sign that the old rules were
	 * already wiped.
	 */
	private static final String FIREWALL_DEFAULT_URLS = "firewall_default_urls";
	private static final String PROTOCOL_HOST_SEPARATOR = "://";
	/**
	 * getHostNameFromUrl keeps only the text before the first occurrence, turning "host/path" into
	 * "host".
	 */
	private static final String HOST_RES_SEPARATOR = "/";
	/**
	 * Always appended last to the list built by getCloudGcmAllowRules, so it is present even when
	 * no login or pod URL yields a rule.
	 */
	private static final String GCM_RULE = "*:5228-5230;*;*";

	/**
	 * Count filled by checkPolicyCompliance and read back by getNonCompliantPolicyNumber; it stays
	 * 0 until the first check.
	 */
	private int mNonCompliantPolicyNumber;
	/**
	 * Default allow rules last saved or detected. checkDefaultUrlChange sets this,
	 * addIptablesAllowRules and removeIptablesAllowRules read it, and handleProfileIfDependExist
	 * sets it to null.
	 */
	private List<String> mCloudGcmAllowRules;
	
	/**
	 * Constructor
	 */
	public FirewallPolicyController() {
		// initialize the policy cache
		mPoliciesInCache = new HashMap<Integer, SimplePolicyObject>();
	}
	
	/**
	 * Loads the saved default rules into mCloudGcmAllowRules, rebuilds the current ones and
	 * reports whether they differ as collections of strings. On a change it saves the current list
	 * and makes it the field value. Example: saved "L,G" against current [L, P, G] differs by
	 * size, 2 versus 3, so the current list is saved and true is returned.
	 */
	private boolean checkDefaultUrlChange() {
		LogUtil.info(TAG, "checkDefaultUrlChange-begin");
		boolean isChanged = false;
		String savedDefaultUrls = TelravioPreferenceUtils.getString(FIREWALL_DEFAULT_URLS, null);
		// A missing or blank preference counts as an empty list, so the current list, which holds
		// at least GCM_RULE, always counts as a change.
		if (StringUtils.isBlank(savedDefaultUrls)) {
			mCloudGcmAllowRules = new ArrayList<>();
		} else {
			mCloudGcmAllowRules = convertStringToArray(savedDefaultUrls, ",");
		}
		List<String> currentDefaultUrls = getCloudGcmAllowRules();
		LogUtil.info(TAG, "savedDefaultUrls: " + mCloudGcmAllowRules.toString());
		LogUtil.info(TAG, "currentDefaultUrls: " + currentDefaultUrls.toString());
		// Equal sizes fall through to a membership check, so the order of entries does not matter.
		if (mCloudGcmAllowRules.size() != currentDefaultUrls.size()) {
			isChanged = true;
		} else {
			for (String defaultUrl : currentDefaultUrls) {
				if (!mCloudGcmAllowRules.contains(defaultUrl)) {
					isChanged = true;
					break;
				}
			}
		}
		
		if (isChanged) {
			TelravioPreferenceUtils.putString(FIREWALL_DEFAULT_URLS, TextUtils.join(",", currentDefaultUrls));
			mCloudGcmAllowRules = currentDefaultUrls;
		}
		
		LogUtil.info(TAG, "are default urls changed: " + isChanged);
		return isChanged;
	}
	
	
	
	/**
	 * Fills the cache first because doesPolicyExist reads it. The default allow rules are pushed
	 * again only when stored policies exist and the login, pod or GCM rules differ from the saved
	 * ones.
	 */
	@Override
	public void initialize(File savedProfile) {
		getPolicies();
		if (doesPolicyExist()) {
			if (checkDefaultUrlChange()) {
				LogUtil.info(TAG, "Add Iptables rules while initialise");
				addIptablesAllowRules(null);
			}
		}
	}

	/**
	 * Reloads the cache from table 14 on every call, replacing the previous map.
	 */
	@Override
	protected synchronized Map<Integer, SimplePolicyObject> getPolicies() {
		mPoliciesInCache = mDbAdapter.getPolicies(14);
		return mPoliciesInCache;
	}
	
    /**
     * Merges the payload into the stored rows without touching the device for added or changed
     * rows; loadPolicy applies those later. Rows absent from the payload are undone on the device
     * and dropped. Example: stored 901 and 905 with a payload holding a changed 905 and a new 906
     * gives rows 905 (value replaced, result false) and 906. Returns true whenever licensed, even
     * for an empty content array.
     */
    @Override
    public boolean savePolicy(NSDictionary payloadDict) {
    	if (!isSafeLicensed()) {
			LogUtil.info(TAG, "the safe entitlment is false");
			return false;
		}
    	
		LogUtil.debug(TAG, "saveFirewallPolicies-begin");
		// Only the first entry of the "content" array is read; any further entries are ignored.
		NSObject[] payloadContents = ((NSArray) payloadDict.objectForKey("content")).getArray();
		if (payloadContents.length > 0) {
			NSDictionary payloadContent = (NSDictionary)payloadContents[0];
			List<SimplePolicyObject> listInDB = mDbAdapter.getProfilePoliciesSAFE(14);
			List<SimplePolicyObject> listNew = getFirewallPolicies(payloadContent);
			
			Iterator<SimplePolicyObject> itor = listInDB.iterator();
			while (itor.hasNext()) {
				SimplePolicyObject objInDB = itor.next();
				// syncObject removes matched entries from listNew, so after this loop listNew
				// holds only policies not yet stored.
				if (!syncObject(objInDB, listNew)) {
					itor.remove();
					resetFirewallPolicySAFE(objInDB);
				}
			}
			// Leftover new rows are appended after the merged stored ones, and the table is then
			// deleted and rewritten as a whole from this list.
			listInDB.addAll(listNew);
			
			// insert policy data
			mDbAdapter.deleteProfilePoliciesInDB(14);
			mDbAdapter.insertPolicyData2("profile", listInDB);
		}
		LogUtil.debug(TAG, "saveFirewallPolicies-end");
		return true;
    }
    
    /**
     * Applies each stored row whose set result is still false and records the outcome in the row.
     * All rows are then written back, so rows that succeeded are skipped on later calls and failed
     * ones are retried. Unknown policy codes are left untouched.
     */
    @Override
    public void loadPolicy() {
    	LogUtil.debug(TAG, "loadFirewallPolicies-begin");
    	
    	boolean enableAllRules = false;

		FirewallPolicyManager firewallManager = FirewallPolicyManagerFactory.getApplicationPolicyManager() ;
        
        // A null manager means the device offers no such firewall; nothing is applied and no row
        // changes.
        if (firewallManager == null) {
            LogUtil.debug(TAG, "wifiManager is null, probably it is a non-SAFE, return...");
            return;
        }
        
    	List<SimplePolicyObject> list = mDbAdapter.getProfilePoliciesSAFE(14);
		if (list.isEmpty()) {
			LogUtil.debug(TAG, "return as there is no old firewall policies");
			return;
		}
		
		// Runs before the loop so that mCloudGcmAllowRules is current when case 900 merges the
		// defaults with the stored allow rules.
		if (checkDefaultUrlChange()) {
			LogUtil.debug(TAG, "Add default firewall polices.");
			addIptablesAllowRules(null);
		} 

		// now load the pending policies
		Iterator<SimplePolicyObject> itor = list.iterator();
		while (itor.hasNext()) {
			SimplePolicyObject obj = itor.next();
			LogUtil.debug(TAG, obj.toString());
			if (obj.mPolicySetResult) {
				continue;
			}
			switch (obj.mPolicyName) {
			case 900: // iptables allow rules
			{
				List<String> allowRulesInDb = convertStringToArray(obj.mPolicyValue, ",");
				obj.mPolicySetResult = addIptablesAllowRules(allowRulesInDb);
				LogUtil.debug(TAG, "addIptablesAllowRules: "
						+ obj.mPolicySetResult);
			}
				break;
			case 901: // iptables deny rules
			{
				List<String> array = convertStringToArray(obj.mPolicyValue, ",");
				// The category is cleared first, and the new rules are added only when that
				// succeeded. Otherwise the set result stays false and the row is retried on the
				// next load.
				boolean ret = firewallManager.cleanIptablesDenyRules();
				LogUtil.debug(TAG, "cleanIptablesDenyRules: " + ret);
				if(ret)
					obj.mPolicySetResult = firewallManager.addIptablesDenyRules(array);
				LogUtil.debug(TAG, "addIptablesDenyRules: "
						+ obj.mPolicySetResult);
				// Deny, reroute and redirect-exception rules need the global iptables option
				// switched on after the loop. Allow rules switch it on themselves inside
				// addIptablesAllowRules.
				enableAllRules = true;
			}
				break;
			case 902: // iptables reroute rules
			{
				List<String> array = convertStringToArray(obj.mPolicyValue, ",");
				boolean ret = firewallManager.cleanIptablesRerouteRules();
				LogUtil.debug(TAG, "clear before add, cleanIptablesRerouteRules: " + ret);
				if(ret)
					obj.mPolicySetResult = firewallManager.addIptablesRerouteRules(array);
				LogUtil.debug(TAG, "addIptablesRerouteRules: "
						+ obj.mPolicySetResult);
				enableAllRules = true;
			}
				break;
			case 903: // iptables proxy rules
			{
				List<String> rules = convertStringToArray(obj.mPolicyValue, ",");
				for (String rule : rules) 
				{
					LogUtil.debug(TAG, "FIREWALLPOLICYSET_IP_TABLES_PROXY_RULES: " + rule);
					// Each entry is expected as "ip:port". Entries that do not split into exactly
					// two parts are skipped, and because split drops empty tokens, ":8080" is
					// skipped too.
					List<String> infos = convertStringToArray(rule, ":");
					if (infos.size() == 2) {
						// Each valid entry clears the proxy rules before setting its own. The
						// result is true only if both the set call and the proxy option call
						// succeeded.
						boolean ret = firewallManager.cleanIptablesProxyRules();
						LogUtil.debug(TAG, "cleanIptablesProxyRules: " + ret);
						obj.mPolicySetResult = firewallManager.setIptablesProxyRules(infos.get(0),infos.get(1));
						LogUtil.debug(TAG, "setIptablesProxyRules: " + obj.mPolicySetResult);
						ret = firewallManager.setIptablesProxyOption(true);
						LogUtil.debug(TAG, "setIptablesProxyOption: " + ret);
						obj.mPolicySetResult &=ret;
					}
				}
			}
			break;
			case 905: // URL filter list
				{
					// The filter list is sent only when enabling the filter succeeded.
					boolean ret = firewallManager.setURLFilterEnabled(true);
					if(ret){
						List<String> array = convertStringToArray(obj.mPolicyValue, ",");
						LogUtil.debug(TAG, "convertStringToArray, array=" + array);
						array = formatUrls(array);
						LogUtil.debug(TAG, "formatUrls, array=" + array);
						obj.mPolicySetResult = firewallManager.setURLFilterList(array);
					}
					LogUtil.debug(TAG, "setURLFilterList: " + obj.mPolicySetResult);
				}
				break;
			case 906: // URL filter report
				// Boolean.valueOf gives true only for "true" in any letter case; any other value
				// turns reporting off.
				obj.mPolicySetResult = firewallManager.setURLFilterReportEnabled(
						Boolean.valueOf(obj.mPolicyValue));
				LogUtil.debug(TAG, "setURLFilterReportEnabled: "
						+ obj.mPolicySetResult);
				break;
			case 907: // network for market
				// Integer.valueOf expects a decimal integer string. A non-numeric value throws
				// NumberFormatException out of loadPolicy before the rows are written back.
				obj.mPolicySetResult = firewallManager.setNetworkForMarket(Integer
						.valueOf(obj.mPolicyValue));
				LogUtil.debug(TAG, "setNetworkForMarket: "
						+ obj.mPolicySetResult);
				break;
			case 908: // iptables redirect exception rules
				{
					List<String> array = convertStringToArray(obj.mPolicyValue, ",");
					boolean ret = firewallManager.cleanIptablesRedirectExceptionsRules();
					LogUtil.debug(TAG, "cleanIptablesRedirectExceptionsRules: " + ret);
					if(ret)
						obj.mPolicySetResult = firewallManager.addIptablesRedirectExceptionsRules(array);
					LogUtil.debug(TAG, "addIptablesRedirectExceptionsRules: "
							+ obj.mPolicySetResult);
					enableAllRules = true;
				}
				break;
			default:
				break;
			}
		};
		
		LogUtil.debug(TAG, "enableAllRules=" + enableAllRules);
		if(enableAllRules)
		{
			boolean result = firewallManager.setIptablesOption(true);
			LogUtil.debug(TAG, "result=" + result);
		}
		// Writes the updated set results back so that the next call skips rows that succeeded.
		mDbAdapter.insertPolicyData2("profile", list);
		LogUtil.debug(TAG, "loadFirewallPolicies-end");
    }

    /**
     * Undoes every stored firewall row on the device and then deletes the rows. The profile
     * identifier is not used, so all rows of table 14 are reset; an empty table does nothing.
     */
    @Override
    public void resetPolicy(String profileIdentifier)
    {
    	LogUtil.debug(TAG, "resetFirewallPolicySAFE-begin");
    	List<SimplePolicyObject> list = mDbAdapter.getProfilePoliciesSAFE(14);
    	LogUtil.debug(TAG, "resetPolicy: " + list.size());
    	if(list.size() > 0)
    	{
    		Iterator<SimplePolicyObject> itor = list.iterator();
			while (itor.hasNext()) {
				SimplePolicyObject obj = itor.next();
				resetFirewallPolicySAFE(obj);
			}
			
			mDbAdapter.deleteProfilePoliciesInDB(14);
    	}
    	LogUtil.debug(TAG, "resetFirewallPolicySAFE-end");
    }
    
    /**
     * Delegates to resetPolicy, which ignores the identifier it is given.
     */
    @Override
    public void resetAll()
    {
    	String mainProfileIdentifier = "com.telravio.mobile.firewall.safe";
    	resetPolicy(mainProfileIdentifier);
    }

	@Override
	public JSONObject getProfileToReport(NSObject policyDict, String payloadIdentifier) throws JSONException {
		return doGetProfileReport(policyDict, payloadIdentifier);
	}
	
	/**
	 * Recounts from a fresh read of table 14. A row counts as non-compliant when it is supported
	 * but its last apply did not succeed, so rows that loadPolicy never applied count too.
	 */
	@Override
	public void checkPolicyCompliance() {
		// reset non compliant policy number
		mNonCompliantPolicyNumber = 0;
		// get all policies
		mPoliciesInCache = mDbAdapter.getPolicies(14);
		if (null != mPoliciesInCache) {
			Collection<SimplePolicyObject> policies = mPoliciesInCache.values();
			for (SimplePolicyObject policy : policies) {
				if (policy.mPolicySupported && !policy.mPolicySetResult) {
					++mNonCompliantPolicyNumber;
				}
			}
		}
	}
	
	/**
	 * Reads only the cache, so it reflects the last getPolicies or checkPolicyCompliance call.
	 */
	@Override
	public boolean doesPolicyExist() {
		return mPoliciesInCache != null && mPoliciesInCache.size() > 0;
	}
	
	@Override
	public int getNonCompliantPolicyNumber() {
		return mNonCompliantPolicyNumber;
	}
	
	/**
	 * The same table number is passed in every database call in this class.
	 */
	@Override
	protected int getDbProfileTable() {
		return 14;
	}
	
	@Override
	protected Map<String, Integer> getRecognizedPolicyKeys(String profileId){
		return FirewallPolicyManagerUltility.mRecognizedPolicyKeys.get(profileId);
	}
	
	//Util
	private List<String> convertStringToArray(String str, String splitExp) {
		// StringUtils.split treats each character of splitExp as a separator and drops empty
		// tokens, so "a,,b" gives [a, b]. The list from Arrays.asList has a fixed size; callers
		// here only read it or copy it into an ArrayList before changing a list.
		LogUtil.debug(TAG, "convertToStringArray--->Begin,  str=" + str);
		String[] arr = StringUtils.split(str, splitExp);
		LogUtil.debug(TAG, "arr"+ arr);
		List<String> array = Arrays.asList(arr);
		LogUtil.debug(TAG, "array"+ array);
		LogUtil.debug(TAG, "convertToStringArray--->End");
		return array;
	}
	
	/**
	 * Strips an optional scheme and then everything from the first slash, keeping the list's order
	 * and size. A value without either marker is kept as it is.
	 */
	private List<String> formatUrls(List<String> urlArray)
	{
		List<String> reslist = new ArrayList<String>();
		//eg: "http://dl.google.com/market/download/Download?fp=8e7644757826dca4";
		//"http://android.clients.google.com/market/GetBinary/Read";
		//"https://dl.ws.symantec.com/dt/md4;2c3f9b00828d4b18d8f3c40d89c32e5106479786410;3D169476BA397DE26D77118CD549449A?product=ARO&vendor=MTA&market=GooglePlay";
		for (String url : urlArray) 
		{
			int index = url.indexOf(PROTOCOL_HOST_SEPARATOR);
			String formatUrl = url;
			if (index != -1) {
				formatUrl = url.substring(index + PROTOCOL_HOST_SEPARATOR.length());
			}
			formatUrl = getHostNameFromUrl(formatUrl);
			reslist.add(formatUrl);
		}
		return reslist;
	}
	
	private String getHostNameFromUrl(String url) {
		String result = url;
		int index = url.indexOf(HOST_RES_SEPARATOR);
		if (index != -1) {
			result = url.substring(0, index);
		}
		return result;
	}
	
	/**
	 * Updates objInDB from the policy with the same name in listNew and removes that policy from listNew.
	 * Returns false if listNew has no such policy.
	 */
	private boolean syncObject(SimplePolicyObject objInDB, List<SimplePolicyObject> listNew) {
		// Name codes are compared and the first match wins. The value comparison ignores case, so
		// "A.com" against "a.com" keeps the stored set result.
		boolean isFound = false;
		Iterator<SimplePolicyObject> itor = listNew.iterator();
		while (itor.hasNext()) {
			SimplePolicyObject objNew = itor.next();
			if (objNew.mPolicyName != objInDB.mPolicyName) {
				continue;
			}
			
			// update policy value and policy set result if not the same
			if (!objNew.mPolicyValue.equalsIgnoreCase(objInDB.mPolicyValue)) {
				objInDB.mPolicyValue = objNew.mPolicyValue;
				objInDB.mPolicySetResult = false;
			}
			// Removing the matched entry from listNew is what lets savePolicy treat the leftovers
			// as new. The loop stops right after it because the iterator cannot be advanced after
			// a direct remove on the list.
			listNew.remove(objNew);
			isFound = true;
			break;
		}
		return isFound;
	}

    /**
     * Builds one unapplied row for each supported policy code whose payload key is present,
     * turning the payload value into the string form that loadPolicy later splits. List policies
     * become comma-joined strings, proxy entries become "ip:port" pairs, and report and market
     * settings keep their scalar text. A present key with an unhandled code still yields a row
     * with an empty value.
     */
    private List<SimplePolicyObject> getFirewallPolicies(NSDictionary payloadDict) {
    	LogUtil.debug(TAG, "getFirewallPolicies-begin");
    	List<SimplePolicyObject> policyList = new ArrayList<SimplePolicyObject>();
    	//traverse the supported Firewall policies and for each one, generate one profile policy object
    	HashMap<Integer, String> supportedFirewallPolicies = FirewallPolicyManagerUltility.getSupportedFirewallPolicies();
		Set<Map.Entry<Integer, String>> set = supportedFirewallPolicies.entrySet();
		StringBuilder value = new StringBuilder();
		for (Map.Entry<Integer, String> entry : set) {
			if(payloadDict.objectForKey(entry.getValue())!=null){
				NSObject object=payloadDict.objectForKey(entry.getValue());
				// The builder is shared across entries, so it is emptied before each policy.
				value.setLength(0);//clean the old value
				
				switch (entry.getKey().intValue())
				{
					case 900:
					case 901:
					case 902:
					case 905:
					case 908:
					{
						if(object!=null){
							NSObject[] payloadContent = ((NSArray)object).getArray();
							for (NSObject content : payloadContent) {
								if (value.length()>0) {
									value.append(",");
								}
								String values = ((NSString)content).toString();
								value.append(values);
							}
						}
					}
						break;
					case 903:
					{
						if(object!=null){
							NSObject[] dic = ((NSArray)object).getArray();
							// Entries {IpAddress a, Port p} and {IpAddress b, Port q} give
							// "a:p,b:q". An entry without Port adds only its address, which
							// loadPolicy then skips.
							for (NSObject content : dic) {
								if (value.length()>0) {
									value.append(",");
								}
								if(((NSDictionary)content).objectForKey("IpAddress")!=null){
									String ip = ((NSDictionary)content).objectForKey("IpAddress").toString();
									value.append(ip);
								}
								if(((NSDictionary)content).objectForKey("Port")!=null){
									String port = ((NSDictionary)content).objectForKey("Port").toString();
									value.append(":"+port);
								}
							}
						} 
					}
						break;
					case 906:
					case 907:
					{
						if (object != null) {
							value.append(object.toString());
						}
					}
						break;
					default:
						LogUtil.debug(TAG, "entry.getKey() is not found: " + String.valueOf(entry.getKey()));
						break;
				}
				SimplePolicyObject policy = new SimplePolicyObject(entry.getKey().intValue(),14,value.toString(),false, true);
				policyList.add(policy);
			}
		}
		LogUtil.debug(TAG, "getFirewallPolicies-end");
    	return policyList;
    }
    
    /**
     * Undoes one stored policy on the device. Allow rules fall back to the defaults only, deny
     * rules remove just the stored ones, and the other iptables categories are cleared as a whole.
     * URL filtering is emptied before being disabled, reporting is turned off and the market
     * network setting goes back to 0. The results are only logged.
     */
    private void resetFirewallPolicySAFE(SimplePolicyObject obj)
    {
    	boolean ret = false;

		FirewallPolicyManager firewallManager = FirewallPolicyManagerFactory.getApplicationPolicyManager();
        
        if (firewallManager == null) {
            LogUtil.debug(TAG, "firewallManager is null, probably it is a non-SAFE, return...");
            return;
        }
        
		List<String> list = null;
		switch (obj.mPolicyName) {
		case 900:
			removeIptablesAllowRules();
			break;
		case 901:
			list = convertStringToArray(obj.mPolicyValue, ",");
			ret = firewallManager.removeIptablesDenyRules(list);
			LogUtil.debug(TAG, "cleanIptablesDenyRules: " + ret);
			break;
		case 902:
			ret = firewallManager.cleanIptablesRerouteRules();
			LogUtil.debug(TAG, "cleanIptablesRerouteRules: " + ret);
			break;
		case 903:
			ret = firewallManager.cleanIptablesProxyRules();
			LogUtil.debug(TAG, "cleanIptablesProxyRules: " + ret);
			break;
		case 905:
			ret = firewallManager.setURLFilterList(new ArrayList<String>());
			LogUtil.debug(TAG, "setURLFilterList: " + ret);
			
			ret = firewallManager.setURLFilterEnabled(false);
			LogUtil.debug(TAG, "setURLFilterEnabled(false): " + ret);
			break;
		case 906:
			ret = firewallManager.setURLFilterReportEnabled(false);
			LogUtil.debug(TAG, "setURLFilterReportEnabled: " + ret);
			break;
		case 907:
			ret = firewallManager.setNetworkForMarket(0);
			LogUtil.debug(TAG, "setNetworkForMarket: " + ret);
			break;
		case 908:
			ret = firewallManager.cleanIptablesRedirectExceptionsRules();
			LogUtil.debug(TAG, "cleanIptablesRedirectExceptionsRules: " + ret);
			break;
		default:
			LogUtil.debug(TAG, "policy not found, policy=" + obj.mPolicyName + ", value=" + obj.mPolicyValue);
			break;
		}
    }

    private String getAllowRuleUrl(String url) {
    	String host = null;
    	if (StringUtils.isNotBlank(url)) {
    		try {
    			URL urlObj = new URL(url);
    			host = urlObj.getHost();
    			host += ":*;*;*";
    		}catch (MalformedURLException e) {
    			LogUtil.error(TAG, e);
			}
    	}
    	return host;
    }

    /**
     * Builds the default allow rules in the order login URL, pod URL, GCM_RULE. The login URL
     * falls back to the app resource when no preference is stored. The pod rule is added only when
     * a pod URL is saved and parses.
     */
    private List<String> getCloudGcmAllowRules() {
    	Context ctx = TelravioApplication.getAppInstance().getApplicationContext();
    	Resources thisRes = ctx.getResources();
    	List<String> allowRules = new ArrayList<>();
    	//add login url first
    	String loginUrl = TelravioPreferenceUtils.getString("LOGINURL",thisRes.getString(R.string.loginpage_url));
    	String loginAllowRule = getAllowRuleUrl(loginUrl);
    	if (StringUtils.isNotBlank(loginAllowRule))
    		allowRules.add(loginAllowRule);
    	//add pod url when it is available
    	String podUrl = TelravioPreferenceUtils.getString("POD_URL", null);
		LogUtil.info(TAG, "login url: "+loginUrl + " podUrl: "+podUrl);
    	String podUrlAllowRule = getAllowRuleUrl(podUrl);
    	if (StringUtils.isNotBlank(podUrlAllowRule))
    		allowRules.add(podUrlAllowRule);
		allowRules.add(GCM_RULE);
    	return allowRules;
    }
    
    /**
     * Used when the allow-rule policy is removed. The device list is cleared and refilled with a
     * copy of the defaults, so the cloud and GCM rules stay in place. The iptables option is
     * turned on again only if that add succeeded.
     */
    private boolean removeIptablesAllowRules() {
		LogUtil.debug(TAG, "removeIptablesAllowRules-begin");
		List<String> defaultList = new ArrayList<String>(mCloudGcmAllowRules);

		FirewallPolicyManager firewallManager = FirewallPolicyManagerFactory.getApplicationPolicyManager() ;
		firewallManager.cleanIptablesAllowRules();
		boolean ret = firewallManager.addIptablesAllowRules(defaultList);
		if(ret){
			boolean optionRet = firewallManager.setIptablesOption(true);
			LogUtil.info(TAG, "setIptablesOption: " + optionRet);
		}
		LogUtil.debug(TAG, "removeIptablesAllowRules-end");
		
		return ret;
	}

	/**
	 * Makes the device allow list equal the defaults plus the stored allow rules, rewriting it
	 * only when it looks different. With a null argument, the stored 900 row is read from the
	 * database. Returns true when nothing needed writing, otherwise whether the add succeeded.
	 */
	private boolean addIptablesAllowRules(List<String> allowRulesInDb) {
		LogUtil.debug(TAG, "addIptablesAllowRules-begin");
		boolean shouldAdd = true;
		boolean result = false;
		if (allowRulesInDb == null) {
			List<SimplePolicyObject> list = mDbAdapter.getProfilePoliciesSAFE(14, 900);
			//if there is any ip_tables_allow_rules polices, we will make sure they will be added to allow rules after reset and apply default policies
			if (list.size() > 0) {
				allowRulesInDb = convertStringToArray(list.get(0).mPolicyValue, ",");
			}
		}
		FirewallPolicyManager firewallManager = FirewallPolicyManagerFactory.getApplicationPolicyManager() ;
        
        List<String> defaultRules = firewallManager.getIptablesAllowRules();
        
        List<String> newList = defaultRules != null? new ArrayList<String>(defaultRules) : new ArrayList<String>();
		Iterator<String> deviceItor = newList.iterator();
		// Device rules that appear as a substring of some default rule are taken out and counted.
		// Fewer hits than there are defaults means a default is missing, and the list is
		// rewritten.
		int foundDefaults = 0;
		while (deviceItor.hasNext()) {
			String deviceRule = deviceItor.next();
			for (String defaultRule : mCloudGcmAllowRules) {
				if (defaultRule.contains(deviceRule)) {
					deviceItor.remove();
					foundDefaults++;
					break;
				}
			}
		}
		shouldAdd = foundDefaults < mCloudGcmAllowRules.size();
		if (!shouldAdd) {
			LogUtil.info(TAG, "default urls are already added, check the policy values");
			// With all defaults present, the remaining device rules are compared with the stored
			// ones. Example: defaults [L, P, G], device [L, P, G, X] and stored [X] leave [X],
			// which X matches, so nothing is written and true is returned. With stored [Y], X
			// stays and the list is rewritten to [L, P, G, Y]. Different counts always rewrite,
			// and zero on both sides keeps the list.
			if ((allowRulesInDb != null ? allowRulesInDb.size(): 0) == newList.size()) {
				int inDbCount = allowRulesInDb != null ? allowRulesInDb.size(): 0;
				if (inDbCount != 0) {
					LogUtil.info(TAG, "same number (non zero) of values are found in policy and device, compare them");
					deviceItor = newList.iterator();
					while (deviceItor.hasNext()) {
						String deviceRule = deviceItor.next();
						for (String dbRule : allowRulesInDb) {
							if(dbRule.contains(deviceRule)){
								deviceItor.remove();
								break;
							}
						}
					}
					shouldAdd = newList.size() == 0 ? false : true;
				}
			} else {
				shouldAdd = true;
			}
		}
		if (shouldAdd) {
			// Defaults go first, followed by each stored rule not already in the list, so a rule
			// present in both is sent once.
			List<String> addList = new ArrayList<String>(mCloudGcmAllowRules);
			if (allowRulesInDb != null) {
				for (String urlInDb : allowRulesInDb) {
					if (!addList.contains(urlInDb)) {
						addList.add(urlInDb);
					}
				}
			}
			// Clearing first makes the add replace the device list rather than extend it. The
			// iptables option is enabled only after a successful add.
			boolean ret = firewallManager.cleanIptablesAllowRules();
			LogUtil.info(TAG, "cleanIptablesAllowRules: " + ret);
			if(addList.size()>0){
				result = firewallManager.addIptablesAllowRules(addList);
				LogUtil.info(TAG, "addIptablesAllowRules: " + result);
			}
			if(result){
				ret = firewallManager.setIptablesOption(true);
				LogUtil.info(TAG, "setIptablesOption: " + ret);
			}
			LogUtil.debug(TAG, "add: " + addList.toString() + " success: " + result);	
		} else {
			LogUtil.info(TAG, "already added in the allow table, skip it");
			result = true;
		}
		return result;
	}

	/**
	 * On devices where isKnox26OrPlus holds, wipes every firewall setting and the cached rows
	 * once. The saved default-rules preference is the marker: when it is absent the wipe is
	 * skipped. It is removed at the end together with mCloudGcmAllowRules, so the next
	 * checkDefaultUrlChange sees an empty saved list and writes the defaults again.
	 */
	@Override
	public void handleProfileIfDependExist() {
		LogUtil.info(TAG, "handleProfileIfDependExist");
		if (KnoxVersionUtil.isKnox26OrPlus()) {
			if (TelravioPreferenceUtils.getString(FIREWALL_DEFAULT_URLS, null) == null) {
				LogUtil.info(TAG, "We already reset all the old Firewall policies.");
				return;
			}
			boolean ret = false;
			LogUtil.info(TAG, "Reset all existing firewall policies ");
			FirewallPolicyManager firewallManager = FirewallPolicyManagerFactory.getApplicationPolicyManager();
			if (firewallManager != null) {
				// Each category is read first and cleared only when something is set, so no clean
				// call is made for an empty category.
				if (firewallManager.getNetworkForMarket() != 0) {
					ret = firewallManager.setNetworkForMarket(0);
					LogUtil.info(TAG, "Clean Network market: " + ret);
				} else {
					LogUtil.info(TAG, "No policy for Network Market.");
				}
				List<String> list = firewallManager.getIptablesAllowRules();
				if (list != null && !list.isEmpty()) {
					ret = firewallManager.cleanIptablesAllowRules();
					LogUtil.info(TAG, "Clean Ip tables allow Rules: " + ret);
				} else {
					LogUtil.info(TAG, "No policy for Ip tables allow Rules.");
				}
				list = firewallManager.getIptablesDenyRules();
				if (list != null && !list.isEmpty()) {
					ret = firewallManager.cleanIptablesDenyRules();
					LogUtil.info(TAG, "clean Ip tables deny Rules: " + ret);
				} else {
					LogUtil.info(TAG, "No policy for Ip tables deny Rules.");
				}
				list = firewallManager.getIptablesRerouteRules();
				if (list != null && !list.isEmpty()) {
					ret = firewallManager.cleanIptablesRerouteRules();
					LogUtil.info(TAG, "Clean Ip tables redirect Rules: " + ret);
				} else {
					LogUtil.info(TAG, "No Ip tables redirect Rules.");
				}
				list = firewallManager.getIptablesProxyRules();
				if (list != null && !list.isEmpty()) {
					ret = firewallManager.cleanIptablesProxyRules();
					LogUtil.info(TAG, "Clean Ip tables proxy Rules: " + ret);
				} else {
					LogUtil.info(TAG, "No Ip tables proxy Rules.");
				}
				list = firewallManager.getIptablesRedirectExceptionsRules();
				if (list != null && !list.isEmpty()) {
					ret = firewallManager.cleanIptablesRedirectExceptionsRules();
					LogUtil.info(TAG, "Clean Ip tables redirect exception Rules: " + ret);
				} else {
					LogUtil.info(TAG, "No Ip tables redirect exception Rules.");
				}

				if (firewallManager.getIptablesOption()) {
					ret = firewallManager.setIptablesOption(false);
					LogUtil.info(TAG, "Clean Ip tables Option: " + ret);
				} else {
					LogUtil.info(TAG, "Ip tables Option is not enabled");
				}
				this.cleanDBCache();
				TelravioPreferenceUtils.remove(FIREWALL_DEFAULT_URLS);
				mCloudGcmAllowRules = null;
			} else {
				LogUtil.warning(TAG, "Not a Safe device.");
			}
		}
		LogUtil.info(TAG, "Reset all existing firewall policies END");
	}

	/**
	 * Fixed identifier that takePrecedenceToDependProfile compares against.
	 */
	@Override
	public String getDependProfileId() {
		return "com.telravio.mobile.firewall.safe.mdm56";
	}

	/**
	 * Returns true for any id other than getDependProfileId, including null, since
	 * StringUtils.equals compares null without throwing.
	 */
	@Override
	public boolean takePrecedenceToDependProfile(String dependProfileId) {
		return !StringUtils.equals(dependProfileId, getDependProfileId());
	}
}
