/*
 * Keeps the roaming payload's policies in profile table 9 and applies them to the device through
 * the roaming manager. savePolicy merges an incoming payload with the stored rows, resets switches
 * whose key disappeared, and rewrites the table. loadPolicy applies each supported row not yet
 * applied and stores the outcome. checkPolicyCompliance counts supported rows still unapplied, and
 * doesPolicyExist and getNonCompliantPolicyNumber report only what the last check found.
 */
package com.telravio.directcontrol.roaming;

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
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

public class RoamingPolicyController extends AbstractProfileTableController {
    private static final String TAG = "RoamingPolicyController";

    /**
     * Set only by checkPolicyCompliance; it stays false until that runs, and on non-SAFE devices.
     */
    private boolean mDoesPolicyExist;

    private int mNonCompliantPolicyNumber;

    @Override
    protected int getDbProfileTable() {
        return 9;
    }

    @Override
    protected Map<String, Integer> getRecognizedPolicyKeys(String policyId) {
        return RoamingPolicyManagerUltility.mRecognizedPolicyKeys.get(policyId);
    }

    @Override
    public void resetPolicy(String policyId) {
        LogUtil.debug(TAG, "resetRoamingPolicy--->Begin");

        DBAdapter dbAdapter = DBAdapter.getDBInstance();
        List<SimplePolicyObject> roaminglist = dbAdapter.getProfilePoliciesSAFE(9);
        LogUtil.debug(TAG, "roaminglist.size=" + roaminglist.size());
        for (SimplePolicyObject object : roaminglist) {
            resetRoamingPolicy(object);
        }
        // remove all those policies in local db
        dbAdapter.deleteProfilePoliciesInDB(9);

        LogUtil.debug(TAG, "resetRoamingPolicy--->End");
    }

    @Override
    public void resetAll() {
        resetPolicy("com.telravio.mobile.roaming.safe");
    }
    
    @Override
    public boolean savePolicy(NSDictionary payloadContent) {
        if (!isSafeLicensed()) {
            LogUtil.info(TAG, "the safe entitlment is false");
            return false;
        }

        LogUtil.debug(TAG, "saveRoamingPolices-begin");
        NSObject[] nsObjects = ((NSArray) payloadContent.objectForKey("content")).getArray();
        if (0 < nsObjects.length) {
            NSDictionary nsDict = (NSDictionary) nsObjects[0];
            DBAdapter dbAdapter = DBAdapter.getDBInstance();
            List<SimplePolicyObject> listInDB = dbAdapter.getProfilePoliciesSAFE(9);
            // syncObject removes each new row it matches, so after the loop this list holds only
            // codes that were not already stored.
            List<SimplePolicyObject> listNew = getRoamingPolices(nsDict);

            Iterator<SimplePolicyObject> it = listInDB.iterator();
            while (it.hasNext()) {
                SimplePolicyObject objectInDB = it.next();
                // Example: stored {601=true, 603=false} and new {601=false, 602=true}. Row 601 is
                // updated to false and marked unapplied, 603 is reset and removed, and 602 is
                // appended below, giving {601=false, 602=true}.
                boolean isFindMatchingPolicyNew = syncObject(objectInDB, listNew);
                if (!isFindMatchingPolicyNew) {
                    // if no matching policy found in new policy list, reset the policy setting to default and
                    // remove it from the list
                    it.remove();
                    resetRoamingPolicy(objectInDB);
                }
            }
            listInDB.addAll(listNew);
            dbAdapter.deleteProfilePoliciesInDB(9);
            dbAdapter.insertPolicyData2("profile", listInDB);

        }
        LogUtil.debug(TAG, "saveRoamingPolices-end");
        return true;
    }
    
    @Override
    public void loadPolicy() {
        LogUtil.debug(TAG, "loadRoamingPolicies--->Begin");

        DBAdapter dbAdapter = DBAdapter.getDBInstance();
        List<SimplePolicyObject> roaminglist = dbAdapter.getProfilePoliciesSAFE(9);
        RoamingManager manager = RoamingManagerFactory.getRoamingManager();

        for (SimplePolicyObject roamingPolicy : roaminglist) {
            if (manager != null && roamingPolicy.mPolicySupported && !roamingPolicy.mPolicySetResult) {
                switch (roamingPolicy.mPolicyName) {
                case 601:
                    // Boolean.valueOf gives true only for "true" in any letter case; any other
                    // stored text turns the switch off.
                    roamingPolicy.mPolicySetResult = manager.setRoamingData(Boolean.valueOf(roamingPolicy.mPolicyValue));
                    break;
                case 602:
                    roamingPolicy.mPolicySetResult = manager.setRoamingPush(Boolean.valueOf(roamingPolicy.mPolicyValue));
                    break;
                case 603:
                    roamingPolicy.mPolicySetResult = manager.setRoamingSync(Boolean.valueOf(roamingPolicy.mPolicyValue));
                    break;
                case 604:
                    roamingPolicy.mPolicySetResult = manager.setRoamingVoiceCalls(Boolean.valueOf(roamingPolicy.mPolicyValue));
                    break;
                default:
                    LogUtil.debug(TAG, "unknown policy name: " + roamingPolicy.mPolicyName);
                    break;
                }
            }
        }
        // save those polices in local db.
        dbAdapter.insertPolicyData2("profile", roaminglist);

        LogUtil.debug(TAG, "loadRoamingPolicies--->end");
    }

