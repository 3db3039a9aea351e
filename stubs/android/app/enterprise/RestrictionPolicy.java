// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package android.app.enterprise;

/**
 * Device feature restrictions, kept in memory. Until set, features stay enabled. Bluetooth is
 * com.samsung.android.knox.restriction.RestrictionPolicy's, the device's one setting for both
 * namespaces.
 */
public class RestrictionPolicy {
    private static Boolean sNfcEnabled;
    private static Boolean sUsbMassStorageEnabled;

    public boolean setEnableNFC(boolean enable) {
        synchronized (RestrictionPolicy.class) {
            sNfcEnabled = enable;
            return true;
        }
    }

    public boolean isNFCEnabled() {
        synchronized (RestrictionPolicy.class) {
            return sNfcEnabled == null || sNfcEnabled;
        }
    }

    public boolean setBluetoothState(boolean enable) {
        return new com.samsung.android.knox.restriction.RestrictionPolicy().allowBluetooth(enable);
    }

    public boolean setUsbMassStorage(boolean enable) {
        synchronized (RestrictionPolicy.class) {
            sUsbMassStorageEnabled = enable;
            return true;
        }
    }

    public boolean isUsbMassStorageEnabled(boolean showMessage) {
        synchronized (RestrictionPolicy.class) {
            return sUsbMassStorageEnabled == null || sUsbMassStorageEnabled;
        }
    }
}
