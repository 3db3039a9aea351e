package com.telravio.directcontrol.restriction;

import com.telravio.directcontrol.SamsungAgentManager;

/**
 * This class determines which restriction class is to perform major controls can be chosen
 *
 */
public final class RestrictionPolicyMangerFactory {
	private RestrictionPolicyMangerFactory() {
		
	}
	
	/**
	 * Returns the SAFE restriction policy manager on SAFE devices, the native one otherwise.
	 */
	public static RestrictionPolicyManager getInstance() {
		RestrictionPolicyManager restrictionmanager;
        // The device type is checked on every call, so each call returns the manager that matches
        // the current isSAFEDevice() answer.
        if (SamsungAgentManager.getInstance().isSAFEDevice()) {
        	restrictionmanager = RestrictionPolicyManagerSAFE.getInstance();
        } else {
        	restrictionmanager = RestrictionPolicyManagerNative.getInstance();
        }
        return restrictionmanager;
	}
}
