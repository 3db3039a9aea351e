/*
 * Base class for Knox policy managers, pairing a manager of type T with an optional policy object.
 * applyPolicyManager calls loadPolicy first, which may set the policy. It then runs applyPolicy
 * only when a policy exists, is allowed, is not yet applied and the manager is non-null.
 */
package com.telravio.agent.samsung.knox;

import android.support.annotation.NonNull;

import com.telravio.agent.samsung.knox.agent.AbstractKnoxManager;
import com.telravio.agent.samsung.utils.LogUtil;

public abstract class AbstractKnoxPolicyManager<T extends AbstractKnoxManager> {
    protected T mKnoxManager;
    /**
     * Uses the runtime subclass name, so each subclass logs under its own tag.
     */
    protected String TAG=getClass().getSimpleName();
    private AbstractKnoxPolicy policy;

    protected AbstractKnoxPolicyManager(@NonNull T manager) {
        mKnoxManager=manager;
    }

    protected T getKnoxManger() {
        return mKnoxManager;
    }

    /**
     * Throws IllegalStateException when no policy is set, so callers should check containsPolicy
     * first.
     */
    public boolean isApplied() {
        if(!containsPolicy()){
            throw new IllegalStateException();
        }
        return this.policy.isPolicyApplied();
    }

    public void setApplied(boolean applied) {
        if(!containsPolicy()){
            throw new IllegalStateException();
        }
        this.policy.setPolicyApplied(applied);
    }

    protected boolean isAllowed() {
        // Container policies also need the container to be ready; subclasses override
        // isContainerPolicy to skip this check.
        return !isContainerPolicy()||mKnoxManager.isContainerReady();
    }

    protected boolean isContainerPolicy(){
        return true;
    }

    public boolean containsPolicy() {
        return policy != null;
    }

    public AbstractKnoxPolicy getPolicy() {
        return policy;
    }
    public void setPolicy(AbstractKnoxPolicy policy) {
        this.policy = policy;
    }

    public abstract void applyPolicy();
    public abstract void loadPolicy();

    public int applyPolicyManager(boolean reapply){
        loadPolicy();
        // Clearing the applied flag makes the isApplied check below fail, so an allowed policy is
        // applied again.
        if(reapply && containsPolicy()){
            setApplied(false);
        }
        if(!containsPolicy()) {
            LogUtil.info(TAG,"No policy");
        }else if(!isAllowed()){
            LogUtil.info(TAG,"Not in the right states to apply policy.");
        }else if (isApplied()) {
            LogUtil.info(TAG,"Policy was applied.");
        } else if(getKnoxManger() == null) {
            LogUtil.info(TAG,"The manager is null.");
        }else{
            LogUtil.info(TAG,"applyPolicy");
            applyPolicy();
        }
        // Returns 0 in every branch.
        return 0;
    }
    public int applyPolicyManager() {
        return applyPolicyManager(false);
    }
}
