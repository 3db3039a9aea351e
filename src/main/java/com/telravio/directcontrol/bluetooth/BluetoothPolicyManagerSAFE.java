/*
 * Forwards Bluetooth and call-related policy requests to a remote SAFE agent service through its
 * AIDL interface and returns the agent's answer unchanged. getInstance creates one shared instance
 * on first use, and on every call it re-reads the service handle from SamsungAgentManager into a
 * static field that all policy methods read. Each policy method logs a begin line, calls the
 * matching service method only when that handle is non-null, logs and swallows a RemoteException,
 * logs an end line, and returns the result. When the handle is null or the remote call fails,
 * boolean methods return false and list methods return null. Callers therefore cannot tell a
 * failure apart from a real false or null answer.
 */
package com.telravio.directcontrol.bluetooth;

import android.os.RemoteException;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.aidl.BluetoothControlInfoSAFE;
import com.telravio.agent.samsung.aidl.ISAFEAgentService;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.ADevice;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.SamsungAgentManager;

import java.util.List;

/**
 * Implements the BluetoothPolicyManager contract by delegating each method one-to-one to the
 * same-named ISAFEAgentService call. Only RemoteException is caught; any other exception from the
 * service propagates to the caller.
 */
public final class BluetoothPolicyManagerSAFE implements BluetoothPolicyManager {
	/**
	 * Tag for every begin, end and exception message written through LogUtil.debug.
	 */
	private static final String TAG = "BluetoothPolicyManagerSAFE";

	/**
	 * Created lazily by getInstance and then reused for the life of the process.
	 */
	private static BluetoothPolicyManagerSAFE mInstance = null;
	
	/**
	 * Static and rewritten on each getInstance call, so every method uses the handle from the most
	 * recent getInstance. A null value turns every method into a logged no-op that returns its
	 * default.
	 */
	private static ISAFEAgentService mAgentService = null;

	private ADevice mDevice = ADevice.getInstance(TelravioApplication.getAppInstance());

	/**
	 * Obtain the instance through this method before each use rather than caching it long-term.
	 * Only this method refreshes mAgentService; a cached reference keeps whichever handle,
	 * possibly null, was current at the last call.
	 */
	public static BluetoothPolicyManagerSAFE getInstance() {
		if (mInstance == null)
			mInstance = new BluetoothPolicyManagerSAFE();
		
		// Runs on every call, not just the first, so a service bound after the singleton was
		// created is picked up on the next getInstance.
		mAgentService = SamsungAgentManager.getInstance().getAgentService();
		
		return mInstance;
	}
	
	/**
	 * Private, so getInstance is the only way to get an instance and the only path that sets the
	 * service handle.
	 */
	private BluetoothPolicyManagerSAFE() {		
	}
	
	@Override
	public boolean activateBluetoothDeviceRestriction(boolean active) {
		LogUtil.debug(TAG, "activateBluetoothDeviceRestriction-begin enable: " + active);
		// Default result. It is returned as-is when the service is missing or the remote call
		// throws.
		boolean bRet = false;
		
		// Guard repeated in every method. Without it, a call made before the agent is bound would
		// throw NullPointerException instead of returning false.
		if (mAgentService != null) {
			try {
				bRet = mAgentService.activateBluetoothDeviceRestriction(active);
			}catch(RemoteException e) {
				LogUtil.debug(TAG,e.getMessage());
			}
		}
				
		LogUtil.debug(TAG, "activateBluetoothDeviceRestriction-end");
		// True only when the service was present and itself returned true.
		return bRet;
	}
	
	@Override
	public boolean activateBluetoothUUIDRestriction(boolean active) {
		LogUtil.debug(TAG, "activateBluetoothUUIDRestriction-begin enable: " + active);
		boolean bRet = false;
		
		if (mAgentService != null) {
			try {
				// Same pattern as the device restriction, but toggles UUID-based restriction on
				// the agent side.
				bRet = mAgentService.activateBluetoothUUIDRestriction(active);
			}catch(RemoteException e) {
				LogUtil.debug(TAG,e.getMessage());
			}
		}

		LogUtil.debug(TAG, "activateBluetoothUUIDRestriction-end");
		return bRet;
	}
	
