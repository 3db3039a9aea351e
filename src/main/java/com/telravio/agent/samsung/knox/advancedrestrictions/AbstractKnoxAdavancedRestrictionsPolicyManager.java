/*
 * Supplies the shared loading step for the Knox 2 and Knox 3 advanced-restriction managers.
 * loadPolicy builds a KnoxAdavanceRestrictionPolicy from the profile policies fetched with the
 * argument 27 and stores it with setPolicy, where each subclass's applyPolicy later reads it.
 */
package com.telravio.agent.samsung.knox.advancedrestrictions;

import com.telravio.agent.samsung.knox.AbstractKnoxPolicyManager;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.AbstractKnoxManager;

/**
 * Policy Manager of KnoxAdvancedRestrictionPolicy.
 */
public abstract class AbstractKnoxAdavancedRestrictionsPolicyManager<T extends AbstractKnoxManager> extends AbstractKnoxPolicyManager<T> {
	
	/**
	 * Constructor.
	 */
	protected AbstractKnoxAdavancedRestrictionsPolicyManager(T knoxManager) {
		super(knoxManager);
	}
	
	@Override protected boolean isContainerPolicy() {
		return false;
	}
	
	@Override public void loadPolicy() {
		KnoxAdavanceRestrictionPolicy policy = new KnoxAdavanceRestrictionPolicy(
				KnoxProviderUtils.getProfilePolicies(27));
		setPolicy(policy);
	}
}
