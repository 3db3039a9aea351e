/*
 * Reacts to screen-on and screen-off broadcasts through shared preference flags. On screen-on,
 * when the reset-password prompt flag is set, it looks up the passcode policy controller from the
 * profile manager and asks it to enforce password entry. On screen-off it records an app-exit
 * flag. Any other action is only logged.
 */
package com.telravio.directcontrol;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.passcode.PasscodePolicyController;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.telravio.directcontrol.profile.ProfileManager;

import org.apache.commons.lang3.StringUtils;

/**
 * Screen on/off receiver
 */
public class ScreenOnReceiver extends BroadcastReceiver {

    private static final String TAG = "ScreenOnReceiver";

    @Override
    public void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        LogUtil.info(TAG, "onReceive, action: " + action );
        // Read and logged for every action, but only the screen-on branch uses it; it is false
        // when nothing was ever stored.
        boolean promptResetPassword = TelravioPreferenceUtils.getBoolean("PREF_PROMPT_RESET_PWD", false);
        LogUtil.info(TAG, "promptResetPassword: " + promptResetPassword);
        if(StringUtils.equals(action, Intent.ACTION_SCREEN_ON)) {
            if (promptResetPassword) {
                //Prompt reset passcode is true
                AbstractPolicyController passcodeController =  ProfileManager.getProfileController().getPolicyController("com.telravio.mobile.passcode");
                LogUtil.debug(TAG, "get common passcode profile controller :" + passcodeController);
                // The profile manager hands back the abstract controller type, so a missing
                // controller or one of another type skips enforcement without error.
                if (passcodeController != null && passcodeController instanceof PasscodePolicyController) {
                    PasscodePolicyController passcodeController2 = (PasscodePolicyController) passcodeController;
                    passcodeController2.tryToEnforceUserInputPwdWhenPwdRemoved();
                }
            }
        } else if(StringUtils.equals(action, Intent.ACTION_SCREEN_OFF)) {
            // This receiver only ever sets the flag to true, once per screen-off; it never clears
            // it.
            TelravioPreferenceUtils.putBoolean("pref_app_exit", true);
        }
    }

}
