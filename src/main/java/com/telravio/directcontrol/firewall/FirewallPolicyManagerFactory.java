package com.telravio.directcontrol.firewall;

import com.telravio.directcontrol.SamsungAgentManager;

/**
 * Provides a factory for the firewall policy manager object. If the device
 * is SAFE enabled, it will return FirewallPolicyManagerSAFE (firewall policy
 * for samsung MDM API), otherwise it will return null.
 *
 */
public final class FirewallPolicyManagerFactory {

    private FirewallPolicyManagerFactory() {
    }

    /**
     * Get the firewall policy manager object.
     * @return Return a firewall policy manager instance if the device is
     * a SAFE supported device, otherwise null.
     */
    public static FirewallPolicyManager getApplicationPolicyManager() {
        // Every call goes through FirewallPolicyManagerSAFE.getInstance, which also refreshes the
        // shared agent service reference. Callers must handle a null result on devices that are
        // not SAFE.
        SamsungAgentManager agentManager = SamsungAgentManager.getInstance();
        FirewallPolicyManager appMgr = null;
        if (agentManager.isSAFEDevice()) {
            appMgr = FirewallPolicyManagerSAFE.getInstance();
        }
        return appMgr;
    }
}
