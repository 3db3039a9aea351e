package com.telravio.agent.samsung;
import com.telravio.agent.samsung.utils.LogUtil;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.datetime.DateTimePolicy;
import com.samsung.android.knox.deviceinfo.DeviceInventory;
import com.samsung.android.knox.license.EnterpriseLicenseManager;
import com.samsung.android.knox.restriction.PhoneRestrictionPolicy;
import com.samsung.android.knox.restriction.RoamingPolicy;
import org.json.JSONArray;

/**
 * Wraps the Knox policies under com.samsung.android.knox. Each public method calls
 * ensureCallerPermission first and only touches mEDM when it returns true. Otherwise it returns
 * the same value it uses for a caught SecurityException, so callers cannot tell a refused check
 * from a failed policy call.
 */
public class SAFEAgentServiceNewNamespace extends SAFEAgentServiceBase {
	private EnterpriseDeviceManager mEDM;

	/**
	 * Unlike the other methods here this one is not synchronized, so it can run at the same time
	 * as them. False covers three cases: a refused check, a SecurityException, or the policy
	 * reporting that date and time changes are disabled.
	 */
	@Override
	public boolean isDateTimeChangeEnabled() {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "isDateTimeChangeEnabled-->Begin");
		boolean success = ensureCallerPermission();
		if (success) {
			DateTimePolicy dateTimePolicy = mEDM.getDateTimePolicy();
			try {
				success = dateTimePolicy.isDateTimeChangeEnabled();
				LogUtil.debug("SAFEAgentServiceNewNamespace", "dateTimePolicy.setDateTimeChangeEnabled");
			} catch (SecurityException e) {
				success = false;
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "isDateTimeChangeEnabled-->End isEnabled: " + success);
		return success;
	}
	/**
	 * There is no SecurityException handler here. A SecurityException thrown by setAdminRemovable
	 * reaches the caller instead of becoming false.
	 */
	@Override
	public synchronized boolean setAdminRemovable(boolean removable) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setAdminRemovable-->Begin removable: " + removable);
		boolean success = ensureCallerPermission();
		if (success) {
			success = mEDM.setAdminRemovable(removable);
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setAdminRemovable-->End");
		return success;
	}

	/**
	 * False covers both a refused check and an admin that is reported as not removable.
	 */
	@Override
	public synchronized boolean getAdminRemovable() {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "getAdminRemovable-->Begin");
		boolean success = ensureCallerPermission();
		if (success) {
			try {
				success = mEDM.getAdminRemovable();
			} catch (SecurityException e) {
				success = false;
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "getAdminRemovable-->End success: " + success);
		return success;
	}