	@Override
	public boolean addBluetoothDevicesToBlackList(List<String> bluetoothDevices) {
		LogUtil.debug(TAG, "addBluetoothDevicesToBlackList-begin");
		boolean bRet = false;
		
		if (mAgentService != null) {
			try {
				bRet = mAgentService.addBluetoothDevicesToBlackList(bluetoothDevices);
			}catch(RemoteException e) {
				LogUtil.debug(TAG,e.getMessage());
			}
		}

		LogUtil.debug(TAG, "addBluetoothDevicesToBlackList-end");
		return bRet;
	}
	
	@Override
	public boolean addBluetoothDevicesToWhiteList(List<String> bluetoothDevices) {
		LogUtil.debug(TAG, "addBluetoothDevicesToWhiteList-begin");
		boolean bRet = false;
		
		if (mAgentService != null) {
			try {
				bRet = mAgentService.addBluetoothDevicesToWhiteList(bluetoothDevices);
			}catch(RemoteException e) {
				LogUtil.debug(TAG,e.getMessage());
			}
		}

		LogUtil.debug(TAG, "addBluetoothDevicesToWhiteList-end");
		return bRet;
	}
	
	@Override
	public boolean addBluetoothUUIDsToBlackList(List<String> uuids) {
		LogUtil.debug(TAG, "addBluetoothUUIDsToBlackList-begin");
		boolean bRet = false;

		if (mAgentService != null) {
			try {
				bRet = mAgentService.addBluetoothUUIDsToBlackList(uuids);
			}catch(RemoteException e) {
				LogUtil.debug(TAG,e.getMessage());
			}
		}

		LogUtil.debug(TAG, "addBluetoothUUIDsToBlackList-end");
		return bRet;
	}
	
	@Override
	public boolean addBluetoothUUIDsToWhiteList(List<String> uuids) {
		LogUtil.debug(TAG, "addBluetoothUUIDsToWhiteList-begin");
		boolean bRet = false;
		
		if (mAgentService != null) {
			try {
				bRet = mAgentService.addBluetoothUUIDsToWhiteList(uuids);
			}catch(RemoteException e) {
				LogUtil.debug(TAG,e.getMessage());
			}
		}

		LogUtil.debug(TAG, "addBluetoothUUIDsToWhiteList-end");
		return bRet;
	}
	
	@Override
	public boolean allowCallerIDDisplay(boolean allow) {
		LogUtil.debug(TAG, "allowCallerIDDisplay-begin allow: " + allow);
		boolean bRet = false;		

		if (mAgentService != null) {
			try {
				// Version check placed inside the try, after the null guard. For example, with a
				// bound service on a pre-1.0 Knox, bRet stays false and no remote call is made.
				if (KnoxVersionUtil.isKnox10OrPlus())
					bRet = mAgentService.allowCallerIDDisplay(allow);
			}catch(RemoteException e) {
				LogUtil.debug(TAG,e.getMessage());
			}
		}

		LogUtil.debug(TAG, "allowCallerIDDisplay-end");
		return bRet;
	}

	@Override
	public boolean allowOutgoingCalls(boolean allow) {
		LogUtil.debug(TAG, "allowOutgoingCalls-begin enable: " + allow);
		boolean bRet = false;		

		if (mAgentService != null) {
			try {
				bRet = mAgentService.allowOutgoingCalls(allow);
			}catch(RemoteException e) {
				LogUtil.debug(TAG,e.getMessage());
			}
		}

		LogUtil.debug(TAG, "allowOutgoingCalls-end");
		return bRet;
	}

	@Override
	public boolean clearBluetoothDevicesFromBlackList() {
		LogUtil.debug(TAG, "clearBluetoothDevicesFromBlackList-begin");
		boolean bRet = false;

		if (mAgentService != null) {
			try {
				bRet = mAgentService.clearBluetoothDevicesFromBlackList();
			}catch(RemoteException e) {
				LogUtil.debug(TAG,e.getMessage());
			}
		}

		LogUtil.debug(TAG, "clearBluetoothDevicesFromBlackList-end");
		return bRet;
	}
	
