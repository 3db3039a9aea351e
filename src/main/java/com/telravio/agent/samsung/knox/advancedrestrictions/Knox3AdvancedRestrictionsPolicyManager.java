/*
 * Applies the advanced-restriction policy on Knox 3 through the com.samsung.android.knox API,
 * following the same steps as the Knox 2 manager. applyPolicy needs the object stored by
 * loadPolicy. It reconciles ODE trusted boot verification and, when supported, CC mode, writing
 * only on a mismatch, and records each item in a count and status map sent to
 * KnoxNotificationUtils. Both CC mode support and its enabled state come from getCCModeState.
 * checkCCModePreconditions uses the Knox manager's EnterpriseDeviceManager to check encryption
 * before adjusting device admin password settings.
 */
package com.telravio.agent.samsung.knox.advancedrestrictions;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;

import com.telravio.agent.samsung.SamsungAgent;
import com.telravio.agent.samsung.knox.KnoxNotificationUtils;
import com.telravio.agent.samsung.knox.agent.Knox3Manager;
import com.telravio.agent.samsung.utils.DAUtils;
import com.telravio.agent.samsung.utils.LogUtil;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.EnterpriseKnoxManager;
import com.samsung.android.knox.deviceinfo.DeviceInventory;
import com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy;
import com.samsung.android.knox.restriction.AdvancedRestrictionPolicy;

import java.util.HashMap;

/**
 * KnoxAdvancedRestrictionPolicy version 3.
 */
public final class Knox3AdvancedRestrictionsPolicyManager extends AbstractKnoxAdavancedRestrictionsPolicyManager<Knox3Manager> {
	/**
     * Constructor
     */
    public Knox3AdvancedRestrictionsPolicyManager(Knox3Manager knoxPolicyProvider) {
        super(knoxPolicyProvider);
    }
    
	@Override public void applyPolicy() {
		// total ends at 1 when CC mode is unsupported and at 2 otherwise. successCount counts
		// items whose device state matched or was changed successfully.
		int total = 0;
		int successCount = 0;
		HashMap<String, Boolean> statusDetails = new HashMap<String, Boolean>();
		EnterpriseKnoxManager ekm = getKnoxManger().getEnterpriseKnoxManager();
		AdvancedRestrictionPolicy arp = ekm.getAdvancedRestrictionPolicy();
		KnoxAdavanceRestrictionPolicy karp = (KnoxAdavanceRestrictionPolicy)getPolicy();
		boolean deviceValue = arp.isODETrustedBootVerificationEnabled();
		boolean policyValue = karp.getODETrustedBootVerification();
		LogUtil.debug(TAG, "ode, deviceValue =" + deviceValue + ", policyValue()=" + policyValue);
		// No write happens when device and policy already agree, and that case counts as success.
		boolean success = true;
		total++;
		if(deviceValue != policyValue) {
			success = arp.enableODETrustedBootVerification(policyValue);
		}
		statusDetails.put("knox_advancedrestrictions_ode_trusted_boot_verification", success);
		LogUtil.debug(TAG, "enableODETrustedBootVerification result=" + success);
		if(success) {
			successCount++;
		}
		
		boolean isCCModeSupported = isCCModeSupported(arp);
		// The support flag is stored for key 5902 before branching, so an unsupported device
		// records false and its CC item is left out of the counts.
		karp.updateCCModeSupport(isCCModeSupported);
		if(isCCModeSupported) {
			policyValue = karp.getCCMode();
			deviceValue = isCCModeEnabled(arp);
			LogUtil.debug(TAG, "CC mode, policyValue = " + policyValue + " , deviceVlaue=" + deviceValue);
			total++;
			success = true;
			if(policyValue) {
				boolean precondition = checkCCModePreconditions();
				LogUtil.debug(TAG, "precondition=" + precondition);
				// Failed preconditions force a failure. A device already in CC mode is switched
				// off, and that call's result is only logged, not counted.
				if(!precondition) {
					success = false;
					if(deviceValue) {
						boolean result = arp.setCCMode(false);
						LogUtil.debug(TAG, "reset cc mode before apply policy : " + result);
					}
				} else {
					if(!deviceValue) {
						success = arp.setCCMode(policyValue);
						LogUtil.debug(TAG, "setCCMode, success=" + success);
						
					}
				}
			} else {
				if(deviceValue) {
					success = arp.setCCMode(policyValue);
				}
			}
			statusDetails.put("knox_advancedrestrictions_cc_mode", success);
			if(success) {
				successCount++;
			}
			LogUtil.debug(TAG, "success " + success + " successCount " + successCount);
		}
		// The policy is marked applied even if some items failed; the counts in the notification
		// show the failures.
		karp.setPolicyApplied(true);
		KnoxNotificationUtils.notify("knox_advancedrestrictions", total, successCount, statusDetails);
	}
	
