/*
 * Saves, applies, reverts and checks the single SAFE VPN policy AllowOnlySecureConnections, stored
 * as policy 1100 in rows of profile type 16. savePolicy first reverts and deletes earlier type-16
 * rows through resetAll, then stores the payload value marked supported but not set. loadPolicy
 * later reads those rows, applies each through VPNManagerSAFE and writes the outcome back.
 * checkPolicyCompliance counts rows that are supported but not set and caches the result for
 * doesPolicyExist and getNonCompliantPolicyNumber.
 */
package com.telravio.directcontrol.vpn.samsung;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.policy.AbstractProfileTableController;
import com.telravio.directcontrol.utilities.SimplePolicyObject;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public final class VPNPolicyController extends AbstractProfileTableController {
    private static final String POLICY_ID = "com.telravio.profile.vpn.payload";
    private static final String ALLOW_ONLY_SECURE_CONNECTION = "AllowOnlySecureConnections";
    
    private static final String TAG = "VPNPolicyController";
    
    //This map is used to store the policy name which can be recognized by agent.
    //key is the payload key, value is policy name
    private static Map<String, Integer> mSupportedPolicyMap = new HashMap<String, Integer>();
    /**
     * Maps a payload id to the payload keys this controller recognizes and their policy numbers;
     * getRecognizedPolicyKeys returns null for any other id.
     */
    private static Map<String, Map<String, Integer>> mRecognizedPolicyKeys = new HashMap<String, Map<String, Integer>>();

    
    static {

    	//VPN Settings
		mSupportedPolicyMap.put(ALLOW_ONLY_SECURE_CONNECTION, 1100);
		mRecognizedPolicyKeys.put(POLICY_ID, mSupportedPolicyMap);
    }
    /**
     * Filled only by checkPolicyCompliance; until it runs, doesPolicyExist reports false and
     * getNonCompliantPolicyNumber reports 0.
     */
    private boolean mDoesPolicyExist;
    private int mNonCompliantPolicyNumber;

	@Override
	public boolean savePolicy(NSDictionary payloadDict) {
		// Without a SAFE license nothing is reset or stored and false is returned; every other
		// path returns true, including a non-SAFE device where no rows are written.
		if ( !isSafeLicensed() ) {
			LogUtil.info(TAG, "the safe entitlment is false");
			return false;
		}
		// Reverting first means a new payload replaces, rather than adds to, the type-16 rows.
		resetAll();

		SamsungAgentManager man = SamsungAgentManager.getInstance();
    	boolean isSAFEDevice = man.isSAFEDevice();

		NSArray contents = (NSArray) payloadDict.objectForKey("content");
        NSObject[] nsarray = contents.getArray();
        LogUtil.debug(TAG, "saveVPNPolicy-begin " + "isSAFEDevice: " + isSAFEDevice + " number of contents in the payload: "+nsarray.length);
        
        if (nsarray.length > 0 && isSAFEDevice) {
			// Only the first dictionary in "content" is read.
			NSDictionary nsDict = (NSDictionary) nsarray[0];
			ArrayList<SimplePolicyObject> simplePolicyList = new ArrayList<SimplePolicyObject>();
	
			if (nsDict.objectForKey(ALLOW_ONLY_SECURE_CONNECTION) != null) {
				SimplePolicyObject policy = new SimplePolicyObject();
				policy.mPolicyName = 1100;
				policy.mPolicyCategory = 16;
				policy.mPolicySupported = true;
				// Stored as supported but not yet applied; loadPolicy later sets the real support
				// flag and result.
				policy.mPolicySetResult = false;
				// The value is kept as text; loadPolicy turns it back with Boolean.valueOf, so
				// only "true" in any letter case enables the restriction.
				policy.mPolicyValue = nsDict.objectForKey(ALLOW_ONLY_SECURE_CONNECTION) .toString();
				simplePolicyList.add(policy);
			}
			DBAdapter.getDBInstance().insertPolicyData2("profile", simplePolicyList);
    	}
        LogUtil.debug(TAG, "saveVPNPolicy--->end");
        return true;
	}

	@Override
	public void resetPolicy(String payloadId) {
        LogUtil.debug(TAG, "resetVPNPolicy-->Begin");

        SamsungAgentManager man = SamsungAgentManager.getInstance();
    	boolean isSAFEDevice = man.isSAFEDevice();
        if (isSAFEDevice) {

            DBAdapter dbAdapter = DBAdapter.getDBInstance();
            // Each stored, supported policy is undone before the rows are deleted, so the device
            // setting and the table stay in step; payloadId plays no part in which rows are
            // chosen.
            List<SimplePolicyObject> simplePolicyList = dbAdapter.getProfilePoliciesSAFE(16);
            VPNManagerSAFE vpnManagerSAFE = new VPNManagerSAFE();     
	
			for(SimplePolicyObject simplePolicyObj : simplePolicyList) {
				if(simplePolicyObj.mPolicySupported) {
					switch (simplePolicyObj.mPolicyName) {
					case 1100:
						vpnManagerSAFE.allowOnlySecureConnections(false);
						break;
					default:
						LogUtil.debug(TAG,"unknown policy name: " + simplePolicyObj.mPolicyName);
						break;
					}
				}
			}
				
	
			String whereClause = "profiletype=?";
			String[] whereArgs = new String[] { String.valueOf(16) };
			// Deletes every type-16 row, including ones skipped above as unsupported or unknown.
			dbAdapter.delete("profile", whereClause, whereArgs);
        }
		LogUtil.debug(TAG, "resetVPNPolicy-->end");
	}

	@Override
	public void resetAll() {
		resetPolicy("com.telravio.profile.vpn");
	}

	@Override
	public void loadPolicy() {
		LogUtil.debug(TAG, "loadVPNPolicy--->Begin");

    	DBAdapter dbAdapter = DBAdapter.getDBInstance();
        List<SimplePolicyObject> simplePolicyList = dbAdapter.getProfilePoliciesSAFE(16);
        VPNManagerSAFE vpnManagerSAFE = new VPNManagerSAFE();
        
		for(SimplePolicyObject simplePolicyObj : simplePolicyList) {
                switch (simplePolicyObj.mPolicyName) {
                    case 1100:
                        // Support is re-checked against the Knox version on each load; unsupported
                        // rows keep mPolicySetResult false and the manager is not called for them.
                        simplePolicyObj.mPolicySupported = KnoxVersionUtil.isKnox10OrPlus();
                        simplePolicyObj.mPolicySetResult = false;
                        if (simplePolicyObj.mPolicySupported) {
                            simplePolicyObj.mPolicySetResult = vpnManagerSAFE.allowOnlySecureConnections(Boolean.valueOf(simplePolicyObj.mPolicyValue));
                        }
                        break;
                    default:
                        LogUtil.debug(TAG, "unknown policy name: " + simplePolicyObj.mPolicyName);
                        break;
                }
        }
        // The updated objects are written back so checkPolicyCompliance and the policy view see
        // the latest support and result.
        dbAdapter.insertPolicyData2("profile", simplePolicyList);
        LogUtil.debug(TAG, "loadVPNPolicy--->end");
	}

    @Override
    protected int getDbProfileTable() {
        return 16;
    }
    
    @Override
    protected Map<String, Integer> getRecognizedPolicyKeys(String PayloadID) {
        return mRecognizedPolicyKeys.get(PayloadID);
    }

	@Override
	public JSONObject getProfileToReport(NSObject payload, String payloadID)
			throws JSONException {
        return doGetProfileReport(payload, payloadID);
	}

	@Override
	public void checkPolicyCompliance() {
		LogUtil.info(TAG, "checkPolicyCompliance-begin");
		mDoesPolicyExist = false;
		mNonCompliantPolicyNumber = 0;
		
        if (SamsungAgentManager.getInstance().isSAFEDevice()) {
		    //Get VPN SAFE policy info from DB
		    DBAdapter dbAdapter = DBAdapter.getDBInstance();
		    List<SimplePolicyObject> vpnPolicyMap = dbAdapter.getProfilePoliciesSAFE(16);
		    if (vpnPolicyMap.size() > 0) {
		        mDoesPolicyExist = true;
                for (SimplePolicyObject simplePolicyObj : vpnPolicyMap) {
                    // A row counts as non-compliant only when it is supported and not applied, so
                    // two rows, one failed and one unsupported, give 1.
                    if (!simplePolicyObj.mPolicySetResult && simplePolicyObj.mPolicySupported) {
                        mNonCompliantPolicyNumber++;
                    }
                }
		    }
        }

		LogUtil.info(TAG, "mDoesPolicyExist: " + mDoesPolicyExist + " mNonCompliantPolicyNumber: " + mNonCompliantPolicyNumber);
	}

	@Override
	public boolean doesPolicyExist() {
		return mDoesPolicyExist;
	}

	@Override
	public int getNonCompliantPolicyNumber() {
		return mNonCompliantPolicyNumber;
	}
}
