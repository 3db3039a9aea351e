package com.telravio.directcontrol.policy;

import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.utilities.SimplePolicyObject;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PListUtils;

import java.io.File;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * This abstract class is used for managing policies of profile type in local sqlite db.
 */
public abstract class AbstractProfileTableController extends AbstractPolicyController<Map<Integer, SimplePolicyObject>>{
    protected final String TAG = this.getClass().getSimpleName();
    protected int mNonCompliantPolicyNumber;
    
    @Override
    public void initialize(File target){
        // The target file is not read. This loads the cache from the db so the save, remove and
        // clean helpers, which use mPoliciesInCache directly, find it non-null.
        getPolicies();
    }
    
    /**
     * Builds the policy object for the given client key from the values stored in cloud.
     * 
     * @param key The key used for the policy to be built
     * @param valuesInCloud policy values stored in cloud. It should not be null in per policy check.
     * 
     * @return The policy built from cloud values, or null if none
     */
    protected SimplePolicyObject getPolicyFromCloud(int key, @NonNull NSObject valuesInCloud){
        //should be implemented in sub-class
        return null;
    }
    
    /**
     * Get the policies information from cache. If the cache is not initialized, will initialize it from db.
     * @return the policies in database
     */
    protected synchronized Map<Integer, SimplePolicyObject> getPolicies(){
        if(mPoliciesInCache == null){
            Map<Integer, SimplePolicyObject> policies = mDbAdapter.getPolicies(getDbProfileTable());
            mPoliciesInCache = policies;
        }
        return mPoliciesInCache;
    }
    
    /**
     * Save policy data to db and also update memory cache accordingly.
     * @param policy Policy data to be saved in db
     */
    protected synchronized void updateDBCache(SimplePolicyObject policy){
        mDbAdapter.insertPolicyData2("profile", policy);
        // Cache keys are the client keys, so mPolicyName must hold the same integer that
        // getRecognizedPolicyKeys maps to.
        mPoliciesInCache.put(policy.mPolicyName, policy);
    }
    
    /**
     * Remove policy data from db and also clean memory cache.
     * @param policy Policy data to be removed in db
     */
    protected synchronized void removeDBCache(SimplePolicyObject policy){
        mDbAdapter.deleteProfilePoliciesInDB(policy.mPolicyCategory, policy.mPolicyName);
        mPoliciesInCache.remove(policy.mPolicyName);
    }
    
    /**
     * Remove cached policies in db and clean memory cache.
     */
    protected synchronized void cleanDBCache(){
        long rowNum = mDbAdapter.deleteProfilePoliciesInDB(getDbProfileTable());
        LogUtil.debug(TAG, "cleanDBCache: " + rowNum);
        mPoliciesInCache.clear();
    }
    