	@Override
	public boolean clearBluetoothDevicesFromWhiteList() {
		LogUtil.debug(TAG, "clearBluetoothDevicesFromWhiteList-begin");
		boolean bRet = false;
		if (mAgentService != null) {
			try {
				bRet = mAgentService.clearBluetoothDevicesFromWhiteList();
			}catch(RemoteException e) {
				LogUtil.debug(TAG,e.getMessage());
			}
		}
		LogUtil.debug(TAG, "clearBluetoothDevicesFromWhiteList-end");
		return bRet;
	}
	
	@Override
	public boolean clearBluetoothUUIDsFromBlackList() {
		LogUtil.debug(TAG, "clearBluetoothUUIDsFromBlackList-begin");
		boolean bRet = false;
		if (mAgentService != null) {
			try {
				bRet = mAgentService.clearBluetoothUUIDsFromBlackList();
			}catch(RemoteException e) {
				LogUtil.debug(TAG,e.getMessage());
			}
		}
		LogUtil.debug(TAG, "clearBluetoothUUIDsFromBlackList-end");
		return bRet;
	}
	
	@Override
	public boolean clearBluetoothUUIDsFromWhiteList() {
		LogUtil.debug(TAG, "clearBluetoothUUIDsFromWhiteList-begin");
		boolean bRet = false;
		if (mAgentService != null) {
			try {
				bRet = mAgentService.clearBluetoothUUIDsFromWhiteList();
			}catch(RemoteException e) {
				LogUtil.debug(TAG,e.getMessage());
			}
		}
		LogUtil.debug(TAG, "clearBluetoothUUIDsFromWhiteList-end");
		return bRet;
	}
	
	@Override
	public boolean getAllowBluetoothDataTransfer() {
		LogUtil.debug(TAG, "getAllowBluetoothDataTransfer-begin");
		boolean bRet = false;
		if (mAgentService != null) {
			try {
				bRet = mAgentService.getAllowBluetoothDataTransfer();
			}catch(RemoteException e) {
				LogUtil.debug(TAG,e.getMessage());
			}
		}
		LogUtil.debug(TAG, "getAllowBluetoothDataTransfer-end");
		return bRet;
	}

	@Override
	public List<BluetoothControlInfoSAFE> getBluetoothDevicesFromBlackLists() {
		LogUtil.debug(TAG, "getBluetoothDevicesFromBlackLists-begin");
		List<BluetoothControlInfoSAFE> retList = null;
		if (mAgentService != null) {
			try {
				// The list is unmarshalled from the binder reply into BluetoothControlInfoSAFE
				// entries, one per blacklist record the agent reports.
				retList = mAgentService.getBluetoothDevicesFromBlackLists();
			}catch(RemoteException e) {
				LogUtil.debug(TAG,e.getMessage());
			}
		}
		LogUtil.debug(TAG, "getBluetoothDevicesFromBlackLists-end");
		return retList;
	}
	
	@Override
	public List<BluetoothControlInfoSAFE> getBluetoothDevicesFromWhiteLists() {
		LogUtil.debug(TAG, "getBluetoothDevicesFromWhiteLists-begin");
		List<BluetoothControlInfoSAFE> retList = null;
		if (mAgentService != null) {
			try {
				retList = mAgentService.getBluetoothDevicesFromWhiteLists();
			}catch(RemoteException e) {
				LogUtil.debug(TAG,e.getMessage());
			}
		}
		LogUtil.debug(TAG, "getBluetoothDevicesFromWhiteLists-end");
		return retList;
	}

	@Override
	public List<String> getBluetoothLog() {
		LogUtil.debug(TAG, "getBluetoothLog-begin");
		List<String> retList = null;
		if (mAgentService != null) {
			try {
				retList = mAgentService.getBluetoothLog();
			}catch(RemoteException e) {
				LogUtil.debug(TAG,e.getMessage());
			}
		}
		LogUtil.debug(TAG, "getBluetoothLog-end");
		return retList;
	}
	