	/**
	 * Reads the device state on each call, so applyPolicy queries getCCModeState twice: once here
	 * and once in isCCModeEnabled.
	 */
	private boolean isCCModeSupported(AdvancedRestrictionPolicy advancedRestrictionPolicy) {
		int result = advancedRestrictionPolicy.getCCModeState();
		LogUtil.info(TAG, "isCCModeSupported: " + result);
		// -1 means CC mode is unsupported on this device
		return result != -1;
	}
	
	private boolean isCCModeEnabled(AdvancedRestrictionPolicy advancedRestrictionPolicy) {
		int result = advancedRestrictionPolicy.getCCModeState();
		LogUtil.info(TAG, "isCCModeEnabled: " + result);
		// 4 is the enabled CC mode state
		return result == 4;
	}
	
	/**
	 * Free external capacity above zero means an SD card is present. A SecurityException leaves
	 * false, so the external-encryption check is skipped.
	 */
	private boolean checkSDCardAvailable() {
		boolean result = false;
		try {
			EnterpriseDeviceManager edm = getKnoxManger().getEnterpriseDeviceManager();
			DeviceInventory deviceInventory = edm.getDeviceInventory();
			if(deviceInventory.getAvailableCapacityExternal() > 0) {
				result = true;
			} else {
				result = false;
			}
		} catch(SecurityException e) {
			LogUtil.warning(TAG, e);
		}
		LogUtil.debug(TAG, "checkSDCardAvailable, result=" + result);
		return result;
	}

	/**
	 * result starts true, so with no SD card only internal encryption decides, and each step after
	 * that runs only while result stays true. A SecurityException ends the checks early and
	 * returns the result reached so far.
	 */
	private boolean checkCCModePreconditions() {
		boolean result = true;
		try {
			// The application context is used here only to reach DevicePolicyManager and the
			// active device admin.
			Context context = SamsungAgent.getApp().getApplicationContext();
				
			EnterpriseDeviceManager edm = getKnoxManger().getEnterpriseDeviceManager();
			DeviceSecurityPolicy security = edm.getDeviceSecurityPolicy();
			if(checkSDCardAvailable()) {
				result = security.isExternalStorageEncrypted();
				LogUtil.debug(TAG, "isExternalStorageEncrypted-->result=" + result);
			}
			if(result) {
				result = security.isInternalStorageEncrypted();
				LogUtil.debug(TAG, "isInternalStorageEncrypted-->result=" + result);
			}
			DevicePolicyManager dpm = (DevicePolicyManager)context.getSystemService(Context.DEVICE_POLICY_SERVICE);
			ComponentName deviceAdmin = DAUtils.getActiveDA(context);
			// These changes happen only when encryption passed. Password history is set to 0, and
			// the wipe threshold is set to the policy value when it differs: device 5 and policy
			// 10 leads to writing 10.
			if(result) {
				int historyLength = dpm.getPasswordHistoryLength(deviceAdmin);
				if(historyLength != 0) {
					dpm.setPasswordHistoryLength(deviceAdmin, 0);
					LogUtil.debug(TAG, "rest password history.");
				}
			}
			if(result) {
				int maxAttemptsBeforeWipe = dpm.getMaximumFailedPasswordsForWipe(deviceAdmin);
				KnoxAdavanceRestrictionPolicy policy = (KnoxAdavanceRestrictionPolicy)getPolicy();
				int ccModeMaxAttemptsBeforeWipe = policy.getMaxAttemptsBeforeWipe();
				LogUtil.debug(TAG, "maxAttemptsBeforeWipe=" + maxAttemptsBeforeWipe + ", ccModeMaxAttemptsBeforeWipe=" + ccModeMaxAttemptsBeforeWipe);
				if(maxAttemptsBeforeWipe != ccModeMaxAttemptsBeforeWipe) {
					dpm.setMaximumFailedPasswordsForWipe(deviceAdmin, ccModeMaxAttemptsBeforeWipe);
					LogUtil.debug(TAG, "set maximum failed passwords for wipe");
				}
			}
		} catch(SecurityException e) {
			LogUtil.warning(TAG, e);
		}
		return result;
	}
}
