/*
 * Stores the Knox firewall payload in the "knox_firewall" table as one row per policy_type and
 * policy_value, and reads it back grouped by type for the base controller. saveProfile reads the
 * existing rows into per-type sets, clears the table, and then rebuilds the rows from the payload.
 * Without a Knox license, only values that were already stored survive, so an unlicensed save can
 * keep or drop rules but never add new ones. getPoliciesFromDB ignores its profile ID and returns
 * every row in the table.
 */
package com.telravio.directcontrol.knox.firewall;

import android.content.ContentValues;
import android.database.Cursor;

import com.telravio.directcontrol.entitlement.Entitlement;
import com.telravio.directcontrol.knox.KnoxPolicyProfile;
import com.telravio.directcontrol.knox.KnoxProfileTablePolicyController;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSNumber;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class KnoxFirewallManager extends KnoxProfileTablePolicyController<Set<String>>{
	private final String TAG = "KnoxFirewallManagerTable";
	
	private static KnoxFirewallManager sInstance = null;
	/**
	 * Creates the single instance on the first call and returns it on every call.
	 */
	public static KnoxFirewallManager getInstance(){
		if(null == sInstance)
			sInstance = new KnoxFirewallManager();
		
		return sInstance;
	}
	
	public void saveProfile(NSDictionary payloadent){	
		Set<String> profilesAllowRulesInDB = new HashSet<String>();
		Set<String> profilesDenyRulesInDB = new HashSet<String>();
		Set<String> profilesExceptionRulesInDB = new HashSet<String>();
		Set<String> profilesRerouteRulesInDB = new HashSet<String>();
		
		Set<String> profilesFilterListInDB = new HashSet<String>();
		boolean profileReportEnabledInDB = false;
		
		boolean profileReportEnabledInDBExist = false;
		Cursor cursor = null;
		// Existing rows must be read before deleteProfile runs, because the license check below
		// compares payload values against them.
		try{
			cursor = mDbAdapter.query("knox_firewall",
                    null, null, null, null);
			if(cursor != null && cursor.moveToFirst()){
				do{
					int profileType = cursor.getInt(cursor.getColumnIndex("policy_type"));
					final String value = cursor.getString(cursor.getColumnIndex("policy_value"));
					switch(profileType){
					case KnoxFireWallUtils.TYPE_ALLOW_RULES:
						profilesAllowRulesInDB.add(value);
						break;
						
					case KnoxFireWallUtils.TYPE_DENY_RULES:
						profilesDenyRulesInDB.add(value);
						break;
						
					case KnoxFireWallUtils.TYPE_REDIRECT_EXCEPTIONS_RULES:
						profilesExceptionRulesInDB.add(value);
						break;
						
					case KnoxFireWallUtils.TYPE_REROUTE_RULES:
						profilesRerouteRulesInDB.add(value);
						break;
						
					case KnoxFireWallUtils.TYPE_URL_FILTER_LIST:
						profilesFilterListInDB.add(value);
						break;
						
					case KnoxFireWallUtils.TYPE_URL_FILTER_REPORT_ENABLED:
						profileReportEnabledInDBExist = true;
						// A stored "0" means disabled; any other stored value, including null,
						// counts as enabled.
						if ("0".equals(value))
							profileReportEnabledInDB = false;
						else
							profileReportEnabledInDB = true;
						break;
					}
				}while(cursor.moveToNext());
			}
		}finally{
			if(cursor != null)
				cursor.close();
		}

		// The table is cleared even when the payload holds no keys, so a payload without a key
		// removes all rows of that type.
		deleteProfile();
		
		List<ContentValues> profiles = new ArrayList<ContentValues>();
		boolean entitlementFunction = Entitlement.isKnoxLicensed();
		addProfileItemAsArray(payloadent, "IptablesAllowRules", KnoxFireWallUtils.TYPE_ALLOW_RULES, profiles, profilesAllowRulesInDB, entitlementFunction);
		addProfileItemAsArray(payloadent, "IptablesDenyRules", KnoxFireWallUtils.TYPE_DENY_RULES, profiles, profilesDenyRulesInDB, entitlementFunction);
		addProfileItemAsArray(payloadent, "IptablesRedirectExceptionsRules", KnoxFireWallUtils.TYPE_REDIRECT_EXCEPTIONS_RULES, 
		        profiles, profilesExceptionRulesInDB, entitlementFunction);
		addProfileItemAsArray(payloadent, "IptablesRerouteRules", KnoxFireWallUtils.TYPE_REROUTE_RULES, profiles, profilesRerouteRulesInDB, entitlementFunction);
		
		addProfileItemAsArray(payloadent, "URLFilterList", KnoxFireWallUtils.TYPE_URL_FILTER_LIST, profiles, profilesFilterListInDB, entitlementFunction);
		
		NSObject stringObj = payloadent.objectForKey("URLFilterReportEnabled");
		// The report row is written only when the payload has the key and the device is either
		// licensed or already had a stored row. Licensed devices take the payload's value;
		// unlicensed ones keep the stored value, so a stored "0" with a payload of true still
		// writes false.
		if(null != stringObj && (entitlementFunction || profileReportEnabledInDBExist)){
			boolean valueBool = ((NSNumber)stringObj).boolValue();
			ContentValues row = new ContentValues();
			row.put("policy_type", KnoxFireWallUtils.TYPE_URL_FILTER_REPORT_ENABLED);
			
			if(entitlementFunction)
				row.put("policy_value", valueBool);
			else
				row.put("policy_value", profileReportEnabledInDB);
            profiles.add(row);     
		}

		// All rebuilt rows go into the cleared table in a single insert call.
		mDbAdapter.insert("knox_firewall", profiles);
	}
	
	public void deleteProfile(){
		mDbAdapter.clear("knox_firewall");
	}
	
	/**
	 * Expects the key to hold an array of strings; any other object type fails the casts with
	 * ClassCastException. Unlicensed with {"a"} stored and a payload of ["a","b"] gives a row only
	 * for "a". Duplicate payload entries each produce a row.
	 */
	private void addProfileItemAsArray(NSDictionary root, String key, final int type, List<ContentValues> output, 
			Set<String> profilesInDB, boolean entitlementOK){
		NSObject payLoad = root.objectForKey(key);
		if (payLoad != null) {
			NSArray payloadArray = (NSArray)payLoad;
			for(NSObject payloadObject : payloadArray.getArray()){
				NSString payloadVal = (NSString)payloadObject;	
				// Only add value if license is valid or if it was in the DB already
				if(entitlementOK || profilesInDB.contains(payloadVal.toString()))
				{
					ContentValues row = new ContentValues();
					row.put("policy_type", type);
					row.put("policy_value", payloadVal.toString());
					
		            output.add(row);            
				}
			}
		}
	}

	@Override
	protected Map<String, KnoxPolicyProfile> getKnoxPolicyProfile() {
		return KnoxFireWallUtils.getKnoxProfileMap();
	}

	@Override
	protected Map<Integer, Set<String>> getPoliciesFromDB(String profileID) {
		return queryRules();
	}
	
	/**
	 * Groups every row's value into a set keyed by policy_type, so duplicate values of one type
	 * collapse. An empty table or a null cursor yields an empty map.
	 */
	private Map<Integer, Set<String>> queryRules(){
		Map<Integer, Set<String>> rules = new HashMap<Integer, Set<String>>();
		Cursor cursor = mDbAdapter.query("knox_firewall",
                null, null, null, null);
		if(cursor != null){
			if(cursor.moveToFirst()){
				do{
					int type = cursor.getInt(cursor.getColumnIndex("policy_type"));
					String value = cursor.getString(cursor.getColumnIndex("policy_value"));
					
					Set<String> rule = rules.get(type);
					if(null == rule){
						rule = new HashSet<String>();
					}
					
					rule.add(value);
					rules.put(type, rule);
				}while(cursor.moveToNext());
			}
			if(!cursor.isClosed())
				cursor.close();
		}
		
		return rules;
    }
}