	@Override
	public List<BluetoothControlInfoSAFE> getBluetoothUUIDsFromBlackLists() {
		LogUtil.debug(TAG, "getBluetoothUUIDsFromBlackLists-begin");
		List<BluetoothControlInfoSAFE> retList = null;
		if (mAgentService != null) {
			try {
				retList = mAgentService.getBluetoothUUIDsFromBlackLists();
			}catch(RemoteException e) {
				LogUtil.debug(TAG,e.getMessage());
			}
		}
		LogUtil.debug(TAG, "getBluetoothUUIDsFromBlackLists-end");
		return retList;
	}
	
	@Override
	public List<BluetoothControlInfoSAFE> getBluetoothUUIDsFromWhiteLists() {
		LogUtil.debug(TAG, "getBluetoothUUIDsFromWhiteLists-begin");
		List<BluetoothControlInfoSAFE> retList = null;
		if (mAgentService != null) {
			try {
				retList = mAgentService.getBluetoothUUIDsFromWhiteLists();
			}catch(RemoteException e) {
				LogUtil.debug(TAG,e.getMessage());
			}
		}
		LogUtil.debug(TAG, "getBluetoothUUIDsFromWhiteLists-end");
		return retList;
	}
		
	@Override
	public boolean isBluetoothDeviceRestrictionActive() {
		LogUtil.debug(TAG, "isBluetoothDeviceRestrictionActive-begin");
		boolean bRet = false;
		if (mAgentService != null) {
			try {
				bRet = mAgentService.isBluetoothDeviceRestrictionActive();
			}catch(RemoteException e) {
				LogUtil.debug(TAG,e.getMessage());
			}
		}
		LogUtil.debug(TAG, "isBluetoothDeviceRestrictionActive-end");
		return bRet;
	}

	@Override
	public boolean isBluetoothLogEnabled() {
		LogUtil.debug(TAG, "isBluetoothLogEnabled-begin");
		boolean bRet = false;
		if (mAgentService != null) {
			try {
				bRet = mAgentService.isBluetoothLogEnabled();
			}catch(RemoteException e) {
				LogUtil.debug(TAG,e.getMessage());
			}
		}
		LogUtil.debug(TAG, "isBluetoothLogEnabled-end");
		return bRet;
	}
	
	@Override
	public boolean isBluetoothUUIDRestrictionActive() {
		LogUtil.debug(TAG, "isBluetoothUUIDRestrictionActive-begin");
		boolean bRet = false;
		if (mAgentService != null) {
			try {
				bRet = mAgentService.isBluetoothUUIDRestrictionActive();
			}catch(RemoteException e) {
				LogUtil.debug(TAG,e.getMessage());
			}
		}
		LogUtil.debug(TAG, "isBluetoothUUIDRestrictionActive-end");
		return bRet;
	}

	@Override
	public boolean isCallerIDDisplayAllowed() {
		LogUtil.debug(TAG, "isCallerIDDisplayAllowed-begin");
		boolean bRet = false;		
		if (mAgentService != null) {
			try {
				// Same ordering as the setter: the null guard first, then the version check, then
				// the remote call.
				if (KnoxVersionUtil.isKnox10OrPlus())
					bRet = mAgentService.isCallerIDDisplayAllowed();
			}catch(RemoteException e) {
				LogUtil.debug(TAG,e.getMessage());
			}
		}
		LogUtil.debug(TAG, "isCallerIDDisplayAllowed-end");
		return bRet;
	}

	@Override
	public boolean isDesktopConnectivityEnabled() {
		LogUtil.debug(TAG, "isDesktopConnectivityEnabled-begin");
		boolean bRet = false;		
		if (mAgentService != null) {
			try {
				bRet = mAgentService.isDesktopConnectivityEnabled();
			}catch(RemoteException e) {
				LogUtil.debug(TAG,e.getMessage());
			}
		}
		LogUtil.debug(TAG, "isDesktopConnectivityEnabled-end");
		return bRet;
	}

	@Override
	public boolean isDiscoverableEnabled() {
		LogUtil.debug(TAG, "isDiscoverableEnabled-begin");
		boolean bRet = false;
		if (mAgentService != null) {
			try {
				bRet = mAgentService.isDiscoverableEnabled();
			}catch(RemoteException e) {
				LogUtil.debug(TAG,e.getMessage());
			}
		}
		LogUtil.debug(TAG, "isDiscoverableEnabled-end");
		return bRet;
	}

