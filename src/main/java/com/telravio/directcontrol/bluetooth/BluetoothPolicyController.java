/*
 * Translates cloud Bluetooth policies into device settings and undoes them. getPolicyFromCloud
 * turns each plist value into a SimplePolicyObject tagged with this controller's table: single
 * values keep their string form, and lists are joined into one string with SEPARATOR. loadPolicy
 * and removePolicy take such objects, fetch a BluetoothPolicyManager from the factory on every
 * call, and switch on the policy key to call the matching manager method. When no manager exists,
 * both methods return false. The UUID and device lists need their restriction flag switched on
 * before they can be edited, so those branches check and activate the flag first.
 */
package com.telravio.directcontrol.bluetooth;

import android.support.annotation.NonNull;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.policy.AbstractProfileTableController;
import com.telravio.directcontrol.utilities.SimplePolicyObject;
import com.dd.plist.NSObject;
import com.dd.plist.PListUtils;

import java.util.List;
import java.util.Map;

public final class BluetoothPolicyController extends AbstractProfileTableController {

    /**
     * Joins list values in getPolicyFromCloud and splits them again in loadPolicy and
     * removePolicy, so both sides must use the same separator. Values built with a different
     * separator would no longer split into the same entries.
     */
    private static final String SEPARATOR = ",";

    @Override
    protected int getDbProfileTable() {
        // Also stamped into every object that getPolicyFromCloud builds, so objects made here
        // always carry this table id.
        return 15;
    }

    @Override
    protected SimplePolicyObject getPolicyFromCloud(int clientKey, @NonNull NSObject policy) {
        // Stays null for any key the switch does not list, and that null becomes the method's
        // return value.
        String policyValue = null;

        switch (clientKey) {
            // single value policies
            case 1000:
            case 1001:
            case 1003:
            case 1004:
            case 1005:
            case 1006:
            case 1011:
                // Keys 1000 to 1006 and 1011 keep the value as text; loadPolicy parses it later
                // with Boolean.valueOf.
                policyValue = policy.toString();
                break;
            // list policies, stored as a joined string
            case 1007:
            case 1008:
            case 1009:
            case 1010:
            case 1012:
            case 1013:
                // Keys 1007 to 1010, 1012 and 1013 hold arrays. They are flattened into one string
                // here and split back into a list when applied or removed.
                policyValue = PListUtils.joinNSArray(policy, SEPARATOR);
                break;
            default:
                // Unknown keys are only logged here; no exception is thrown.
                LogUtil.warning(TAG, "Unknown clientKey: " + clientKey);
                break;
        }

        // Callers must handle a null return for keys the switch does not recognize.
        return policyValue != null ? new SimplePolicyObject(clientKey, getDbProfileTable(),
                policyValue, false, true) : null;
    }

