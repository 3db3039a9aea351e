/*
 * Picks the APN manager for the device: the SAFE-backed singleton when the agent manager reports a
 * SAFE device, otherwise null, which ApnController treats as unsupported.
 */
package com.telravio.directcontrol.apn;

import com.telravio.directcontrol.SamsungAgentManager;

public final class ApnManagerFactory {

    private ApnManagerFactory() {
    }

    public static ApnManager getInstance() {
        ApnManager instance = null;
        SamsungAgentManager rh = SamsungAgentManager.getInstance();

        if (rh.isSAFEDevice()) {
            instance = ApnManagerSAFE.getInstance();
        }

        return instance;
    }

}