	@Override
	public boolean isLimitedDiscoverableEnabled() {
		LogUtil.debug(TAG, "isLimitedDiscoverableEnabled-begin");
		boolean bRet = false;
		if (mAgentService != null) {
			try {
				bRet = mAgentService.isLimitedDiscoverableEnabled();
			}catch(RemoteException e) {
				LogUtil.debug(TAG,e.getMessage());
			}
		}
		LogUtil.debug(TAG, "isLimitedDiscoverableEnabled-end");
		return bRet;
	}

	@Override
	public boolean isOutgoingCallsAllowed() {
		LogUtil.debug(TAG, "isOutgoingCallsAllowed-begin");
		boolean bRet = false;		
		if (mAgentService != null) {
			try {
				bRet = mAgentService.isOutgoingCallsAllowed();
			}catch(RemoteException e) {
				LogUtil.debug(TAG,e.getMessage());
			}
		}
		LogUtil.debug(TAG, "isOutgoingCallsAllowed-end");
		return bRet;
	}

	@Override
	public boolean isPairingEnabled() {
		LogUtil.debug(TAG, "isPairingEnabled-begin");
		boolean bRet = false;		
		if (mAgentService != null) {
			try {
				bRet = mAgentService.isPairingEnabled();
			}catch(RemoteException e) {
				LogUtil.debug(TAG,e.getMessage());
			}
		}
		LogUtil.debug(TAG, "isPairingEnabled-end");
		return bRet;
	}

	@Override
	public boolean isProfileEnabled(int profile) {
		LogUtil.debug(TAG, "isProfileEnabled-begin profile: " + profile);
		boolean bRet = false;	
		if (mAgentService != null) {
			try {
				bRet = mAgentService.isProfileEnabled(profile);
			}catch(RemoteException e) {
				LogUtil.debug(TAG,e.getMessage());
			}
		}
		LogUtil.debug(TAG, "isProfileEnabled-end");
		return bRet;
	}

	@Override
	public boolean removeBluetoothDevicesFromBlackList(List<String> bluetoothDevices) {
		LogUtil.debug(TAG, "removeBluetoothDevicesFromBlackList-begin");
		boolean bRet = false;
		if (mAgentService != null) {
			try {
				bRet = mAgentService.removeBluetoothDevicesFromBlackList(bluetoothDevices);
			}catch(RemoteException e) {
				LogUtil.debug(TAG,e.getMessage());
			}
		}
		LogUtil.debug(TAG, "removeBluetoothDevicesFromBlackList-end");
		return bRet;
	}

	@Override
	public boolean removeBluetoothDevicesFromWhiteList(List<String> bluetoothDevices) {
		LogUtil.debug(TAG, "removeBluetoothDevicesFromWhiteList-begin");
		boolean bRet = false;
		if (mAgentService != null) {
			try {
				bRet = mAgentService.removeBluetoothDevicesFromWhiteList(bluetoothDevices);
			}catch(RemoteException e) {
				LogUtil.debug(TAG,e.getMessage());
			}
		}
		LogUtil.debug(TAG, "removeBluetoothDevicesFromWhiteList-end");
		return bRet;
	}

	@Override
	public boolean removeBluetoothUUIDsFromBlackList(List<String> uuids) {
		LogUtil.debug(TAG, "removeBluetoothUUIDsFromBlackList-begin");
		boolean bRet = false;
		if (mAgentService != null) {
			try {
				bRet = mAgentService.removeBluetoothUUIDsFromBlackList(uuids);
			}catch(RemoteException e) {
				LogUtil.debug(TAG,e.getMessage());
			}
		}
		LogUtil.debug(TAG, "removeBluetoothUUIDsFromBlackList-end");
		return bRet;
	}

