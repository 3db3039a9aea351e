/*
 * Builds a KnoxSSOPolicy from the customer id, the customer info and the app whitelist that
 * KnoxProviderUtils holds, and stores it with setPolicy. Each subclass supplies triggerSSOSetup
 * and the code that pushes the stored policy to the device.
 */
package com.telravio.agent.samsung.knox.sso;

import com.telravio.agent.samsung.knox.AbstractKnoxPolicyManager;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.AbstractKnoxManager;

import java.util.List;

public abstract class AbstractKnoxSSOPolicyManager<T extends AbstractKnoxManager> extends AbstractKnoxPolicyManager<T>{

	/**
	 * Passed as the type key on every SSO call in the subclasses, so reads, sets and deletes all
	 * target the same entry.
	 */
	protected static final String SSO_TYPE = "telravio";
	
	protected AbstractKnoxSSOPolicyManager(T knoxManager) {
		super(knoxManager);
	}
	
	/**
	 * Load policy from Agent
	 */
	@Override
	public void loadPolicy(){
		KnoxSSOPolicy ssoPolicy = new KnoxSSOPolicy();
        ssoPolicy.setCustomerId(KnoxProviderUtils.getCustomerId());
        String []info = KnoxProviderUtils.getCustomerInfo();
        // Element 0 of the customer info is used as the company and element 1 as the icon. An
        // array with fewer than two entries throws here.
        ssoPolicy.setCompany(info[0]);
        ssoPolicy.setCustomerIcon(info[1]);
        List<String> allowedApps = KnoxProviderUtils.getAppWhitelist();
        ssoPolicy.setAllowedAppList(allowedApps);
        setPolicy(ssoPolicy);
	}
	
	/**
	 * Trigger the SSO setup.
	 */
	public abstract void triggerSSOSetup();
	
}
