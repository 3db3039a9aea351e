/*
 * Lists the device Bluetooth controls a manager must offer. These include boolean setters with
 * matching getters for single settings, activation flags for UUID and device restrictions, and
 * add, remove, clear and read calls on the white and black lists of each. They also include a log
 * switch with its log and per-profile states. Setters and list edits report success as a boolean,
 * which BluetoothPolicyController stores as a policy result or folds into its return.
 */
package com.telravio.directcontrol.bluetooth;

import com.telravio.agent.samsung.aidl.BluetoothControlInfoSAFE;

import java.util.List;

public interface BluetoothPolicyManager {

    boolean allowOutgoingCalls(boolean allowFlag);

    boolean isOutgoingCallsAllowed();

    boolean allowCallerIDDisplay(boolean allowFlag);

    boolean isCallerIDDisplayAllowed();

    boolean setDesktopConnectivityState(boolean state);

    boolean isDesktopConnectivityEnabled();

    boolean setDiscoverableState(boolean state);

    boolean isDiscoverableEnabled();

    boolean setAllowBluetoothDataTransfer(boolean state);

    boolean getAllowBluetoothDataTransfer();

    boolean setPairingState(boolean state);

    boolean isPairingEnabled();

    boolean setLimitedDiscoverableState(boolean state);

    boolean isLimitedDiscoverableEnabled();

    /**
     * BluetoothPolicyController switches this on before editing either UUID list and switches it
     * off after removing entries.
     */
    boolean activateBluetoothUUIDRestriction(boolean active);

    boolean isBluetoothUUIDRestrictionActive();

    boolean clearBluetoothUUIDsFromWhiteList();

    boolean addBluetoothUUIDsToWhiteList(List<String> uuidList);

    boolean removeBluetoothUUIDsFromWhiteList(List<String> uuidList);

    List<BluetoothControlInfoSAFE> getBluetoothUUIDsFromWhiteLists();

    boolean clearBluetoothUUIDsFromBlackList();

    boolean addBluetoothUUIDsToBlackList(List<String> uuidList);

    boolean removeBluetoothUUIDsFromBlackList(List<String> uuidList);

    List<BluetoothControlInfoSAFE> getBluetoothUUIDsFromBlackLists();

    boolean activateBluetoothDeviceRestriction(boolean active);

    boolean isBluetoothDeviceRestrictionActive();

    boolean clearBluetoothDevicesFromWhiteList();

    boolean addBluetoothDevicesToWhiteList(List<String> deviceList);

    boolean removeBluetoothDevicesFromWhiteList(List<String> deviceList);

    List<BluetoothControlInfoSAFE> getBluetoothDevicesFromWhiteLists();

    boolean clearBluetoothDevicesFromBlackList();

    boolean addBluetoothDevicesToBlackList(List<String> deviceList);

    boolean removeBluetoothDevicesFromBlackList(List<String> deviceList);

    List<BluetoothControlInfoSAFE> getBluetoothDevicesFromBlackLists();

    boolean setBluetoothLogEnabled(boolean state);

    boolean isBluetoothLogEnabled();

    List<String> getBluetoothLog();

    boolean isProfileEnabled(int profileID);

    /**
     * BluetoothPolicyController passes ids parsed with Integer.valueOf from its comma-separated
     * value; true enables a profile and false disables it.
     */
    boolean setProfileState(boolean state, int profileID);
}
