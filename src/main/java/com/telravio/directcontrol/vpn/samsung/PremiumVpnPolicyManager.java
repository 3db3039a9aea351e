/*
 * Manages one Knox policy, key 825, recognized in payloads of type
 * com.telravio.profile.vpn.knox.general.payload under the key VPNModeOfOperation. saveProfile
 * replaces the profile-table row for that key with one carrying profile type 19 and a false
 * result, resetProfiles marks such rows with profile type -1 instead of deleting them, and
 * loadPremiumVpnPolicy reads the stored result and asks the Knox agent service to sync key 825
 * when it is not 1. One shared instance is handed out by getInstance.
 */
package com.telravio.directcontrol.vpn.samsung;

import android.content.ContentValues;
import android.database.Cursor;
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

import java.util.HashMap;
import java.util.Map;

public final class PremiumVpnPolicyManager extends KnoxProfileTablePolicyController<SimplePolicyObject> {
    private static final String TAG = "PremiumVpnPolicyManager";
    private static final String VPNMODE_OF_OPERATION = "VPNModeOfOperation";
    
    private static PremiumVpnPolicyManager sInstance;
    
    private PremiumVpnPolicyManager(){
    }
    
    /**
     * Synchronized so that concurrent first calls create only one instance.
     */
    public synchronized static PremiumVpnPolicyManager getInstance(){
        if(sInstance == null){
            sInstance = new PremiumVpnPolicyManager();
        }
        
        return sInstance;
    }
    
    @Override
    protected Map<Integer, SimplePolicyObject> getPoliciesFromDB(String uuid) {
       // Ignores the uuid and returns the stored policies of profile type 19, the type saveProfile
       // writes.
       return mDbAdapter.getPolicies(19);
    }
    
    @Override
    protected Map<String, KnoxPolicyProfile> getKnoxPolicyProfile() {
        Map<String, Integer> recognizedKeyMap = new HashMap<String, Integer>();
        recognizedKeyMap.put(VPNMODE_OF_OPERATION, 825);
        
        // Add policy values to Knox policy profile map
        Map<String, KnoxPolicyProfile> knoxPolicyProfileMap = new HashMap<String, KnoxPolicyProfile>();
        knoxPolicyProfileMap.put("com.telravio.profile.vpn.knox.general.payload", new KnoxPolicyProfile(null, recognizedKeyMap, null));
        
        return knoxPolicyProfileMap;
    }

    public void saveProfile(NSDictionary payloadDict) {
        Boolean vpnModeOfOperationValue = null;
        NSObject vpnModeOfOperationObject = payloadDict.objectForKey(VPNMODE_OF_OPERATION);
        if(vpnModeOfOperationObject != null)
        {
        	LogUtil.debug(TAG, "obj.toString:"+ vpnModeOfOperationObject.toString());
            // Boolean.valueOf yields true only for the text true in any letter case; e.g. TRUE
            // stores 1, while 1 or yes stores 0.
            vpnModeOfOperationValue = Boolean.valueOf(vpnModeOfOperationObject.toString());

            DBAdapter db = DBAdapter.getDBInstance();
            String whereClause = "policykey = 825";
            // Deleting first leaves a single row for key 825 once the insert succeeds, instead of
            // piling up one per save.
            db.delete("profile", whereClause, null);

            ContentValues vpnModeOfOperationValues = new ContentValues();
            vpnModeOfOperationValues.put("policykey", 825);
            vpnModeOfOperationValues.put("policyvalue", vpnModeOfOperationValue ? 1 : 0);
            vpnModeOfOperationValues.put("profiletype", 19);
            // Recorded as not yet applied, so the next loadPremiumVpnPolicy finds a result other
            // than 1 and requests a sync.
            vpnModeOfOperationValues.put("policyresult", false);
            long code = db.insert("profile", vpnModeOfOperationValues);
            LogUtil.debug(TAG, "saveProfile success:" + code);
        }        
    }
    
    public void resetProfiles() {
        DBAdapter db = DBAdapter.getDBInstance();
        String whereClause = "policykey = 825";
        ContentValues values = new ContentValues();
        // Rows are kept but hidden from loadPremiumVpnPolicy, whose query excludes profile type
        // -1.
        values.put("profiletype", -1);
        db.update("profile", values, whereClause, null);
        LogUtil.debug(TAG, "resetProfiles--end");
    }   
    
    public void loadPremiumVpnPolicy()
    {
        DBAdapter db = DBAdapter.getDBInstance();
        // Defaults to 1 so that finding no matching row, as after resetProfiles, sends no sync
        // request.
        int currentPolicyResult = 1;
        
        String whereClause = "policykey = 825 and profiletype <> -1";

        Cursor c = db.query("profile", null, whereClause, null, null);
        if (c != null) {
            if (c.moveToFirst()) {
                // Only the first matching row is read.
                currentPolicyResult = c.getInt(c.getColumnIndex("policyresult"));
            }
            if (!c.isClosed()) {
                c.close();
            }
        }
        // policy was not applied successfully, ask the agent to sync it.
        if (currentPolicyResult != 1){
            boolean result = false;
            IKnoxAgentService mKnoxAgentService = SamsungAgentManager.getInstance().getKnoxAgentService();
            if(mKnoxAgentService != null){
                try {
                    // A RemoteException is logged and leaves result false; when no agent service
                    // is available no call is made.
                    result = mKnoxAgentService.syncKnoxPolicy(825);
                } catch (RemoteException e) {
                    LogUtil.debug(TAG, "syncKnoxPolicy=" + e);
                }
            }
            LogUtil.debug(TAG, "result=" + result);
        }
    }   

}
