package com.telravio.agent.samsung;

import com.telravio.agent.samsung.utils.LogUtil;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.bluetooth.BluetoothPolicy;
import java.util.List;

/**
 * Implements the agent service operations by delegating to the Knox application and Bluetooth
 * policies from com.samsung.android.knox. Every public method follows one pattern: check the
 * caller, fetch the policy, make one call, and turn a SecurityException into a false or null
 * result. All methods are synchronized on this instance, so a slow policy call holds up every
 * other operation here.
 */
public class SAFEAgentServiceNewNamespace extends SAFEAgentServiceBase {
	/**
	 * Must be set before any method below passes its permission check, because each method
	 * dereferences it without a null test.
	 */
	private EnterpriseDeviceManager mEDM;

	/**
	 * Returns true only when the caller check passes and the policy reports success. A refused
	 * caller and a policy failure both give false.
	 */
	@Override
	public synchronized boolean removePackagesFromForceStopWhiteList(List<String> packageList) {
		// The list is joined into the message by string concatenation, so a null list logs as
		// "null" instead of failing here.
		LogUtil.debug("SAFEAgentServiceNewNamespace", "removePackagesFromForceStopWhiteList-->Begin, packageList=" + packageList);
		// When the caller check fails, no policy is fetched and the method goes straight to the
		// end log with false.
		boolean success = ensureCallerPermission();
		if (success) {
			// The policy object is fetched again on every call instead of being kept in a field.
			ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
			try {
				// Only SecurityException is caught. Any other runtime exception from the policy
				// leaves this method and reaches the caller, and the end log is skipped.
				success = appPolicy.removePackagesFromForceStopWhiteList(packageList);
				LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.removePackagesFromForceStopWhiteList success=" + success);
			} catch (SecurityException e) {
	    		// Reset so that a throw after a passed caller check still reports failure.
	    		success = false;
	    		LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
	    	}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "removePackagesFromForceStopWhiteList-->End");
		return success;
	}