    @Override
    public JSONObject getProfileToReport(NSObject nsCenObj, String coreFpPolicyName) throws JSONException {
        return doGetProfileReport(nsCenObj, coreFpPolicyName);
    }
    
    @Override
    public void checkPolicyCompliance() {
        LogUtil.info(TAG, "checkRoamingNonCompilance-begin");

        // Both results are cleared first, so a non-SAFE device or an empty table reports no policy
        // and zero failures.
        mDoesPolicyExist = false;
        mNonCompliantPolicyNumber = 0;

        SamsungAgentManager agentManager = SamsungAgentManager.getInstance();
        if (agentManager.isSAFEDevice()) {
            DBAdapter dbAdapter = DBAdapter.getDBInstance();
            List<SimplePolicyObject> roamingPolicyMap = dbAdapter
                    .getProfilePoliciesSAFE(9);
            if (roamingPolicyMap.size() > 0) {
                mDoesPolicyExist = true;

                for (SimplePolicyObject object : roamingPolicyMap) {
                    if (!object.mPolicySetResult && object.mPolicySupported) {
                        ++mNonCompliantPolicyNumber;
                    }
                }
            }
        }
        LogUtil.info(TAG, "mDoesPolicyExist: " + mDoesPolicyExist + " mNonCompliantPolicyNumber: "
                + mNonCompliantPolicyNumber);
    }

    @Override
    public boolean doesPolicyExist() {
        return mDoesPolicyExist;
    }

    @Override
    public int getNonCompliantPolicyNumber() {
        return mNonCompliantPolicyNumber;
    }

    /**
     * Matches rows by policy code. If the values differ (compared ignoring case), it copies the
     * new value and clears the applied flag so loadPolicy sends it again; an equal value keeps the
     * old result.
     */
    private boolean syncObject(SimplePolicyObject objectInDB, List<SimplePolicyObject> objectArrayNew) {
        boolean findMatchingPolicyNew = false;
        for (SimplePolicyObject objectNew : objectArrayNew) {
            if (objectNew.mPolicyName == objectInDB.mPolicyName) {
                if (!objectNew.mPolicyValue.equalsIgnoreCase(objectInDB.mPolicyValue)) {
                    objectInDB.mPolicyValue = objectNew.mPolicyValue;
                    objectInDB.mPolicySetResult = false;
                }

                // Removing during the for-each works only because the loop breaks at once; without
                // the break the next iteration would throw ConcurrentModificationException.
                objectArrayNew.remove(objectNew);
                findMatchingPolicyNew = true;
                break;
            }
        }

        return findMatchingPolicyNew;
    }

    /**
     * Resetting means turning the switch on, whatever value the policy had set. The setter's
     * result is only logged, so a failed reset leaves no trace in the table.
     */
    private void resetRoamingPolicy(SimplePolicyObject object) {
        boolean result;
        RoamingManager manager = RoamingManagerFactory.getRoamingManager();
        if (manager == null) {
            LogUtil.debug(TAG, "roamingmanager is null, maybe a non-safe device, return...");
            return;
        }

        switch (object.mPolicyName) {
        case 601:
            result = manager.setRoamingData(true);
            LogUtil.debug(TAG, "manager.setRoamingData(true): " + result);
            break;

        case 602:
            result = manager.setRoamingPush(true);
            LogUtil.debug(TAG, "manager.setRoamingPush(true): " + result);
            break;

        case 603:
            result = manager.setRoamingSync(true);
            LogUtil.debug(TAG, "manager.setRoamingSync(true): " + result);
            break;

        case 604:
            result = manager.setRoamingVoiceCalls(true);
            LogUtil.debug(TAG, "manager.setRoamingVoiceCalls(true): " + result);
            break;

        default:
            LogUtil.debug(TAG, "object.mPolicyName is not found: " + object.mPolicyName);
            break;
        }
    }

    /**
     * Makes one row for each supported key present in the payload, using the plist object's string
     * form as the value. Absent keys produce no row, and because this is a HashMap the list order
     * is not fixed.
     */
    private List<SimplePolicyObject> getRoamingPolices(NSDictionary payloadDict) {
        LogUtil.debug(TAG, "getRoamingPolices-begin");
        List<SimplePolicyObject> roamingPolicyList = new ArrayList<SimplePolicyObject>();

        HashMap<Integer, String> policyMap = RoamingPolicyManagerUltility.getSupportedRoamingPolicies();
        Set<Map.Entry<Integer, String>> policySet = policyMap.entrySet();

        StringBuilder value = new StringBuilder();
        for (Map.Entry<Integer, String> entry : policySet) {
            if (payloadDict.objectForKey(entry.getValue()) != null) {
                NSObject nsObject = payloadDict.objectForKey(entry.getValue());
                value.setLength(0);
                switch (entry.getKey()) {
                case 601:
                case 602:
                case 603:
                case 604:

                    if (nsObject != null) {
                        value.append(nsObject.toString());
                        SimplePolicyObject roamingPolicy = new SimplePolicyObject(entry.getKey(),
                                9, value.toString(), false, true);
                        LogUtil.debug(TAG, roamingPolicy.toString());
                        roamingPolicyList.add(roamingPolicy);
                    }
                    break;
                default:
                    break;
                }
            }
        }

        LogUtil.debug(TAG, "getRoamingPolices-end");
        return roamingPolicyList;
    }
}
