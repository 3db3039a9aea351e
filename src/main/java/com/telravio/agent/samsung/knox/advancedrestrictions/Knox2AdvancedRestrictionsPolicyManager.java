/*
 * Applies the advanced-restriction policy on Knox 2 through the older com.sec.enterprise API.
 * applyPolicy reads the object stored by loadPolicy, so loadPolicy must run first. It compares ODE
 * trusted boot verification and, when supported, CC mode against the device, and writes only on a
 * mismatch. Turning CC mode on first runs checkCCModePreconditions, which checks storage
 * encryption and also rewrites password settings on the active device admin. The tally and the
 * per-item map go to KnoxNotificationUtils, and the policy is then marked applied.
 */
package com.telravio.agent.samsung.knox.advancedrestrictions;

import android.app.admin.DevicePolicyManager;
import android.app.enterprise.DeviceInventory;
import android.app.enterprise.EnterpriseDeviceManager;
import android.app.enterprise.SecurityPolicy;
import android.content.ComponentName;
import android.content.Context;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.SamsungAgent;
import com.telravio.agent.samsung.knox.KnoxNotificationUtils;
import com.telravio.agent.samsung.knox.agent.Knox2Manager;
import com.telravio.agent.samsung.utils.DAUtils;
import com.telravio.agent.samsung.utils.LogUtil;
import com.sec.enterprise.knox.AdvancedRestrictionPolicy;
import com.sec.enterprise.knox.EnterpriseKnoxManager;

import java.util.HashMap;

/**
 * KnoxAdvancedRestrictionPolicy version 2.
 */
public final class Knox2AdvancedRestrictionsPolicyManager extends AbstractKnoxAdavancedRestrictionsPolicyManager<Knox2Manager> {

	/**
	 * Constructor.
	 */
	public Knox2AdvancedRestrictionsPolicyManager(Knox2Manager knoxManager) {
		super(knoxManager);
	}
	
	@Override public void applyPolicy() {
		// total counts the items checked (1 or 2), and successCount counts those now matching the
		// policy. For example, ODE already matching plus CC mode blocked by preconditions gives
		// total 2 and successCount 1.
		int total = 0;
		int successCount = 0;
		HashMap<String, Boolean> statusDetails = new HashMap<String, Boolean>();
		EnterpriseKnoxManager knoxManger = getKnoxManger().getOldKnoxManager();
		AdvancedRestrictionPolicy arp = knoxManger.getAdvancedRestrictionPolicy(SamsungAgent.getApp());
		KnoxAdavanceRestrictionPolicy karp = (KnoxAdavanceRestrictionPolicy)getPolicy();
		boolean deviceValue = arp.isODETrustedBootVerificationEnabled();
		boolean policyValue = karp.getODETrustedBootVerification();
		LogUtil.debug(TAG, "ode, deviceValue =" + deviceValue + ", policyValue()=" + policyValue);
		// An item that already matches the device counts as a success without any device call.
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
		// Support is written to the provider before the branch, so an unsupported device still
		// records that, and CC mode is then neither counted nor reported.
		karp.updateCCModeSupport(isCCModeSupported);
		if(isCCModeSupported) {
			policyValue = karp.getCCMode();
			deviceValue = arp.isCCModeEnabled(true);
			LogUtil.debug(TAG, "CC mode, policyValue = " + policyValue + " , deviceVlaue=" + deviceValue);
			total++;
			success = true;
			if(policyValue) {
				boolean precondition = checkCCModePreconditions();
				LogUtil.debug(TAG, "precondition=" + precondition);
				// Failed preconditions make the item a failure. If CC mode is already on, it is
				// switched off, and that call's result is only logged.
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
		// The policy is marked applied even when items failed; failures show only in the
		// notification counts.
		karp.setPolicyApplied(true);
		KnoxNotificationUtils.notify("knox_advancedrestrictions", total, successCount, statusDetails);
	}
	
	/**
	 * Before Knox 2.1, support is assumed. Any Throwable, such as a missing method, yields false,
	 * so CC mode is skipped.
	 */
	private boolean isCCModeSupported(AdvancedRestrictionPolicy advancedRestrictionPolicy) {
		boolean result = false;
		try {
			if(KnoxVersionUtil.isKnox21OrPlus()) {
				result = advancedRestrictionPolicy.isCCModeSupported(false);
				LogUtil.debug(TAG, "CCMode supported(Knox2.1+): " + result);
			} else {
				LogUtil.debug(TAG, "CCMode supported: " + true);
				result = true;
			}
		} catch(Throwable e) {
			LogUtil.error(TAG, e);
		}
		return result;
	}
	
	/**
	 * Returns true only when external free capacity is above zero. A SecurityException also yields
	 * false, which skips the external-encryption check.
	 */
	private boolean checkSDCardAvailable() {
		boolean result = false;
		try {
			Context context = SamsungAgent.getApp().getApplicationContext();
			EnterpriseDeviceManager edm = new EnterpriseDeviceManager(context);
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
	 * result starts true, so with no SD card only internal encryption decides, and each later step
	 * runs only while result is still true. A SecurityException returns whatever result had
	 * reached, possibly true.
	 */
	private boolean checkCCModePreconditions() {
		boolean result = true;
		try {
			Context context = SamsungAgent.getApp().getApplicationContext();
				
			EnterpriseDeviceManager edm = new EnterpriseDeviceManager(context);
			SecurityPolicy security = edm.getSecurityPolicy();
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
			// These changes to the active device admin happen only after encryption passed.
			// Password history is forced to 0, and the wipe threshold is set to the policy's
			// value: a device at 5 with a policy of 10 gets 10 written.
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