	@Override
	public synchronized boolean removePackagesFromNotificationBlackList(List<String> packageList) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "removePackagesFromNotificationBlackList-->Begin, packageList=" + packageList);
		boolean success = ensureCallerPermission();
		if (success) {
			ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
			try {
				success = appPolicy.removePackagesFromNotificationBlackList(packageList);
				LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.removePackagesFromNotificationBlackList success=" + success);
			} catch (SecurityException e) {
	    		success = false;
	    		LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
	    	}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "removePackagesFromNotificationBlackList-->End");
		return success;
	}

	@Override
	public synchronized boolean removePackagesFromNotificationWhiteList(List<String> packageList) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "removePackagesFromNotificationWhiteList-->Begin, packageList=" + packageList);
		boolean success = ensureCallerPermission();
		if (success) {
			ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
			try {
				success = appPolicy.removePackagesFromNotificationWhiteList(packageList);
				LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.removePackagesFromNotificationWhiteList success=" + success);
			} catch (SecurityException e) {
	    		success = false;
	    		LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
	    	}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "removePackagesFromNotificationWhiteList-->End");
		return success;
	}

	@Override
	public synchronized boolean removePackagesFromWidgetBlackList(List<String> packageList) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "removePackagesFromWidgetBlackList-->Begin, packageList=" + packageList);
		boolean success = ensureCallerPermission();
		if (success) {
			ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
			try {
				success = appPolicy.removePackagesFromWidgetBlackList(packageList);
				LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.removePackagesFromWidgetBlackList success=" + success);
			} catch (SecurityException e) {
	    		success = false;
	    		LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
	    	}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "removePackagesFromWidgetBlackList-->End");
		return success;
	}


	@Override
	public synchronized boolean removePackagesFromWidgetWhiteList(List<String> packageList) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "removePackagesFromWidgetWhiteList-->Begin, packageList=" + packageList);
		boolean success = ensureCallerPermission();
		if (success) {
			ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
			try {
				success = appPolicy.removePackagesFromWidgetWhiteList(packageList);
				LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.removePackagesFromWidgetWhiteList success=" + success);
			} catch (SecurityException e) {
	    		success = false;
	    		LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
	    	}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "removePackagesFromWidgetWhiteList-->End");
		return success;
	}

	/**
	 * The result reflects only the caller check and whether a SecurityException was thrown. The
	 * value from the policy call is not read, so this returns true whenever the caller check
	 * passes and nothing is thrown.
	 */
	@Override
	public synchronized boolean setApplicationInstallationMode(
			int installationMode) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setApplicationInstallationMode-->Begin, installationMode="+installationMode);
		boolean success = ensureCallerPermission();
    	if (success) {
    		ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
    		try {
				appPolicy.setApplicationInstallationMode(installationMode);
				// success still holds the true from the caller check here, so this line always
				// logs true.
				LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.setApplicationInstallationMode success=" + success);
			} catch (SecurityException e) {
	    		success = false;
	    		LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
	    	}
    	}
    	LogUtil.debug("SAFEAgentServiceNewNamespace", "setApplicationInstallationMode-->End");
		return success;
	}
	
	@Override
	public synchronized boolean setApplicationNotificationMode(int mode) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setApplicationNotificationMode-->Begin, mode=" + mode);
		boolean success = ensureCallerPermission();
		if (success) {
			ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
			try {
				success = appPolicy.setApplicationNotificationMode(mode);
				LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.setApplicationNotificationMode success=" + success);
			} catch (SecurityException e) {
	    		success = false;
	    		LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
	    	}
		}
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setApplicationNotificationMode-->End");
		return success;
	}

	/**
	 * Returns null when the caller check fails or the policy throws a SecurityException. Otherwise
	 * it returns whatever array the policy returns. A null result does not say which of the two
	 * failures happened.
	 */
	@Override
	public synchronized String[] setApplicationStateList(String[] pkgList,
			boolean state) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setApplicationStateList-->Begin");
		boolean success = ensureCallerPermission();
    	String[] stateList = null;
    	if (success) {
    		ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
    		try {
				stateList = appPolicy.setApplicationStateList(pkgList, state);
				// success is the caller check result, which is always true on this path. The
				// returned array is not inspected.
				LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.setApplicationStateList success=" + success);
			} catch (SecurityException e) {
				// Unlike the boolean methods, nothing is reset here. stateList stays null to
				// signal the failure.
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
    	} 
    	LogUtil.debug("SAFEAgentServiceNewNamespace", "setApplicationStateList-->End");
		return stateList;
	}

	/**
	 * As with setApplicationInstallationMode, the policy call's own result is ignored. Only the
	 * caller check and a SecurityException decide the return value.
	 */
	@Override
	public synchronized boolean setApplicationUninstallationDisabled(
			String packageName) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setApplicationUninstallationDisabled-->Begin packageName="+packageName);
		boolean success = ensureCallerPermission();
    	if (success) {
    		ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
    		try {
				appPolicy.setApplicationUninstallationDisabled(packageName);
				// Always logs true, for the same reason as in setApplicationInstallationMode.
				LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.setApplicationUninstallationDisabled success=" + success);
			} catch (SecurityException e) {
	    		success = false;
	    		LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
	    	}
    	}
    	LogUtil.debug("SAFEAgentServiceNewNamespace", "setApplicationUninstallationDisabled-->End");
		return success;
	}

	/**
	 * Same rule as setApplicationUninstallationDisabled: success comes from the caller check and
	 * the absence of a SecurityException, not from the policy.
	 */
	@Override
	public synchronized boolean setApplicationUninstallationEnabled(String packageName) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setApplicationUninstallationEnabled-->Begin packageName="+packageName);
		boolean success = ensureCallerPermission();
    	if (success) {
    		ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
    		try {
				appPolicy.setApplicationUninstallationEnabled(packageName);
				LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.setApplicationUninstallationEnabled success=" + success);
			} catch (SecurityException e) {
	    		success = false;
	    		LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
	    	}
    	}
    	LogUtil.debug("SAFEAgentServiceNewNamespace", "setApplicationUninstallationEnabled-->End");
		return success;
	}

	@Override
	public synchronized boolean setApplicationUninstallationMode(
			int uninstallationMode) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setApplicationUninstallationMode-->Begin uninstallationMode="+uninstallationMode);
		boolean success = ensureCallerPermission();
    	if (success) {
    		ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
    		try {
				success = appPolicy.setApplicationUninstallationMode(uninstallationMode);
				LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.setApplicationUninstallationMode success=" + success);
			} catch (SecurityException e) {
	    		success = false;
	    		LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
	    	}
    	}
    	LogUtil.debug("SAFEAgentServiceNewNamespace", "setApplicationUninstallationMode-->End");
		return success;
	}

	@Override
	public synchronized boolean setDisableApplication(String packageName) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setDisableApplication-->Begin packageName="+packageName);
		boolean success = ensureCallerPermission();
    	if (success) {
    		ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
    		try {
				success = appPolicy.setDisableApplication(packageName);
				LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.setDisableApplication success=" + success);
			} catch (SecurityException e) {
	    		success = false;
	    		LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
	    	}
    	}
    	LogUtil.debug("SAFEAgentServiceNewNamespace", "setDisableApplication-->End");
		return success;
	}

	@Override
	public synchronized boolean setEnableApplication(String packageName) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "setEnableApplication-->Begin packageName="+packageName);
		boolean success = ensureCallerPermission();
    	if (success) {
    		ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
    		try {
				success = appPolicy.setEnableApplication(packageName);
				LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.setEnableApplication success=" + success);
			} catch (SecurityException e) {
	    		success = false;
	    		LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
	    	}
    	}
    	LogUtil.debug("SAFEAgentServiceNewNamespace", "setEnableApplication-->End");
		return success;
	}

	/**
	 * packageName and className are passed through unchanged. Whether the pair names a launchable
	 * component is left to the policy.
	 */
	@Override
	public synchronized boolean startApp(String packageName, String className) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "startApp-->Begin packageName="+packageName + " className=" + className);
		boolean success = ensureCallerPermission();
    	if (success) {
    		ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
    		try {
				success = appPolicy.startApp(packageName, className);
				LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.startApp success=" + success);
			} catch (SecurityException e) {
	    		success = false;
	    		LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
	    	}
    	}
    	LogUtil.debug("SAFEAgentServiceNewNamespace", "startApp-->End");
		return success;
	}

	@Override
	public synchronized boolean stopApp(String packageName) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "stopApp-->Begin packageName="+packageName);
		boolean success = ensureCallerPermission();
    	if (success) {
    		ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
    		try {
				success = appPolicy.stopApp(packageName);
				LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.stopApp success=" + success);
			} catch (SecurityException e) {
	    		success = false;
	    		LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
	    	}
    	}
    	LogUtil.debug("SAFEAgentServiceNewNamespace", "stopApp-->End");
		return success;
	}

	/**
	 * keepDataAndCache is forwarded as given. This method does not delete anything itself.
	 */
	@Override
	public synchronized boolean uninstallApplication(String packageName,
			boolean keepDataAndCache) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "uninstallApplication-->Begin packageName="+packageName + "  keepDataAndCache="+keepDataAndCache);
		boolean success = ensureCallerPermission();
    	if (success) {
    		ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
    		try {
				success = appPolicy.uninstallApplication(packageName, keepDataAndCache);
				LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.uninstallApplication success=" + success);
			} catch (SecurityException e) {
	    		success = false;
	    		LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
	    	}
    	}
    	LogUtil.debug("SAFEAgentServiceNewNamespace", "uninstallApplication-->End");
		return success;
	}


	/**
	 * The path is handed to the policy as-is, with no check here that the file exists or is
	 * readable.
	 */
	@Override
	public synchronized boolean updateApplication(String apkFilePath) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "updateApplication-->Begin apkFilePath="+apkFilePath);
		boolean success = ensureCallerPermission();
    	if (success) {
    		ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
    		try {
				success = appPolicy.updateApplication(apkFilePath);
				LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.updateApplication success=" + success);
			} catch (SecurityException e) {
	    		success = false;
	    		LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
	    	}
    	}
    	LogUtil.debug("SAFEAgentServiceNewNamespace", "uninstallApplications-->End");
		return success;
	}

	/**
	 * Returns the policy's own result. A refused caller gives false without the policy being
	 * reached.
	 */
	@Override
	public synchronized boolean wipeApplicationData(String packageName) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "wipeApplicationData-->Begin packageName="+packageName);
		boolean success = ensureCallerPermission();
    	if (success) {
    		ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
    		try {
				success = appPolicy.wipeApplicationData(packageName);
				LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.wipeApplicationData success=" + success);
			} catch (SecurityException e) {
	    		success = false;
	    		LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
	    	}
    	}
    	LogUtil.debug("SAFEAgentServiceNewNamespace", "wipeApplicationData-->End");
		return success;
	}

	/**
	 * The Bluetooth methods log the outcome only in the end message and not after the policy call.
	 * False there covers a refused caller, a policy refusal and a SecurityException alike.
	 */
	@Override
	public synchronized boolean activateBluetoothDeviceRestriction(boolean enable) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "activateBluetoothDeviceRestriction-->Begin"+" enable: "+enable);
		boolean success = ensureCallerPermission();
		if (success) {
			// Same per-call fetch as the application methods, here of the Bluetooth policy.
			BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
    		try {
				success = bluetoothPolicy.activateBluetoothDeviceRestriction(enable);
			} catch (SecurityException e) {
				success = false;
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
    	}
    	LogUtil.debug("SAFEAgentServiceNewNamespace", "activateBluetoothDeviceRestriction-->end"+" success: "+success);
		return success;
	}
	@Override
	public synchronized boolean activateBluetoothUUIDRestriction(boolean enable) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "activateBluetoothUUIDRestriction-->Begin"+" enable: "+enable);
		boolean success = ensureCallerPermission();
		if (success) {
			BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
    		try {
				success = bluetoothPolicy.activateBluetoothUUIDRestriction(enable);
			} catch (SecurityException e) {
				success = false;
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
    	}
    	LogUtil.debug("SAFEAgentServiceNewNamespace", "activateBluetoothUUIDRestriction-->end"+" success: "+success);
		return success;
	}
	
	/**
	 * Only the outcome is logged, never the device list. A null or empty list goes to the policy
	 * unchanged.
	 */
	@Override
	public synchronized boolean addBluetoothDevicesToBlackList(List<String> devices) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "addBluetoothDevicesToBlackList-->Begin");
		boolean success = ensureCallerPermission();
		if (success) {
			BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
    		try {
				success = bluetoothPolicy.addBluetoothDevicesToBlackList(devices);
			} catch (SecurityException e) {
				success = false;
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
    	}
    	LogUtil.debug("SAFEAgentServiceNewNamespace", "addBluetoothDevicesToBlackList-->end"+" success: "+success);
		return success;
	}

	@Override
	public synchronized boolean addBluetoothDevicesToWhiteList(List<String> devices) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "addBluetoothDevicesToWhiteList-->Begin");
		boolean success = ensureCallerPermission();
		if (success) {
			BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
    		try {
				success = bluetoothPolicy.addBluetoothDevicesToWhiteList(devices);
			} catch (SecurityException e) {
				success = false;
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
    	}
    	LogUtil.debug("SAFEAgentServiceNewNamespace", "addBluetoothDevicesToWhiteList-->end"+" success: "+success);
		return success;	
	}

	/**
	 * The UUID strings are forwarded unvalidated. Their format is checked, if at all, by the
	 * policy.
	 */
	@Override
	public synchronized boolean addBluetoothUUIDsToBlackList(List<String> uuids) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "addBluetoothUUIDsToBlackList-->Begin");
		boolean success = ensureCallerPermission();
		if (success) {
			BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
    		try {
				success = bluetoothPolicy.addBluetoothUUIDsToBlackList(uuids);
			} catch (SecurityException e) {
				success = false;
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
    	}
    	LogUtil.debug("SAFEAgentServiceNewNamespace", "addBluetoothUUIDsToBlackList-->end"+" success: "+success);
		return success;		
	}

	@Override
	public synchronized boolean addBluetoothUUIDsToWhiteList(List<String> uuids) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "addBluetoothUUIDsToWhiteList-->Begin");
		boolean success = ensureCallerPermission();
		if (success) {
			BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
    		try {
				success = bluetoothPolicy.addBluetoothUUIDsToWhiteList(uuids);
			} catch (SecurityException e) {
				success = false;
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
    	}
    	LogUtil.debug("SAFEAgentServiceNewNamespace", "addBluetoothUUIDsToWhiteList-->end"+" success: "+success);
		return success;	
	}

	/**
	 * allow is forwarded directly. A true return means the policy accepted the setting, not that
	 * display is now on.
	 */
	@Override
	public synchronized boolean allowCallerIDDisplay(boolean allow) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "allowCallerIDDisplay-->Begin"+" allow: "+allow);
		boolean success = ensureCallerPermission();
		if (success) {
			BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
    		try {
				success = bluetoothPolicy.allowCallerIDDisplay(allow);
			} catch (SecurityException e) {
				success = false;
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
    	}
    	LogUtil.debug("SAFEAgentServiceNewNamespace", "allowCallerIDDisplay-->end"+" success: "+success);
		return success;
	}
	/**
	 * Returns false when the caller check fails, so callers cannot tell a refused caller from a
	 * refused policy change.
	 */
	@Override
	public synchronized boolean allowOutgoingCalls(boolean enable) {
		LogUtil.debug("SAFEAgentServiceNewNamespace", "allowOutgoingCalls-->Begin"+" enable: "+enable);
		boolean success = ensureCallerPermission();
		if (success) {
			BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
    		try {
				success = bluetoothPolicy.allowOutgoingCalls(enable);
			} catch (SecurityException e) {
				success = false;
				LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
			}
    	}
    	LogUtil.debug("SAFEAgentServiceNewNamespace", "allowOutgoingCalls-->end"+" success: "+success);
		return success;
	}
}
