/*
 * Builds the compliance report for one Knox payload by walking each key of the pushed plist
 * dictionary and checking it against lookup tables and stored policy rows that subclasses supply.
 * getSubPayLoadReport picks the KnoxPolicyProfile for the payload id and reads the Knox status
 * rows named by its parent key. It then classifies each key as not recognized, not supported or
 * not valid, or hands it to checkPolicyResult, and merges every child result into the report's
 * Result object. Subclasses choose the policy object type T and may narrow isPolicySupported.
 */
package com.telravio.directcontrol.knox;

import android.support.annotation.NonNull;

import com.telravio.directcontrol.utilities.SimplePolicyObject;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public abstract class KnoxProfileTablePolicyController<T> extends BaseKnoxPolicyController {

    /**
     * Get payload report for other knox profile.
     * Handle failure and set detail error fields
     * @param plistPayloadId: the id from the policy
     * @param payloadContent: the content from the policy
     * @return payload report for this section
     */
    @NonNull
    @Override public JSONObject getSubPayLoadReport(@NonNull String plistPayloadId, @NonNull NSDictionary payloadContent) throws JSONException {
        // A payload id missing from the subclass's profile map yields a not-recognized report
        // without reading the content; the precondition is checked only for known ids.
        Map<String, KnoxPolicyProfile> knoxPolicyProfileMap =  getKnoxPolicyProfile();
        KnoxPolicyProfile knoxPolicyProfile = knoxPolicyProfileMap.get(plistPayloadId);
        JSONObject payloadReportJson;
        if (knoxPolicyProfile == null) {
            payloadReportJson = getNotRecognizedPayloadReport();
        } else {
            if (!checkKnoxPrecondition()) // check the knox precondition need to be apply
                payloadReportJson = getPendingPayLoadReport();
            else {
                payloadReportJson = initializePayloadReport(plistPayloadId); // created initialized payload report
                Set<String> appliedKeySet = payloadContent.keySet();
                // removeNonPolicyKeys works on the key set of payloadContent, the same dictionary
                // whose entries are walked below.
                removeNonPolicyKeys(appliedKeySet);

                Map<String, Integer> stringAsKeyMap = knoxPolicyProfile.getRecognizedKeyMap();
                Map<String, Integer> knoxStatusMap = null;
                String statusParentKey = knoxPolicyProfile.getStatusParentKey();
                // Status rows are loaded only when the profile names a non-blank parent key;
                // otherwise knoxStatusMap stays null.
                if (StringUtils.isNoneBlank(statusParentKey)) {
                    knoxStatusMap = mDbAdapter.getKnoxStatuses(statusParentKey);
                }
                Map<Integer, T> policyFromDbMap = getPoliciesFromDB(plistPayloadId);
                // Each pushed key is classified in a fixed order: unknown string key, then
                // unsupported integer key, then no stored row, then the per-policy result; for
                // example, a string mapped to 7 with no entry 7 from getPoliciesFromDB gets
                // NotValid.
                for (Map.Entry<String, NSObject> cloudPolicy : payloadContent.entrySet()) {
                    JSONObject childPayloadJSON;
                    String cloudkey = cloudPolicy.getKey();
                    Integer key = stringAsKeyMap.get(cloudkey);
                    if (key == null) {
                        childPayloadJSON = getJson("NotRecognized",
                                getFailedJson(cloudkey, "Not recognized key"));
                    } else if (!isPolicySupported(key)) {
                        childPayloadJSON = getJson("NotSupported",
                                getFailedJson(cloudkey, "Not supported key"));
                    } else {
                        T  policyOfObj = policyFromDbMap.get(key);
                        if (policyOfObj == null) {
                            childPayloadJSON = getJson("NotValid",
                                    getFailedJson(cloudkey, "Not valid key"));
                        } else {
                            childPayloadJSON = checkPolicyResult(key, cloudkey, policyOfObj, knoxStatusMap, knoxPolicyProfile);
                        }
                    }
                    // Every child result, failures included, is merged into the same Result
                    // object, so one report covers every key of the payload.
                    JSONObject payLoadReport = payloadReportJson.optJSONObject("Result");//get result obj
                    merge(payLoadReport, childPayloadJSON);
                }
            }
        }
        // The identifier is added on every path, including the not-recognized and pending reports.
        payloadReportJson.put("Identifier", plistPayloadId);
        return  payloadReportJson;
    }
    /**
     * Maps each payload id this controller handles to its lookup tables.
     */
    protected abstract Map<String, KnoxPolicyProfile> getKnoxPolicyProfile();
    /**
     * Maps integer policy keys to the rows stored for this payload; a key missing here is reported
     * as NotValid.
     */
    protected abstract Map<Integer, T> getPoliciesFromDB(String plistPayloadId);
    protected boolean isPolicySupported(int policyKey)
    {
        return true; //default is always true unless consumer override this function
    }
    @NonNull protected JSONObject checkPolicyResult(int key, String plistKey, @NonNull T policyObj, @NonNull Map<String, Integer> knoxStatusMap,
                                                    @NonNull KnoxPolicyProfile knoxPolicyProfile) throws JSONException {
        // With a policy-to-status map, the stored Knox status named by that map decides Failure or
        // Success, and a key absent from the map gets no result; without a map, only a
        // SimplePolicyObject is judged, by its own fields.
        Map<Integer, String> PolicyKeyToStatusKeyMap = knoxPolicyProfile.getPolicyKeyToStatusKeyMap();
        JSONObject payLoad = null;
        if (PolicyKeyToStatusKeyMap != null) {
            String statusMapkey = PolicyKeyToStatusKeyMap.get(key);
            if (statusMapkey != null) {
                boolean isFailed;
                isFailed = isFailedKnoxPolicy(knoxStatusMap.get(statusMapkey));
                if (isFailed) {
                    payLoad = getFailedJson("Failure",  plistKey, "Failed to apply policy");
                } else {
                    payLoad = getJson("Success", plistKey);
                }
            }
        } else {
            if (policyObj instanceof SimplePolicyObject) {
                payLoad = getSimplePolicyResultPayLoad(plistKey, (SimplePolicyObject) policyObj);
            }
        }
        return payLoad;
    }
    protected JSONObject getSimplePolicyResultPayLoad(String plistKey, SimplePolicyObject policyObj) throws JSONException {
        JSONObject payLoad;
        // Checks run in order, so a blank value gives NotValid before support or the apply result
        // is looked at; for example, value "5" with mPolicySupported true and mPolicySetResult
        // false gives Failure.
        if (StringUtils.isBlank(policyObj.mPolicyValue))  {
            payLoad = getFailedJson("NotValid", plistKey, "InValid value");
        } else {
            if (!policyObj.mPolicySupported) {
                payLoad = getFailedJson("NotSupported",  plistKey, "Not support key");
            } else if (!policyObj.mPolicySetResult) {
                payLoad = getFailedJson("Failure",  plistKey, "Failed to apply this policy");
            }  else {
                payLoad = getJson("Success", plistKey);
            }
        }
        return payLoad;
    }
}