	@Override
	public boolean removeBluetoothUUIDsFromWhiteList(List<String> uuids) {
		LogUtil.debug(TAG, "removeBluetoothUUIDsFromWhiteList-begin");
		boolean bRet = false;
		if (mAgentService != null) {
			try {
				bRet = mAgentService.removeBluetoothUUIDsFromWhiteList(uuids);
			}catch(RemoteException e) {
				LogUtil.debug(TAG,e.getMessage());
			}
		}
		LogUtil.debug(TAG, "removeBluetoothUUIDsFromWhiteList-end");
		return bRet;
	}

	@Override
	public boolean setAllowBluetoothDataTransfer(boolean allow) {
		LogUtil.debug(TAG, "setAllowBluetoothDataTransfer-begin enable: " + allow);
		boolean bRet = false;
		if (mAgentService != null) {
			try {
				bRet = mAgentService.setAllowBluetoothDataTransfer(allow);
			}catch(RemoteException e) {
				LogUtil.debug(TAG,e.getMessage());
			}
		}
		LogUtil.debug(TAG, "setAllowBluetoothDataTransfer-end");
		return bRet;
	}

	@Override
	public boolean setBluetoothLogEnabled(boolean enable) {
		LogUtil.debug(TAG, "setBluetoothLogEnabled-begin enable: " + enable);
		boolean bRet = false;
		if (mAgentService != null) {
			try {
				bRet = mAgentService.setBluetoothLogEnabled(enable);
			}catch(RemoteException e) {
				LogUtil.debug(TAG,e.getMessage());
			}
		}
		LogUtil.debug(TAG, "setBluetoothLogEnabled-end");
		return bRet;
	}

	@Override
	public boolean setDesktopConnectivityState(boolean enable) {
		LogUtil.debug(TAG, "setDesktopConnectivityState-begin enable: " + enable);
		boolean bRet = false;
		if (mAgentService != null) {
			try {
				bRet = mAgentService.setDesktopConnectivityState(enable);
			}catch(RemoteException e) {
				LogUtil.debug(TAG,e.getMessage());
			}
		}
		LogUtil.debug(TAG, "setDesktopConnectivityState-end");
		return bRet;
	}

	@Override
	public boolean setDiscoverableState(boolean discoverable) {
		LogUtil.debug(TAG, "setDiscoverableState-begin enable: " + discoverable);
		boolean bRet = false;
		if (mAgentService != null) {
			try {
				bRet = mAgentService.setDiscoverableState(discoverable);
			}catch(RemoteException e) {
				LogUtil.debug(TAG,e.getMessage());
			}
		}
		LogUtil.debug(TAG, "setDiscoverableState-end");
		return bRet;
	}

	@Override
	public boolean setLimitedDiscoverableState(boolean discoverable) {
		LogUtil.debug(TAG, "setLimitedDiscoverableState-begin enable: " + discoverable);
		boolean bRet = false;
		if (mAgentService != null) {
			try {
				bRet = mAgentService.setLimitedDiscoverableState(discoverable);
			}catch(RemoteException e) {
				LogUtil.debug(TAG,e.getMessage());
			}
		}
		LogUtil.debug(TAG, "setLimitedDiscoverableState-end");
		return bRet;
	}

	@Override
	public boolean setPairingState(boolean allow) {
		LogUtil.debug(TAG, "setPairingState-begin enable: " + allow);
		boolean bRet = false;
		if (mAgentService != null) {
			try {
				bRet = mAgentService.setPairingState(allow);
			}catch(RemoteException e) {
				LogUtil.debug(TAG,e.getMessage());
			}
		}
		LogUtil.debug(TAG, "setPairingState-end");
		return bRet;
	}

	@Override
	public boolean setProfileState(boolean enable, int profile) {
		LogUtil.debug(TAG, "setProfileState-begin enable: " + enable + " profile: " + profile);
		boolean bRet = false;
		if (mAgentService != null) {
			try {
				// The profile is sent untranslated, so it must use the same numbering that
				// isProfileEnabled expects.
				bRet = mAgentService.setProfileState(enable, profile);
			}catch(RemoteException e) {
				LogUtil.debug(TAG,e.getMessage());
			}
		}
		LogUtil.debug(TAG, "setProfileState-end");
		// Like every other method, false here covers both a rejected change and an unreachable
		// service.
		return bRet;
	}

}
