/*
 * Reads the Google Play settings from the provider's policy map and stores them as the manager's
 * current policy through setPolicy. An empty map, or a map without the enabled key, leaves the
 * flag at its default of false.
 */
package com.telravio.agent.samsung.knox.googleplay;

import com.telravio.agent.samsung.knox.AbstractKnoxPolicyManager;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.AbstractKnoxManager;
import com.telravio.agent.samsung.utils.LogUtil;

import java.util.Map;

public abstract class  AbstractKnoxGooglePlayPolicyManager <T extends AbstractKnoxManager> extends AbstractKnoxPolicyManager<T>
{
    protected AbstractKnoxGooglePlayPolicyManager(T manager) {
        super(manager);
    }

    @Override
    public void loadPolicy()
    {
        Map<Integer, String> policyMap = KnoxProviderUtils.getGooglePlayPolicies();
        // An empty map gives a new GooglePlayPolicy whose enabled flag stays false, since the
        // constructor only loads the app lists and never sets the flag.
        if (policyMap.size() == 0)
        {
            LogUtil.debug(TAG, "No policies defined, use default settings");
            GooglePlayPolicy newKnoxPolicy = new GooglePlayPolicy();
            setPolicy(newKnoxPolicy);
        }
        else
        {
            GooglePlayPolicy newPolcies = new GooglePlayPolicy();
            // Key 5701 is looked up. Boolean.valueOf gives true only for "true" in any letter
            // case, so "1" or "yes" turns Google Play off, and a missing key leaves it false.
            String strVal = policyMap.get(GooglePlayPolicy.POLICY_GOOGLE_PLAY_ENABLED);
            if (strVal != null)
            {
                newPolcies.setGooglePlayEnabled(Boolean.valueOf(strVal));
            }
            setPolicy(newPolcies);
        }
    }
}
