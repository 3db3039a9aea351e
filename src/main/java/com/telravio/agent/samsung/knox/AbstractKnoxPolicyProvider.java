/*
 * Generic base holding a manager of type T, with abstract checks for whether something is allowed,
 * optionally under a states mask.
 */
package com.telravio.agent.samsung.knox;

public abstract class AbstractKnoxPolicyProvider<T> {
    T mManager;
    protected AbstractKnoxPolicyProvider(T manager) {
        mManager = manager;
    }
    public T getKnoxManger() {
        return mManager;
    }
    public abstract boolean isAllowed();
    public abstract boolean isAllowed(int statesMask);
}
