/*
 * String constants for a Bluetooth policy payload: one identifier for the payload, plus names for
 * its entries. The entries cover profile, pairing and discoverability states, desktop
 * connectivity, outgoing calls and data transfer, UUID and device block and allow lists, and
 * logging. The class is package-private, so only code in this package can reference these names.
 */
package com.telravio.directcontrol.bluetooth;

final class BluetoothPolicyConstants {
    /**
     * Identifies the payload as a whole, unlike the entry names that follow.
     */
    public static final String BLUETOOTH_POLICY_ID = "com.telravio.mobile.bluetooth.safe.payload";

    public static final String BLUETOOTH_PROFILE_ENABLED = "BluetoothProfileEnabled";
    public static final String BLUETOOTH_PROFILE_DISABLED = "BluetoothProfileDisabled";
    public static final String PROFILE_STATE = "ProfileState";
    public static final String PAIRING_STATE = "PairingState";
    public static final String DISCOVERABLE_STATE = "DiscoverableState";
    public static final String LIMITED_DISCOVERABLE_STATE = "LimitedDiscoverableState";

    public static final String DESKTOP_CONNECTIVITY_STATE = "DesktopConnectivityState";

    public static final String ALLOW_OUTGOING_CALLS = "AllowOutgoingCalls";
    public static final String ALLOW_BLUETOOTH_DATA_TRANSFER = "AllowBluetoothDataTransfer";

    public static final String BLUETOOTH_UUIDS_TO_BLACKLIST = "BluetoothUUIDsToBlackList";
    public static final String BLUETOOTH_UUIDS_TO_WHITELIST = "BluetoothUUIDsToWhiteList";
    public static final String BLUETOOTH_DEVICES_TO_BLACKLIST = "BluetoothDevicesToBlackList";
    public static final String BLUETOOTH_DEVICES_TO_WHITELIST = "BluetoothDevicesToWhiteList";

    public static final String BLUETOOTH_LOG_ENABLED = "BluetoothLogEnabled";

    /**
     * Private constructor keeps the class a holder of constants only.
     */
    private BluetoothPolicyConstants(){
        // Cannot create instance
    }
}