    @Override
    protected boolean loadPolicy(SimplePolicyObject obj) {
        // Looked up fresh on each call rather than cached; the factory returns null on devices it
        // does not treat as SAFE.
        final BluetoothPolicyManager bluetoothManager =
                BluetoothPolicyManagerFactory.getBluetoothPolicyManager();
        if (null == bluetoothManager) {
            LogUtil.debug(TAG, "bluetoothManager is null, probably it is a non-SAFE, return...");
            // Returns early without writing obj.mPolicySetResult.
            return false;
        }

        // Each known branch writes its outcome into obj.mPolicySetResult, and that field is also
        // the return value.
        switch (obj.mPolicyName) {
            // enable
            case 1000:
                // Boolean.valueOf(String) gives true only for "true" in any letter case; any other
                // text, including null, passes false to the manager.
                obj.mPolicySetResult =
                        bluetoothManager.allowOutgoingCalls(Boolean.valueOf(obj.mPolicyValue));
                LogUtil.debug(TAG, "allowOutgoingCalls: " + obj.mPolicySetResult);
                break;
            case 1001:
                obj.mPolicySetResult =
                        bluetoothManager.setDesktopConnectivityState(Boolean.valueOf(obj.mPolicyValue));
                LogUtil.debug(TAG, "setDesktopConnectivityState: " + obj.mPolicySetResult);
                break;
            case 1003:
                obj.mPolicySetResult =
                        bluetoothManager.setDiscoverableState(Boolean.valueOf(obj.mPolicyValue));
                LogUtil.debug(TAG, "setDiscoverableState: " + obj.mPolicySetResult);
                break;
            case 1004:
                obj.mPolicySetResult = bluetoothManager.setAllowBluetoothDataTransfer(Boolean
                        .valueOf(obj.mPolicyValue));
                LogUtil.debug(TAG, "setAllowBluetoothDataTransfer: " + obj.mPolicySetResult);
                break;
            case 1005:
                obj.mPolicySetResult = bluetoothManager.setPairingState(Boolean.valueOf(obj
                        .mPolicyValue));
                LogUtil.debug(TAG, "setPairingState: " + obj.mPolicySetResult);
                break;
            case 1006:
                obj.mPolicySetResult =
                        bluetoothManager.setLimitedDiscoverableState(Boolean.valueOf(obj
                                .mPolicyValue));
                LogUtil.debug(TAG, "setLimitedDiscoverableState: " + obj.mPolicySetResult);
                break;

            // for WhiteListBlueToothUUIDs
            case 1007:
                // The white list can only be edited while the UUID restriction is on. If it is
                // off, the code activates it and then queries the state again, so the later check
                // uses the queried state rather than the return value of activate.
                boolean isBluetoothUUIDRestrictionActivated =
                        bluetoothManager.isBluetoothUUIDRestrictionActive();
                LogUtil.debug(TAG, "isBluetoothUUIDRestrictionActivated: "
                        + isBluetoothUUIDRestrictionActivated);
                if (!isBluetoothUUIDRestrictionActivated) {
                    isBluetoothUUIDRestrictionActivated =
                            bluetoothManager.activateBluetoothUUIDRestriction(true);
                    LogUtil.debug(TAG, "activateBluetoothUUIDRestriction(true): "
                            + isBluetoothUUIDRestrictionActivated);
                    isBluetoothUUIDRestrictionActivated =
                            bluetoothManager.isBluetoothUUIDRestrictionActive();
                    LogUtil.debug(TAG, "isBluetoothUUIDRestrictionActivated after: "
                            + isBluetoothUUIDRestrictionActivated);
                }
                // If the restriction is still off, the list is left untouched and the policy is
                // reported as failed.
                if (isBluetoothUUIDRestrictionActivated) {
                    final List<String> array = PListUtils.splitString(obj.mPolicyValue, SEPARATOR);
                    obj.mPolicySetResult = bluetoothManager.addBluetoothUUIDsToWhiteList(array);
                    LogUtil.debug(TAG, "addBluetoothUUIDsToWhiteList: " + obj.mPolicySetResult);
                } else {
                    obj.mPolicySetResult = false;
                }
                break;
            // for BlackListBlueToothUUIDs
            case 1008:
                // The variable is declared in case 1007 but is in scope for the whole switch
                // block, so it is assigned here before use. Wrapping case 1007 in braces would
                // stop this case from compiling.
                isBluetoothUUIDRestrictionActivated = bluetoothManager.isBluetoothUUIDRestrictionActive();
                LogUtil.debug(TAG, "isBluetoothUUIDRestrictionActivated: "
                        + isBluetoothUUIDRestrictionActivated);
                if (!isBluetoothUUIDRestrictionActivated) {
                    isBluetoothUUIDRestrictionActivated =
                            bluetoothManager.activateBluetoothUUIDRestriction(true);
                    LogUtil.debug(TAG, "activateBluetoothUUIDRestriction(true): "
                            + isBluetoothUUIDRestrictionActivated);
                    isBluetoothUUIDRestrictionActivated =
                            bluetoothManager.isBluetoothUUIDRestrictionActive();
                    LogUtil.debug(TAG, "isBluetoothUUIDRestrictionActivated after: "
                            + isBluetoothUUIDRestrictionActivated);
                }
                if (isBluetoothUUIDRestrictionActivated) {
                    final List<String> array = PListUtils.splitString(obj.mPolicyValue, SEPARATOR);
                    obj.mPolicySetResult = bluetoothManager.addBluetoothUUIDsToBlackList(array);
                    LogUtil.debug(TAG, "addBluetoothUUIDsToBlackList: " + obj.mPolicySetResult);
                } else {
                    obj.mPolicySetResult = false;
                }
                break;

            case 1009:
                // Unlike the UUID branches, this one trusts the return value of
                // activateBluetoothDeviceRestriction and does not query the state a second time.
                boolean isBluetoothDeviceRestrictionActivated = bluetoothManager.isBluetoothDeviceRestrictionActive();
                LogUtil.debug(TAG, "bluetoothManager.isBluetoothDeviceRestrictionActive: " +
                        isBluetoothDeviceRestrictionActivated);
                if (!isBluetoothDeviceRestrictionActivated) {
                    isBluetoothDeviceRestrictionActivated = bluetoothManager.activateBluetoothDeviceRestriction(true);
                    LogUtil.debug(TAG, "bluetoothManager.activateBluetoothDeviceRestriction(true): " +
                            isBluetoothDeviceRestrictionActivated);
                }
                if (isBluetoothDeviceRestrictionActivated) {
                    final List<String> array = PListUtils.splitString(obj.mPolicyValue, SEPARATOR);
                    obj.mPolicySetResult = bluetoothManager.addBluetoothDevicesToWhiteList(array);
                    LogUtil.debug(TAG, "addBluetoothDevicesToWhiteList: " + obj.mPolicySetResult);
                } else {
                    obj.mPolicySetResult = false;
                }
                break;
            case 1010:
                // This reuses the variable declared in case 1009, which is in scope across the
                // switch block.
                isBluetoothDeviceRestrictionActivated = bluetoothManager.isBluetoothDeviceRestrictionActive();
                LogUtil.debug(TAG, "bluetoothManager.isBluetoothDeviceRestrictionActive: " +
                        isBluetoothDeviceRestrictionActivated);
                if (!isBluetoothDeviceRestrictionActivated) {
                    isBluetoothDeviceRestrictionActivated = bluetoothManager.activateBluetoothDeviceRestriction(true);
                    LogUtil.debug(TAG, "bluetoothManager.activateBluetoothDeviceRestriction(true): " +
                            isBluetoothDeviceRestrictionActivated);
                }
                if (isBluetoothDeviceRestrictionActivated) {
                    final List<String> array = PListUtils.splitString(obj.mPolicyValue, SEPARATOR);
                    obj.mPolicySetResult = bluetoothManager.addBluetoothDevicesToBlackList(array);
                    LogUtil.debug(TAG, "addBluetoothDevicesToBlackList: " + obj.mPolicySetResult);
                } else {
                    obj.mPolicySetResult = false;
                }
                break;
            case 1011:
                // The string is parsed the same way as the other single-value keys, so any text
                // other than "true" turns logging off.
                obj.mPolicySetResult = bluetoothManager.setBluetoothLogEnabled(Boolean.valueOf(obj.mPolicyValue));
                LogUtil.debug(TAG, "setBluetoothLogEnabled: " + obj.mPolicySetResult);
                break;
            case 1012:
                // Each entry becomes a profile id through Integer.valueOf. A non-numeric entry
                // throws NumberFormatException, which propagates out of loadPolicy.
                final List<String> arrayForEnabledProfiles = PListUtils.splitString(obj.mPolicyValue, SEPARATOR);
                // Starting at true means an empty list succeeds. The &= step still calls
                // setProfileState for every entry, but one failure makes the result false: for
                // "1,2", if profile 2 fails, the result is true & true & false = false.
                obj.mPolicySetResult = true;
                for (String value : arrayForEnabledProfiles) {
                    obj.mPolicySetResult &=
                            bluetoothManager.setProfileState(true, Integer.valueOf(value));
                }
                break;
            case 1013:
                // Same folding as case 1012, except that it passes false to disable each listed
                // profile.
                final List<String> arrayForDisabledProfiles = PListUtils.splitString(obj.mPolicyValue, SEPARATOR);
                obj.mPolicySetResult = true;
                for (String value : arrayForDisabledProfiles) {
                    obj.mPolicySetResult &=
                            bluetoothManager.setProfileState(false, Integer.valueOf(value));
                }
                break;
            default:
                // No result is written for an unknown key, so the object's existing
                // mPolicySetResult is logged and returned unchanged.
                LogUtil.warning(TAG, "Unknown policyKey: " + obj.mPolicyName);
                break;
        } // End of switch

        LogUtil.debug(TAG, "loadPolicy " + obj.mPolicyName + " result: " + obj.mPolicySetResult);
        return obj.mPolicySetResult;

    }

