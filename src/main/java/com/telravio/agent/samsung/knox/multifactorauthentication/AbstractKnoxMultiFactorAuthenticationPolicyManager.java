/*
 * Turns the stored profile policies into a MultiFactorAuthenticationPolicy and passes it to
 * setPolicy, so subclasses only need to apply it. When nothing is stored, or a key is missing, the
 * policy keeps its default-constructed values.
 */
package com.telravio.agent.samsung.knox.multifactorauthentication;

import com.telravio.agent.samsung.knox.AbstractKnoxPolicyManager;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.AbstractKnoxManager;
import com.telravio.agent.samsung.utils.LogUtil;

import java.util.Map;

public abstract class AbstractKnoxMultiFactorAuthenticationPolicyManager<T extends AbstractKnoxManager> extends AbstractKnoxPolicyManager<T> {

    protected AbstractKnoxMultiFactorAuthenticationPolicyManager(final T knoxManager) {
        super(knoxManager);
    }

    @Override
    public void loadPolicy() {
        Map<Integer, String> policyMap = KnoxProviderUtils.getProfilePolicies(28);
        // An empty map still results in a fresh policy object, so setPolicy always receives a
        // non-null policy.
        if (policyMap.size() == 0) {
            LogUtil.debug(TAG, "No policies defined, use default settings");
            setPolicy(new MultiFactorAuthenticationPolicy());
        } else {
            MultiFactorAuthenticationPolicy newPolcies = new MultiFactorAuthenticationPolicy();
            String strVal = policyMap.get(6001);
            // Boolean.valueOf gives true only for "true" in any letter case, so any other stored
            // text turns the setting off rather than failing.
            if (strVal != null) {
                newPolcies.setMultiFactorAuthenticationPolicy(Boolean.valueOf(strVal));
            }
            setPolicy(newPolcies);
        }
    }
}
