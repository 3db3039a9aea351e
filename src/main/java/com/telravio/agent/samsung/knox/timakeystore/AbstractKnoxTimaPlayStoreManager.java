/*
 * Shared base for the tima key store managers. It reports itself as allowed in every case and
 * loads the policy from profile group 26, leaving applyPolicy to subclasses.
 */
package com.telravio.agent.samsung.knox.timakeystore;

import com.telravio.agent.samsung.knox.AbstractKnoxPolicyManager;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.AbstractKnoxManager;
import com.telravio.agent.samsung.utils.LogUtil;

import java.util.Map;

/**
 * Manage tima key store policy
 */
public abstract class AbstractKnoxTimaPlayStoreManager<T extends AbstractKnoxManager> extends AbstractKnoxPolicyManager<T>
{
	protected AbstractKnoxTimaPlayStoreManager(T knoxManager) {
		super(knoxManager);
	}
	
	@Override
	public boolean isAllowed() {
		return true;
	}
	
	@Override
	public void loadPolicy() {
		Map<Integer, String> policyMap = KnoxProviderUtils.getProfilePolicies(26);
		if (policyMap.size() == 0) {
			LogUtil.debug(TAG, "No policies defined, use default settings");
			setPolicy(new TimaKeyStorePolicy());
		} else {
			TimaKeyStorePolicy newPolicies = new TimaKeyStorePolicy();
			// Only key 5801 is read. Boolean.valueOf gives true for "true" in any letter case and
			// false for any other text, and a missing key leaves the policy's default value.
			String enableTimaKeyStore = policyMap.get(5801);
			if (enableTimaKeyStore != null) {
				newPolicies.setTimaKeyStoreEnabled(Boolean.valueOf(enableTimaKeyStore));
			}
			setPolicy(newPolicies);
		}
	}
}
