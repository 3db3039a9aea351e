/*
 * Stores the Knox multifactor-authentication enforcement setting from a plist payload as a single
 * profile-type-28 policy row under key 6001. It can also report whether that row exists, clear it,
 * and ask the Knox agent service to sync. saveProfile and resetPolicies always delete every
 * type-28 row first, so at most the one 6001 row from the latest save remains. The two overridden
 * hooks give the base policy controller the profile description built by KnoxMutlifactorAuthUtils
 * and the type-28 rows read from the database.
 */
package com.telravio.directcontrol.knox.multifactorauthentication;

import android.content.ContentValues;
import android.os.RemoteException;

import com.telravio.agent.samsung.aidl.IKnoxAgentService;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.knox.KnoxPolicyProfile;
import com.telravio.directcontrol.knox.KnoxProfileTablePolicyController;
import com.telravio.directcontrol.utilities.SimplePolicyObject;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.ArrayList;
import java.util.Map;

public final class KnoxMultifactorAuthenticationController extends KnoxProfileTablePolicyController<SimplePolicyObject> {

    private static final String TAG = "KnoxMultifactorAuthenticationController";
    /**
     * Created lazily on the first getInstance call and then reused for every later call.
     */
    private static KnoxMultifactorAuthenticationController mInstance = null;

    private KnoxMultifactorAuthenticationController()
    {
    }

    public static KnoxMultifactorAuthenticationController getInstance()
    {
        if (mInstance == null)
        {
            mInstance = new KnoxMultifactorAuthenticationController();
        }
        return mInstance;
    }

    public boolean existsMFAPolicy() {
        // True when the database holds key 6001 under profile type 28, the same key and type pair
        // that saveProfile writes.
        return DBAdapter.getDBInstance().hasProfilePolicies(28, 6001);
    }

    public void saveProfile(NSDictionary payloadDict)
    {
        // Only this one key of the payload is read; any other keys in the dictionary are ignored.
        NSObject enforcePolicyObj = payloadDict.objectForKey("EnforceMultifactorAuthentication");
        ArrayList<ContentValues> policiesList = new ArrayList<>();
        if (enforcePolicyObj != null) {
            ContentValues values = new ContentValues();
            values.put("policykey", 6001);

            // The value is stored as text through NSObject.toString, whatever plist type the
            // payload used.
            values.put("policyvalue", enforcePolicyObj.toString());
            values.put("profiletype", 28);
            policiesList.add(values);
        }

        DBAdapter dbInstance = DBAdapter.getDBInstance();
        // The old rows are deleted before the insert so the new save replaces them. When the
        // payload lacks the key, the list is empty and the profile ends up with no rows.
        dbInstance.deleteProfilePoliciesInDB(28);
        dbInstance.insertPolicyData("profile", policiesList);
    }

    public void resetPolicies() {
        DBAdapter.getDBInstance().deleteProfilePoliciesInDB(28);
    }

    /**
     * Asks the Knox agent service to sync the MFA policy.
     */
    public void syncMFAPolicy() {
        IKnoxAgentService iKnoxAgentService =
                SamsungAgentManager.getInstance().getKnoxAgentService();
        // When the agent service is not available, the call does nothing and is not retried.
        if (iKnoxAgentService != null) {
            try {
                // The agent's boolean answer is only logged; this method neither returns it nor
                // acts on it.
                boolean result =
                        iKnoxAgentService.syncKnoxPolicy(122);
                LogUtil.debug(TAG, "result=" + result);
            } catch (RemoteException e) {
                LogUtil.warning(TAG,"syncMFAPolicy exception",e);
            }
        }
    }

    @Override
    protected Map<String, KnoxPolicyProfile> getKnoxPolicyProfile() {
        // A new map is built on every call.
        return KnoxMutlifactorAuthUtils.getKnoxProfileMap();
    }

    @Override
    protected Map<Integer, SimplePolicyObject> getPoliciesFromDB(String keyName) {
        // keyName is not used; the rows always come from profile type 28.
        return mDbAdapter.getPolicies(28);
    }
}
