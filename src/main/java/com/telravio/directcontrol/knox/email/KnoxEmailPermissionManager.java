/*
 * Manages the Knox email permission policy: saveProfile merges an incoming plist profile with the
 * rows already stored in the knox_email_permission table and rewrites that table, marking the
 * policy as changed. Reporting goes through the base controller, which calls getPoliciesFromDB to
 * group the stored rows by permission type and checkPolicyResult to judge each type against the
 * status map. The row reading in saveProfile has to run before deleteProfile, because clearing the
 * table discards the values that an unlicensed device is allowed to keep.
 */
package com.telravio.directcontrol.knox.email;

import android.content.ContentValues;
import android.database.Cursor;
import android.support.annotation.NonNull;

import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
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

import org.json.JSONException;
import org.json.JSONObject;

public final class KnoxEmailPermissionManager extends KnoxProfileTablePolicyController<Set<String>> {
	
	private final String TAG = "KnoxEmailPermissionManager";
	
	private static KnoxEmailPermissionManager sInstance;
	
	private KnoxEmailPermissionManager() {}
	
	/**
	 * get the instance of the KnoxEmailPermissionManager
	 * @return KnoxEmailPermissionManager
	 */
	public static KnoxEmailPermissionManager getInstance() {
		if (sInstance == null) {
			sInstance = new KnoxEmailPermissionManager();
		}
		return sInstance;
	}
	
	/**
	 * save the email permission profile
	 * @param dict the NSDictionary object which include the profile information
	 */
	public void saveProfile(NSDictionary dict) {
		// Snapshot of the stored values, taken before the table is cleared, so the unlicensed
		// filtering below can compare new values against the old ones.
		Set<String> emailForwardings = new HashSet<String>();
		Set<String> emailUseHtmlFormats = new HashSet<String>();
		boolean bAllowAccountAddition = false;
		boolean containAllowAccountAddition = false;
		
		Cursor cursor = null;
		try {
			cursor = mDbAdapter.query("knox_email_permission", null, null, null, null);
			if (cursor != null && cursor.moveToFirst()) {
				do {
					int type = cursor.getInt(cursor.getColumnIndex("permisson_type"));
					String value = cursor.getString(cursor.getColumnIndex("permission_value"));
					switch (type) {
					case KnoxEmailUtils.TYPE_ALLOW_FORWARDING:
						emailForwardings.add(value);
						break;
					case KnoxEmailUtils.TYPE_ALLOW_HTML:
						emailUseHtmlFormats.add(value);
						break;
					case KnoxEmailUtils.TYPE_ALLOW_ACCOUNT_ADDITION:
						// Any stored value other than "0" counts as allowed, so the string "1" and
						// the string "true" both give true.
						if("0".equals(value)){
							bAllowAccountAddition = false;
						}else{
							bAllowAccountAddition = true;
						}
						// Records that a row existed, even when it held false, so an unlicensed
						// save can still carry the old setting forward.
						containAllowAccountAddition = true;
						break;
					default:
						break;
					}
				} while (cursor.moveToNext());

			}
		} finally {
			if (cursor != null) {
				cursor.close();
			}
		}
		
		// Clears the whole table, so every permission absent from dict is dropped. On an
		// unlicensed device, only values that were stored before and are named again in dict
		// survive.
		deleteProfile();
		List<ContentValues> profiles = new ArrayList<ContentValues>();
		boolean isLicenced = Entitlement.isKnoxLicensed();
		addProfileItemAsArray(dict, "EmailForwarding", KnoxEmailUtils.TYPE_ALLOW_FORWARDING, profiles,emailForwardings,isLicenced);
		addProfileItemAsArray(dict, "EmailUseHtmlFormat", KnoxEmailUtils.TYPE_ALLOW_HTML, profiles,emailUseHtmlFormats,isLicenced);
		
		NSObject obj = dict.objectForKey("AccountAddition");
		// The key must be present in dict even when it is not licensed. For example, an unlicensed
		// device with a stored "0" row and AccountAddition=true in dict writes false, because the
		// old value wins.
		if (null != obj && (isLicenced || containAllowAccountAddition)) {
			boolean value = ((NSNumber) obj).boolValue();
			ContentValues cv = new ContentValues();;
			cv.put("permisson_type",KnoxEmailUtils.TYPE_ALLOW_ACCOUNT_ADDITION);
			if(isLicenced){
				cv.put("permission_value", value);
			}else{
				cv.put("permission_value", bAllowAccountAddition);
			}
			profiles.add(cv);
		}
		
		// All rows are built first and written in a single insert call after the clear. A dict
		// with none of the three keys leaves the table empty.
		mDbAdapter.insert("knox_email_permission", profiles);
		//flag the email permission policy as changed
		TelravioPreferenceUtils.putBoolean("KNOX_EMAILPERMISSION_POLICY_CHANGED", true);
	}
	