    @Override
    public boolean savePolicy(NSDictionary payload){
        
        if(!this.checkPrecondition(payload)){
            LogUtil.info(TAG, "return as precondition is not meet");
            return false;
        }
        
        NSObject[] policyObjects = PListUtils.getArray(payload, "content");
        // Only the first element of "content" is used. A missing or malformed array still returns
        // true, so the payload counts as handled while the db stays unchanged.
        if(policyObjects == null || policyObjects.length < 1 || !(policyObjects[0] instanceof NSDictionary)) {
            LogUtil.warning(TAG, "Content is null or not in the correct format. " + policyObjects);
            return true;
        }
        NSDictionary content = (NSDictionary)policyObjects[0];
        String payloadId = PListUtils.getString(content, "id");
        Map<String, Integer> cloudKeysMapping = this.getRecognizedPolicyKeys(payloadId);
        //For each policy supported by this controller(contains policy that not supported by the device), check if there's change in cloud
        Set<Map.Entry<String, Integer>> policyConfigs = cloudKeysMapping.entrySet();
        Map<Integer, SimplePolicyObject> dbPolicies = getPolicies();
        for(Map.Entry<String, Integer> policy : policyConfigs){
            String cloudKey = policy.getKey();
            int clientKey = policy.getValue();
            NSObject policyValuesInCloud = content.objectForKey(cloudKey);
            if(policyValuesInCloud != null){
                SimplePolicyObject policyInCloud = getPolicyFromCloud(clientKey, policyValuesInCloud);
                // A null result from getPolicyFromCloud, which is the base default, skips the key
                // and leaves any existing db entry untouched.
                if(policyInCloud != null){
                    SimplePolicyObject policyInDB = dbPolicies.get(clientKey);
                    // Called for every parsed cloud policy before the comparison, even when the
                    // value is unchanged. policyInDB is null for a new policy.
                    preUpdatePolicy(policyInDB, policyInCloud);
                    // Writes only on a new policy or a changed value. StringUtils.equals treats
                    // two null values as equal, so a null value that stays null is not rewritten.
                    if(policyInDB == null || !StringUtils.equals(policyInDB.mPolicyValue, policyInCloud.mPolicyValue)){
                        this.updateDBCache(policyInCloud);
                    }
                }
            }else{
                // A recognized key absent from the cloud payload means that policy was withdrawn.
                // It is removed from the device before its row and cache entry, while policyInDB
                // is still in hand.
                if(dbPolicies.containsKey(clientKey)){
                    SimplePolicyObject policyInDB = dbPolicies.get(clientKey);
                    removePolicy(policyInDB);
                    removeDBCache(policyInDB);
                }
            }
        }
        return true;
    }

    protected void preUpdatePolicy(@Nullable SimplePolicyObject policyInDB,
            @Nullable SimplePolicyObject policyInCloud) {
        //nothing need to do here
    }

    /**
     * Default does nothing and returns true. Callers in this class ignore the result.
     */
    protected boolean removePolicy(SimplePolicyObject policyInDB){
        return true;
    }
    
    protected boolean loadPolicy(SimplePolicyObject policy) {
       //by default the policy is reported as loaded
       return true;
    }
    
    @Override
    public void loadPolicy() {
        Collection<SimplePolicyObject> policies = getPolicies().values();
        for(SimplePolicyObject policy : policies){
            // Only supported policies not yet applied are retried. Failures stay unset and are
            // tried again on the next call.
            if(policy.mPolicySupported && !policy.mPolicySetResult){
                if(loadPolicy(policy)){
                    // The policy is saved again so any state changed by loadPolicy(policy) is
                    // stored. Putting an existing key into the map replaces the value without
                    // changing the key set, so iteration of values() continues.
                    updateDBCache(policy);
                }else{
                    LogUtil.info(TAG, "Policy: " + policy.mPolicyName + " failed to load.");
                }
            }
        }
    }
    
    @Override
    public void resetPolicy(String policyNum) {
        Collection<SimplePolicyObject> policies = getPolicies().values();
        for(SimplePolicyObject policy : policies){
            if(policy.mPolicySupported){
                // policyNum is not used. Every supported policy is removed from the device, then
                // the whole table and cache are cleared, including unsupported entries.
                this.removePolicy(policy);
            }
        }
        cleanDBCache();
    }
    
    @Override
    public void checkPolicyCompliance() {
        // The count is rebuilt on each call: supported policies whose set result is false.
        mNonCompliantPolicyNumber = 0;
        Collection<SimplePolicyObject> policies = getPolicies().values();
        if(policies.size() > 0){
            for(SimplePolicyObject policy : policies){
                if(policy.mPolicySupported && !policy.mPolicySetResult){
                    mNonCompliantPolicyNumber ++;
                }
            }
        }
        LogUtil.debug(TAG, "checkPolicyCompliance " + policies.size() + " number: " + mNonCompliantPolicyNumber);
    }

    @Override
    public boolean doesPolicyExist() {
        // This does not load the cache, so it is false until getPolicies has run at least once.
        return mPoliciesInCache != null && mPoliciesInCache.size() > 0;
    }
    
    @Override
    public int getNonCompliantPolicyNumber(){
        return mNonCompliantPolicyNumber;
    }
    
