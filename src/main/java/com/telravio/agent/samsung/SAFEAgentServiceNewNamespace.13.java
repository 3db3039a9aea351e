package com.telravio.agent.samsung;
import com.telravio.agent.samsung.aidl.BluetoothControlInfoSAFE;
import com.telravio.agent.samsung.utils.LogUtil;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.bluetooth.BluetoothControlInfo;
import com.samsung.android.knox.bluetooth.BluetoothPolicy;
import java.util.List;

/**
 * Wraps the Knox BluetoothPolicy for the SAFE agent. Every method follows one pattern: check the
 * caller with ensureCallerPermission, fetch the policy from mEDM, make one Knox call, and turn a
 * SecurityException into false or null. All methods are synchronized on this instance, so only one
 * policy call runs at a time.
 */
public class SAFEAgentServiceNewNamespace extends SAFEAgentServiceBase {

    /**
     * Read only after ensureCallerPermission returns true, with no null check here, so it has to
     * hold a manager by the time a permitted call arrives. A denied call never touches it.
     */
    private EnterpriseDeviceManager mEDM;

    /**
     * Clears the whole device blacklist in one call. false covers three cases: the caller failed
     * ensureCallerPermission, Knox threw SecurityException, or the policy itself reported failure.
     */
    @Override
    public synchronized boolean clearBluetoothDevicesFromBlackList() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "clearBluetoothDevicesFromBlackList-->Begin");
        // Checked first so a caller without permission never reaches Knox. The same value seeds
        // success, so a denied call returns false.
        boolean success = ensureCallerPermission();
        if (success) {
            // The policy object is fetched from mEDM on every call rather than kept in a field.
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.clearBluetoothDevicesFromBlackList();
            }catch (SecurityException e) {
                // Reset because success still holds true from the permission check. Without this
                // line a call that Knox refused would be reported as success.
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "clearBluetoothDevicesFromBlackList-->end success: " + success);
        return success;
    }

    @Override
    public synchronized boolean clearBluetoothDevicesFromWhiteList() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "clearBluetoothDevicesFromWhiteList-->Begin");
        boolean success = ensureCallerPermission();
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.clearBluetoothDevicesFromWhiteList();
            }catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "clearBluetoothDevicesFromWhiteList-->end success: " + success);
        return success;
    }

    @Override
    public synchronized boolean clearBluetoothUUIDsFromBlackList() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "clearBluetoothUUIDsFromBlackList-->Begin");
        boolean success = ensureCallerPermission();
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.clearBluetoothUUIDsFromBlackList();
            }catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "clearBluetoothUUIDsFromBlackList-->end success: " + success);
        return success;
    }

    @Override
    public synchronized boolean clearBluetoothUUIDsFromWhiteList() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "clearBluetoothUUIDsFromWhiteList-->Begin");
        boolean success = ensureCallerPermission();
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.clearBluetoothUUIDsFromWhiteList();
            }catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "clearBluetoothUUIDsFromWhiteList-->end success: " + success);
        return success;
    }

    /**
     * The setting and the outcome share one boolean. false comes back when the caller is denied,
     * when Knox throws SecurityException, and when data transfer is simply disallowed. Callers
     * cannot tell these apart, and the end log labels the value "success" even though it is the
     * setting.
     */
    @Override
    public synchronized boolean getAllowBluetoothDataTransfer() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getAllowBluetoothDataTransfer-->Begin");
        boolean success = ensureCallerPermission();
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.getAllowBluetoothDataTransfer();
            }catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getAllowBluetoothDataTransfer-->end success: " + success);
        return success;
    }

    /**
     * Returns null, not an empty list, when the caller is denied or Knox throws SecurityException.
     * Callers must check for null before iterating.
     */
    @Override
    public synchronized List<BluetoothControlInfoSAFE> getBluetoothDevicesFromBlackLists() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getBluetoothDevicesFromBlackLists-->Begin");
        boolean success = ensureCallerPermission();
        // Stays null when the permission check fails, and that null is what gets returned.
        List<BluetoothControlInfoSAFE> result = null;
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                // Only SecurityException is caught. Any other runtime exception from the policy or
                // from the conversion skips the end log and reaches the caller.
                List<BluetoothControlInfo> src = bluetoothPolicy.getBluetoothDevicesFromBlackLists();
                // Knox returns its own BluetoothControlInfo type. It is converted to the agent's
                // BluetoothControlInfoSAFE from the aidl package, so callers never receive the
                // Knox class.
                result = ObjectConverterUtility.convertFrom(src);
            }catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }

        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getBluetoothDevicesFromBlackLists-->end");
        return result;
    }

    /**
     * Same contract as the blacklist getter: null on denial or SecurityException, otherwise the
     * converted list.
     */
    @Override
    public synchronized List<BluetoothControlInfoSAFE> getBluetoothDevicesFromWhiteLists() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getBluetoothDevicesFromWhiteLists-->Begin");
        boolean success = ensureCallerPermission();
        List<BluetoothControlInfoSAFE> result = null;
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                List<BluetoothControlInfo> src = bluetoothPolicy.getBluetoothDevicesFromWhiteLists();
                result = ObjectConverterUtility.convertFrom(src);
            }catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getBluetoothDevicesFromWhiteLists-->end");
        return result;
    }

    @Override
    public synchronized List<String> getBluetoothLog() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getBluetoothLog-->Begin");
        boolean success = ensureCallerPermission();
        List<String> result = null;
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                result = bluetoothPolicy.getBluetoothLog();
            }catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getBluetoothLog-->end");
        return result;
    }

    /**
     * UUID entries go through the same conversion as device entries and return null under the same
     * conditions.
     */
    @Override
    public synchronized List<BluetoothControlInfoSAFE> getBluetoothUUIDsFromBlackLists() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getBluetoothUUIDsFromBlackLists-->Begin");
        boolean success = ensureCallerPermission();
        List<BluetoothControlInfoSAFE> result = null;
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                List<BluetoothControlInfo> src = bluetoothPolicy.getBluetoothUUIDsFromBlackLists();
                result = ObjectConverterUtility.convertFrom(src);
            }catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getBluetoothUUIDsFromBlackLists-->end");
        return result;
    }

    @Override
    public synchronized List<BluetoothControlInfoSAFE> getBluetoothUUIDsFromWhiteLists() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getBluetoothUUIDsFromWhiteLists-->Begin");
        boolean success = ensureCallerPermission();
        List<BluetoothControlInfoSAFE> result = null;
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                List<BluetoothControlInfo> src = bluetoothPolicy.getBluetoothUUIDsFromWhiteLists();
                result = ObjectConverterUtility.convertFrom(src);
            }catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getBluetoothUUIDsFromWhiteLists-->end");
        return result;
    }

    /**
     * As with the other boolean getters, false means either "not active" or "caller denied or Knox
     * refused".
     */
    @Override
    public synchronized boolean isBluetoothDeviceRestrictionActive() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isBluetoothDeviceRestrictionActive-->Begin");
        boolean success = ensureCallerPermission();
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.isBluetoothDeviceRestrictionActive();
            }catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isBluetoothDeviceRestrictionActive-->end success: " + success);
        return success;
    }

    @Override
    public synchronized boolean isBluetoothLogEnabled() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isBluetoothLogEnabled-->Begin");
        boolean success = ensureCallerPermission();
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.isBluetoothLogEnabled();
            }catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isBluetoothLogEnabled-->end success: " + success);
        return success;
    }

    @Override
    public synchronized boolean isBluetoothUUIDRestrictionActive() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isBluetoothUUIDRestrictionActive-->Begin");
        boolean success = ensureCallerPermission();
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.isBluetoothUUIDRestrictionActive();
            }catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isBluetoothUUIDRestrictionActive-->end success: " + success);
        return success;
    }

    /**
     * false here does not prove that caller ID display is blocked. A denied or refused call gives
     * the same value.
     */
    @Override
    public synchronized boolean isCallerIDDisplayAllowed() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isCallerIDDisplayAllowed-->Begin");
        boolean success = ensureCallerPermission();
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.isCallerIDDisplayAllowed();
            }catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isCallerIDDisplayAllowed-->end success: " + success);
        return success;
    }

    @Override
    public synchronized boolean isDesktopConnectivityEnabled() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isDesktopConnectivityEnabled-->Begin");
        boolean success = ensureCallerPermission();
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.isDesktopConnectivityEnabled();
            }catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isDesktopConnectivityEnabled-->end success: " + success);
        return success;
    }

    @Override
    public synchronized boolean isDiscoverableEnabled() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isDiscoverableEnabled-->Begin");
        boolean success = ensureCallerPermission();
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.isDiscoverableEnabled();
            }catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isDiscoverableEnabled-->end success: " + success);
        return success;
    }

    @Override
    public synchronized boolean isLimitedDiscoverableEnabled() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isLimitedDiscoverableEnabled-->Begin");
        boolean success = ensureCallerPermission();
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.isLimitedDiscoverableEnabled();
            }catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isLimitedDiscoverableEnabled-->end success: " + success);
        return success;
    }

    /**
     * A false result may come from a failed permission check rather than from the policy, so it is
     * not a reliable sign that outgoing calls are barred.
     */
    @Override
    public synchronized boolean isOutgoingCallsAllowed() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isOutgoingCallsAllowed-->Begin");
        boolean success = ensureCallerPermission();
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.isOutgoingCallsAllowed();
            }catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isOutgoingCallsAllowed-->end success: " + success);
        return success;
    }

    @Override
    public synchronized boolean isPairingEnabled() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isPairingEnabled-->Begin");
        boolean success = ensureCallerPermission();
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.isPairingEnabled();
            }catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isPairingEnabled-->end success: " + success);
        return success;
    }

    /**
     * profile is passed to Knox unchanged. Its valid values are whatever BluetoothPolicy defines,
     * and no range check happens here. It is logged at Begin so a false result can be matched to
     * the profile asked about.
     */
    @Override
    public synchronized boolean isProfileEnabled(int profile) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isProfileEnabled-->Begin profile: " + profile);
        boolean success = ensureCallerPermission();
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.isProfileEnabled(profile);
            }catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isProfileEnabled-->end success: " + success);
        return success;
    }

    /**
     * The device list goes to Knox unchanged, and null or empty input is left to BluetoothPolicy.
     * false means denied, refused with SecurityException, or not removed by the policy.
     */
    @Override
    public synchronized boolean removeBluetoothDevicesFromBlackList(List<String> devices) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeBluetoothDevicesFromBlackList-->Begin");
        boolean success = ensureCallerPermission();
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.removeBluetoothDevicesFromBlackList(devices);
            }catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeBluetoothDevicesFromBlackList-->end success: " + success);
        return success;
    }

    @Override
    public synchronized boolean removeBluetoothDevicesFromWhiteList(List<String> devices) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeBluetoothDevicesFromWhiteList-->Begin");
        boolean success = ensureCallerPermission();
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.removeBluetoothDevicesFromWhiteList(devices);
            }catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeBluetoothDevicesFromWhiteList-->end success: " + success);
        return success;
    }

    /**
     * uuids is forwarded as given, with the same three-way meaning of false as the device
     * removals.
     */
    @Override
    public synchronized boolean removeBluetoothUUIDsFromBlackList(List<String> uuids) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeBluetoothUUIDsFromBlackList-->Begin");
        boolean success = ensureCallerPermission();
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.removeBluetoothUUIDsFromBlackList(uuids);
            }catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeBluetoothUUIDsFromBlackList-->end success: " + success);
        return success;
    }

    @Override
    public synchronized boolean removeBluetoothUUIDsFromWhiteList(List<String> uuids) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeBluetoothUUIDsFromWhiteList-->Begin");
        boolean success = ensureCallerPermission();
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.removeBluetoothUUIDsFromWhiteList(uuids);
            }catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeBluetoothUUIDsFromWhiteList-->end success: " + success);
        return success;
    }

    /**
     * Changes device policy. On denial nothing reaches Knox and false is returned, the same value
     * as a set that Knox rejected.
     */
    @Override
    public synchronized boolean setAllowBluetoothDataTransfer(boolean enable) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setAllowBluetoothDataTransfer-->Begin enable: " + enable);
        boolean success = ensureCallerPermission();
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.setAllowBluetoothDataTransfer(enable);
            }catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setAllowBluetoothDataTransfer-->end success: " + success);
        return success;
    }

    /**
     * A false result leaves the caller unsure whether logging was switched. Reading
     * isBluetoothLogEnabled afterwards only helps if that call is permitted too.
     */
    @Override
    public synchronized boolean setBluetoothLogEnabled(boolean enable) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setBluetoothLogEnabled-->Begin enable: " + enable);
        boolean success = ensureCallerPermission();
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.setBluetoothLogEnabled(enable);
            }catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setBluetoothLogEnabled-->end success: " + success);
        return success;
    }

    /**
     * Same pattern as the other setters: the Knox result is returned as is, and false on denial or
     * SecurityException.
     */
    @Override
    public synchronized boolean setDesktopConnectivityState(boolean enable) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setDesktopConnectivityState-->Begin enable: " + enable);
        boolean success = ensureCallerPermission();
        if (success) {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try {
                success = bluetoothPolicy.setDesktopConnectivityState(enable);
            }catch (SecurityException e) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setDesktopConnectivityState-->end success: " + success);
        return success;
    }

}
