package com.telravio.directcontrol.activity;

import android.app.Activity;
import android.app.KeyguardManager;
import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.passcode.PasscodePolicyController;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.telravio.directcontrol.profile.ProfileManager;

/**
 * Password reset steps that need the user. With the "request" extra the user confirms the device
 * credential, which activates the pending reset token, and the reset is then completed. Without it
 * the user is sent to the system screen to set a new password.
 */
public class ResetPasswordActivity extends Activity {
    private static final String TAG = "ResetPasswordActivity";
    private static final int REQUEST_CONFIRM_CREDENTIAL = 1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            // The request is already running.
            return;
        }
        Intent next;
        int requestCode;
        if (getIntent().getBooleanExtra(PasscodePolicyController.REQUEST_CONFIRM_CREDENTIAL, false)) {
            KeyguardManager keyguardManager = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
            next = keyguardManager == null ? null
                    : keyguardManager.createConfirmDeviceCredentialIntent(null, null);
            requestCode = REQUEST_CONFIRM_CREDENTIAL;
            if (next == null) {
                // No secure lock screen, so there is nothing to confirm.
                completeResetPassword();
                finish();
                return;
            }
        } else {
            next = new Intent(DevicePolicyManager.ACTION_SET_NEW_PASSWORD);
            requestCode = 0;
        }
        try {
            startActivityForResult(next, requestCode);
        } catch (ActivityNotFoundException e) {
            LogUtil.error(TAG, e);
            finish();
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == REQUEST_CONFIRM_CREDENTIAL && resultCode == RESULT_OK) {
            completeResetPassword();
        } else {
            LogUtil.info(TAG, "Reset password step ended, request " + requestCode + " result " + resultCode);
        }
        finish();
    }

    private void completeResetPassword() {
        AbstractPolicyController controller = ProfileManager.getProfileController()
                .getPolicyController("com.telravio.mobile.passcode");
        if (controller instanceof PasscodePolicyController) {
            ((PasscodePolicyController) controller).completeResetPassword();
        } else {
            LogUtil.error(TAG, "No passcode controller to complete the reset: " + controller);
        }
    }
}
