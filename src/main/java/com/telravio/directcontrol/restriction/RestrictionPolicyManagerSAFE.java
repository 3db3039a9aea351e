/*
 * Implements RestrictionPolicyManager as a lazily created singleton that forwards each restriction
 * setter and query to the ISAFEAgentService supplied by SamsungAgentManager. Each forwarding
 * method first calls ensureAgentService, which fetches the service again and stores it in the
 * shared mAgentService field. It then makes its remote call inside a try block, so a missing
 * service or a RemoteException ends in a false return rather than an exception. Some calls are
 * also gated on KnoxVersionUtil checks, and a few queries skip the service and read cached profile
 * policies from DBAdapter, with one also consulting AfwUtils for device-owner status. forceGps
 * combines several remote calls to switch GPS and then lock or unlock changes to its state.
 */
package com.telravio.directcontrol.restriction;

import android.os.RemoteException;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.aidl.ISAFEAgentService;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.utils.AfwUtils;
import com.telravio.directcontrol.ADevice;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.utilities.SimplePolicyObject;

import java.util.HashMap;
import java.util.List;

/**
 * SAFE backed RestrictionPolicyManager
 *
 */
public final class RestrictionPolicyManagerSAFE implements RestrictionPolicyManager {

    /**
     * Tag passed to every LogUtil.debug call in this class, so all of its log lines can be
     * filtered under this one label.
     */
    private static final String TAG = "RestrictionPolicyManagerSAFE";
    /**
     * Stays null until the first getInstance call creates the object, and holds that same object
     * afterwards.
     */
    private static RestrictionPolicyManagerSAFE mInstance = null;
    /**
     * Overwritten by ensureAgentService on every call, so it can return to null if
     * SamsungAgentManager no longer has a service. Methods must call ensureAgentService
     * immediately before using it rather than relying on an earlier value.
     */
    private ISAFEAgentService mAgentService;
    /**
     * Resolved when the singleton is first constructed, so TelravioApplication must already hold
     * its application instance by the first getInstance call.
     */
    private ADevice mDevice = ADevice.getInstance(TelravioApplication.getAppInstance().getApplicationContext());

    /**
     * Private, so the only way to obtain an instance is getInstance.
     */
    private RestrictionPolicyManagerSAFE() {
    }

    /**
     * Returns the shared instance and builds it on first use; every later call hands back the
     * object stored in mInstance.
     */
    public static RestrictionPolicyManagerSAFE getInstance() {
        if (mInstance == null) {
            mInstance = new RestrictionPolicyManagerSAFE();
        }
        return mInstance;
    }
    /**
     * Refreshes the field from SamsungAgentManager each time instead of keeping the first value,
     * so a service that becomes available after a failed attempt is picked up on the next call. A
     * false return makes the caller log and return false without any remote call. Synchronized on
     * the instance, so two threads refreshing the field don't interleave here.
     */
    private synchronized boolean ensureAgentService() {
        mAgentService = SamsungAgentManager.getInstance().getAgentService();

        return mAgentService != null;
    }

