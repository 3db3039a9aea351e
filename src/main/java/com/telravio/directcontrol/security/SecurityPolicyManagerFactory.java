package com.telravio.directcontrol.security;

import com.telravio.directcontrol.SamsungAgentManager;

// To create the security manager for both for native Android and SAFE devices
public final class SecurityPolicyManagerFactory {

    private SecurityPolicyManagerFactory() {}

    /**
     * Nothing is cached. Each call asks SamsungAgentManager and returns the SAFE manager only on a
     * SAFE device, otherwise the native one.
     */
    public static SecurityPolicyManager getSecurityManager() {
        SecurityPolicyManager securityManager;
        if (SamsungAgentManager.getInstance().isSAFEDevice()) {
            securityManager =  SecurityPolicyManagerSAFE.getInstance();
        } else {
            securityManager =  SecurityPolicyManagerNative.getInstance();
        }
        return securityManager;
    }
}
