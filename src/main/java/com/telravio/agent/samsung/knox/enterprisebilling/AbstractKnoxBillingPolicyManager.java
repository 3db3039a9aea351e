/*
 * Loads the billing setting from the provider's profile policies into a KnoxBillingPolicies, which
 * concrete subclasses then apply. It also restricts the manager to devices that pass the Knox
 * version check.
 */
package com.telravio.agent.samsung.knox.enterprisebilling;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.knox.AbstractKnoxPolicyManager;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.AbstractKnoxManager;
import com.telravio.agent.samsung.utils.LogUtil;

import java.util.Map;

public abstract class AbstractKnoxBillingPolicyManager<T extends AbstractKnoxManager>
        extends AbstractKnoxPolicyManager<T> {


    protected AbstractKnoxBillingPolicyManager(T knoxManager) {
        super(knoxManager);
    }

    @Override
    public boolean isAllowed() {
        // Both the inherited checks and isKnoxSplitbillingSupported must pass, so on a device
        // failing the version check the manager reports itself as not allowed.
        return super.isAllowed() && isKnoxSplitbillingSupported();
    }

    @Override
    public void loadPolicy() {
        LogUtil.debug(TAG, "LoadPolicy == ");
        KnoxBillingPolicies newPolices = new KnoxBillingPolicies();
        Map<Integer, String> policyMap = KnoxProviderUtils.getProfilePolicies(30);
        // An empty map still installs a fresh KnoxBillingPolicies through setPolicy, which
        // replaces any earlier policy instead of keeping it.
        if (policyMap.size() == 0) {
            LogUtil.debug(TAG, "No policies defined, use default settings");
            setPolicy(newPolices);
        } else {
            LogUtil.debug(TAG, "load the billing setting");
            String strVal = policyMap.get(8001);
            // Only the entry keyed 8001 is read. If it is absent, the new policy keeps its default
            // billing setting, the same result as an empty map.
            if (strVal != null) {
                newPolices.setBillingSetting(strVal);
            }
            LogUtil.debug(TAG, "set the new policy");
            setPolicy(newPolices);
        }
    }

    public boolean isKnoxSplitbillingSupported() {
        return KnoxVersionUtil.isKnox22OrPlus();
    }
}
