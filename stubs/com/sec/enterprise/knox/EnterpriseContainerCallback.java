// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.sec.enterprise.knox;

import android.os.Bundle;

/** Receives the outcome of a container request. */
public abstract class EnterpriseContainerCallback {
    public abstract void updateStatus(int status, Bundle data);
}