    @Override
    protected boolean removePolicy(SimplePolicyObject obj) {

        // A missing manager means nothing is undone and false is returned.
        final BluetoothPolicyManager bluetoothManager =
                BluetoothPolicyManagerFactory.getBluetoothPolicyManager();
        if (null == bluetoothManager) {
            LogUtil.debug(TAG, "bluetoothManager is null, probably it is a non-SAFE, return...");
            return false;
        }

        // Only the list branches, 1007 to 1010, can change res; every other key returns true.
        boolean res = true;
        switch (obj.mPolicyName) {
            case 1000:
                // Removing a single-value key restores true and ignores the manager's return, so
                // res stays true even if the call fails.
                bluetoothManager.allowOutgoingCalls(true);
                break;
            case 1001:
                bluetoothManager.setDesktopConnectivityState(true);
                break;
            case 1003:
                bluetoothManager.setDiscoverableState(true);
                break;
            case 1004:
                bluetoothManager.setAllowBluetoothDataTransfer(true);
                break;
            case 1005:
                bluetoothManager.setPairingState(true);
                break;
            case 1006:
                bluetoothManager.setLimitedDiscoverableState(true);
                break;
            case 1007:
                // To remove UUIDs, the restriction is first activated if needed, as in loadPolicy.
                // The entries are then removed and the restriction is switched off. res takes the
                // result of that deactivation only, while the removal result is only logged. If
                // activation fails, nothing is removed and res stays true.
                boolean isBluetoothUUIDRestrictionActivated =
                        bluetoothManager.isBluetoothUUIDRestrictionActive();
                LogUtil.debug(TAG, "isBluetoothUUIDRestrictionActivated: "
                        + isBluetoothUUIDRestrictionActivated);
                if (!isBluetoothUUIDRestrictionActivated) {
                    isBluetoothUUIDRestrictionActivated = bluetoothManager.activateBluetoothUUIDRestriction(true);
                    LogUtil.debug(TAG, "activateBluetoothUUIDRestriction(true): "
                            + isBluetoothUUIDRestrictionActivated);
                    isBluetoothUUIDRestrictionActivated = bluetoothManager.isBluetoothUUIDRestrictionActive();
                    LogUtil.debug(TAG, "isBluetoothUUIDRestrictionActivated after: "
                            + isBluetoothUUIDRestrictionActivated);
                }
                if (isBluetoothUUIDRestrictionActivated) {
                    final List<String> array = PListUtils.splitString(obj.mPolicyValue, SEPARATOR);
                    final boolean removeResult = bluetoothManager.removeBluetoothUUIDsFromWhiteList(array);
                    LogUtil.debug(TAG, "removeBluetoothUUIDsFromWhiteList: " + removeResult);
                    // Cases 1007 and 1008 both switch off the same UUID restriction flag after
                    // removing their own entries.
                    res = bluetoothManager.activateBluetoothUUIDRestriction(false);
                    LogUtil.debug(TAG, "activateBluetoothUUIDRestriction(false): " + res);
                }
                break;
            case 1008:
                // This reuses the variable declared in case 1007; the flow mirrors that case but
                // edits the black list.
                isBluetoothUUIDRestrictionActivated = bluetoothManager.isBluetoothUUIDRestrictionActive();
                LogUtil.debug(TAG, "isBluetoothUUIDRestrictionActivated: "
                        + isBluetoothUUIDRestrictionActivated);
                if (!isBluetoothUUIDRestrictionActivated) {
                    isBluetoothUUIDRestrictionActivated = bluetoothManager.activateBluetoothUUIDRestriction(true);
                    LogUtil.debug(TAG, "activateBluetoothUUIDRestriction(true): "
                            + isBluetoothUUIDRestrictionActivated);
                    isBluetoothUUIDRestrictionActivated = bluetoothManager.isBluetoothUUIDRestrictionActive();
                    LogUtil.debug(TAG, "isBluetoothUUIDRestrictionActivated after: "
                            + isBluetoothUUIDRestrictionActivated);
                }
                if (isBluetoothUUIDRestrictionActivated) {
                    final List<String> array = PListUtils.splitString(obj.mPolicyValue, SEPARATOR);
                    final boolean removeResult = bluetoothManager.removeBluetoothUUIDsFromBlackList(array);
                    LogUtil.debug(TAG, "removeBluetoothUUIDsFromBlackList: " + removeResult);
                    res = bluetoothManager.activateBluetoothUUIDRestriction(false);
                    LogUtil.debug(TAG, "activateBluetoothUUIDRestriction(false): " + res);
                }
                break;
            case 1009:
                // As in loadPolicy, the device branches trust the return value of activate and do
                // not query the state again.
                boolean isBluetoothDeviceRestrictionActivated = bluetoothManager.isBluetoothDeviceRestrictionActive();
                LogUtil.debug(TAG, "bluetoothManager.isBluetoothDeviceRestrictionActive: "
                        + isBluetoothDeviceRestrictionActivated);
                if (!isBluetoothDeviceRestrictionActivated) {
                    isBluetoothDeviceRestrictionActivated = bluetoothManager.activateBluetoothDeviceRestriction(true);
                    LogUtil.debug(TAG, "bluetoothManager.activateBluetoothDeviceRestriction(true): "
                            + isBluetoothDeviceRestrictionActivated);
                }
                if (isBluetoothDeviceRestrictionActivated) {
                    final List<String> array = PListUtils.splitString(obj.mPolicyValue, SEPARATOR);
                    final boolean removeResult = bluetoothManager.removeBluetoothDevicesFromWhiteList(array);
                    LogUtil.debug(TAG, "removeBluetoothDevicesFromWhiteList: " + removeResult);
                    // res becomes the deactivation result, so a failed removal alone does not make
                    // the method return false.
                    res = bluetoothManager.activateBluetoothDeviceRestriction(false);
                    LogUtil.debug(TAG, "bluetoothManager.activateBluetoothDeviceRestriction(false): " + res);
                }
                break;
            case 1010:
                // This reuses the variable declared in case 1009, which is in scope across the
                // switch block.
                isBluetoothDeviceRestrictionActivated = bluetoothManager.isBluetoothDeviceRestrictionActive();
                LogUtil.debug(TAG, "bluetoothManager.isBluetoothDeviceRestrictionActive: "
                        + isBluetoothDeviceRestrictionActivated);
                if (!isBluetoothDeviceRestrictionActivated) {
                    isBluetoothDeviceRestrictionActivated = bluetoothManager.activateBluetoothDeviceRestriction(true);
                    LogUtil.debug(TAG, "bluetoothManager.activateBluetoothDeviceRestriction(true): "
                            + isBluetoothDeviceRestrictionActivated);
                }
                if (isBluetoothDeviceRestrictionActivated) {
                    final List<String> array = PListUtils.splitString(obj.mPolicyValue, SEPARATOR);
                    final boolean removeResult = bluetoothManager.removeBluetoothDevicesFromBlackList(array);
                    LogUtil.debug(TAG, "removeBluetoothDevicesFromBlackList: " + removeResult);
                    res = bluetoothManager.activateBluetoothDeviceRestriction(false);
                    LogUtil.debug(TAG, "bluetoothManager.activateBluetoothDeviceRestriction(false): " + res);
                }
                break;
            case 1011:
                // The log key reverts to false, whereas the other single-value keys revert to
                // true.
                bluetoothManager.setBluetoothLogEnabled(false);
                break;
            // Nothing is undone for the enabled-profiles key; those profiles stay enabled and res
            // stays true.
            case 1012:
                break;
            case 1013: {
                // re-enable the profiles that were disabled
                final List<String> array = PListUtils.splitString(obj.mPolicyValue, SEPARATOR);
                // Failures are counted only for the log and never change res, so this key returns
                // true even if every profile fails. A non-numeric entry throws
                // NumberFormatException from Integer.valueOf.
                int numberOfFail = 0;
                for (String value : array) {
                    final boolean profileResult = bluetoothManager.setProfileState(true, Integer.valueOf(value));
                    if (!profileResult) {
                        numberOfFail++;
                    }
                }
                LogUtil.debug(TAG, "reset Bluetooth profile from disable to enable number of fail: "
                        + numberOfFail);
                break;
            }
            default:
                // Unknown keys are logged and the method still returns true.
                LogUtil.debug(TAG, "policy not found, policy=" + obj.mPolicyName + ", value=" + obj.mPolicyValue);
                break;
        }
        return res;
    }

    @Override
    public void resetAll() {
        resetPolicy("com.telravio.mobile.bluetooth.safe");
    }

    @Override
    protected Map<String, Integer> getRecognizedPolicyKeys(String enterpriseId) {
        // The key map is chosen per enterprise id from data held statically in
        // BluetoothPolicyManagerUtility, not from state in this controller.
        return BluetoothPolicyManagerUtility.mRecognizedPolicyKeys.get(enterpriseId);
    }


}
