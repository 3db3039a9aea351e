/*
 * Applies an always-on VPN policy on devices in AFW mode. savePolicy turns the first AlwaysOnVPN
 * entry of a plist payload into a JSON policy object, keeps it in mPoliciesInCache and stores it
 * under category 34. loadPolicy later pushes that package and its lockdown flag to
 * DevicePolicyManager and records the outcome in mPolicySetResult. That flag then drives both the
 * per-key report built by getPayloadsReport and the count from checkPolicyCompliance. resetPolicy
 * clears the VPN, the stored row and the cache.
 */
package com.telravio.directcontrol.afw;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.utils.AfwUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.DAReceiver;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.telravio.directcontrol.utilities.GenericUtil;
import com.telravio.directcontrol.utilities.SimplePolicyObject;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PListUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class AfwVPNManager extends AbstractPolicyController<SimplePolicyObject> {
    private static final String TAG = "AfwVPNManager";

    /**
     * Payload id whose only recognized key is AlwaysOnVPN; the report marks a payload with any
     * other id NotRecognized.
     */
    private static final String AFW_VPN_PAYLOAD_ID = "com.telravio.mobile.vpn.androidforwork.payload";
    private static final String ALWAYS_ON_VPN_KEY = "AlwaysOnVPN";

    public static final String VPN_CLIENT_PACKAGE_KEY = "VPNClientPackage";
    public static final String LOCKDOWN_ENABLED_KEY = "LockdownEnabled";

    /**
     * Maps each payload id to the policy keys the report treats as known; the constructor fills it
     * once.
     */
    private Map<String, List<String>> mRecongizedPayload = new HashMap<>();
    /**
     * Either 0 or 1, recomputed by checkPolicyCompliance from the cached set result.
     */
    private int mPolicyNonCompliantPolicyNumber;

    public AfwVPNManager() {
        initializeRecognizedKeys();
    }

    @Override
    public void initialize(File savedProfile) {
        // Outside AFW mode the cache is left untouched.
        if (!AfwUtils.isInAfwMode(mAppContext)) {
            LogUtil.info(TAG, "The afw or DO is not created, skip initializing");
        } else {
            // Reloads the saved policy for category 34 and uses only the first row, matching
            // savePolicy, which stores a single object.
            List<SimplePolicyObject> object =
                    mDbAdapter.getProfilePoliciesSAFE(34);
            if ((object != null) && (object.size() > 0)) {
                mPoliciesInCache = object.get(0);
            }
        }
    }

    private void initializeRecognizedKeys(){
        List<String> recognizedKeys = new ArrayList<String>();
        recognizedKeys.add(AfwVPNManager.ALWAYS_ON_VPN_KEY);
        mRecongizedPayload.put(AFW_VPN_PAYLOAD_ID, recognizedKeys);
    }

    private List<String> getRecongizedKeys(String payloadID){
        return mRecongizedPayload.get(payloadID);
    }

    @Override
    public boolean savePolicy(NSDictionary payload) {
        boolean result = true;
        // Outside AFW mode the payload is ignored and true is returned, so the save counts as
        // done.
        if (!AfwUtils.isInAfwMode(mAppContext)) {
            LogUtil.info(TAG, "The afw or DO is not created, skip saving");
        } else {
            result = false;
            // The casts rely on "content" being an array whose first element is a dictionary
            // holding an AlwaysOnVPN array.
            NSObject[] contents = ((NSArray) payload.objectForKey("content")).getArray();
            // An empty content array leaves result false and touches neither the cache nor the
            // database.
            if (contents.length > 0) {
                NSObject[] alwaysOnVPNs = ((NSArray) ((NSDictionary) contents[0]).objectForKey(ALWAYS_ON_VPN_KEY)).getArray();
                mPoliciesInCache = getAlwaysOnVPNSettings(alwaysOnVPNs);
                mDbAdapter.insertPolicyData2("profile", mPoliciesInCache);

                // Success means at least one AlwaysOnVPN entry was found; an empty array gives a
                // null object and false.
                if (mPoliciesInCache != null) {
                    result = true;
                } else {
                    result = false;
                }
            }
        }
        return result;
    }

    /**
     * Converts every entry to a policy object with a JSON-string value but returns only the first;
     * for example, two entries yield the first one's settings, and none yields null.
     */
    private SimplePolicyObject getAlwaysOnVPNSettings(NSObject[] alwaysOnVPNs) {
        List<SimplePolicyObject> objects = new ArrayList<>();
        SimplePolicyObject obj;
        for (NSObject alwaysOnVPN : alwaysOnVPNs) {
            obj = new SimplePolicyObject();
            obj.mPolicyValue = PListUtils.toJSONPropertyList(alwaysOnVPN);
            // The DevicePolicyManager always-on VPN calls need API 24 (N), so on older devices
            // loadPolicy skips the object and the report files the key as NotSupported.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                obj.mPolicySupported = true;
            } else {
                obj.mPolicySupported = false;
            }
            obj.mPolicyCategory = 34;
            objects.add(obj);
        }
        return objects.size() > 0 ? objects.get(0) : null;
    }

    @Override
    @TargetApi(24)
    public void loadPolicy() {
        // Nothing is applied without AFW mode, a cached object and support on this API level.
        if (!AfwUtils.isInAfwMode(mAppContext)) {
            LogUtil.info(TAG, "The afw or DO is not created, skip saving");
        } else {
            DevicePolicyManager dpm = (DevicePolicyManager) TelravioApplication.getAppInstance().getSystemService(Context.DEVICE_POLICY_SERVICE);
            ComponentName deviceAdmin = DAReceiver.getComponentName(TelravioApplication.getAppInstance());

            if (mPoliciesInCache != null) {
                if (mPoliciesInCache.mPolicySupported) {
                    try {
                        JSONObject policyValue = new JSONObject(mPoliciesInCache.mPolicyValue);

                        // A JSONException here leaves mPolicySetResult at its earlier value,
                        // because it is only reset on the next line, and jumps to saving the
                        // object.
                        String newVpnClientPackageName = policyValue.getString(VPN_CLIENT_PACKAGE_KEY);
                        boolean vpnClientPackageExist = GenericUtil.checkPackageExistence(newVpnClientPackageName);
                        // Reset before applying, so an absent client package or an exception from
                        // setAlwaysOnVpnPackage is recorded as a failure.
                        mPoliciesInCache.mPolicySetResult = false;
                        if (vpnClientPackageExist) {
                            String currentVpnClientPackageName = dpm.getAlwaysOnVpnPackage(deviceAdmin);

                            // With a matching package only the lockdown flag is set again.
                            if (StringUtils.equals(currentVpnClientPackageName, newVpnClientPackageName)) {
                                dpm.setAlwaysOnVpnPackage(deviceAdmin, newVpnClientPackageName, policyValue.optBoolean(LOCKDOWN_ENABLED_KEY, false));
                                mPoliciesInCache.mPolicySetResult = true;
                            } else {
                                // For a different package the current setting is cleared with
                                // lockdown off before the new package is set; the lockdown flag
                                // defaults to false when the key is absent.
                                dpm.setAlwaysOnVpnPackage(deviceAdmin, null, false);
                                dpm.setAlwaysOnVpnPackage(deviceAdmin, newVpnClientPackageName, policyValue.optBoolean(LOCKDOWN_ENABLED_KEY, false));
                                mPoliciesInCache.mPolicySetResult = true;
                            }
                        }
                    } catch (JSONException e) {
                        LogUtil.error(TAG, e);
                    } catch (PackageManager.NameNotFoundException e) {
                        LogUtil.warning(TAG, e);
                    } catch (UnsupportedOperationException e) {
                        LogUtil.warning(TAG, e);
                    }

                    // Whatever the outcome, the stored row is replaced by the cache, so initialize
                    // restores the set result later.
                    mDbAdapter.deleteProfilePoliciesInDB(34);
                    mDbAdapter.insertPolicyData2("profile", mPoliciesInCache);
                }
            }
        }
    }

    @Override
    @TargetApi(24)
    public void resetPolicy(String id) {
        // The id is not used. In AFW mode on API 24+ this clears any always-on VPN without
        // lockdown, then drops the stored row and the cache even if clearing threw.
        DevicePolicyManager dpm = (DevicePolicyManager) TelravioApplication.getAppInstance().getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName deviceAdmin = DAReceiver.getComponentName(TelravioApplication.getAppInstance());
        if (AfwUtils.isInAfwMode(mAppContext) && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            try {
                dpm.setAlwaysOnVpnPackage(deviceAdmin, null, false);
            } catch (PackageManager.NameNotFoundException e) {
                LogUtil.error(TAG, e);
            }
        }
        // These two steps also run outside AFW mode and below API 24, so doesPolicyExist returns
        // false afterwards.
        mDbAdapter.deleteProfilePoliciesInDB(34);
        mPoliciesInCache = null;
    }

    /**
     * Leaves the device setting, the cache and the database as they are.
     */
    @Override
    public void resetAll() {

    }

    @Override
    public JSONObject getProfileToReport(NSObject profile, String timestamp) throws JSONException {
        return doGetProfileReport(profile, timestamp);
    }

    @Override
    protected boolean checkPrecondition(NSDictionary profile) {
        // Only AFW mode is checked; the profile's contents are not examined.
        return AfwUtils.isInAfwMode(mAppContext);
    }

    @Override
    protected JSONObject getPayloadsReport(NSObject[] contents) throws JSONException {
        JSONObject payloadsReport = new JSONObject();

        // Each payload gets one outcome: a blank id or non-dictionary content is invalid, an
        // unknown id is not recognized, and an unsupported id is not supported; otherwise each of
        // its keys is classified.
        for (NSObject content : contents) {
            String payloadId = getId(content);
            JSONObject payloadReport;
            payloadReport = initializePayloadReport(payloadId);
            if (StringUtils.isBlank(payloadId) || !(content instanceof NSDictionary)) {
                markInvalid(payloadReport);
            } else {
                List<String> recognizedKeys = getRecongizedKeys(payloadId);
                if (recognizedKeys == null || recognizedKeys.size() == 0) {
                    markNotRecognized(payloadReport);
                } else {
                    boolean isSupported = isPayloadSupported(payloadId);
                    if (!isSupported) {
                        markNotSupported(payloadReport);
                    } else {
                        LogUtil.info(TAG, "the policy keys inside the payload can be parsed, should be PartiallyApplied first");
                        NSDictionary contentDic = (NSDictionary) content;
                        // Called before the loop so that any keys it removes from the key set are
                        // not classified below.
                        removeNonPolicyKeys(contentDic.keySet());
                        for (String policyKey : contentDic.keySet()) {
                            if (StringUtils.equals(policyKey, ALWAYS_ON_VPN_KEY)) {
                                // For example, a cached, supported object whose load succeeded
                                // gives Success, and one whose load failed gives Failure; with no
                                // cached object (nothing saved, or after a reset) the key is
                                // NotValid.
                                if (mPoliciesInCache != null) {
                                    if (mPoliciesInCache.mPolicySupported) {
                                        if (mPoliciesInCache.mPolicySetResult) {
                                            payloadReport.getJSONObject("Result").getJSONObject("Success").put(policyKey, new JSONObject());
                                        } else {
                                            payloadReport.getJSONObject("Result").getJSONObject("Failure").put(policyKey, new JSONObject());
                                        }
                                    } else {
                                        payloadReport.getJSONObject("Result").getJSONObject("NotSupported").put(policyKey, new JSONObject());
                                    }
                                } else {
                                    payloadReport.getJSONObject("Result").getJSONObject("NotValid").put(policyKey, new JSONObject());
                                }
                            } else {
                                payloadReport.getJSONObject("Result").getJSONObject("NotRecognized").put(policyKey, new JSONObject());
                            }
                        }
                        // The payload status is derived from which result buckets hold keys.
                        markPayloadStatusByKeys(payloadReport);
                    }
                }
            }
            // A later payload with the same id replaces the earlier report.
            payloadsReport.put(payloadId, payloadReport);
        }
        return payloadsReport;
    }

    @Override
    public void checkPolicyCompliance() {
        LogUtil.info(TAG, "checkPolicyCompliance-begin");
        // With no cached policy the count stays 0; otherwise it is 1 when the last load did not
        // set the VPN.
        mPolicyNonCompliantPolicyNumber = 0;

        if (mPoliciesInCache != null) {
            mPolicyNonCompliantPolicyNumber = mPoliciesInCache.mPolicySetResult ? 0 : 1;
        }
    }

    @Override
    public boolean doesPolicyExist() {
        // True after savePolicy or initialize produced a policy, and false after resetPolicy.
        return mPoliciesInCache != null;
    }

    @Override
    public int getNonCompliantPolicyNumber() {
        return mPolicyNonCompliantPolicyNumber;
    }
}
