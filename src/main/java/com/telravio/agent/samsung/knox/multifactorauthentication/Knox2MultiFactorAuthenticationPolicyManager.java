/*
 * Applies the loaded multi-factor setting to the Knox container configuration and reports the
 * result. The policy from loadPolicy is compared with the device's enforcement state and written
 * back only when they differ. Turning enforcement on also raises a preference flag asking for a
 * container password change. The outcome is always sent as a single-item notification, whether the
 * device call succeeded or was refused.
 */
package com.telravio.agent.samsung.knox.multifactorauthentication;

import com.telravio.agent.samsung.knox.KnoxNotificationUtils;
import com.telravio.agent.samsung.knox.agent.AbstractNewKnoxManager;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.samsung.android.knox.container.ContainerConfigurationPolicy;
import com.samsung.android.knox.container.KnoxContainerManager;

import java.util.HashMap;

public final class Knox2MultiFactorAuthenticationPolicyManager extends AbstractKnoxMultiFactorAuthenticationPolicyManager<AbstractNewKnoxManager> {

    public Knox2MultiFactorAuthenticationPolicyManager(final AbstractNewKnoxManager knoxManager) {
        super(knoxManager);
    }

    @Override
    public void applyPolicy() {
        boolean success =  true;
        int successCount = 0;
        // Only one setting is handled, so the notification reports at most one of one.
        int total = 1;
        HashMap<String,Boolean> statusDetails = new HashMap<>();
        try {
            KnoxContainerManager kcm = getKnoxManger().getKnoxContainerManager();
            ContainerConfigurationPolicy ccp = kcm.getContainerConfigurationPolicy();
            // The cast requires loadPolicy to have set a MultiFactorAuthenticationPolicy before
            // this runs.
            MultiFactorAuthenticationPolicy policy = (MultiFactorAuthenticationPolicy)getPolicy();
            boolean policyValue = policy.isMultiFactorAuthenticationPolicyEnabled();
            boolean deviceValue = ccp.isMultifactorAuthenticationEnforced();
            LogUtil.debug(TAG, "policyValue " + policyValue + " deviceValue " + deviceValue);
            // Writing only on a difference skips a needless device call and keeps the
            // password-change flag from being raised again while enforcement is already on.
            if (policyValue != deviceValue) {
                ccp.enforceMultifactorAuthentication(policyValue);
                // Turning enforcement off leaves any earlier password-change flag untouched.
                if(policyValue) {
                    //when multi factor auth gets enabled, flag that the container password must be changed
                    TelravioPreferenceUtils.putBoolean("KNOX_PREFS_ENFORCE_CONTAINER_PASSWORD_CHANGE", true);
                }
            }
            // Reached only when no SecurityException was thrown, so a refused device call leaves
            // the applied state unchanged.
            policy.setPolicyApplied(true);
        } catch (SecurityException e) {
            success = false;
            LogUtil.warning(TAG, "Failed to apply multi factor authentication policy. \n" + e);
        }
        if (success) {
            successCount += 1;
        }
        LogUtil.debug(TAG, "success " + success + " successCount " + successCount);
        // Example: success notifies with total 1, count 1 and the key mapped to true; a
        // SecurityException gives count 0 and false.
        statusDetails.put("knox_multi_factor_authentication_enable",success);
        KnoxNotificationUtils.notify("knox_multi_factor_authentication", total, successCount, statusDetails);
    }
 }
