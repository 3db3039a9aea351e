/*
 * Hands out the roaming implementation for this device. It returns the SAFE singleton when the
 * agent manager reports a SAFE device and null otherwise, so callers must check for null.
 */
package com.telravio.directcontrol.roaming;

import com.telravio.directcontrol.SamsungAgentManager;

public final class RoamingManagerFactory {
    private RoamingManagerFactory() {
        
    }
    
    public static RoamingManager getRoamingManager() {
        RoamingManager roamingManager = null;

        SamsungAgentManager samsungAgentManager = SamsungAgentManager.getInstance();

        if (samsungAgentManager.isSAFEDevice()) {
            roamingManager = RoamingManagerSAFE.getInstance();
        }
        return roamingManager;
    }
}
