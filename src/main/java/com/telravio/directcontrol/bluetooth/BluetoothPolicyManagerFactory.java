/*
 * Picks the Bluetooth policy manager: the SAFE singleton when SamsungAgentManager reports a SAFE
 * device, otherwise null, which BluetoothPolicyController answers by returning false.
 */
package com.telravio.directcontrol.bluetooth;

import com.telravio.directcontrol.SamsungAgentManager;

public final class BluetoothPolicyManagerFactory {

    private BluetoothPolicyManagerFactory() {}

    public static BluetoothPolicyManager getBluetoothPolicyManager() {
        final SamsungAgentManager samsungAgentManager = SamsungAgentManager.getInstance();
        BluetoothPolicyManager mgr = null;

        if (samsungAgentManager.isSAFEDevice()) {
            mgr = BluetoothPolicyManagerSAFE.getInstance();
        }

        return mgr;
    }
}
