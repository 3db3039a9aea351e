/*
 * Static helpers shared by the device admin services and the polling alarm. They register
 * receivers and an account listener, and start or stop DeviceAdminForegroundService. Receiver and
 * listener instances are kept in static fields so the matching unregister calls can find them, and
 * those calls null the fields so repeating them does nothing. The foreground service is only
 * started or stopped on Android O and later when MDM is enabled outside AFW mode, and each of
 * these calls also schedules or cancels the Polling alarm.
 */
package com.telravio.directcontrol.deviceadminservices;

import android.accounts.Account;
import android.accounts.AccountManager;
import android.accounts.OnAccountsUpdateListener;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.PackageReceiver;
import com.telravio.directcontrol.WifiStateReceiver;
import com.telravio.directcontrol.afw.AfwManager;
import com.telravio.directcontrol.utilities.AppUtils;

@RequiresApi(Build.VERSION_CODES.O)
public class ServiceUtil {
    private static final String TAG = ServiceUtil.class.getSimpleName();

    /**
     * Held here so unregisterAllReceivers can pass the same instances to unregisterReceiver, which
     * needs the registered object.
     */
    private static BroadcastReceiver mPackageChangedReceiver;
    private static BroadcastReceiver mWifiStateReceiver;
    private static AccountManager accountManager;
    private static OnAccountsUpdateListener accountsUpdateListener;
    private static final String PREF_FOREGROUND_SERVICE_DIALOG_COUNT = "pref_foreground_dialog_count";
    private static final int MAX_COUNT = 3;

    /**
     * Register the following services
     * 1. package Receiver - Package add/remove/change
     * 2. wifi receiver - to detect if device is connected to wifi
     */
    public static void registerAllReceivers(Context context) {
        LogUtil.info(TAG, "registering all receivers");
        // Create a Receiver for any package installs/changes/removes
        IntentFilter packageFilter = new IntentFilter();
        packageFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        packageFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
        // Package broadcasts carry a package: data URI, so without this scheme the filter would
        // match none of them.
        packageFilter.addDataScheme("package");
        mPackageChangedReceiver = new PackageReceiver();
        // Callers in this package pass the application context both here and to
        // unregisterAllReceivers.
        context.registerReceiver(mPackageChangedReceiver, packageFilter);

        // Create a Receiver for Wifi changes
        IntentFilter wifiFilter = new IntentFilter();
        // NETWORK_STATE_CHANGED_ACTION is sent when the Wi-Fi connection state changes, and
        // WifiStateReceiver handles it.
        wifiFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION);
        mWifiStateReceiver = new WifiStateReceiver();
        context.registerReceiver(mWifiStateReceiver, wifiFilter);
    }

    /**
     * Unregister all the services
     */
    public static void unregisterAllReceivers(Context context) {
        LogUtil.info(TAG, "un-registering all receivers");
        // Each receiver is unregistered and cleared only if it is set, so a second call, or a call
        // before registering, does nothing.
        if(mPackageChangedReceiver != null) {
            context.unregisterReceiver(mPackageChangedReceiver);
            mPackageChangedReceiver = null;
        }
        if(mWifiStateReceiver != null) {
            context.unregisterReceiver(mWifiStateReceiver);
            mWifiStateReceiver = null;
        }
    }

    /**
     * this is to detect any changes to accounts on the device, so that AfwManager can handle
     * newly added accounts.
     */
    public static void registerAccountListener(Context context) {
        accountManager = AccountManager.get(context);
        // Any exception from AfwManager is caught and logged so a failure does not escape into the
        // account callback.
        accountsUpdateListener = new OnAccountsUpdateListener() {
            public void onAccountsUpdated(Account[] accounts) {
                try {
                    LogUtil.info(TAG,"onAccountsUpdated");
                    AfwManager.getInstance().handleAccountChanged();
                } catch (Exception e) {
                    LogUtil.error(TAG,"onAccountsUpdated failed " + e.getMessage());
                }
            }
        };
        // A null handler delivers callbacks on the main thread, and true makes the listener run
        // once immediately with the current accounts.
        accountManager.addOnAccountsUpdatedListener(accountsUpdateListener, null, true);
    }

    /**
     * un-register account listener
     */

    public static void unRegisterAccountListener () {
        if(accountsUpdateListener != null && accountManager != null) {
            // removeOnAccountsUpdatedListener throws IllegalArgumentException for a listener it
            // does not hold; this is logged and the fields are still cleared.
            try {
                accountManager.removeOnAccountsUpdatedListener(accountsUpdateListener);
            } catch (IllegalArgumentException exception) {
                // throw the exception away and carry on.
                LogUtil.info(TAG, "ignored " + exception.getMessage());
            }
            accountManager = null;
            accountsUpdateListener = null;
        }
    }

    /**
     * Start the foreground service explicitly from the Agent
     */
    public static void validateAndStartDeviceAdminForegroundService(Context context) {
        // Polling.onReceive calls this on every alarm, so each call both restarts the service and
        // reschedules the alarm. The alarm's pending intent uses a fixed request code with
        // FLAG_UPDATE_CURRENT, so the alarm is replaced rather than added.
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                && AppUtils.checkIfMDMEnabledAndNonAFWMode(context)) {
            Intent intent = new Intent(DeviceAdminForegroundService.ACTION_START);
            intent.setComponent(new ComponentName(context, DeviceAdminForegroundService.class));
            LogUtil.info(TAG, "starting DeviceAdminForegroundService");
            // startForegroundService requires the service to call startForeground soon, which
            // DeviceAdminForegroundService does in onCreate.
            context.startForegroundService(intent);
            Polling.scheduleAlaram(context);
        }
    }

    /**
     * stop the deviceadmin foreground service
     */
    public static void stopDeviceAdminForegroundService(Context context) {
        if ((Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
                && AppUtils.checkIfMDMEnabledAndNonAFWMode(context)) {
            Intent intent = new Intent(DeviceAdminForegroundService.ACTION_SHUTDOWN);
            intent.setComponent(new ComponentName(context, DeviceAdminForegroundService.class));
            // The shutdown is sent as a start command, so onStartCommand stops the running service
            // and its onDestroy unregisters the receivers.
            context.startService(intent);
            // Cancelling the alarm keeps Polling from starting the service again.
            Polling.cancelAlarm(context);
        }
    }

}
