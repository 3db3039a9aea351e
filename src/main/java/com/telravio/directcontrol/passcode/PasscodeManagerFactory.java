package com.telravio.directcontrol.passcode;

import com.telravio.directcontrol.SamsungAgentManager;

/**
 * Return proper password manager instance based on agent mode.
 * - PasscodeManagerSAFE for SAFE device
 * - PasscodeManagerNative for non-SAFE device
 */
public final class PasscodeManagerFactory {

    private PasscodeManagerFactory() {
    }

    /**
     * Checks isSAFEDevice() on every call. Both branches return that class's single shared
     * instance rather than a new object.
     */
    public static PasscodeManager getPasscodeManager() {
        PasscodeManager passcodeManager;
        if (SamsungAgentManager.getInstance().isSAFEDevice()) {
            passcodeManager = PasscodeManagerSAFE.getInstance();
        } else {
            passcodeManager = PasscodeManagerNative.getInstance();
        }
        return passcodeManager;
    }
}
