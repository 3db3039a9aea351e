// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.bluetooth;

import android.content.Context;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Bluetooth rules and device/UUID lists kept in memory. Until set, Bluetooth's features are
 * allowed, and no restriction is active and the log is off.
 */
public class BluetoothPolicy {

    private static final Map<String, Boolean> sFlags = new HashMap<>();
    private static final Map<String, Set<String>> sLists = new HashMap<>();
    private static String sAdminPackageName;

    public BluetoothPolicy(Context context) {
        synchronized (BluetoothPolicy.class) {
            sAdminPackageName = context.getPackageName();
        }
    }

    private static synchronized boolean set(String key, boolean value) {
        sFlags.put(key, value);
        return true;
    }

    private static synchronized boolean get(String key, boolean unset) {
        Boolean value = sFlags.get(key);
        return value == null ? unset : value;
    }

    public boolean activateBluetoothDeviceRestriction(boolean activate) {
        // Only the flag is stored; with the restriction on, no device is blocked here, while the
        // real policy then enforces the device black and white lists on connections.
        return set("deviceRestriction", activate);
    }

    public boolean isBluetoothDeviceRestrictionActive() {
        return get("deviceRestriction", false);
    }

    public boolean activateBluetoothUUIDRestriction(boolean activate) {
        return set("uuidRestriction", activate);
    }

    public boolean isBluetoothUUIDRestrictionActive() {
        return get("uuidRestriction", false);
    }

    public boolean allowCallerIDDisplay(boolean allow) {
        return set("callerIdDisplay", allow);
    }

    public boolean isCallerIDDisplayAllowed() {
        return get("callerIdDisplay", true);
    }

    public boolean allowOutgoingCalls(boolean allow) {
        return set("outgoingCalls", allow);
    }

    public boolean isOutgoingCallsAllowed() {
        return get("outgoingCalls", true);
    }

    public boolean setAllowBluetoothDataTransfer(boolean allow) {
        return set("dataTransfer", allow);
    }

    public boolean getAllowBluetoothDataTransfer() {
        return get("dataTransfer", true);
    }

    public boolean setBluetoothLogEnabled(boolean enable) {
        return set("log", enable);
    }

    public boolean isBluetoothLogEnabled() {
        return get("log", false);
    }

    public boolean setDesktopConnectivityState(boolean enable) {
        return set("desktopConnectivity", enable);
    }

    public boolean isDesktopConnectivityEnabled() {
        return get("desktopConnectivity", true);
    }

    /**
     * Setting this or the other Bluetooth states here changes only the stored value, not the
     * Bluetooth adapter, unlike the real policy.
     */
    public boolean setDiscoverableState(boolean enable) {
        return set("discoverable", enable);
    }

    public boolean isDiscoverableEnabled() {
        return get("discoverable", true);
    }

    public boolean setLimitedDiscoverableState(boolean enable) {
        return set("limitedDiscoverable", enable);
    }

    public boolean isLimitedDiscoverableEnabled() {
        return get("limitedDiscoverable", true);
    }

    public boolean setPairingState(boolean enable) {
        return set("pairing", enable);
    }

    public boolean isPairingEnabled() {
        return get("pairing", true);
    }

    public boolean setProfileState(boolean enable, int profile) {
        return set("profile." + profile, enable);
    }

    public boolean isProfileEnabled(int profile) {
        return get("profile." + profile, true);
    }

    /** The stand-in sees no Bluetooth traffic, so the log holds nothing. */
    public List<String> getBluetoothLog() {
        // Always empty in this stub, while the real method returns the recorded Bluetooth log once
        // logging is enabled.
        return new ArrayList<>();
    }

    private static List<BluetoothControlInfo> controlInfo(String name) {
        List<BluetoothControlInfo> result = new ArrayList<>();
        synchronized (BluetoothPolicy.class) {
            Set<String> entries = sLists.get(name);
            if (entries != null && !entries.isEmpty()) {
                BluetoothControlInfo info = new BluetoothControlInfo();
                info.adminPackageName = sAdminPackageName;
                info.entries = new ArrayList<>(entries);
                result.add(info);
            }
        }
        return result;
    }

    private static synchronized Set<String> list(String name) {
        Set<String> set = sLists.get(name);
        if (set == null) {
            set = new LinkedHashSet<>();
            sLists.put(name, set);
        }
        return set;
    }

    public boolean addBluetoothDevicesToBlackList(List<String> devices) {
        synchronized (BluetoothPolicy.class) {
            list("deviceBlackList").addAll(devices);
        }
        return true;
    }

    public boolean removeBluetoothDevicesFromBlackList(List<String> devices) {
        synchronized (BluetoothPolicy.class) {
            return list("deviceBlackList").removeAll(devices);
        }
    }

    public boolean clearBluetoothDevicesFromBlackList() {
        synchronized (BluetoothPolicy.class) {
            list("deviceBlackList").clear();
        }
        return true;
    }

    public List<BluetoothControlInfo> getBluetoothDevicesFromBlackLists() {
        return controlInfo("deviceBlackList");
    }

    public boolean addBluetoothDevicesToWhiteList(List<String> devices) {
        synchronized (BluetoothPolicy.class) {
            list("deviceWhiteList").addAll(devices);
        }
        return true;
    }

    public boolean removeBluetoothDevicesFromWhiteList(List<String> devices) {
        synchronized (BluetoothPolicy.class) {
            return list("deviceWhiteList").removeAll(devices);
        }
    }

    public boolean clearBluetoothDevicesFromWhiteList() {
        synchronized (BluetoothPolicy.class) {
            list("deviceWhiteList").clear();
        }
        return true;
    }

    public List<BluetoothControlInfo> getBluetoothDevicesFromWhiteLists() {
        return controlInfo("deviceWhiteList");
    }

    public boolean addBluetoothUUIDsToBlackList(List<String> uuids) {
        synchronized (BluetoothPolicy.class) {
            list("uuidBlackList").addAll(uuids);
        }
        return true;
    }

    public boolean removeBluetoothUUIDsFromBlackList(List<String> uuids) {
        synchronized (BluetoothPolicy.class) {
            return list("uuidBlackList").removeAll(uuids);
        }
    }

    public boolean clearBluetoothUUIDsFromBlackList() {
        synchronized (BluetoothPolicy.class) {
            list("uuidBlackList").clear();
        }
        return true;
    }

    public List<BluetoothControlInfo> getBluetoothUUIDsFromBlackLists() {
        return controlInfo("uuidBlackList");
    }

    public boolean addBluetoothUUIDsToWhiteList(List<String> uuids) {
        synchronized (BluetoothPolicy.class) {
            list("uuidWhiteList").addAll(uuids);
        }
        return true;
    }

    public boolean removeBluetoothUUIDsFromWhiteList(List<String> uuids) {
        synchronized (BluetoothPolicy.class) {
            return list("uuidWhiteList").removeAll(uuids);
        }
    }

    public boolean clearBluetoothUUIDsFromWhiteList() {
        synchronized (BluetoothPolicy.class) {
            list("uuidWhiteList").clear();
        }
        return true;
    }

    public List<BluetoothControlInfo> getBluetoothUUIDsFromWhiteLists() {
        return controlInfo("uuidWhiteList");
    }
}
