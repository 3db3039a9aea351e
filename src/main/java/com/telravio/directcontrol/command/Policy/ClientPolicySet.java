/*
 * Holds all client policies of one profile in a map keyed by uuid, loaded from the database on
 * first access. Typical order: sync merges a cloud set and marks changes, the controller applies
 * or deletes them, then updateToDB writes the changed entries and drops deleted ones. reset wipes
 * both the stored rows and the map.
 */
package com.telravio.directcontrol.command.Policy;

import android.support.annotation.NonNull;

import com.telravio.directcontrol.db.DBAdapter;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class ClientPolicySet {
    String mProfileID;
    // KEY: uuid
    Map<String, ClientPolicy> mPolicyMap;

    /**
     * Passing null defers the database load until the first call that reads the map.
     */
    public ClientPolicySet(@NonNull String profileID, @NonNull Map<String, ClientPolicy> policyMap) {
        mProfileID = profileID;
        mPolicyMap = policyMap;
    }

    /**
     * Replaces any existing policy that has the same uuid.
     */
    public void addPolicy(ClientPolicy policy) {
        mPolicyMap.put(policy.getUUID(), policy);
    }

    /**
     * Current {A,B} with cloud {B,C}: A is marked Deleted, B is synced with its cloud copy, C is
     * added as is. The cloud set's map is emptied of matched entries along the way.
     */
    public void sync(ClientPolicySet newPolicySet) {
        // Loads stored policies first, so the cloud set is compared with the saved state rather
        // than an empty map.
        syncWithDBIfNeed(false);
        Set<Map.Entry<String, ClientPolicy>> policyEntrySet = mPolicyMap.entrySet();
        Map<String, ClientPolicy> newSetMap = newPolicySet.getPolicyMap();
        for (Map.Entry<String, ClientPolicy> policyEntry : policyEntrySet) {
            String policyUUID = policyEntry.getKey();
            ClientPolicy currentPolicy = policyEntry.getValue();
            currentPolicy.sync(newSetMap.get(policyUUID));
            // Removing matched entries leaves only the cloud policies that are new.
            newSetMap.remove(policyUUID);
        }

        // newSetMap includes left new policy
        for (Map.Entry<String, ClientPolicy> policyEntry : newSetMap.entrySet()) {
            mPolicyMap.put(policyEntry.getKey(), policyEntry.getValue());
        }
    }

    public void updateToDB() {
        // An explicit iterator is used so Deleted policies can be removed from the map during the
        // loop without breaking it.
        Iterator<ClientPolicy> policies = getPolicyMap().values().iterator();
        while (policies.hasNext()) {
            ClientPolicy policy = policies.next();
            if (policy.isPolicyChanged()) {
                if (policy.getResult() == ClientPolicy.Result.Deleted) {
                    DBAdapter.getDBInstance().deleteClientPolicy("policy_uuid =?", new String[]{policy.getUUID()});
                    // The row and the map entry go together, so a later getPolicyMap does not
                    // bring back a deleted policy.
                    policies.remove();
                } else {
                    DBAdapter.getDBInstance().updateClientPolicy(policy);
                }
            }
        }
    }

    public void reset() {
        DBAdapter.getDBInstance().deleteClientPolicy("profile_id =? ",
                new String[]{mProfileID});
        // An empty, non-null map keeps the next read from reloading from the database.
        mPolicyMap = new HashMap<>();
    }

    public void syncWithDB() {
        syncWithDBIfNeed(true);
    }

    /**
     * A forced reload discards in-memory changes that were never passed to updateToDB.
     */
    private synchronized void syncWithDBIfNeed(boolean force) {
        if (mPolicyMap == null || force) {
            mPolicyMap = DBAdapter.getDBInstance().getClientPolicy("profile_id =? ",
                    new String[]{mProfileID});
        }
    }

    public Map<String, ClientPolicy> getPolicyMap() {
        syncWithDBIfNeed(false);
        return mPolicyMap;
    }
}
