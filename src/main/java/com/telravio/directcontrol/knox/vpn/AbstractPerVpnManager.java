/*
 * Reports whether per-app VPN payloads were applied, by comparing each recognized cloud key's
 * package-to-VPN mappings with the mappings stored in the database and with per-package statuses
 * from the "knox_vpn" status set. getSubPayLoadReport turns each cloud key into a client key
 * through the subclass's getRecognizedKeyMap and merges one getResultReport result per key into
 * the payload's "Result" object. Subclasses supply the version check, the key map and the stored
 * mappings, and switch to their second tables when the id is the perappvpn2 one.
 */
package com.telravio.directcontrol.knox.vpn;

import android.support.annotation.NonNull;

import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.knox.BaseKnoxPolicyController;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.NSString;
import com.dd.plist.PListUtils;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class AbstractPerVpnManager extends BaseKnoxPolicyController {
	/**
	 * True only for the perappvpn2 payload id, compared ignoring case.
	 */
	protected boolean isVpn19(String id) {
		return  StringUtils.equalsIgnoreCase(id, "com.telravio.mobile.perappvpn2.payload");
	}

	@Override
	public JSONObject getSubPayLoadReport(@NonNull String id, @NonNull NSDictionary content) throws JSONException {
		JSONObject payLoad;
		// This match is case-sensitive, unlike isVpn19; any other id gets the not-recognized
		// report with no per-key entries.
		if (StringUtils.equals(id, "com.telravio.mobile.perappvpn2.payload")
				|| StringUtils.equals(id, "com.telravio.mobile.knox.payload")) {
			Set<Map.Entry<String, NSObject>> cloudEntrySet = content.entrySet();
			boolean isVpn19 = isVpn19(id);
			payLoad = initializePayloadReport(id);
			for (Map.Entry<String, NSObject> entry : cloudEntrySet) {
				String cloudKey = entry.getKey();
				String clientKey = getRecognizedKeyMap().get(cloudKey);
				if (clientKey != null) {
					merge(payLoad.optJSONObject("Result"), getResultReport(clientKey, entry, isVpn19));
				}
			}
		} else {
			payLoad = getNotRecognizedPayloadReport();
		}
		return payLoad;
	}

	/**
	 * Starts as NotValid, which is kept when the value is neither an array nor a string, or when a
	 * string value differs from the stored "*" mapping.
	 */
	JSONObject getResultReport(String clientKey, Map.Entry<String, NSObject> cloudEntry, boolean isVpn19) throws JSONException {
		String cloudKey = cloudEntry.getKey();
		JSONObject ret = getFailedJson("NotValid", cloudKey, "Invalid format");
		if (!isSupported(cloudKey, isVpn19)) {
			ret = getFailedJson("NotSupported", cloudKey, "not supported");
		} else if (!checkKnoxPrecondition()) {
			ret = getFailedJson("Pending", cloudKey, "waiting for the precondition");
		} else {
			HashMap<String, Integer> statusMap = DBAdapter.getDBInstance().getKnoxStatuses("knox_vpn");
			Map<String, String> dbValue = getPolicesFromDB(isVpn19);
			NSObject cloudValue = cloudEntry.getValue();
			if (cloudValue instanceof NSArray) {
				NSObject[] cloudVpnArray = ((NSArray) cloudValue).getArray();
				boolean success = true;
				// Elements that are not dictionaries are skipped, so an empty array reports
				// Success.
				for (NSObject cloudVpn : cloudVpnArray) {
					if (cloudVpn instanceof NSDictionary) {
						String pkgName = PListUtils.getString((NSDictionary)cloudVpn, "package");
						String vpnName = PListUtils.getString((NSDictionary)cloudVpn, "vpn");
						if (StringUtils.equalsIgnoreCase(dbValue.get(pkgName), vpnName)) {
							// Status keys join the client key and the package, e.g.
							// "knox_vpn_name" + "com.a" gives "knox_vpn_namecom.a"; only a stored
							// status of exactly 1 keeps success true.
							Integer status = statusMap.get(clientKey + pkgName);
							success &= !(status == null || status != 1);
						} else {
							success = false;
						}
					}
				}
				if (success) {
					ret = getJson("Success", cloudKey);
				} else {
					ret = getFailedJson("Failure", cloudKey, "Failed to apply");
				}
			} else if (cloudValue instanceof NSString) {
				// A string value names one VPN for all apps, stored under the package "*" and
				// checked against status key clientKey + "*".
				if (StringUtils.equalsIgnoreCase(dbValue.get("*"), cloudValue.toString())) {
					Integer status = statusMap.get(clientKey + "*");
					boolean success;
					if (status != null && status == 1) {
						success = true;
					} else {
						success = false;
					}
					if (success) {
						ret = getJson("Success", cloudKey);
					} else {
						ret = getFailedJson("Failure", cloudKey, "Failed to apply");
					}
				}
			}
		}
		return ret;
	}

	abstract boolean isSupported(String clientKey, boolean isVpn19);
	abstract Map<String, String> getRecognizedKeyMap();
	abstract Map<String, String> getPolicesFromDB(boolean isVpn19);
}
