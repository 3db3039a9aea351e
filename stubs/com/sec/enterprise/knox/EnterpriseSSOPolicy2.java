// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.sec.enterprise.knox;

/** Newer handle on a container's single sign-on; it works on the same state. */
public class EnterpriseSSOPolicy2 extends EnterpriseSSOPolicy {
    public EnterpriseSSOPolicy2(int containerId) {
        super(containerId);
    }
}
