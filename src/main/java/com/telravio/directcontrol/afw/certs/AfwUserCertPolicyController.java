/*
 * Stores and removes the Android for Work user and CA certificates delivered in a certificate
 * payload, and reports for each key whether they were applied. savePolicy walks each content
 * dictionary and passes every CaCerts entry and the UserCert entry to saveCert. This class
 * overrides saveCert to collect each saved name in certNames, and the set is then persisted to
 * preferences. resetPolicy reloads that persisted set and uninstalls and deletes only the stored
 * certificates whose names it holds, so stored certificates with other names stay. Reporting
 * grades each payload and, for its two keys, checks the apply state of the stored certificate
 * records.
 */
package com.telravio.directcontrol.afw.certs;

import android.support.annotation.NonNull;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.utils.AfwUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.afw.AfwManager;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PListUtils;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AfwUserCertPolicyController extends AfwCertPolicyController{
    private final static String TAG = "AfwUserCertPolicyController";

    private static final String AFW_USER_CERT_PAYLOAD_ID = "com.telravio.mobile.usercert.androidforwork";

    private static final String POLICY_KEY_CA_CERTS = "CaCerts";
    private static final String POLICY_KEY_USER_CERT = "UserCert";
    private static final String CA_CERT_NAME_KEY="certificateFileName";

    // cert names of the user cert
    private static final String PREF_AFW_USERCERT_NAMES = "pref_afw_usercert_names";
    /**
     * Maps a payload id to the keys the report treats as supported; the constructor fills it with
     * the user-cert payload id and its two keys only.
     */
    private Map<String,Set<String>> mRecognizedKeys;
    /**
     * Names saved in the current savePolicy pass. It is cleared at the start of that pass, filled
     * by saveCert, and replaced wholesale by loadCertNames before a reset.
     */
    private Set<String> certNames;


    public AfwUserCertPolicyController() {
        mRecognizedKeys = new HashMap<String, Set<String>>();
        certNames = new HashSet<String>();
        Set<String> keys = new HashSet<String>();
        keys.add(POLICY_KEY_CA_CERTS);
        keys.add(POLICY_KEY_USER_CERT);
        mRecognizedKeys.put(AFW_USER_CERT_PAYLOAD_ID, keys);
    }

    /**
     * Returns false without touching certNames when the client lacks AFW support, and true once
     * all contents are processed. A content with neither key only logs two warnings.
     */
    public boolean savePolicy(NSDictionary payloadDict){
        boolean rst = false;

        // Jump out if the afw entitlement is false
        if (!mDevice.isAfwSupportedClient()) {
            LogUtil.debug(TAG, "the payload is not saved as the afw profile is not created or entitlement is false");
            return rst;
        }

        // Clearing first means the persisted set holds only this payload's names, so a later reset
        // does not uninstall certificates named only by an earlier payload.
        certNames.clear();
        NSObject[] payloadContents = ((NSArray)payloadDict.objectForKey("content")).getArray();
        for (NSObject payload : payloadContents) {
            NSDictionary payloadContent = (NSDictionary)payload;
            NSObject caObject = payloadContent.objectForKey(POLICY_KEY_CA_CERTS);
            if (caObject != null) {
                NSObject[] caCertContents = ((NSArray)caObject).getArray();
                for (NSObject certPayload : caCertContents) {
                    // CA entries are saved with isCaCert true and the user entry below with false;
                    // both go through the override that records the name.
                    saveCert((NSDictionary) certPayload, true);
                }
            } else {
                LogUtil.warning(TAG, "No CaCerts key found.");
            }

            NSObject userObject = payloadContent.objectForKey(POLICY_KEY_USER_CERT);
            if (userObject != null) {
                saveCert((NSDictionary) userObject, false);
            } else {
                LogUtil.warning(TAG, "No UserCert key found.");
            }
        }

        // Persisting after the loop lets resetPolicy recover the names in a fresh instance, where
        // certNames starts empty.
        saveCertNames();

        LogUtil.debug(TAG, "savePolicy-end");

        rst = true;
        return rst;
    }

    public void loadPolicy() {
        reApplyPendingCertPolicy();
    }

    /**
     * profileIdentifier is only logged. Which certificates go is decided by the persisted names,
     * and nothing happens outside AFW mode.
     */
    public void resetPolicy(String profileIdentifier) {
        boolean isInAfwMode= AfwUtils.isInAfwMode(TelravioApplication.getAppInstance());
        LogUtil.debug(TAG, "Afw cert removal:" + profileIdentifier + " isInAfwMode: " + isInAfwMode);
        if (!isInAfwMode) {
            return;
        }
        else
        {
            // Reloaded from preferences because the in-memory set may be empty or left over from
            // another pass.
            loadCertNames();
            //handle as user certs
            List<AfwCert> storedCertLst = getDBCert(null);
            if (storedCertLst != null && storedCertLst.size() > 0) {
                for (AfwCert certObj : storedCertLst) {
                    //check if the cert is user cert or not
                    if (certNames.contains(certObj.certName))
                    {
                        // The record returned by uninstallCert is what deleteDBCert receives, so
                        // the uninstall step always runs before the database row is dropped.
                        deleteDBCert(uninstallCert(certObj));
                    }
                }
            }
            return;
        }
    }


    public void resetAll() {

    }

    public JSONObject getProfileToReport(NSObject profile, String responseIdentifier) throws JSONException {

        return doGetProfileReport(profile, responseIdentifier);
    }

    /**
     * Tests run in order. A blank id, a non-dictionary content or an empty dictionary is invalid;
     * any id other than the user-cert payload id is not recognized; a missing key set is not
     * supported; only then are keys graded. Each payload's report is put under its id.
     */
    protected JSONObject getPayloadsReport(NSObject[] contents) throws JSONException {
        JSONObject rst = new JSONObject();
        for(NSObject content : contents)
        {
            String payloadId = getId(content);
            NSDictionary contentDict = null;
            if (content instanceof NSDictionary) {
                contentDict = (NSDictionary)content;
                removeNonPolicyKeys(contentDict.keySet());
            }
            Set<String> supportedKeys = getSupportedKeys(payloadId);
            JSONObject payloadJson = initializePayloadReport(payloadId);

            if (StringUtils.isBlank(payloadId) || contentDict == null || contentDict.isEmpty()) {
                markInvalid(payloadJson);
            }
            else if (!isPayloadRecognized(payloadId)) {
                markNotRecognized(payloadJson);
            } else if (supportedKeys == null || supportedKeys.isEmpty()) {
                markNotSupported(payloadJson);
            } else {
                updateResultPayLoad(contentDict, supportedKeys, payloadJson.getJSONObject("Result"));
                markPayloadStatusByKeys(payloadJson);
            }

            rst.put(payloadId, payloadJson);
        }

        return rst;
    }

    /**
     * Files every key of the content under one status bucket of result. Keys outside supportedKeys
     * are NotSupported, a UserCert that is not a dictionary or a CaCerts for which
     * PListUtils.getArray returns null is NotValid, and otherwise checkCertResult picks Success or
     * Failure. org.json's getJSONObject throws JSONException when a bucket is absent, so result
     * must already hold a child object for every status name used here.
     */
    private void updateResultPayLoad(@NonNull NSDictionary contentDict, @NonNull Set<String> supportedKeys, @NonNull JSONObject result) throws JSONException {
        Set<String> cloudKeySet = contentDict.keySet();
        for (String cloudKey : cloudKeySet) {
            String applyStatus;
            if (!supportedKeys.contains(cloudKey)) {
                applyStatus = "NotSupported";
            } else {
                if (StringUtils.equals(cloudKey, POLICY_KEY_USER_CERT)) {
                    NSObject userCert = contentDict.objectForKey(cloudKey);
                    if (userCert == null || !(userCert instanceof NSDictionary)) {
                        applyStatus = "NotValid";
                    } else {
                        // The single dictionary reaches the varargs parameter as a one-element
                        // array.
                        if (checkCertResult(userCert)) {
                            applyStatus = "Success";
                        } else {
                            applyStatus = "Failure";
                        }
                    }
                } else if (StringUtils.equals(cloudKey, POLICY_KEY_CA_CERTS)) {
                    NSObject[] caCerts = PListUtils.getArray(contentDict, cloudKey);
                    if (caCerts == null) {
                        applyStatus = "NotValid";
                    } else {
                        // The NSObject[] itself becomes the varargs array, so every CA entry is
                        // checked. An empty array passes the loop untouched and yields Success.
                        if (checkCertResult(caCerts)) {
                            applyStatus = "Success";
                        } else {
                            applyStatus = "Failure";
                        }
                    }
                } else {
                    applyStatus = "NotRecognized";
                }
            }
            result.getJSONObject(applyStatus).put(cloudKey, new JSONObject());
        }
    }

    // true only if every given cert is valid and none of its stored copies is left unapplied
    private boolean checkCertResult(NSObject... certs) {
        boolean rst = false;

        // Fetched once for all certs. A name with no stored record passes, because only a matching
        // record in a state other than APPLIED fails. For example, two stored records for one
        // name, one APPLIED and one not, make the whole check false.
        List<AfwCert> storedCertLst = getDBCert(null);

        for (NSObject cert : certs) {
            if (!(cert instanceof NSDictionary)) {
                return rst;
            }
            // An entry without certificateFileName cannot be matched to stored records, so it
            // fails the whole check.
            String certName = PListUtils.getString((NSDictionary) cert, CA_CERT_NAME_KEY);
            if (certName == null) {
                return rst;
            }

            boolean success = true;
            for (AfwCert certObj : storedCertLst) {
                if (StringUtils.equals(certObj.certName, certName) && certObj.policyStatus != AfwManager.PolicyState.APPLIED) {
                    success = false;
                    break;
                }
            }
            if (!success) {
                return rst;
            }
        }

        rst = true;
        return rst;
    }

    @Override
    protected boolean checkPrecondition(NSDictionary profile)
    {
        boolean isInAfw= AfwUtils.isInAfwMode(mAppContext);
        return isInAfw;
    }

    @Override
    protected  AfwCert saveCert(NSDictionary dict, Boolean isCaCert)
    {
        // Every saved name, CA or user, is added to certNames; savePolicy persists this set and
        // resetPolicy uses it to choose what to remove.
        AfwCert certObj = super.saveCert(dict, isCaCert);
        certNames.add(certObj.certName);
        return certObj;
    }

    private void saveCertNames() {
        TelravioPreferenceUtils.putStringSet(PREF_AFW_USERCERT_NAMES, certNames);
    }

    private void loadCertNames() {
        // Replaces the field with the stored set, or with an empty set when none is stored, in
        // which case resetPolicy removes nothing.
        certNames = TelravioPreferenceUtils.getStringSet(PREF_AFW_USERCERT_NAMES, new HashSet<String>());
    }

    private boolean isPayloadRecognized(String payloadId) {
        return StringUtils.equals(payloadId, AFW_USER_CERT_PAYLOAD_ID);
    }

    private Set<String> getSupportedKeys(String payloadId) {
        return mRecognizedKeys.get(payloadId);
    }
}