    @Override
    @NonNull
    protected JSONObject getPayloadsReport(@NonNull NSObject[] payloads) throws JSONException{
        JSONObject payloadsReport = new JSONObject();
        for(NSObject payload : payloads){
            String id = getId(payload);
            Map<String, Integer> recognizedPolicies = getRecognizedPolicyKeys(id);
            JSONObject payloadReport = initializePayloadReport(id);
            
            if(!StringUtils.isBlank(id) && payload instanceof NSDictionary){
                if(recognizedPolicies != null && recognizedPolicies.size() > 0) {
                    if (!isPayloadSupported(id)) {
                        markNotSupported(payloadReport);
                    } else {
                        // Reads the table directly rather than the cache.
                        HashMap<Integer, SimplePolicyObject> policies = mDbAdapter.getPolicies(getDbProfileTable());
                        Set<String> cloudKeys = ((NSDictionary)payload).keySet();
                        removeNonPolicyKeys(cloudKeys);

                        for(String cloudKey : cloudKeys){
                            Integer clientKey = recognizedPolicies.get(cloudKey);
                            SimplePolicyObject policy = policies.get(clientKey);
                            String status;
                            // Order matters: an unmapped key is NotRecognized even though the
                            // lookup above already returned null for it.
                            if(clientKey == null) {
                                status = "NotRecognized";
                            } else if (policy == null) {
                                status = "NotValid";
                            } else if (!policy.mPolicySupported) {
                                status = "NotSupported";
                            } else if (!policy.mPolicySetResult) {
                                status = "Failure";
                            } else {
                                status = "Success";
                            }
                            // Relies on initializePayloadReport having created "Result" with one
                            // object per status. getJSONObject throws JSONException otherwise.
                            JSONObject result = payloadReport.getJSONObject("Result");
                            result.getJSONObject(status).put(cloudKey, new JSONObject());
                            // Sub keys are flattened into the same status object as their parent
                            // key.
                            if(shouldReportSubKey(cloudKey, clientKey)) {
                                NSDictionary subContent = PListUtils.getDictionary((NSDictionary) payload, cloudKey);
                                if(subContent == null) {
                                    // Only the sub keys are skipped; the parent key was recorded
                                    // above.
                                    continue;
                                }
                                Set<String> subKeys = subContent.keySet();
                                for(String key:subKeys) {
                                    result.getJSONObject(status).put(key, new JSONObject());
                                }
                            }
                        }
                        markPayloadStatusByKeys(payloadReport);
                    }
                    
                } else {
                    markNotRecognized(payloadReport);
                }
            } else {
                markInvalid(payloadReport);
            }
            payloadsReport.put(id, payloadReport);
        }
        return payloadsReport;
    }
    /** 
     * Check if sub keys needs to reported
     * 
     * @param cloudKey The key in cloud
     * @param clientKey The key in client
     * @return Need to report sub keys or not
     */
    protected boolean shouldReportSubKey(String cloudKey, Integer clientKey) {
        return false;
    }

    @Override
    protected boolean checkPrecondition(NSDictionary payload){
        // The payload is not inspected; only the license decides.
        return this.isSafeLicensed();
    }
    
    @Override
    public JSONObject getProfileToReport(NSObject profileObj, String remediation) throws JSONException {
        return this.doGetProfileReport(profileObj, remediation);
    }

    /**
     * Get the recognized policy keys which will deal with in plugin.
     * Different policies stored in different device related controller table.
     * And the key used in db is not same with the one defined in plugin cloud.
     * So we need this recognizedPolicies as mapping between these keys.
     * 
     * @param payloadId id of the payload in cloud
     * @return recognized policies supported by this controller
     */
    protected abstract Map<String, Integer> getRecognizedPolicyKeys(String payloadId);
    
    /**
     * Since different controller will manager related device policies in specific table.
     * So, we need to indicate which table we should use in sqlite db.
     * @return profile table id in db
     */
    protected abstract int getDbProfileTable();
}
