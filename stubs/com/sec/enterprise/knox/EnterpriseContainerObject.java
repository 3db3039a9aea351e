// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.sec.enterprise.knox;

/** One container this admin owns. */
public class EnterpriseContainerObject {
    private final int mContainerId;

    EnterpriseContainerObject(int containerId) {
        mContainerId = containerId;
    }

    public int getContainerId() {
        return mContainerId;
    }
}