	@Override
	public synchronized boolean setIncomingCallRestriction(String pattern) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setIncomingCallRestriction-->Begin");
		boolean success = ensureCallerPermission();
		if (success) {
			PhoneRestrictionPolicy phoneRestrictionPolicy = mEDM.getPhoneRestrictionPolicy();
			try {
				success = phoneRestrictionPolicy.setIncomingCallRestriction(pattern);
			} catch (SecurityException e) {
				success = false;
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setIncomingCallRestriction-->End success: " + success);
		return success;
	}

	@Override
	public synchronized boolean removeIncomingCallRestriction() {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "removeIncomingCallRestriction -->Begin");
		boolean success = ensureCallerPermission();
		if (success) {
			PhoneRestrictionPolicy phoneRestrictionPolicy = mEDM.getPhoneRestrictionPolicy();
			try {
				success = phoneRestrictionPolicy.removeIncomingCallRestriction();
			} catch (SecurityException e) {
				success = false;
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "removeIncomingCallRestriction -->End success: " + success);
		return success;
	}

	/**
	 * Returns -1 if the permission check fails or the policy throws SecurityException. Any other
	 * value comes from PhoneRestrictionPolicy unchanged. The logged success flag records only the
	 * permission check, so the log can show true next to a result of -1.
	 */
	@Override
	public synchronized int enableSimPinLock(String pinCode) {
		int result = -1;
		boolean success = ensureCallerPermission();
		if (success) {
			PhoneRestrictionPolicy phoneRestrictionPolicy = mEDM.getPhoneRestrictionPolicy();
			try {
				result = phoneRestrictionPolicy.enableSimPinLock(pinCode);
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "enableSimPinLock-->End success: " + success + " result: " + result);
		return result;
	}

	/**
	 * The result follows the same rules as enableSimPinLock: -1 for a refused check or a
	 * SecurityException, otherwise the policy's own value.
	 */
	@Override
	public synchronized int disableSimPinLock(String pinCode) {
		int result = -1;
		boolean success = ensureCallerPermission();
		if (success) {
			PhoneRestrictionPolicy phoneRestrictionPolicy = mEDM.getPhoneRestrictionPolicy();
			try {
				result = phoneRestrictionPolicy.disableSimPinLock(pinCode);
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "disableSimPinLock-->End success: " + success + " result: " + result);
		return result;
	}

	/**
	 * The result follows the same rules as enableSimPinLock. The current PIN is passed first and
	 * the new PIN second.
	 */
	@Override
	public synchronized int changeSimPinCode(String currentPinCode, String pinCode) {
		int result = -1;
		boolean success = ensureCallerPermission();
		if (success) {
			PhoneRestrictionPolicy phoneRestrictionPolicy = mEDM.getPhoneRestrictionPolicy();
			try {
				result = phoneRestrictionPolicy.changeSimPinCode(currentPinCode, pinCode);
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "changeSimPinCode-->End success: " + success + " result: " + result);
		return result;
	}

	/**
	 * A result of -1 means failure. A caller deriving free space or a percentage must reject
	 * negatives first. For example, -1 available over 64000 total gives a tiny negative ratio
	 * instead of an error.
	 */
	@Override
	public synchronized long getAvailableCapacityExternal() {
		LogUtil.debug("SAFEAgentServiceNewNamespace","getAvailableCapacityExternal--->Begin");
		final long exIDCErrorCode = -1L;

		long result = exIDCErrorCode;
		boolean success = ensureCallerPermission();
		if (success) {
			DeviceInventory inventoryPolicy = mEDM.getDeviceInventory();
			try {
				result = inventoryPolicy.getAvailableCapacityExternal();
				LogUtil.debug("SAFEAgentServiceNewNamespace","getAvailableCapacityExternal : " + result);
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace","getAvailableCapacityExternal--->end");

		return result;
	}

	/**
	 * The same -1 failure value as getAvailableCapacityExternal.
	 */
	@Override
	public synchronized long getAvailableCapacityInternal() {
		LogUtil.debug("SAFEAgentServiceNewNamespace","getAvailableCapacityInternal--->Begin");
		final long exIDCErrorCode = -1L;

		long result = exIDCErrorCode;
		boolean success = ensureCallerPermission();
		if (success) {
			DeviceInventory inventoryPolicy = mEDM.getDeviceInventory();
			try {
				result = inventoryPolicy.getAvailableCapacityInternal();
				LogUtil.debug("SAFEAgentServiceNewNamespace","getAvailableCapacityInternal : " + result);
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace","getAvailableCapacityInternal--->end");

		return result;
	}

	/**
	 * Returns null when the check is refused or the policy throws, so callers must null-check
	 * before using the string.
	 */
	@Override
	public synchronized String getDeviceOS() {
		LogUtil.debug("SAFEAgentServiceNewNamespace","getDeviceOS--->Begin");
		String result = null;
		boolean success = ensureCallerPermission();
		if (success) {
			DeviceInventory inventoryPolicy = mEDM.getDeviceInventory();
			try {
				result = inventoryPolicy.getDeviceOS();
				LogUtil.debug("SAFEAgentServiceNewNamespace","getDeviceOS : " + result);
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace","getDeviceOS--->end");

		return result;
	}

	/**
	 * Returns null on a refused check or a SecurityException, as getDeviceOS does.
	 */
	@Override
	public synchronized String getDeviceOSVersion() {
		LogUtil.debug("SAFEAgentServiceNewNamespace","getDeviceOSVersion--->Begin");
		String result = null;
		boolean success = ensureCallerPermission();
		if (success) {
			DeviceInventory inventoryPolicy = mEDM.getDeviceInventory();
			try {
				result = inventoryPolicy.getDeviceOSVersion();
				LogUtil.debug("SAFEAgentServiceNewNamespace","getDeviceOSVersion : " + result);
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace","getDeviceOSVersion--->end");

		return result;
	}

	/**
	 * A result of -1 marks failure and stays distinct from a real count of 0.
	 */
	@Override
	public synchronized int getDroppedCallsCount() {
		LogUtil.debug("SAFEAgentServiceNewNamespace","getDroppedCallsCount--->Begin");
		int result = -1;
		boolean success = ensureCallerPermission();
		if (success) {
			DeviceInventory inventoryPolicy = mEDM.getDeviceInventory();
			try {
				result = inventoryPolicy.getDroppedCallsCount();
				LogUtil.debug("SAFEAgentServiceNewNamespace","getDroppedCallsCount : " + result);
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace","getDroppedCallsCount--->end");

		return result;
	}

	/**
	 * A result of -1 marks failure and stays distinct from a real count of 0.
	 */
	@Override
	public synchronized int getMissedCallsCount() {
		LogUtil.debug("SAFEAgentServiceNewNamespace","getMissedCallsCount--->Begin");
		int result = -1;
		boolean success = ensureCallerPermission();
		if (success) {
			DeviceInventory inventoryPolicy = mEDM.getDeviceInventory();
			try {
				result = inventoryPolicy.getMissedCallsCount();
				LogUtil.debug("SAFEAgentServiceNewNamespace","getMissedCallsCount : " + result);
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace","getMissedCallsCount--->end");

		return result;
	}

	/**
	 * Returns null on a refused check or a SecurityException.
	 */
	@Override
	public synchronized String getSerialNumber() {
		LogUtil.debug("SAFEAgentServiceNewNamespace","getSerialNumber--->Begin");
		String result = null;
		boolean success = ensureCallerPermission();
		if (success) {
			DeviceInventory inventoryPolicy = mEDM.getDeviceInventory();
			try {
				result = inventoryPolicy.getSerialNumber();
				LogUtil.debug("SAFEAgentServiceNewNamespace","getSerialNumber : " + result);
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace","getSerialNumber--->end");

		return result;
	}

	/**
	 * A result of -1 marks failure and stays distinct from a real count of 0.
	 */
	@Override
	public synchronized int getSuccessCallsCount() {
		LogUtil.debug("SAFEAgentServiceNewNamespace","getSuccessCallsCount--->Begin");
		int result = -1;
		boolean success = ensureCallerPermission();
		if (success) {
			DeviceInventory inventoryPolicy = mEDM.getDeviceInventory();
			try {
				result = inventoryPolicy.getSuccessCallsCount();
				LogUtil.debug("SAFEAgentServiceNewNamespace","getSuccessCallsCount : " + result);
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace","getSuccessCallsCount--->end");

		return result;
	}

	/**
	 * This uses the same -1 failure value as the available-capacity getters. Dividing a real
	 * available size by a total of -1 flips the sign rather than failing.
	 */
	@Override
	public synchronized long getTotalCapacityExternal() {
		LogUtil.debug("SAFEAgentServiceNewNamespace","getTotalCapacityExternal--->Begin");
		long result = -1;
		boolean success = ensureCallerPermission();
		if (success) {
			DeviceInventory inventoryPolicy = mEDM.getDeviceInventory();
			try {
				result = inventoryPolicy.getTotalCapacityExternal();
				LogUtil.debug("SAFEAgentServiceNewNamespace","getTotalCapacityExternal : " + result);
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace","getTotalCapacityExternal--->end");

		return result;
	}

	/**
	 * The same -1 failure value as getTotalCapacityExternal.
	 */
	@Override
	public synchronized long getTotalCapacityInternal() {
		LogUtil.debug("SAFEAgentServiceNewNamespace","getTotalCapacityInternal--->Begin");
		long result = -1;
		boolean success = ensureCallerPermission();
		if (success) {
			DeviceInventory inventoryPolicy = mEDM.getDeviceInventory();
			try {
				result = inventoryPolicy.getTotalCapacityInternal();
				LogUtil.debug("SAFEAgentServiceNewNamespace","getTotalCapacityInternal : " + result);
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace","getTotalCapacityInternal--->end");

		return result;
	}

	/**
	 * False is also the failure value, so a refused check reads the same as "not locked".
	 */
	@Override
	public synchronized boolean isDeviceLocked() {
		LogUtil.debug("SAFEAgentServiceNewNamespace","isDeviceLocked--->Begin");
		boolean result = false;
		boolean success = ensureCallerPermission();
		if (success) {
			DeviceInventory inventoryPolicy = mEDM.getDeviceInventory();
			try {
				result = inventoryPolicy.isDeviceLocked();
				LogUtil.debug("SAFEAgentServiceNewNamespace","isDeviceLocked : " + result);
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace","isDeviceLocked--->end");

		return result;
	}

	/**
	 * False is also the failure value, so a refused check reads the same as "not secure".
	 */
	@Override
	public synchronized boolean isDeviceSecure() {
		LogUtil.debug("SAFEAgentServiceNewNamespace","isDeviceSecure--->Begin");
		boolean result = false;
		boolean success = ensureCallerPermission();
		if (success) {
			DeviceInventory inventoryPolicy = mEDM.getDeviceInventory();
			try {
				result = inventoryPolicy.isDeviceSecure();
				LogUtil.debug("SAFEAgentServiceNewNamespace","isDeviceSecure : " + result);
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace","isDeviceSecure--->end");

		return result;
	}

	/**
	 * False covers a refused check, a SecurityException, or a reset that the policy reports as
	 * failed.
	 */
	@Override
	public synchronized boolean resetCallsCount() {
		LogUtil.debug("SAFEAgentServiceNewNamespace","resetCallsCount--->Begin");
		boolean result = false;
		boolean success = ensureCallerPermission();
		if (success) {
			DeviceInventory inventoryPolicy = mEDM.getDeviceInventory();
			try {
				result = inventoryPolicy.resetCallsCount();
				LogUtil.debug("SAFEAgentServiceNewNamespace","resetCallsCount : " + result);
			} catch (SecurityException e) {
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace","resetCallsCount--->end");

		return result;
	}

	/**
	 * True means only that the permission check passed and activateLicense was called. This method
	 * never sees the activation outcome, and no exception handler wraps the call.
	 */
	@Override
	public synchronized boolean activeLiscense(String licenseKey) {
		LogUtil.debug("SAFEAgentServiceNewNamespace","activeLiscense--->Begin");

		boolean success = ensureCallerPermission();;
		if (success) {
			EnterpriseLicenseManager elm = EnterpriseLicenseManager.getInstance(mContext);
			LogUtil.debug("SAFEAgentServiceNewNamespace","ELM.activateLicense-begin");
			elm.activateLicense(licenseKey);
			LogUtil.debug("SAFEAgentServiceNewNamespace","ELM.activateLicense-end");
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace","activeLiscense--->End");

		return success;
	}

	/**
	 * Returns the JSON array as text. Returns null when the check is refused or the license
	 * manager gives back no array. Exceptions from the license manager are not caught.
	 */
	@Override
	public synchronized String getApiCallDataByAdmin(String packageName) {
		LogUtil.debug("SAFEAgentServiceNewNamespace","getApiCallDataByAdmin--->Begin packageName: " + packageName);
		String result = null;

		boolean success = ensureCallerPermission();;
		if (success) {
			EnterpriseLicenseManager elm = EnterpriseLicenseManager.getInstance(mContext);
			JSONArray array = elm.getApiCallDataByAdmin(packageName);
			if (array != null) {
				result = array.toString();
				LogUtil.debug("SAFEAgentServiceNewNamespace","getApiCallDataByAdmin returns: " + result);
			} else {
				LogUtil.debug("SAFEAgentServiceNewNamespace","getApiCallDataByAdmin returns null");
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace","getApiCallDataByAdmin--->End");

		return result;
	}

	/**
	 * Checks whether roaming data connection is enabled.
	 * 
	 * @result true if roaming data is enabled.
	 */
	@Override
	public synchronized boolean isRoamingDataEnabled(){
		LogUtil.debug("SAFEAgentServiceNewNamespace", "isRoamingDataEnabled-begin");

		// getRoamingPolicy sits inside the try here, so a SecurityException while fetching the
		// policy is caught as well. In the inventory and phone methods only the policy call itself
		// is inside the try. Any failure returns false, which reads the same as "disabled".
		boolean success = ensureCallerPermission();;
		if (success) {

			try {
				RoamingPolicy roamingPolicy = mEDM.getRoamingPolicy();
				success = roamingPolicy.isRoamingDataEnabled();
			} catch (SecurityException e) {
				LogUtil.debug("SAFEAgentServiceNewNamespace", e.getMessage());
				success = false;
			}				
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace", "isRoamingDataEnabled-end");

		return success;
	}


	/**
	 * Checks whether Roaming PUSH is enabled.
	 * 
	 * @result true if roaming push is enabled.
	 */
	@Override
	public synchronized boolean isRoamingPushEnabled(){
		LogUtil.debug("SAFEAgentServiceNewNamespace", "isRoamingPushEnabled-begin");

		// Handled as in isRoamingDataEnabled: false covers a refused check, a caught
		// SecurityException, or push being disabled.
		boolean success = ensureCallerPermission();;
		if (success) {
			try {
				RoamingPolicy roamingPolicy = mEDM.getRoamingPolicy();
				success = roamingPolicy.isRoamingPushEnabled();
			} catch (SecurityException e) {
				success = false;
				LogUtil.debug("SAFEAgentServiceNewNamespace", e.getMessage());
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace", "isRoamingPushEnabled-end");

		return success;
	}

	/**
	 * Checks whether roaming sync is enabled.
	 * 
	 * @result true if roaming sync is enabled.
	 */
	@Override
	public synchronized boolean isRoamingSyncEnabled(){
		LogUtil.debug("SAFEAgentServiceNewNamespace", "isRoamingSyncEnabled-begin");

		// Handled as in isRoamingDataEnabled: false covers a refused check, a caught
		// SecurityException, or sync being disabled.
		boolean success = ensureCallerPermission();;
		if (success) {
			try {
				RoamingPolicy roamingPolicy = mEDM.getRoamingPolicy();
				success = roamingPolicy.isRoamingSyncEnabled();
			} catch (SecurityException e) {
				success = false;
				LogUtil.debug("SAFEAgentServiceNewNamespace", e.getMessage());
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace", "isRoamingSyncEnabled-end");

		return success;
	}

	/**
	 * Checks whether voice calls while roaming are enabled.
	 * 
	 * @result true if roaming voice calls are enabled.
	 */
	@Override
	public synchronized boolean isRoamingVoiceCallsEnabled(){
		LogUtil.debug("SAFEAgentServiceNewNamespace", "isRoamingVoiceCallsEnabled-begin");

		// Handled as in isRoamingDataEnabled: false covers a refused check, a caught
		// SecurityException, or voice calls being disabled.
		boolean success = ensureCallerPermission();;
		if (success) {
			try {
				RoamingPolicy roamingPolicy = mEDM.getRoamingPolicy();
				success = roamingPolicy.isRoamingVoiceCallsEnabled();
			} catch (SecurityException e) {
				success = false;
				LogUtil.debug("SAFEAgentServiceNewNamespace", e.getMessage());
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace", "isRoamingVoiceCallsEnabled-end");

		return success;
	}


	/**
	 * Toggle enable or disable roaming data connection.
	 * 
	 * @result true if this operation succeeds.
	 */
	@Override
	public synchronized boolean setRoamingData(boolean enable){
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setRoamingData-begin enable: "+enable);

		// Nothing is read back from setRoamingData. True means only that the check passed and no
		// SecurityException was thrown. Other exception types are not caught.
		boolean success = ensureCallerPermission();;
		if (success) {

			try {
				RoamingPolicy roamingPolicy = mEDM.getRoamingPolicy();
				roamingPolicy.setRoamingData(enable); 
			} catch (SecurityException e) {
				success = false;
				LogUtil.debug("SAFEAgentServiceNewNamespace", e.getMessage());
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace", "setRoamingData-end");

		return success;
	}


	/**
	 * Toggle enable or disable Roaming PUSH.
	 * 
	 * @result true if this operation succeeds.
	 */
	@Override
	public synchronized boolean setRoamingPush(boolean enable){
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setRoamingPush-begin enable: "+enable);

		// Same as setRoamingData: true means only that the check passed and no SecurityException
		// was thrown.
		boolean success = ensureCallerPermission();;
		if (success) {

			try {
				RoamingPolicy roamingPolicy = mEDM.getRoamingPolicy();
				roamingPolicy.setRoamingPush(enable);
			} catch (SecurityException e) {
				success = false;
				LogUtil.debug("SAFEAgentServiceNewNamespace", e.getMessage());
			}
		}

		LogUtil.debug("SAFEAgentServiceNewNamespace", "setRoamingPush-end");

		return success;
	}
}
