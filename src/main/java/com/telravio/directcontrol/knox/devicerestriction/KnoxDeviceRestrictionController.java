/*
 * Manages one Knox device restriction setting, AllowOtherAdminAppInstallation, stored under policy
 * key 10001 as profile policy type 37. saveProfile turns a plist payload into policy rows through
 * getPolicies and replaces all stored type 37 rows with them. getKnoxPolicyProfile gives the base
 * controller the payload id, the recognized keys and the status key map.
 * syncKnoxDeviceRestrictionPolicy asks the Knox agent service to apply the policy when the
 * compliance checker reports non-compliance.
 */
package com.telravio.directcontrol.knox.devicerestriction;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.aidl.IKnoxAgentService;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.PolicyCompliantChecker;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.knox.KnoxPolicyProfile;
import com.telravio.directcontrol.knox.KnoxProfileTablePolicyController;
import com.telravio.directcontrol.utilities.SimplePolicyObject;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class KnoxDeviceRestrictionController extends KnoxProfileTablePolicyController<SimplePolicyObject> {
	private final static String TAG = "AllowOtherAdminAppController";
	private final static String ALLOW_OTHER_ADMIN_APP_INSTALLATION = "AllowOtherAdminAppInstallation";
    /**
     * Maps each setting name to its key and mirrors mSupportePolicies in reverse, so a new setting
     * must be added to both in the constructor.
     */
    private HashMap<String, Integer> mRecognizedKeys;
    /**
     * Maps each key to its setting name; getPolicies iterates it to decide which payload entries
     * become policy rows.
     */
    private HashMap<Integer, String> mSupportePolicies = new HashMap<>();
	private static KnoxDeviceRestrictionController mInstance;

	public static KnoxDeviceRestrictionController getInstance() {
		// Created lazily on the first call; the constructor fills both key maps.
		if(mInstance == null) {
			mInstance = new KnoxDeviceRestrictionController();
		}
		return mInstance;
	}

	private KnoxDeviceRestrictionController(){
		//Add new policy
		mSupportePolicies.put(10001, ALLOW_OTHER_ADMIN_APP_INSTALLATION);

		mRecognizedKeys = new HashMap<String, Integer>();
		mRecognizedKeys.put(ALLOW_OTHER_ADMIN_APP_INSTALLATION, 10001);
	}

	@Override
	protected Map<String, KnoxPolicyProfile> getKnoxPolicyProfile() {
		Map<String, KnoxPolicyProfile> map = new HashMap<>();
		map.put("com.telravio.mobile.preventotheradminapp.knox.payload",
				new KnoxPolicyProfile("knox_device_restriction", mRecognizedKeys, getPolicyKeyToStatusKeyMap()));
		return map;
	}

	/**
	 * Builds a new map on each call, mapping key 10001 to its status key name.
	 */
	public static Map<Integer, String> getPolicyKeyToStatusKeyMap() {
		Map<Integer, String> policyKeyToStatusKey = new HashMap<>();
		policyKeyToStatusKey.put(10001, "knox_device_restriction_allowadminappinstallation");
		return policyKeyToStatusKey;
	}

	@Override
	protected boolean isContainerPolicy() {
		return false;
	}

	@Override
	protected Map<Integer, SimplePolicyObject> getPoliciesFromDB(String type) {
		// The type argument is ignored, and rows are always read for policy type 37.
		return mDbAdapter.getPolicies(37);
	}

    public void resetPolicies(){
        LogUtil.debug(TAG, "resetPolicies");
        mDbAdapter.deleteProfilePoliciesInDB(37);
        LogUtil.debug(TAG, "resetPolicies-end");
    }

    public  void  saveProfile(NSDictionary payLoad){
        LogUtil.debug(TAG, "saveProfile");
		boolean isOlderThanKnoxTwo = KnoxVersionUtil.isKnox20Less();
		// On Knox versions before 2.0 the payload is ignored and the stored rows stay untouched.
		if(isOlderThanKnoxTwo){
			LogUtil.info(TAG, "skip handling " +  ALLOW_OTHER_ADMIN_APP_INSTALLATION + " as it is for knox2.0");
			return ;
		}

        // Policies are built first. The delete that follows removes every type 37 row, so a
        // payload without the setting leaves no row stored.
        List<SimplePolicyObject> newPolicies = getPolicies(payLoad);
        //delete old data
        mDbAdapter.deleteProfilePoliciesInDB(37);
        mDbAdapter.insertPolicyData2("profile", newPolicies);
        LogUtil.debug(TAG, "saveProfile end");
    }

    /**
     * construct policy value.
     */
    private List<SimplePolicyObject> getPolicies(NSDictionary payLoad){
        LogUtil.debug(TAG, "getAuditLogPolicies");
        List<SimplePolicyObject> policies = new ArrayList<>();
        Set<Map.Entry<Integer, String>> supportListSet = mSupportePolicies.entrySet();
        for ( Map.Entry<Integer, String> policy : supportListSet) {
            //Checking payload is included subpolicy or not
            if (payLoad.objectForKey(policy.getValue()) != null){
                SimplePolicyObject simplePolicyObject = null;
                NSObject newPolicyObj = payLoad.objectForKey(policy.getValue());
                switch (policy.getKey().intValue()) {
                    case 10001:
                        // The payload value is stored as the string returned by the plist object's
                        // toString, under key 10001 and type 37.
                        simplePolicyObject = new SimplePolicyObject(policy.getKey().intValue(), 37,
                                newPolicyObj.toString(), false, true);
                        break;

                    default:
                        LogUtil.debug(TAG, "getAuditLogPolicies don't support this key " + policy.getKey());
                        break;
                }

                if (simplePolicyObject != null) {
                    policies.add(simplePolicyObject);
                }

            }
        }
        LogUtil.debug(TAG, "getAuditLogPolicies-end");
        return policies;
    }

    public  void syncKnoxDeviceRestrictionPolicy(){
        // Nothing happens unless the checker reports at least one non-compliant item. The changed
        // flag is then set before the service lookup, so it stays set even if no service is
        // available or the call fails.
        if(PolicyCompliantChecker.checkKnoxDeviceRestrictionPolicyNonCompliance()>0){
            final Context context = TelravioApplication.getAppInstance();
            // flag the policy as changed
            TelravioPreferenceUtils.putBoolean("KNOX_DEVICE_RESTRICTION_POLICY_CHANGED",
                    true);
            try {
                final IKnoxAgentService knoxAgentService = SamsungAgentManager.getInstance().getKnoxAgentService();
                if (knoxAgentService != null) {
                    LogUtil.debug(TAG, "syncKnoxDeviceRestrictionPolicy");
                    // 126 is used both for the sync request and as the content type of the UI
                    // broadcast.
                    knoxAgentService.syncKnoxPolicy(126);
                    final Intent intent = new Intent("ACTION_GROUP_POLICY_UPDATE");
                    intent.putExtra("content type", 126);
                    LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
                }
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e);
            }
        }
    }
}
