/*
 * Chooses the ApplicationPolicyManager for the device: the SAFE implementation when
 * SamsungAgentManager reports a SAFE device, and otherwise the native one, whose every method
 * reports failure.
 */
package com.telravio.directcontrol.applicationpolicy;

import com.telravio.directcontrol.SamsungAgentManager;

public final class ApplicationPolicyManagerFactory{
	
	
	private ApplicationPolicyManagerFactory(){
	}
	
	/** 
	 * Return the Manager of application policy
	 * return ApplicationPolicyManager object.
	 */
	static public ApplicationPolicyManager getApplicationPolicyManager(){
		ApplicationPolicyManager applicationManager = null;
		SamsungAgentManager samsungAgentMgr = SamsungAgentManager.getInstance();
		// The device check runs on each call rather than being stored here, so each call follows
		// the agent's current answer.
		if (samsungAgentMgr.isSAFEDevice()){
			applicationManager = ApplicationPolicyManagerSAFE.getInstance();
		}else{
			applicationManager = ApplicationPolicyManagerNative.getInstance();
		}							
		return applicationManager;
	}
}
