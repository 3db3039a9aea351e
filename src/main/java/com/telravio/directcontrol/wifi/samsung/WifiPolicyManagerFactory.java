/*
 * Picks the wifi policy implementation for the device: the SAFE singleton when SamsungAgentManager
 * reports a SAFE device, and null otherwise, so callers must handle a null result.
 */
package com.telravio.directcontrol.wifi.samsung;

import com.telravio.directcontrol.SamsungAgentManager;

/**
 * factory class for create correct WifiPolicyManager instance based on device type
 *
 */
public final class WifiPolicyManagerFactory {
    private WifiPolicyManagerFactory() {
    }

    public static WifiPolicyManager getWifiManager() {
        WifiPolicyManager mWifiManager = null;
        SamsungAgentManager samsungManager = SamsungAgentManager.getInstance();
        if (samsungManager.isSAFEDevice()){
            mWifiManager = WifiPolicyManagerSAFE.getInstance();
        }
        return mWifiManager;
    }
}