	/**
	 * delete the email permission profile from DB
	 */
	public void deleteProfile() {
		mDbAdapter.clear("knox_email_permission");
		//flag the email permission policy as changed
		TelravioPreferenceUtils.putBoolean("KNOX_EMAILPERMISSION_POLICY_CHANGED", true);
	}

	/**
	 * Turns one array key into one row per string, all with the same permission type. When the key
	 * is missing, nothing is added to values.
	 */
	private void addProfileItemAsArray(NSDictionary dict, String key,int type, List<ContentValues> values, Set<String> profilesInDB,boolean isLicenced) {
		NSObject obj = dict.objectForKey(key);
		if (null != obj) {
			NSObject[] payloadArray = ((NSArray) obj).getArray();
			
			for (NSObject item : payloadArray) {
				NSString value = (NSString) item;
				if(isLicenced || profilesInDB.contains(value.toString())){//without a licence only values already in DB are kept
					ContentValues cv = new ContentValues();;
					cv.put("permisson_type", type);
					cv.put("permission_value", value.toString());
					values.add(cv);
				}
			}
		}
	}
	
	@Override
	protected Map<String, KnoxPolicyProfile> getKnoxPolicyProfile() {
		return KnoxEmailUtils.getKnoxProfileMap();
	}

	@Override
	protected Map<Integer, Set<String>> getPoliciesFromDB(String name) {
		// The name argument is ignored, because the table holds one global permission profile and
		// not per-account records.
		return queryPolices();
	}
	
	/**
	 * query all items from DB and get the all of the policies to the map<Integer, Set<String>>
	 * @return map<Integer, Set<String>> of current applied policies
	 */
	private Map<Integer, Set<String>> queryPolices() {
		// Groups the table into type → set of values. For example, rows (1,"X"), (1,"Y") and
		// (2,"X") give {1:{"X","Y"}, 2:{"X"}}, and repeated values collapse within a set.
		Map<Integer, Set<String>> rules = new HashMap<Integer, Set<String>>();
		
		Cursor cursor = mDbAdapter.query("knox_email_permission", null, null, null, null);
		if (cursor != null) {
			if (cursor.moveToFirst()) {
				do {
					int type = cursor.getInt(cursor.getColumnIndex("permisson_type"));
					String value = cursor.getString(cursor.getColumnIndex("permission_value"));
					Set<String> rule = rules.get(type);
					if (rule == null) {
						rule = new HashSet<String>();
					}
					rule.add(value);
					rules.put(type, rule);
				} while (cursor.moveToNext());

			}
			if (!cursor.isClosed()) {
				cursor.close();
			}
		}
		return rules;
	}
	
	@Override
	@NonNull
	protected JSONObject checkPolicyResult(int key, String converter, @NonNull Set<String> valueInDB,
			@NonNull Map<String, Integer> statusMap, @NonNull KnoxPolicyProfile profile) throws JSONException {
		JSONObject result;
		switch (key) {
		case KnoxEmailUtils.TYPE_ALLOW_FORWARDING:
		case KnoxEmailUtils.TYPE_ALLOW_HTML:
			String statusKey = profile.getPolicyKeyToStatusKeyMap().get(key);
			if (statusKey != null) {
				boolean failed = false;
				// Each stored value has its own status entry, keyed by the type's status key with
				// the value appended, such as "knox_email_permission_allow_html" + "X". One failed
				// entry fails the whole type.
				for (String userName : valueInDB) {
					failed |= isFailedKnoxPolicy(statusMap.get(statusKey + userName));
				}
				result = failed ?
						getFailedJson("Failure", converter, "Failed to apply") :
							getJson("Success", converter);
			} else {
				result = getFailedJson("NotValid", converter, "Invalid format");
			}
			break;
		default:
			// Types not handled here, such as account addition, fall through to the base
			// controller's single-value check.
			result = super.checkPolicyResult(key, converter, valueInDB, statusMap, profile);
			break;
		}
		return result;
	}
	
}