    /**
     * Passes the allow flag to the agent and returns its answer. A false result can mean the agent
     * refused, the service was missing, or the binder call failed, so the return value alone
     * doesn't tell these cases apart.
     */
    @Override
    public boolean allowBluetooth(boolean allow) {
        LogUtil.debug(TAG, "allowBluetooth-->Begin");
        // Initialized to false so that both the missing-service branch and the RemoteException
        // path reach the return with false.
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.allowBluetooth(allow);
                LogUtil.debug(TAG, "result=" + result);
            } catch (RemoteException e) {
                // The exception is logged and swallowed; the method returns normally with result
                // still false, and the end marker below is still logged.
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "allowBluetooth-->end");
        }
        return result;
    }

    /**
     * Same flow as allowBluetooth, targeting the agent's allowGoogleCrashReport; the matching
     * query is isGoogleCrashReportAllowed further down.
     */
    @Override
    public boolean allowGoogleCrashReport(boolean allow) {
        LogUtil.debug(TAG, "allowGoogleCrashReport-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.allowGoogleCrashReport(allow);
                LogUtil.debug(TAG, "result=" + result);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "allowGoogleCrashReport-->end");
        }
        return result;
    }

    /**
     * Forwards the flag to the agent's allowOTAUpgrade; isOTAUpgradeAllowed reads the state back
     * through the same service.
     */
    @Override
    public boolean allowOTAUpgrade(boolean allow) {
        LogUtil.debug(TAG, "allowOTAUpgrade-->Begin");
        boolean result = false;
        if(!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.allowOTAUpgrade(allow);
                LogUtil.debug(TAG, "result=" + result);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "allowOTAUpgrade-->end");
        }
        return result;
    }

    /**
     * Passes allow to the agent's allowSDCardWrite. This is separate from setSdCardState and
     * allowUsbHostStorage, which each go to their own agent call.
     */
    @Override
    public boolean allowSDCardWrite(boolean allow) {
        LogUtil.debug(TAG, "allowSDCardWrite-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.allowSDCardWrite(allow);
                LogUtil.debug(TAG, "result=" + result);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "allowSDCardWrite-->end");
        }
        return result;
    }

    /**
     * Forwards to allowSettingsChanges on the agent; the matching query isSettingsChangesAllowed
     * takes a showPopup flag, while this setter takes only allow.
     */
    @Override
    public boolean allowSettingsChanges(boolean allow) {
        LogUtil.debug(TAG, "allowSettingsChanges-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.allowSettingsChanges(allow);
                LogUtil.debug(TAG, "result=" + result);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "allowSettingsChanges-->end");
        }
        return result;
    }

    /**
     * Passes allow through to the agent's allowVpn and returns its answer, or false when the
     * service is missing or the call throws.
     */
    @Override
    public boolean allowVpn(boolean allow) {

        LogUtil.debug(TAG, "allowVpn-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.allowVpn(allow);
                LogUtil.debug(TAG, "result=" + result);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "allowVpn-->end");
        }
        return result;
    }

    /**
     * Forwards to allowWiFi on the agent. The matching query is isWiFiEnabled, which also takes
     * showPopup.
     */
    @Override
    public boolean allowWiFi(boolean allow) {
        LogUtil.debug(TAG, "allowWiFi-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.allowWiFi(allow);
                LogUtil.debug(TAG, "result=" + result);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "allowWiFi-->end");
        }
        return result;
    }

    /**
     * Forwards to the agent's setAllowNonMarketApps. The query for this setting is
     * getAllowNonMarketAppsEnable, which calls isNonMarketAppAllowed rather than a same-named
     * getter.
     */
    @Override
    public boolean setAllowNonMarketApps(boolean allow) {
        LogUtil.debug(TAG, "setAllowNonMarketApps-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.setAllowNonMarketApps(allow);
                LogUtil.debug(TAG, "result=" + result);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "setAllowNonMarketApps-->end");
        }
        return result;
    }

    /**
     * Forwards allow to the agent's setBackup; the state is read back by getBackupEnable through
     * isBackupAllowed.
     */
    @Override
    public boolean setBackup(boolean allow) {
        LogUtil.debug(TAG, "setBackup-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.setBackup(allow);
                LogUtil.debug(TAG, "result=" + result);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "setBackup-->end");
        }
        return result;
    }

    /**
     * Sends isEnable to the agent's setCameraState. The matching query isCameraEnabled doesn't ask
     * the agent; it reads the cached profile policies from DBAdapter instead.
     */
    @Override
    public boolean setCameraState(boolean isEnable) {
        LogUtil.debug(TAG, "setCameraState-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.setCameraState(isEnable);
                LogUtil.debug(TAG, "result=" + result);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "setCameraState-->end");
        }
        return result;
    }

    /**
     * Forwards isEnable to setClipboardEnabled. Sharing clipboard content is a separate,
     * version-gated setting under allowClipboardShare.
     */
    @Override
    public boolean setClipboardEnabled(boolean isEnable) {
        LogUtil.debug(TAG, "setClipboardEnabled-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.setClipboardEnabled(isEnable);
                LogUtil.debug(TAG, "result=" + result);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "setClipboardEnabled-->end");
        }
        return result;
    }

    /**
     * Passes isEnable to the agent's setEnableNFC; isNFCEnabled reads it back with no parameters.
     */
    @Override
    public boolean setEnableNFC(boolean isEnable) {
        LogUtil.debug(TAG, "setEnableNFC-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.setEnableNFC(isEnable);
                LogUtil.debug(TAG, "result=" + result);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "setEnableNFC-->end");

        }
        return result;
    }

    /**
     * Forwards isEnable to setScreenCapture on the agent and returns that call's result, or false
     * on any failure.
     */
    @Override
    public boolean setScreenCapture(boolean isEnable) {
        LogUtil.debug(TAG, "setScreenCapture-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.setScreenCapture(isEnable);
                LogUtil.debug(TAG, "result=" + result);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "setScreenCapture-->end");
        }
        return result;
    }

    /**
     * Forwards to the agent's setSdCardState, the counterpart of isSdCardEnabled.
     */
    @Override
    public boolean setSdCardState(boolean isEnable) {
        LogUtil.debug(TAG, "setSdCardState-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.setSdCardState(isEnable);
                LogUtil.debug(TAG, "result=" + result);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "setSdCardState-->end");
        }
        return result;
    }

    /**
     * Forwards to setTethering on the agent. USB, Wi-Fi and Bluetooth tethering each have their
     * own setter further down, so this call doesn't stand in for them here.
     */
    @Override
    public boolean setTethering(boolean isEnable) {
        LogUtil.debug(TAG, "setTethering-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.setTethering(isEnable);
                LogUtil.debug(TAG, "result=" + result);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "setTethering-->end");
        }
        return result;
    }

    /**
     * Passes allow to setUsbDebuggingEnable; the read-back is isUsbDebuggingEnabled.
     */
    @Override
    public boolean setUsbDebuggingEnable(boolean allow) {
        LogUtil.debug(TAG, "setUsbDebuggingEnable-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.setUsbDebuggingEnable(allow);
                LogUtil.debug(TAG, "result=" + result);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "setUsbDebuggingEnable-->end");
        }
        return result;
    }

    /**
     * Forwards isEnable to the agent's setUsbMassStorage; the query isUsbMassStorageEnabled takes
     * a showPopup flag.
     */
    @Override
    public boolean setUsbMassStorage(boolean isEnable) {
        LogUtil.debug(TAG, "setUsbMassStorage-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.setUsbMassStorage(isEnable);
                LogUtil.debug(TAG, "result=" + result);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "setUsbMassStorage-->end");
        }
        return result;
    }

    /**
     * Forwards isEnable to setUsbMediaPlayerAvailability, paired with isUsbMediaPlayerAvailable.
     */
    @Override
    public boolean setUsbMediaPlayerAvailability(boolean isEnable) {
        LogUtil.debug(TAG, "setUsbMediaPlayerAvailability-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.setUsbMediaPlayerAvailability(isEnable);
                LogUtil.debug(TAG, "result=" + result);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "setUsbMediaPlayerAvailability-->end");
        }
        return result;
    }

    /**
     * Passes showPopup unchanged to the agent's isBluetoothEnabled. Its log lines carry the label
     * getBluetoothEnable, which is the text to search for in logs.
     */
    @Override
    public boolean isBluetoothEnabled(boolean showPopup) {
        LogUtil.debug(TAG, "getBluetoothEnable-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                // Unlike the setters, the result is logged after the try rather than inside it.
                result = mAgentService.isBluetoothEnabled(showPopup);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            // Runs after the try, so the logged value is also printed when the remote call threw
            // and result stayed false.
            LogUtil.debug(TAG, "result = " + result);
            LogUtil.debug(TAG, "getBluetoothEnable-->End");
        }
        return result;
    }

    /**
     * Queries the agent's isGoogleCrashReportAllowed. When the service is unavailable it reports
     * false, the same value as "not allowed".
     */
    @Override
    public boolean isGoogleCrashReportAllowed() {
        LogUtil.debug(TAG, "isGoogleCrashReportAllowed-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.isGoogleCrashReportAllowed();
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "result = " + result);
            LogUtil.debug(TAG, "isGoogleCrashReportAllowed-->End");
        }
        return result;
    }

    /**
     * Reads isOTAUpgradeAllowed from the agent. A missing service or a RemoteException is
     * indistinguishable from the policy being off.
     */
    @Override
    public boolean isOTAUpgradeAllowed() {
        LogUtil.debug(TAG, "isOTAUpgradeAllowed-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.isOTAUpgradeAllowed();
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "result = " + result);
            LogUtil.debug(TAG, "isOTAUpgradeAllowed-->End");
        }
        return result;
    }

    /**
     * Asks the agent whether SD card writes are allowed; returns false when it can't ask.
     */
    @Override
    public boolean isSDCardWriteAllowed() {
        LogUtil.debug(TAG, "isSDCardWriteAllowed-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.isSDCardWriteAllowed();
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "result = " + result);
            LogUtil.debug(TAG, "isSDCardWriteAllowed-->End");
        }
        return result;
    }

    /**
     * Forwards showPopup to isSettingsChangesAllowed and returns the agent's answer, or false on
     * failure.
     */
    @Override
    public boolean isSettingsChangesAllowed(boolean showPopup) {
        LogUtil.debug(TAG, "isSettingsChangesAllowed-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.isSettingsChangesAllowed(showPopup);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "result = " + result);
            LogUtil.debug(TAG, "isSettingsChangesAllowed-->End");
        }
        return result;
    }

    /**
     * Returns the agent's isVpnAllowed value, or false when the service is absent or the call
     * throws.
     */
    @Override
    public boolean isVpnAllowed() {
        LogUtil.debug(TAG, "isVpnAllowed-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.isVpnAllowed();
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "result = " + result);
            LogUtil.debug(TAG, "isVpnAllowed-->End");
        }
        return result;
    }

    /**
     * Forwards showPopup to the agent's isWiFiEnabled; the result is logged after the try.
     */
    @Override
    public boolean isWiFiEnabled(boolean showPopup) {
        LogUtil.debug(TAG, "isWiFiEnabled-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.isWiFiEnabled(showPopup);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "result = " + result);
            LogUtil.debug(TAG, "isWiFiEnabled-->End");
        }
        return result;
    }

    /**
     * Reads the setting through the agent's isNonMarketAppAllowed, the query for what
     * setAllowNonMarketApps writes.
     */
    @Override
    public boolean getAllowNonMarketAppsEnable() {
        LogUtil.debug(TAG, "getAllowNonMarketAppsEnable-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.isNonMarketAppAllowed();
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "result = " + result);
            LogUtil.debug(TAG, "getAllowNonMarketAppsEnable-->End");
        }
        return result;
    }

    /**
     * The enforced flag goes unchanged to the agent's isBackupAllowed; how that flag changes the
     * answer is decided by the agent.
     */
    @Override
    public boolean getBackupEnable(boolean enforced) {
        LogUtil.debug(TAG, "getBackupEnable-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.isBackupAllowed(enforced);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "result = " + result);
            LogUtil.debug(TAG, "getBackupEnable-->End");
        }
        return result;
    }

    /**
     * Doesn't call ensureAgentService, so it answers from the database even when the agent service
     * is unavailable, and it never throws RemoteException.
     */
    @Override
    public boolean isCameraEnabled(boolean showPopup) {
        LogUtil.debug(TAG, "isCameraEnabled-->Begin");
        // Read the camera policy from cached data instead of the agent service.
        HashMap<Integer, String> deviceRestrictionPolicies = DBAdapter.getDBInstance().getProfilePolicies(2);
        // The value under key 21 of the map returned for profile 2 decides the result; the map
        // holds string values.
        String enable = deviceRestrictionPolicies.get(21);
        // Starts at true, so a missing key or an empty string makes the method return true.
        boolean result = true;
        if (enable != null && enable.length() > 0) {
            // Boolean.parseBoolean gives true only for "true" in any letter case; for example
            // "TRUE" gives true, while "1" or "yes" gives false.
            result = Boolean.parseBoolean(enable);
        }
        LogUtil.debug(TAG, "result = " + result);
        LogUtil.debug(TAG, "isCameraEnabled-->End");
        return result;
    }

    /**
     * Forwards showPopup to isClipboardAllowed on the agent and returns its answer, or false on
     * failure.
     */
    @Override
    public boolean isClipboardAllowed(boolean showPopup) {
        LogUtil.debug(TAG, "isClipboardAllowed-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.isClipboardAllowed(showPopup);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "result = " + result);
            LogUtil.debug(TAG, "isClipboardAllowed-->End");
        }
        return result;
    }

    /**
     * Returns the agent's isNFCEnabled with no parameters; false when the service can't be
     * reached.
     */
    @Override
    public boolean isNFCEnabled() {
        LogUtil.debug(TAG, "isNFCEnabled-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.isNFCEnabled();
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "result = " + result);
            LogUtil.debug(TAG, "isNFCEnabled-->End");
        }
        return result;
    }

    /**
     * Forwards showPopup to isScreenCaptureEnabled and returns false when the call can't be made.
     */
    @Override
    public boolean isScreenCaptureEnabled(boolean showPopup) {
        LogUtil.debug(TAG, "isScreenCaptureEnabled-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.isScreenCaptureEnabled(showPopup);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "result = " + result);
            LogUtil.debug(TAG, "isScreenCaptureEnabled-->End");
        }
        return result;
    }

    /**
     * Reads isSdCardEnabled from the agent, the counterpart of setSdCardState.
     */
    @Override
    public boolean isSdCardEnabled() {
        LogUtil.debug(TAG, "isSdCardEnabled-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.isSdCardEnabled();
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "result = " + result);
            LogUtil.debug(TAG, "isSdCardEnabled-->End");
        }
        return result;
    }

    /**
     * Returns the agent's general isTetheringEnabled value; the USB, Wi-Fi and Bluetooth variants
     * are queried by their own methods.
     */
    @Override
    public boolean isTetheringEnabled() {
        LogUtil.debug(TAG, "isTetheringEnabled-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.isTetheringEnabled();
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "result = " + result);
            LogUtil.debug(TAG, "isTetheringEnabled-->End");
        }
        return result;
    }

    /**
     * Asks the agent for isUsbDebuggingEnabled; false also covers a missing service or a failed
     * binder call.
     */
    @Override
    public boolean isUsbDebuggingEnabled() {
        LogUtil.debug(TAG, "isUsbDebuggingEnabled-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.isUsbDebuggingEnabled();
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "result = " + result);
            LogUtil.debug(TAG, "isUsbDebuggingEnabled-->End");
        }
        return result;
    }

    /**
     * Forwards showPopup to isUsbMassStorageEnabled on the agent.
     */
    @Override
    public boolean isUsbMassStorageEnabled(boolean showPopup) {
        LogUtil.debug(TAG, "isUsbMassStorageEnabled-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.isUsbMassStorageEnabled(showPopup);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "result = " + result);
            LogUtil.debug(TAG, "isUsbMassStorageEnabled-->End");
        }
        return result;
    }

    /**
     * Forwards showPopup to isUsbMediaPlayerAvailable and logs the result afterwards, including
     * after a failure.
     */
    @Override
    public boolean isUsbMediaPlayerAvailable(boolean showPopup) {
        LogUtil.debug(TAG, "isUsbMediaPlayerAvailable-->Begin");
        boolean result = false;
        if ( !ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.isUsbMediaPlayerAvailable(showPopup);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException" + e);
            }
            LogUtil.debug(TAG, "result = " + result);
            LogUtil.debug(TAG, "isUsbMediaPlayerAvailable-->End");
        }
        return result;
    }


    /**
     * Forwards isEnable to setMicrophoneState. Only the begin and end markers are logged here,
     * with no result line, so check isMicrophoneEnabled to confirm the state.
     */
    @Override
    public boolean setMicrophoneState(boolean isEnable) {
        LogUtil.debug(TAG, "setMicrophoneState-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.setMicrophoneState(isEnable);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "setMicrophoneState-->end");
        }
        return result;
    }

    /**
     * Passes showPopup to the agent's isMicrophoneEnabled and returns its answer.
     */
    @Override
    public boolean isMicrophoneEnabled(boolean showPopup) {
        LogUtil.debug(TAG, "isMicrophoneEnabled-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.isMicrophoneEnabled(showPopup);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "result = " + result);
            LogUtil.debug(TAG, "isMicrophoneEnabled-->End");
        }
        return result;
    }

    /**
     * Forwards isEnable to the agent's setUsbTethering; the state is read back through
     * getUsbTetheringEnable.
     */
    @Override
    public boolean setUsbTethering(boolean isEnable) {
        LogUtil.debug(TAG, "setUsbTethering-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.setUsbTethering(isEnable);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "setUsbTethering-->end");
        }
        return result;
    }

    /**
     * Reads getUsbTetheringEnable from the agent; returns false when the service is missing or the
     * call fails.
     */
    @Override
    public boolean getUsbTetheringEnable() {
        LogUtil.debug(TAG, "getUsbTetheringEnable-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.getUsbTetheringEnable();
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "result = " + result);
            LogUtil.debug(TAG, "getUsbTetheringEnable-->End");
        }
        return result;
    }

    /**
     * Sends isEnable to setWifiTethering on the agent, paired with isWifiTetheringEnabled.
     */
    @Override
    public boolean setWifiTethering(boolean isEnable) {
        LogUtil.debug(TAG, "setWifiTethering-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.setWifiTethering(isEnable);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "setWifiTethering-->end");
        }
        return result;
    }

    /**
     * Reads isWifiTetheringEnabled from the agent and logs the value after the try.
     */
    @Override
    public boolean isWifiTetheringEnabled() {
        LogUtil.debug(TAG, "isWifiTetheringEnabled-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.isWifiTetheringEnabled();
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "result = " + result);
            LogUtil.debug(TAG, "isWifiTetheringEnabled-->End");
        }
        return result;
    }

    /**
     * Forwards enable to setCellularData, whose query is isCellularDataAllowed.
     */
    @Override
    public boolean setCellularData(boolean enable) {
        LogUtil.debug(TAG, "setCellularData-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.setCellularData(enable);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "setCellularData-->end");
        }
        return result;
    }

    /**
     * Returns the agent's isCellularDataAllowed; false also stands for "couldn't ask".
     */
    @Override
    public boolean isCellularDataAllowed() {
        LogUtil.debug(TAG, "isCellularDataAllowed-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.isCellularDataAllowed();
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "result = " + result);
            LogUtil.debug(TAG, "isCellularDataAllowed-->End");
        }
        return result;
    }

    /**
     * Passes allow to the agent's setHomeKeyState; isHomeKeyEnabled reads it back.
     */
    @Override
    public boolean setHomeKeyState(boolean allow) {
        LogUtil.debug(TAG, "setHomeKeyState-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.setHomeKeyState(allow);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "setHomeKeyState-->end");
        }
        return result;
    }

    /**
     * Reads isHomeKeyEnabled from the agent, or returns false when that isn't possible.
     */
    @Override
    public boolean isHomeKeyEnabled() {
        LogUtil.debug(TAG, "isHomeKeyEnabled-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.isHomeKeyEnabled();
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "result = " + result);
            LogUtil.debug(TAG, "isHomeKeyEnabled-->End");
        }
        return result;
    }

    /**
     * Forwards allow to the agent's allowFactoryReset. This is independent of
     * isUserDeviceResetAllowed below, which reads the database instead.
     */
    @Override
    public boolean allowFactoryReset(boolean allow) {
        LogUtil.debug(TAG, "allowFactoryReset-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.allowFactoryReset(allow);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "allowFactoryReset-->end");
        }
        return result;
    }

    /**
     * Asks the agent whether factory reset is allowed; a missing service makes it report false.
     */
    @Override
    public boolean isFactoryResetAllowed() {
        LogUtil.debug(TAG, "isFactoryResetAllowed-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.isFactoryResetAllowed();
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "result = " + result);
            LogUtil.debug(TAG, "isFactoryResetAllowed-->End");
        }
        return result;
    }

    /**
     * Sends isEnable to setBluetoothTethering, paired with isBluetoothTetheringEnabled.
     */
    @Override
    public boolean setBluetoothTethering(boolean isEnable) {
        LogUtil.debug(TAG, "setBluetoothTethering-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.setBluetoothTethering(isEnable);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "setBluetoothTethering-->end");
        }
        return result;
    }

    /**
     * Returns the agent's isBluetoothTetheringEnabled, or false on failure.
     */
    @Override
    public boolean isBluetoothTetheringEnabled() {
        LogUtil.debug(TAG, "isBluetoothTetheringEnabled-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.isBluetoothTetheringEnabled();
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "result = " + result);
            LogUtil.debug(TAG, "isBluetoothTetheringEnabled-->End");
        }
        return result;
    }

    /**
     * Forwards allow to the agent's setMockLocation; isMockLocationEnabled reads the state back.
     */
    @Override
    public boolean setMockLocation(boolean allow) {
        LogUtil.debug(TAG, "setMockLocation-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.setMockLocation(allow);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "setMockLocation-->end");
        }
        return result;
    }

    /**
     * Reads isMockLocationEnabled from the agent and logs the value after the try.
     */
    @Override
    public boolean isMockLocationEnabled() {
        LogUtil.debug(TAG, "isMockLocationEnabled-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.isMockLocationEnabled();
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "result = " + result);
            LogUtil.debug(TAG, "isMockLocationEnabled-->End");
        }
        return result;
    }

    /**
     * Passes allow to the agent's allowPowerOff and returns its answer.
     */
    @Override
    public boolean allowPowerOff(boolean allow) {
        LogUtil.debug(TAG, "allowPowerOff-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.allowPowerOff(allow);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "allowPowerOff-->end");
        }
        return result;
    }

    /**
     * Returns isPowerOffAllowed from the agent, or false when it can't be reached.
     */
    @Override
    public boolean isPowerOffAllowed() {
        LogUtil.debug(TAG, "isPowerOffAllowed-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.isPowerOffAllowed();
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "result = " + result);
            LogUtil.debug(TAG, "isPowerOffAllowed-->End");
        }
        return result;
    }

    /**
     * Forwards allow to allowWallpaperChange on the agent.
     */
    @Override
    public boolean allowWallpaperChange(boolean allow) {
        LogUtil.debug(TAG, "allowWallpaperChange-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.allowWallpaperChange(allow);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "allowWallpaperChange-->end");
        }
        return result;
    }

    /**
     * Reads isWallpaperChangeAllowed from the agent; false covers both "disallowed" and
     * "unavailable".
     */
    @Override
    public boolean isWallpaperChangeAllowed() {
        LogUtil.debug(TAG, "isWallpaperChangeAllowed-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.isWallpaperChangeAllowed();
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "result = " + result);
            LogUtil.debug(TAG, "isWallpaperChangeAllowed-->End");
        }
        return result;
    }

    /**
     * Passes allow to the agent's allowStatusBarExpansion, paired with
     * isStatusBarExpansionAllowed.
     */
    @Override
    public boolean allowStatusBarExpansion(boolean allow) {
        LogUtil.debug(TAG, "allowStatusBarExpansion-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.allowStatusBarExpansion(allow);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "allowStatusBarExpansion-->end");
        }
        return result;
    }

    /**
     * Returns the agent's isStatusBarExpansionAllowed value or false.
     */
    @Override
    public boolean isStatusBarExpansionAllowed() {
        LogUtil.debug(TAG, "isStatusBarExpansionAllowed-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.isStatusBarExpansionAllowed();
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "result = " + result);
            LogUtil.debug(TAG, "isStatusBarExpansionAllowed-->End");
        }
        return result;
    }

    /**
     * Forwards isEnable to setBackgroundData; isBackgroundDataEnabled reads it back.
     */
    @Override
    public boolean setBackgroundData(boolean isEnable) {
        LogUtil.debug(TAG, "setBackgroundData-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.setBackgroundData(isEnable);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "setBackgroundData-->end");
        }
        return result;
    }

    /**
     * Reads isBackgroundDataEnabled from the agent and logs it after the try.
     */
    @Override
    public boolean isBackgroundDataEnabled() {
        LogUtil.debug(TAG, "isBackgroundDataEnabled-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.isBackgroundDataEnabled();
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "result = " + result);
            LogUtil.debug(TAG, "isBackgroundDataEnabled-->End");
        }
        return result;
    }

    /**
     * When KnoxVersionUtil.isKnox10OrPlus() returns false, the agent isn't called and the method
     * returns false, the same value as a refusal or a failure.
     */
    @Override
    public boolean allowAudioRecord(boolean allow) {
        LogUtil.debug(TAG, "allowAudioRecord-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                // The version check sits inside the try, so a gated-out call still logs the end
                // marker but never the result line.
                if (KnoxVersionUtil.isKnox10OrPlus()) {
                    result = mAgentService.allowAudioRecord(allow);
                    LogUtil.debug(TAG, "result=" + result);
                }
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "allowAudioRecord-->end");
        }
        return result;
    }

    /**
     * Gated on isKnox10OrPlus like its setter; otherwise false is returned without asking the
     * agent.
     */
    @Override
    public boolean isAudioRecordAllowed() {
        LogUtil.debug(TAG, "isAudioRecordAllowed-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                if (KnoxVersionUtil.isKnox10OrPlus()) {
                    result = mAgentService.isAudioRecordAllowed();
                }
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "result = " + result);
            LogUtil.debug(TAG, "isAudioRecordAllowed-->End");
        }
        return result;
    }

    /**
     * Forwards allow to allowVideoRecord only when isKnox10OrPlus() holds; the end log line
     * includes the result.
     */
    @Override
    public boolean allowVideoRecord(boolean allow) {
        LogUtil.debug(TAG, "allowVideoRecord-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                if (KnoxVersionUtil.isKnox10OrPlus()) {
                    result = mAgentService.allowVideoRecord(allow);
                }
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "allowVideoRecord-->end result=" + result);

        }
        return result;
    }

    /**
     * Returns isVideoRecordAllowed from the agent on a Knox version that passes isKnox10OrPlus,
     * and false otherwise.
     */
    @Override
    public boolean isVideoRecordAllowed() {
        LogUtil.debug(TAG, "isVideoRecordAllowed-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                if (KnoxVersionUtil.isKnox10OrPlus()) {
                    result = mAgentService.isVideoRecordAllowed();
                }
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "isVideoRecordAllowed-->End result = " + result);
        }
        return result;
    }

    /**
     * Forwards allow to allowUserMobileDataLimit behind the isKnox10OrPlus gate.
     */
    @Override
    public boolean allowUserMobileDataLimit(boolean allow) {
        LogUtil.debug(TAG, "allowUserMobileDataLimit-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                if (KnoxVersionUtil.isKnox10OrPlus()) {
                    result = mAgentService.allowUserMobileDataLimit(allow);
                }
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "allowUserMobileDataLimit-->end result: "+result);

        }
        return result;
    }

    /**
     * Reads isUserMobileDataLimitAllowed only when isKnox10OrPlus() is true; on any other path the
     * result is false.
     */
    @Override
    public boolean isUserMobileDataLimitAllowed() {
        LogUtil.debug(TAG, "isUserMobileDataLimitAllowed-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                if (KnoxVersionUtil.isKnox10OrPlus()) {
                    result = mAgentService.isUserMobileDataLimitAllowed();
                }
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "isUserMobileDataLimitAllowed-->End result: " + result);

        }
        return result;
    }

    /**
     * Passes allow to allowKillingActivitiesOnLeave when the Knox gate passes; false otherwise.
     */
    @Override
    public boolean allowKillingActivitiesOnLeave(boolean allow) {
        LogUtil.debug(TAG, "allowKillingActivitiesOnLeave-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                if (KnoxVersionUtil.isKnox10OrPlus()) {
                    result = mAgentService.allowKillingActivitiesOnLeave(allow);
                }
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "allowKillingActivitiesOnLeave-->end result:"+result);
        }
        return result;
    }

    /**
     * Queries isKillingActivitiesOnLeaveAllowed behind the same isKnox10OrPlus gate.
     */
    @Override
    public boolean isKillingActivitiesOnLeaveAllowed() {
        LogUtil.debug(TAG, "isKillingActivitiesOnLeaveAllowed-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                if (KnoxVersionUtil.isKnox10OrPlus()) {
                    result = mAgentService.isKillingActivitiesOnLeaveAllowed();
                }
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "isKillingActivitiesOnLeaveAllowed-->End result: " + result);

        }
        return result;
    }

    /**
     * Forwards allow to allowBackgroundProcessLimit only on a version for which isKnox10OrPlus()
     * is true.
     */
    @Override
    public boolean allowBackgroundProcessLimit(boolean allow) {
        LogUtil.debug(TAG, "allowBackgroundProcessLimit-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                if (KnoxVersionUtil.isKnox10OrPlus()) {
                    result = mAgentService.allowBackgroundProcessLimit(allow);
                }
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "allowBackgroundProcessLimit-->end result:"+result);
        }
        return result;
    }

    /**
     * Returns isBackgroundProcessLimitAllowed from the agent, or false when gated out or
     * unreachable.
     */
    @Override
    public boolean isBackgroundProcessLimitAllowed() {
        LogUtil.debug(TAG, "isBackgroundProcessLimitAllowed-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                if (KnoxVersionUtil.isKnox10OrPlus()) {
                    result = mAgentService.isBackgroundProcessLimitAllowed();
                }
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "isBackgroundProcessLimitAllowed-->End result: "+result);
        }
        return result;
    }

    /**
     * Forwards allow to allowSBeam behind the isKnox10OrPlus gate.
     */
    @Override
    public boolean allowSBeam(boolean allow) {
        LogUtil.debug(TAG, "allowSBeam-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                if (KnoxVersionUtil.isKnox10OrPlus()) {
                    result = mAgentService.allowSBeam(allow);
                }
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "allowSBeam-->end result: "+ result);

        }
        return result;
    }

    /**
     * Reads isSBeamAllowed only when isKnox10OrPlus() is true.
     */
    @Override
    public boolean isSBeamAllowed() {
        LogUtil.debug(TAG, "isSBeamAllowed-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                if (KnoxVersionUtil.isKnox10OrPlus()) {
                    result = mAgentService.isSBeamAllowed();
                }
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "isSBeamAllowed-->End result: " + result);

        }
        return result;
    }

    /**
     * Passes allow to allowAndroidBeam behind the Knox gate. It is a separate agent call from
     * setEnableNFC.
     */
    @Override
    public boolean allowAndroidBeam(boolean allow) {
        LogUtil.debug(TAG, "allowAndroidBeam-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                if (KnoxVersionUtil.isKnox10OrPlus()) {
                    result = mAgentService.allowAndroidBeam(allow);
                }
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "allowAndroidBeam-->end result: "+result);
        }
        return result;
    }

    /**
     * Queries isAndroidBeamAllowed when the Knox gate passes; false on every other path.
     */
    @Override
    public boolean isAndroidBeamAllowed() {
        LogUtil.debug(TAG, "isAndroidBeamAllowed-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                if (KnoxVersionUtil.isKnox10OrPlus()) {
                    result = mAgentService.isAndroidBeamAllowed();
                }
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "isAndroidBeamAllowed-->End result: " + result);
        }
        return result;
    }

    /**
     * Forwards allow to allowSVoice when isKnox10OrPlus() is true.
     */
    @Override
    public boolean allowSVoice(boolean allow) {
        LogUtil.debug(TAG, "allowSVoice-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                if (KnoxVersionUtil.isKnox10OrPlus()) {
                    result = mAgentService.allowSVoice(allow);
                }
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "allowSVoice-->end result: "+result);
        }
        return result;
    }

    /**
     * Reads isSVoiceAllowed behind the isKnox10OrPlus gate.
     */
    @Override
    public boolean isSVoiceAllowed() {
        LogUtil.debug(TAG, "isSVoiceAllowed-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                if (KnoxVersionUtil.isKnox10OrPlus()) {
                    result = mAgentService.isSVoiceAllowed();
                }
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "isSVoiceAllowed-->End result: " + result);
        }
        return result;
    }

    /**
     * Forwards allow to allowUsbHostStorage behind the Knox gate. This is independent of
     * setUsbMassStorage above.
     */
    @Override
    public boolean allowUsbHostStorage(boolean allow) {
        LogUtil.debug(TAG, "allowUsbHostStorage-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                if (KnoxVersionUtil.isKnox10OrPlus()) {
                    result = mAgentService.allowUsbHostStorage(allow);
                }
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "allowUsbHostStorage-->end result: "+result);
        }
        return result;
    }

    /**
     * Returns isUsbHostStorageAllowed from the agent when gated in, and false otherwise.
     */
    @Override
    public boolean isUsbHostStorageAllowed() {
        LogUtil.debug(TAG, "isUsbHostStorageAllowed-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                if (KnoxVersionUtil.isKnox10OrPlus()) {
                    result = mAgentService.isUsbHostStorageAllowed();
                }
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "isUsbHostStorageAllowed-->End result: "+result);

        }
        return result;
    }

    /**
     * Passes allow to allowClipboardShare when isKnox10OrPlus() holds; setClipboardEnabled is a
     * separate, ungated call.
     */
    @Override
    public boolean allowClipboardShare(boolean allow) {
        LogUtil.debug(TAG, "allowClipboardShare-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                if (KnoxVersionUtil.isKnox10OrPlus()) {
                    result = mAgentService.allowClipboardShare(allow);
                }
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "allowClipboardShare-->end result: "+result);
        }
        return result;
    }

    /**
     * Queries isClipboardShareAllowed behind the Knox gate.
     */
    @Override
    public boolean isClipboardShareAllowed() {
        LogUtil.debug(TAG, "isClipboardShareAllowed-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                if (KnoxVersionUtil.isKnox10OrPlus()) {
                    result = mAgentService.isClipboardShareAllowed();
                }
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "isClipboardShareAllowed-->End result: "+result);

        }
        return result;
    }

    /**
     * Forwards allow to allowStopSystemApp only when the isKnox10OrPlus check passes.
     */
    @Override
    public boolean allowStopSystemApp(boolean allow) {
        LogUtil.debug(TAG, "allowStopSystemApp-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                if (KnoxVersionUtil.isKnox10OrPlus()) {
                    result = mAgentService.allowStopSystemApp(allow);
                }
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "allowStopSystemApp-->end result: "+result);
        }
        return result;
    }

    /**
     * Reads isStopSystemAppAllowed behind the same gate; false when gated out.
     */
    @Override
    public boolean isStopSystemAppAllowed() {
        LogUtil.debug(TAG, "isStopSystemAppAllowed-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                if (KnoxVersionUtil.isKnox10OrPlus()) {
                    result = mAgentService.isStopSystemAppAllowed();
                }
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "isStopSystemAppAllowed-->End result: "+result);

        }
        return result;
    }

    /**
     * Passes allow to allowSafeMode when isKnox10OrPlus() is true.
     */
    @Override
    public boolean allowSafeMode(boolean allow) {
        LogUtil.debug(TAG, "allowSafeMode-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                if (KnoxVersionUtil.isKnox10OrPlus()) {
                    result = mAgentService.allowSafeMode(allow);
                }
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "allowSafeMode-->end result: "+result);
        }
        return result;
    }

    /**
     * Queries isSafeModeAllowed behind the isKnox10OrPlus gate.
     */
    @Override
    public boolean isSafeModeAllowed() {
        LogUtil.debug(TAG, "isSafeModeAllowed-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                if (KnoxVersionUtil.isKnox10OrPlus()) {
                    result = mAgentService.isSafeModeAllowed();
                }
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "isSafeModeAllowed-->End result: "+result);
        }
        return result;
    }

    /**
     * Uses isKnox20OrPlus rather than isKnox10OrPlus, so this call is skipped on some versions
     * where the other gated methods still reach the agent.
     */
    @Override
    public boolean allowFirmwareRecovery(boolean allow) {
        LogUtil.debug(TAG, "allowFirmwareRecovery-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                if (KnoxVersionUtil.isKnox20OrPlus()) {
                    result = mAgentService.allowFirmwareRecovery(allow);
                }
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "allowFirmwareRecovery-->end result: "+result);
        }
        return result;
    }

    /**
     * Forwards showPopup to isFirmwareRecoveryAllowed under the isKnox20OrPlus gate, matching its
     * setter.
     */
    @Override
    public boolean isFirmwareRecoveryAllowed(boolean showPopup) {
        LogUtil.debug(TAG, "isFirmwareRecoveryAllowed-->Begin");
        boolean result = false;
        if (!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                if (KnoxVersionUtil.isKnox20OrPlus()) {
                    result = mAgentService.isFirmwareRecoveryAllowed(showPopup);
                }
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "isFirmwareRecoveryAllowed-->End result: "+result);
        }
        return result;
    }

    /**
     * Maps the unenroll permission onto the agent's setAdminRemovable. The flag value is logged on
     * entry. The query isUserUnenrollAllowed doesn't read this back from the agent; it uses the
     * database cache instead.
     */
    @Override
    public boolean allowUserUnenroll(boolean allow) {
        LogUtil.debug(TAG, "allowUserUnenroll-->Begin allow: "+allow);
        boolean result = false;
        if (!ensureAgentService()) {
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.setAdminRemovable(allow);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "allowUserUnenroll-->End result: "+result);
        }
        return result;
    }

    /**
     * Answers without the agent service. The cached unenroll flag must be true and the client must
     * not be device owner for the result to be true; for example, cache "true" with device owner
     * gives false, cache "false" gives false, and no entry without device owner gives true.
     */
    @Override
    public boolean isUserUnenrollAllowed() {
        // Defaults to true when the database has no entry for profile 2, key 86, so the
        // device-owner check alone decides.
        boolean isUserUnenrollableInCache = true;
        List<SimplePolicyObject> objectArray = DBAdapter.getDBInstance().getProfilePoliciesSAFE(2, 86);
        if(objectArray != null && objectArray.size() > 0){
            // Only the first entry of the list is used. Boolean.valueOf returns true only for
            // "true" in any letter case, and null or any other text gives false.
            isUserUnenrollableInCache = Boolean.valueOf(objectArray.get(0).mPolicyValue);
        }

        if(isUserUnenrollableInCache) {
            // A device-owner client always reports false here, even when the cache allows
            // unenrolling.
            if(AfwUtils.isClientDeviceOwner(TelravioApplication.getAppInstance().getApplicationContext())){
                return false;
            }else{
                return true;
            }
        }else{
            return false;
        }
    }

    /**
     * Forwards allow to the agent's allowMultipleUsers and logs the requested value with the
     * outcome; no begin or end markers are written.
     */
    @Override
    public boolean allowMultipleUsers(boolean allow) {
        boolean result = false;
        if(!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.allowMultipleUsers(allow);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "allowMultipleUsers " + allow + " success: " + result);
        }
        return result;
    }

    /**
     * Asks the agent whether multiple users are supported at all, as opposed to
     * multipleUsersAllowed, which reports the current policy.
     */
    @Override
    public boolean multipleUsersSupport() {
        boolean result = false;
        if(!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.multipleUsersSupport();
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "multipleUsersSupport " + result);
        }
        return result;
    }

    /**
     * Returns the agent's multipleUsersAllowed value, or false when the service is missing or the
     * call throws.
     */
    @Override
    public boolean multipleUsersAllowed() {
        boolean result = false;
        if(!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.multipleUsersAllowed();
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "multipleUsersAllowed " + result);
        }
        return result;
    }

    /**
     * Reads the reset permission from the database cache for profile 2, key 53, without the agent
     * or a device-owner check. No entry gives true, and otherwise only a first value of "true" in
     * any letter case gives true.
     */
    @Override
    public boolean isUserDeviceResetAllowed() {
        boolean isUserDeviceResetEnabledInCache = true;
        List<SimplePolicyObject> objectArray = DBAdapter.getDBInstance().getProfilePoliciesSAFE(2, 53);
        if(objectArray != null && objectArray.size() > 0){
            isUserDeviceResetEnabledInCache = Boolean.valueOf(objectArray.get(0).mPolicyValue);
        }
        return isUserDeviceResetEnabledInCache;
    }

    /**
     * Maps the allow flag onto the agent's setDateTimeChangeEnabled.
     */
    @Override
    public boolean allowDateTimeChange(boolean allow) {
        boolean result = false;
        if(!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.setDateTimeChangeEnabled(allow);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "allowMultipleUsers " + allow + " success: " + result);
        }
        return result;
    }

    /**
     * Reads the agent's isDateTimeChangeEnabled and returns false when it can't be asked.
     */
    @Override
    public boolean isDateTimeChangeAllowed() {
        boolean result = false;
        if(!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.isDateTimeChangeEnabled();
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "isDateTimeChangeAllowed: " + result);
        }
        return result;
    }

    /**
     * When allow is true, forces GPS on and locks its state; when false, only unlocks state
     * changes. One of three branches is chosen from allow, the current GPS state and the current
     * lock.
     */
    @Override
    public boolean forceGps(boolean allow) {
        boolean result = false;
        if(!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                // Starts at true because two paths assign nothing later: unlocking when allow is
                // false, and GPS already on with changes already locked.
                result = true;
                // Both readings are taken before any change, so the branch choice rests on the
                // state at entry.
                boolean isGpsOn = mAgentService.isGPSOn();
                boolean isAllowGpsChange = mAgentService.isGPSStateChangeAllowed();
                LogUtil.debug(TAG, "force: " + allow + " isGpsOn: " + isGpsOn
                        + " isAllowGpsChange: " + isAllowGpsChange);
                // With allow false, GPS stays as it is and only the lock is released, and only if
                // it is currently set; for example, isAllowGpsChange=false leads to one unlock
                // call.
                if(!allow) {
                    // not forced: let the user change the GPS state again
                    if(!isAllowGpsChange) {
                        mAgentService.setGPSStateChangeAllowed(true);
                    }
                }else if (isGpsOn != allow) {
                    // GPS state is different from the desired state
                    if(!isAllowGpsChange){
                        // Unlocks first so startGPS runs while state changes are allowed.
                        mAgentService.setGPSStateChangeAllowed(true);
                    }
                    // Reached only when allow is true and GPS is off, since a false allow is taken
                    // by the first branch. For example, with isGpsOn=false and
                    // isAllowGpsChange=false, the code unlocks, startGPS(true) sets result, then
                    // locks again; result reflects startGPS, not the lock call after it.
                    result = mAgentService.startGPS(allow);
                    // lock the GPS state after switching it
                    mAgentService.setGPSStateChangeAllowed(false);
                } else {
                    // GPS state is same as requested
                    if(isAllowGpsChange) {
                        // lock the GPS state
                        result = mAgentService.setGPSStateChangeAllowed(false);
                    }
                }
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "multipleUsersAllowed " + result);
        }
        return result;
    }

    /**
     * Passes the string to the agent's setIncomingCallRestriction exactly as given; the whole
     * string also goes into the debug log.
     */
    @Override
    public boolean setIncomingCallRestriction(String blackListRegex) {
        boolean result = false;
        if(!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.setIncomingCallRestriction(blackListRegex);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "setIncomingCallRestriction " + blackListRegex + " success: " + result);
        }
        return result;
    }

    /**
     * Forwards to the agent's removeIncomingCallRestriction and logs whether it succeeded.
     */
    @Override
    public boolean removeIncomingCallRestriction() {
        boolean result = false;
        if(!ensureAgentService()){
            LogUtil.debug(TAG, "mAgentService is null");
        } else {
            try {
                result = mAgentService.removeIncomingCallRestriction();
            } catch (RemoteException e) {
                LogUtil.debug(TAG, "RemoteException"+e);
            }
            LogUtil.debug(TAG, "removeIncomingCallRestriction success: " + result);
        }
        return result;
    }

    /**
     * Handled through RestrictionPolicyUtil rather than the agent service, so no availability
     * check runs and the result comes straight from that utility.
     */
    @Override
    public boolean setReportInstalledApps(boolean isReport) {
        LogUtil.debug(TAG, "setReportInstalledApps: "+isReport);
        return RestrictionPolicyUtil.setReportInstalledApps();
    }

    /**
     * Reads the report setting from RestrictionPolicyUtil, not from the agent.
     */
    @Override
    public boolean isReportInstalledApps() {
        return RestrictionPolicyUtil.isReportInstalledApps();
    }
}
