/*
 * Base for application policy managers: loadPolicy reads the stored application policy items from
 * KnoxProviderUtils, sorts them by type into a KnoxApplicationPolicy and installs that through
 * setPolicy.
 */
package com.telravio.agent.samsung.knox.application;

import com.telravio.agent.samsung.knox.AbstractKnoxPolicyManager;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.AbstractKnoxManager;

public abstract class AbstractKnoxApplicationPolicyManager <T extends AbstractKnoxManager> extends AbstractKnoxPolicyManager<T>
{
	protected AbstractKnoxApplicationPolicyManager(T manager) {
		super(manager);
	}

	@Override
	public void loadPolicy() {
		KnoxApplicationPolicy applicationPolicy = new KnoxApplicationPolicy(KnoxProviderUtils.getApplicationPolicies());
		setPolicy(applicationPolicy);
	}
}
