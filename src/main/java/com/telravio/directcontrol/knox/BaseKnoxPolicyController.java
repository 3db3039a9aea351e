/*
 * Supplies default implementations, mostly empty, of the policy controller callbacks for Knox
 * policies, plus shared helpers. checkPrecondition lets a command run only on a licensed Knox
 * device with KLMS mode activated and, for container policies, only when the cached
 * container-owned flag is set. getPayloadsReport builds one JSON entry per payload, keyed by its
 * id, and delegates the content to getSubPayLoadReport, which subclasses override. The static
 * getJson, getFailedJson and merge helpers build and combine nested JSONObjects for those reports.
 */
package com.telravio.directcontrol.knox;

import android.support.annotation.NonNull;

import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.Iterator;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseKnoxPolicyController<T> extends AbstractPolicyController<T> {
    final static String TAG = "KnoxProfileTablePolicyController";

    @Override
	public void loadPolicy() {
	}

    @Override
	public void resetAll() {
	}

	@Override
	public boolean savePolicy(NSDictionary payloadItemDict) {
		return false;
	}

	@Override
	public void resetPolicy(String branchId) {
		// Reset Behavior  choose nothing
	}

	@Override
	protected boolean checkPrecondition(NSDictionary cmdDict) {
		return checkKnoxPrecondition();
	}
	
	/**
	 * Payloads with a blank id get the generic invalid-payload report; each report then passes
	 * through markPayloadStatusByKeys before it is stored under its id.
	 */
	@Override
	protected JSONObject getPayloadsReport(NSObject[] payLoads) throws JSONException {
		JSONObject profiles = new JSONObject();
		for (NSObject payload : payLoads) {
			String branchId =getId(payload);
			JSONObject payloadReport = null;
			if (StringUtils.isBlank(branchId)) {
				payloadReport = getNotValidPayloadReport();
			} else {
				payloadReport = getSubPayLoadReport(branchId, (NSDictionary) payload);
			}
			markPayloadStatusByKeys(payloadReport);
			profiles.put(branchId, payloadReport);
		}
		return profiles;
	}

	/**
	 * get sub payload report json object
	 */
	public JSONObject getSubPayLoadReport(@NonNull String branchId,
			@NonNull NSDictionary payLoad) throws JSONException {
		return null;
	}
	
	@Override
	public void checkPolicyCompliance() {
	}

	@Override
	public boolean doesPolicyExist() {
		return false;
	}

	@Override
	public int getNonCompliantPolicyNumber() {
		return 0;
	}

	@Override
	public JSONObject getProfileToReport(NSObject profileSplitPayloadDict, String payloadType) throws JSONException {
		return doGetProfileReport(profileSplitPayloadDict, payloadType);
	}

	protected boolean isKnoxDevice() {
		return mSamsungAgentManager.isKnoxDevice();
	}
	
	protected boolean isKnoxLicenseDevice() {
		return mSamsungAgentManager.isLicensedKnoxDevice();
	}
	
	/**
	 * isContainerPolicy returns true here, so unless a subclass overrides it the check reduces to
	 * licensed Knox, KLMS activated and container owned; a subclass that returns false skips the
	 * ownership check.
	 */
	protected boolean checkKnoxPrecondition() {
		boolean result = isKnoxLicenseDevice() && KLMSUtil.isKLMSModeActivated();
		return result && (isContainerPolicy() ? isContainerOwned() : result);
	}

	 protected boolean isContainerPolicy(){
	    	return true;
	 }
	 
	/**
	 * Get the container owned flag from sharedPreference.
	 * The flag is cached to avoid a RemoteException; it is updated by ContainerHelper.syncContainerState.
	 */
	protected boolean isContainerOwned() {
		// Defaults to false when no value has been cached, so container policies fail the
		// precondition until the first sync stores one.
		return TelravioPreferenceUtils.getBoolean(
				"KnoxContainerOwned", false);
	}

	/**
	 * Judge if the status code is failed status
	 * 
	 * @param code
	 * @return true if the status code is failed status
	 */
	public boolean isFailedKnoxPolicy(Integer code) {
		// Codes 3 and 2 count as failures; null and every other code do not.
		if (code != null
				&& ((code.intValue() == 3)
						|| (code.intValue() == 2))) {
			return true;
		} else {
			return false;
		}
	}

	/**
	 * Builds two levels of nesting; e.g. getFailedJson("a", "b", v) yields {"a":{"b":{}}}.
	 */
	public static JSONObject getFailedJson(String section, String subKey, String value) throws JSONException {
		return getJson(section, getFailedJson(subKey, value));
	}

	public static JSONObject getFailedJson(String subKey, String value) throws JSONException {
		JSONObject object = new JSONObject();
		return getJson(subKey, object);
	}

	public static JSONObject getJson(String subKey, String key) throws JSONException {
		return getJson(subKey, getJson(key));
	}
	public static JSONObject getJson(String section) throws JSONException {
		return getJson(section, new JSONObject());
	}

	public static JSONObject getJson(String section, JSONObject object) throws JSONException {
		JSONObject json = new JSONObject();
		json.put(section, object);
		return json;
	}
	/**
	 * Recursively merges the sub json object into the root json object.
	 * @param rootObject
	 * @param subObject
	 * @return the merged root json object, or subObject if rootObject is null
	 * @throws JSONException
	 */
	public static JSONObject merge(JSONObject rootObject, JSONObject subObject) throws JSONException {
		// Only nested JSONObjects are merged. For each key of subObject, optJSONObject returns
		// null for a value that is not an object, so that key is skipped when the root has no
		// object there, and the root's object is left as it is when it does. Example: merging
		// {"x":{"b":{}}} into {"x":{"a":{}}} gives {"x":{"a":{},"b":{}}}. rootObject is modified
		// in place and returned.
		if (rootObject == null) {
			return subObject;
		}
		if (subObject == null) {
			return rootObject;
		}
		Iterator<String> iter = subObject.keys();
		while (iter.hasNext()) {
			String key = iter.next();
			JSONObject value = subObject.optJSONObject(key);
			JSONObject oldValue = rootObject.optJSONObject(key);

			JSONObject newValue = merge(oldValue, value);
			if (newValue != null) {
				rootObject.put(key, newValue);
			}
		}
		return rootObject;
	}
}
