/*
 * Holds two lists of sub value items, both null until their setters run. The applied state uses
 * the base class's in-memory flag, so it is lost when the object is rebuilt.
 */
package com.telravio.agent.samsung.knox.syncData;

import com.telravio.agent.samsung.knox.AbstractKnoxPolicy;
import com.telravio.agent.samsung.knox.KnoxSubValueItem;

import java.util.List;

/**
 * "App|property" entries whose data sync is allowed and those whose sync is disallowed.
 */
public class KnoxSyncDataPolicy extends AbstractKnoxPolicy {
    /**
     * An item's status of 1 marks an entry removed from the policy, so consumers must check status
     * rather than treat every item as active.
     */
    private List<KnoxSubValueItem> mAllowDataSync;
    private List<KnoxSubValueItem> mDisAllowDataSync;

    public List<KnoxSubValueItem> getAllowDataSync() {
        return mAllowDataSync;
    }

    public void setAllowDataSync(List<KnoxSubValueItem> allowDataSync) {
        mAllowDataSync = allowDataSync;
    }

    public List<KnoxSubValueItem> getDisAllowDataSync() {
        return mDisAllowDataSync;
    }

    public void setDisAllowDataSync(List<KnoxSubValueItem> disAllowDataSync) {
        mDisAllowDataSync = disAllowDataSync;
    }
}
