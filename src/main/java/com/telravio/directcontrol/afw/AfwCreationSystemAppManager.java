/*
 * Handles the Android for Work creation payload. savePolicy passes the first content dictionary to
 * AfwManager and AfwSystemAppManager, and resetPolicy removes the work profile. getPayloadsReport
 * sorts each payload key into Success, Pending, NotValid or NotRecognized, based on AFW mode, the
 * AfwManager policy flag and the stored database status for policy id 2004. checkPolicyCompliance
 * recomputes the cached flags and counts that doesPolicyExist, getNonCompliantPolicyNumber and
 * isEnableAfwPolicyNonCompliant read, so those return old values until it runs again after a
 * change.
 */
package com.telravio.directcontrol.afw;

import android.content.Context;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.utils.AfwUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.entitlement.Entitlement;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AfwCreationSystemAppManager extends AbstractPolicyController{
    private final static String TAG = "AfwCreationSystemAppManager";
    private AfwManager mAfwManager;
    private AfwSystemAppManager mAfwSystemAppManager;
    // key = payload_id, value = list of keys
    private Map<String, List<String>> mRecongizedPayload = new HashMap<String, List<String>>();
    private final static String AFW_CREATION_PAYLOAD_ID = "com.telravio.mobile.androidforwork.payload";
    /**
     * Cached results of checkPolicyCompliance; resetPolicy calls it so these follow a work profile
     * removal.
     */
    private boolean mEnableAfwPolicyExist;
    private int mEnableAfwPolicyNonCompliantPolicyNumber;
    private boolean mEnableSystemAppPolicyExist;
    private int mEnableSystemAppPolicyNonCompliantPolicyNumber;
    public AfwCreationSystemAppManager(){
        mAfwManager = AfwManager.getInstance();
        mAfwSystemAppManager = AfwSystemAppManager.getInstance();
        initializeRecognizedKeys();
    }

    /**
     * Only AFW_CREATION_PAYLOAD_ID is entered, with its two keys, so getPayloadsReport treats any
     * other payload id as not recognized because the lookup returns null.
     */
    private void initializeRecognizedKeys(){
        List<String> keys = new ArrayList<String>();
        keys.add("EnableManagedProfiles");
        keys.add("EnabledSystemAppList");
        mRecongizedPayload.put(AFW_CREATION_PAYLOAD_ID, keys);
    }

    private List<String> getRecongizedKeys(String payload_id){
        return mRecongizedPayload.get(payload_id);
    }

    @Override
    public boolean savePolicy(NSDictionary payload) {
        // Without the entitlement nothing is stored and false is returned, so neither manager sees
        // the payload.
        if (Entitlement.isAfwEntitled() == false) {
            LogUtil.info(TAG, "the afw entitlement is false, return");
            return false;
        }

        boolean isStatusUpdated = false;
        NSArray nsAfwContents = (NSArray) payload.objectForKey("content");
        NSObject[] afwContents = nsAfwContents.getArray();
        // Only the first content entry is used; an empty array returns false without calling
        // either handler.
        if (afwContents.length > 0) {
            NSDictionary payloadDict = (NSDictionary) afwContents[0];
            // The non-short-circuit |= makes both handlers run even when the first reports a
            // change; e.g. true from handleEnableAfw and false from handleEnableSystemApp still
            // yields true.
            isStatusUpdated |= mAfwManager.handleEnableAfw(payloadDict);
            isStatusUpdated |= mAfwSystemAppManager.handleEnableSystemApp(payloadDict);
        }
        return isStatusUpdated;
    }

    @Override
    public void loadPolicy() {

    }

    @Override
    public void resetPolicy(String payloadID) {
        // payloadID is not consulted: any reset removes the work profile and then recomputes the
        // cached compliance state.
        mAfwManager.removeAndroidForWorkProfile();
        checkPolicyCompliance();
    }


    @Override
    public void resetAll() {

    }

    @Override
    public JSONObject getProfileToReport(NSObject profile, String latestChangedTimeStamp) throws JSONException {
        JSONObject customizableProfileJson = doGetProfileReport(profile, latestChangedTimeStamp);
        return customizableProfileJson;
    }

    @Override
    protected boolean checkPrecondition(NSDictionary profile) {
        return true;
    }

    @Override
    protected JSONObject getPayloadsReport(NSObject[] payloads) throws JSONException {
        JSONObject payloadsReportJson = new JSONObject();
        for (NSObject payload: payloads) {
            String payloadID  = getId(payload);
            JSONObject payloadReportJson = initializePayloadReport(payloadID);

            // A blank id or a non-dictionary payload is marked invalid and is still stored in the
            // result under its id at the end of the loop.
            if (StringUtils.isBlank(payloadID) || !(payload instanceof NSDictionary)) {
                markInvalid(payloadReportJson);
            } else {
                // The recognized list decides recognition only; the supported check that follows
                // is a separate gate.
                List<String> RecongizedKeyList = getRecongizedKeys(payloadID);
                //disable support for current payloadID if not in recognized list.
                if (RecongizedKeyList == null || RecongizedKeyList.size() <= 0) {
                    markNotRecognized(payloadReportJson);
                }  else {
                    boolean isSupported = isPayloadSupported(payloadID);
                    if (isSupported == false) {
                        markNotSupported(payloadReportJson);
                    } else {
                        LogUtil.info(TAG, "the policy keys inside the payload can be parsed, should be PartiallyApplied first");
                        NSDictionary nsPayloadDict = (NSDictionary) payload;
                        Set<String> keySet = nsPayloadDict.keySet();
                        // Non-policy keys are dropped before the loop, so only policy keys are
                        // classified, and any unknown ones left over land in NotRecognized.
                        removeNonPolicyKeys(keySet);
                        for (String key : keySet) {
                            if (StringUtils.equals(key, "EnableManagedProfiles")) {
                                // With the policy enabled in AfwManager, the key is Success when
                                // the device is in AFW mode and Pending when it is not yet; with
                                // the policy not enabled it is NotValid.
                                if (AfwManager.getInstance().isAfwPolicyEnabled()) {
                                    if (AfwUtils.isInAfwMode(mAppContext)) {
                                        payloadReportJson.getJSONObject("Result").getJSONObject("Success").put(key, new JSONObject());
                                    } else {
                                        payloadReportJson.getJSONObject("Result").getJSONObject("Pending").put(key, new JSONObject());
                                    }
                                } else {
                                    payloadReportJson.getJSONObject("Result").getJSONObject("NotValid").put(key, new JSONObject());
                                }
                            } else if (StringUtils.equals(key, "EnabledSystemAppList")){
                                if (AfwUtils.isInAfwMode(mAppContext)) {
                                    // In AFW mode the key is Success when any sub-value status is
                                    // stored for policy id 2004 and NotValid when none is; outside
                                    // AFW mode it stays Pending.
                                    HashMap<String, Integer>systemAppList = DBAdapter.getDBInstance().getPolicySubValueStatus(2004);
                                    if (systemAppList.size() > 0) {
                                        payloadReportJson.getJSONObject("Result").getJSONObject("Success").put(key, new JSONObject());
                                    } else {
                                        payloadReportJson.getJSONObject("Result").getJSONObject("NotValid").put(key, new JSONObject());
                                    }
                                } else {
                                    payloadReportJson.getJSONObject("Result").getJSONObject("Pending").put(key, new JSONObject());
                                }
                            } else {
                                payloadReportJson.getJSONObject("Result").getJSONObject("NotRecognized").put(key, new JSONObject());
                            }
                        }
                        // The payload's overall status is derived from which result buckets
                        // received keys.
                        markPayloadStatusByKeys(payloadReportJson);
                    }
                }

            }
            // Reports are keyed by payload id, so a later payload with the same id replaces the
            // earlier report.
            payloadsReportJson.put(payloadID, payloadReportJson);
        }

        return payloadsReportJson;
    }

    @Override
    public void checkPolicyCompliance() {
        LogUtil.info(TAG, "checkPolicyCompliance-begin");
        // Both counts are reset first so repeated calls don't accumulate.
        mEnableAfwPolicyNonCompliantPolicyNumber = 0;
        mEnableSystemAppPolicyNonCompliantPolicyNumber = 0;

        // 1) check if the policy exists
        mEnableAfwPolicyExist = AfwManager.getInstance().isAfwPolicyEnabled();
        boolean isAFWOwned = AfwUtils.isInAfwMode(TelravioApplication.getAppInstance());
        // 2) if the policy exist, then check if it has been apllied.
        if (mEnableAfwPolicyExist && (isAFWOwned == false)) {
            // One non-compliant policy is counted when the work profile policy is enabled but the
            // device is not yet in AFW mode.
            mEnableAfwPolicyNonCompliantPolicyNumber++;
        }

        // check enabled system app policy
        mEnableSystemAppPolicyExist = false;
        // The system-app flag becomes true only in AFW mode when at least one stored status for
        // policy id 2004 equals the APPLIED ordinal; otherwise it stays false.
        if (isAFWOwned) {
            HashMap<String, Integer>statusMap = DBAdapter.getDBInstance().getPolicySubValueStatus(2004);
            if (statusMap.containsValue(AfwManager.PolicyState.APPLIED.ordinal())) {
                mEnableSystemAppPolicyExist = true;
                mEnableSystemAppPolicyNonCompliantPolicyNumber = 0;
            }
        }
    }

    @Override
    public boolean doesPolicyExist() {
        // Reports only the system-app flag; the work profile policy counts through the
        // non-compliant number instead.
        return mEnableSystemAppPolicyExist;
    }

    @Override
    public int getNonCompliantPolicyNumber() {
        // Sums the two counts cached by checkPolicyCompliance, including any increase made by
        // isEnableAfwPolicyNonCompliant since then.
        return mEnableAfwPolicyNonCompliantPolicyNumber + mEnableSystemAppPolicyNonCompliantPolicyNumber;
    }

    public boolean isEnableAfwPolicyNonCompliant() {
        // When no non-compliance is cached, an AFW enrollment whose device is not yet in AFW mode
        // raises the shared count to 1, which getNonCompliantPolicyNumber then also reports until
        // checkPolicyCompliance resets it.
        if (mEnableAfwPolicyNonCompliantPolicyNumber <= 0) {
            Context context = TelravioApplication.getAppInstance();
            if (AfwUtils.isAFWEnrollment(context) && (AfwUtils.isInAfwMode(context) == false)) {
                mEnableAfwPolicyNonCompliantPolicyNumber++;
            }
        }

        return mEnableAfwPolicyNonCompliantPolicyNumber > 0 ? true : false;
    }

    public boolean isGooglePlaySetupComplete() {
        return mAfwManager.isGooglePlaySetupComplete();
    }
}
