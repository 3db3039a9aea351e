/*
 * Behavior 4 that blocks the back button while the device is in kiosk mode. preOnBackPressed looks
 * up the policy controller registered under the kiosk key and, if it is a DeviceKioskManager, asks
 * whether kiosk mode is on. The result is inverted, so true allows back.
 */
package com.telravio.directcontrol.app.activity.behavior;

import android.app.Activity;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.app.BehaviorHandler;
import com.telravio.directcontrol.app.activity.ActivityBehaviorHandler;
import com.telravio.directcontrol.app.activity.ActivityProxy;
import com.telravio.directcontrol.app.activity.DefaultActivityProxy;
import com.telravio.directcontrol.kiosk.DeviceKioskManager;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.telravio.directcontrol.profile.ProfileManager;

public class KioskBehaviorHandler extends DefaultActivityProxy
        implements ActivityBehaviorHandler {
    private static final String TAG = "KioskBehaviorHandler";

    @Override
    public BehaviorHandler provide() {
        return new KioskBehaviorHandler();
    }

    @Override
    public int getBehaviorId() {
        return 4;
    }

    @Override
    public ActivityProxy getActivityProxy() {
        return this;
    }
    
    @Override
    public boolean preOnBackPressed(Activity activity) {
        // Stays false when no matching controller exists, so back is allowed.
        boolean isKioskInMode = false;
        AbstractPolicyController controller = ProfileManager.getProfileController().getPolicyController(
                "com.telravio.mobile.kiosk");
        if (controller != null && controller instanceof DeviceKioskManager) {
            DeviceKioskManager kioskController = (DeviceKioskManager)controller;
            isKioskInMode = kioskController.isMDMInKioskMode();
            LogUtil.info(TAG, "isKioskInMode: " + isKioskInMode);
        }
        // Example: isMDMInKioskMode returning true makes this return false, which blocks the back
        // press.
        return !isKioskInMode;
    }
}
