/*
 * Handles the client security profile. Applying only moves the three known keys to Applied; any
 * other key is logged and stays NotApplied, so every later loadPolicy tries it again. Deleting the
 * derived-credential key removes a certificate through MideriaManager, while the two fingerprint
 * keys only log.
 */
package com.telravio.directcontrol.command.controller;

import android.support.annotation.NonNull;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.certauth.MideriaManager;
import com.telravio.directcontrol.command.Policy.ClientPolicy;

import org.apache.commons.lang3.StringUtils;

public class ClientSecurityPolicyController extends ClientPolicyController {
    static final String TAG = "ClientSecurityPolicyController";

    @NonNull
    @Override
    String getProfileID() {
        return "com.telravio.client.security";
    }

    @Override
    protected boolean applyPolicy(ClientPolicy policy) {
        //For known policies, we just want to change state from
        //"NotApplied" to "Applied", no other actions other than that are needed
        String key = policy.getKey();
        LogUtil.debug(TAG, "applyPolicy " + key);
        // StringUtils.equals is null-safe, so a null key goes to the warning branch instead of
        // throwing.
        if (StringUtils.equals(key, "ForceFingerprintForMobileAuthenticator")
                || StringUtils.equals(key,
                "ForceFingerprintForMobileAuthenticatorAllowFallbackAppPin")
                || StringUtils.equals(key,
                "EnableMideriaDerivedCredntialProvisioning")) {
            policy.setResult(ClientPolicy.Result.Applied);
        } else {
            LogUtil.warning(TAG, "Unknown policy key:" + key);
        }
        // Returns true even when the key is unknown and the result is left unchanged.
        return true;
    }

    @Override
    protected boolean deletePolicy(ClientPolicy policy) {
        String key = policy.getKey();
        LogUtil.debug(TAG, "deletePolicy " + key);
        if (StringUtils.equals(key, "EnableMideriaDerivedCredntialProvisioning")) {
            LogUtil.info(TAG, "Delete policy received:" + key);
            // Also reached from resetPolicy, which calls this hook for every stored policy.
            MideriaManager.getInstance().deleteMideriaCert(TelravioApplication.getAppInstance());
        } else if (StringUtils.equals(key, "ForceFingerprintForMobileAuthenticator")
                || StringUtils.equals(key,
                "ForceFingerprintForMobileAuthenticatorAllowFallbackAppPin")) {
            //For ForceFingerprint policy, no action other than logging is needed
            LogUtil.info(TAG, "Delete policy received:" + key);
        } else {
            LogUtil.warning(TAG, "Unknown policy key:" + key);
        }
        return true;
    }
}
