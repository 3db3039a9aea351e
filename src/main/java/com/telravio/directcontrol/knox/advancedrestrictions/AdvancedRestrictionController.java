/*
 * Stores the advanced-restriction payload as category 27 policy rows, reads the CC mode settings
 * back out, and asks the agent service to apply them. saveProfile turns the plist into up to two
 * rows. The getters parse the JSON value of the CC mode row. syncAdavancedRestrictions pushes
 * content type 121 to the agent and then broadcasts locally so screens can refresh.
 */
package com.telravio.directcontrol.knox.advancedrestrictions;

import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;
import android.support.v4.content.LocalBroadcastManager;

import com.telravio.agent.samsung.aidl.IKnoxAgentService;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.knox.KnoxPolicyProfile;
import com.telravio.directcontrol.knox.KnoxProfileTablePolicyController;
import com.telravio.directcontrol.utilities.SimplePolicyObject;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class AdvancedRestrictionController extends KnoxProfileTablePolicyController<SimplePolicyObject> {
	private final static String TAG = "AdvancedRestrictionController";
	private static AdvancedRestrictionController mInstance = null;
	private static final String CCMODE_ENABLED="CCModeEnable";
	private static final String CCMODE_MAX_ATTEMPTS_BEFORE_WIPE="CCModeMaximumAttemptsBeforeWipe"; 
	/**
	 * getMaximumAttemptsBeforeWipe returns this when there is no CC mode row, when its JSON lacks
	 * the key, or when parsing fails.
	 */
	private static final int DEFAULT_CC_MODE_MAX_ATTEMPTS_BEFORE_WIPE=10;

	private AdvancedRestrictionController() {
	}

	public static AdvancedRestrictionController getInstance() {
		if (mInstance == null) {
			mInstance = new AdvancedRestrictionController();
		}
		return mInstance;
	}
	
	public void saveProfile(NSDictionary policyDictionary) {
		LogUtil.debug(TAG, "saveProfile--->beign");
		
		NSObject odeVerificationObject = policyDictionary.objectForKey(AdvancedRestricionUtils.ODETrustedBootVerification);
		List<SimplePolicyObject> profilelist = new ArrayList<SimplePolicyObject>();
		if (odeVerificationObject != null) {
			//handle ODETrustedBootVerification.
			SimplePolicyObject odeVerificationPolicy = new SimplePolicyObject();
			odeVerificationPolicy.mPolicyName = 5901;
			odeVerificationPolicy.mPolicyCategory = 27;
			// The ODE value is stored as the string form of the plist object, without further
			// parsing.
			odeVerificationPolicy.mPolicyValue = odeVerificationObject.toString();
			odeVerificationPolicy.mPolicySupported = true;
			
			profilelist.add(odeVerificationPolicy);
		}
		
		// CCMode is read as a nested dictionary, and its two settings are copied into one JSON
		// object so they fit in a single text value.
		NSDictionary ccModeDictionary = (NSDictionary)policyDictionary.objectForKey(AdvancedRestricionUtils.CCMODE);
		if (ccModeDictionary != null) {
			JSONObject configJson = new JSONObject();
			try {
				// A setting absent from the dictionary yields null, and org.json's put then drops
				// that key, so the readers fall back to their defaults.
				configJson.put(CCMODE_ENABLED, ccModeDictionary.objectForKey(CCMODE_ENABLED));
				configJson.put(CCMODE_MAX_ATTEMPTS_BEFORE_WIPE, ccModeDictionary.objectForKey(CCMODE_MAX_ATTEMPTS_BEFORE_WIPE));
			} catch (JSONException e) {
				LogUtil.debug(TAG, e);
			}
			
			SimplePolicyObject ccmodePolicyObject = new SimplePolicyObject();
			ccmodePolicyObject.mPolicyName = 5902;
			ccmodePolicyObject.mPolicyCategory = 27;
			ccmodePolicyObject.mPolicyValue = configJson.toString();
			ccmodePolicyObject.mPolicySupported = false;
			
			profilelist.add(ccmodePolicyObject);
		}
		
		DBAdapter dbAdapter = DBAdapter.getDBInstance();
		// Every category 27 row is deleted before the insert, so each save fully replaces the
		// stored rows. A payload with neither key leaves the category empty.
		dbAdapter.deleteProfilePoliciesInDB(27);
		dbAdapter.insertPolicyData2("profile", profilelist);
		LogUtil.debug(TAG, "saveProfile--->end");
	}


	/**
	 * Reads the CCModeEnable value from the stored CC mode policy.
	 * @return true if CC mode is enabled by the policy, false otherwise
	 */
	public boolean isCCModeEnabledGPValue()
	{
		LogUtil.debug(TAG, "isCCModeEnabledGPValue-->begin");
		// Only the first row is read. No row, no key, or JSON that can't be parsed as a boolean
		// all leave result false.
		List<SimplePolicyObject> ccmodePolicies = DBAdapter.getDBInstance().getProfilePoliciesSAFE(27, 5902);
		boolean result = false;
		if (ccmodePolicies.size() > 0) {
			SimplePolicyObject policy=ccmodePolicies.get(0);
			try {
				JSONObject jsonObj = new JSONObject(policy.mPolicyValue);
				if (jsonObj.has(CCMODE_ENABLED)) {
					result = jsonObj.getBoolean(CCMODE_ENABLED);
				}
			} catch (JSONException e) {
				LogUtil.warning(TAG, e);
			}
		}
		
		LogUtil.debug(TAG, "isCCModeEnabledGPValue-->end, result=" + result);
		return result;
	}
	
	/**
	 * The stored rows are cleared first, so the sync that follows applies an empty category 27.
	 */
	public void resetProfile() {
		DBAdapter.getDBInstance().deleteProfilePoliciesInDB(27);
		this.syncAdavancedRestrictions();
	}
	
	
	/**
	 * If the agent service is missing, or the remote call throws, nothing is sent, not even the
	 * broadcast. Otherwise the broadcast goes out whatever syncKnoxPolicy returns.
	 */
	public void syncAdavancedRestrictions() {
		try {
			IKnoxAgentService service = SamsungAgentManager.getInstance().getKnoxAgentService();
			if (service != null) {
				boolean result = service.syncKnoxPolicy(121);
				LogUtil.debug(TAG, "sync adavanced restrictions, result : "+result);
				
				//Notify listeners that the advanced restrictions status changed.
				sendBroadcastToUpdate();
			}
		} catch (RemoteException e) {
			LogUtil.debug(TAG, e);
		}
	}
	
	/**
	 * A row whose JSON holds this key with 5 gives 5. A row without the key, or no row at all,
	 * gives 10.
	 */
	public int getMaximumAttemptsBeforeWipe() {
		int result = DEFAULT_CC_MODE_MAX_ATTEMPTS_BEFORE_WIPE;
		List<SimplePolicyObject> ccmodePolicies = DBAdapter.getDBInstance().getProfilePoliciesSAFE(27, 5902);
		if (ccmodePolicies.size() > 0) {
			SimplePolicyObject policy=ccmodePolicies.get(0);
			try {
				JSONObject jsonObj = new JSONObject(policy.mPolicyValue);
				if (jsonObj.has(CCMODE_MAX_ATTEMPTS_BEFORE_WIPE)) {
					result = jsonObj.getInt(CCMODE_MAX_ATTEMPTS_BEFORE_WIPE);
				}
			} catch (JSONException e) {
				LogUtil.debug(TAG, e);
			}
		}
		
		return result;
	}
	
	
	/**
	 * Falls back to 3 when no status is recorded under the CC mode key. The view listener treats 1
	 * as success.
	 */
	public int getCCModeGPStatus() {
		int status = 3;
		HashMap<String, Integer> statuses = DBAdapter.getDBInstance().getKnoxStatuses("knox_advancedrestrictions");
		if (statuses.containsKey("knox_advancedrestrictions_cc_mode")) {
			status = statuses.get("knox_advancedrestrictions_cc_mode");
		}
		
		return status;
	}
	
	/**
	 * Because it goes through LocalBroadcastManager, only receivers in this process see it. The
	 * extra carries the same 121 that is passed to syncKnoxPolicy.
	 */
	private void sendBroadcastToUpdate() {
		Intent intent = new Intent("ACTION_GROUP_POLICY_UPDATE");
		intent.putExtra("content type", 121);
		
		Context context = TelravioApplication.getAppInstance().getApplicationContext();
		LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(context);
		broadcastManager.sendBroadcast(intent);	
	}

	@Override
	protected Map<String, KnoxPolicyProfile> getKnoxPolicyProfile() {
		return AdvancedRestricionUtils.getKnoxProfileMap();
	}

	@Override
	protected Map<Integer, SimplePolicyObject> getPoliciesFromDB(
			String category) {
		// The category argument is not used: rows always come from category 27, which is where
		// saveProfile writes.
		return mDbAdapter.getPolicies(27);
	}

	@Override
	protected boolean isContainerPolicy() {
		return false;
	}
}
