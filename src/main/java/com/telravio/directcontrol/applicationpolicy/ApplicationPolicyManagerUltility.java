/*
 * Maps numeric application policy codes to policy names and turns a policy's comma-separated value
 * into a short multi-line summary. The table is built on first request. The same map object is
 * returned afterwards, so a change any caller makes to it is seen by later callers. The summary is
 * computed only from SimplePolicyObject.mPolicyValue.
 */
package com.telravio.directcontrol.applicationpolicy;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.utilities.SimplePolicyObject;

import java.util.HashMap;

import org.apache.commons.lang3.StringUtils;

public final class ApplicationPolicyManagerUltility {
	private static final String TAG = "ApplicationPolicyManagerUltility";
	
	public static final String SSO_SERVICE = "com.telravio.sso.samsung";
	private ApplicationPolicyManagerUltility(){
	}

	/**
	 * Stays null until getSupportedApplicationPolicies first runs, and is never rebuilt after
	 * that.
	 */
	private static HashMap<Integer, String> mSupportedApplicationPolicies;
	
	public static HashMap<Integer, String> getSupportedApplicationPolicies(){
		if (mSupportedApplicationPolicies == null){
			mSupportedApplicationPolicies = new HashMap<Integer, String>();
			
			// Keys run from 800 to 826; insertion order has no effect on a HashMap.
			mSupportedApplicationPolicies.put(822, "ApplicationNotificationMode");
			mSupportedApplicationPolicies.put(824, "AppPermissionBlackList");
			mSupportedApplicationPolicies.put(823, "SetAsManagedApp");
			mSupportedApplicationPolicies.put(800, "InstallationMode");
			mSupportedApplicationPolicies.put(801, "UninstallationMode");
			mSupportedApplicationPolicies.put(802, "AppBlacklist");
			mSupportedApplicationPolicies.put(803, "AppWhitelist");
			mSupportedApplicationPolicies.put(804, "AppSignatureBlacklist"); 
			mSupportedApplicationPolicies.put(805, "AppSignatureWhiteList"); 
			mSupportedApplicationPolicies.put(806, "ForceStopBlackList");
			mSupportedApplicationPolicies.put(807, "ForceStopWhiteList");
			mSupportedApplicationPolicies.put(808, "NotificationBlackList"); 
			mSupportedApplicationPolicies.put(809, "NotificationWhiteList"); 
			mSupportedApplicationPolicies.put(821, "ApplicationStateListDisable");
			mSupportedApplicationPolicies.put(820, "ApplicationStateListEnable");
			mSupportedApplicationPolicies.put(810, "ApplicationUninstallationEnabled");
			mSupportedApplicationPolicies.put(811, "ApplicationUninstallationDisabled");
			mSupportedApplicationPolicies.put(812, "EnableApplication");
			mSupportedApplicationPolicies.put(813, "DisableApplication"); 
			mSupportedApplicationPolicies.put(814, "WidgetBlackList");
			mSupportedApplicationPolicies.put(815, "WidgetWhiteList");
			mSupportedApplicationPolicies.put(816, "AddHomeShortcut"); 
			mSupportedApplicationPolicies.put(817, "DeleteHomeShortcut"); 
			mSupportedApplicationPolicies.put(818, "PermissionBlackList"); 
			mSupportedApplicationPolicies.put(819, "PermissionWhiteList"); 
			mSupportedApplicationPolicies.put(826, "AppBatteryOptWhiteList"); 
		}
		
		return mSupportedApplicationPolicies;
	}	
	public static String getApplicationPolicySummary(SimplePolicyObject policy){
		
		LogUtil.debug(TAG,"getApplicationPolicySummary--->begain new");
		String summary = null;
	
		// A null value gives a null summary, not an empty string.
		if (policy.mPolicyValue != null){		
			// StringUtils.split drops empty tokens, so "a,,b" gives two entries; an empty value
			// gives an empty array and so an empty summary.
			String[] pkgLists = StringUtils.split(policy.mPolicyValue,",");
			if (pkgLists != null){
				StringBuilder stringBuilder = new StringBuilder();
				stringBuilder.setLength(0);
				int position ;
				// One line per entry: the part up to the last '|' followed by the last '.'-segment
				for (String data :pkgLists){
					if (data != null){
						if (stringBuilder.length() > 0){
							stringBuilder.append("\n");
						}
						// Example: "com.x.App|org.y.Name" has its last '|' at index 9, so
						// "com.x.App|" is kept and then "Name" is appended; "org.y.Mail" alone
						// becomes "Mail".
						position = data.lastIndexOf("|");
						if (-1 != position)
							stringBuilder.append(data.substring(0,position + 1));	
						// With no '|' the position is -1, so substring(0) keeps the whole entry.
						data = data.substring(position + 1);
						position = data.lastIndexOf(".");
						// An entry without '.' is appended whole; a trailing '.' appends nothing
						// for that entry, but the entry still takes its own line.
						if (-1 != position)
							stringBuilder.append(data.substring(position + 1));
						else
							stringBuilder.append(data);
						
					}

				}
				summary = stringBuilder.toString();
			}
		}
		LogUtil.debug(TAG,"getApplicationPolicySummary--->end");
		return summary;
	}
}
