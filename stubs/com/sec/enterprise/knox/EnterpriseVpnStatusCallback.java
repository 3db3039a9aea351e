// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.sec.enterprise.knox;

/** Receives state changes of a VPN connection. */
public abstract class EnterpriseVpnStatusCallback {
    public abstract void updateStatus(String name, int status, String errorMessage);
}
