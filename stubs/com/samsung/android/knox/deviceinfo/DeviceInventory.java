// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.deviceinfo;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;

/**
 * Device facts read from the platform; call counters kept in memory.
 */
public class DeviceInventory {

    /**
     * Nothing in the stub increments these counters, so the three call counts read zero until
     * reset. Knox counts calls made on the device.
     */
    private static int sSuccessCalls;
    private static int sMissedCalls;
    private static int sDroppedCalls;

    private final Context mContext;

    public DeviceInventory(Context context) {
        mContext = context;
    }

    private static File externalDirectory() {
        return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState()) ? Environment.getExternalStorageDirectory() : null;
    }

    private static long available(File dir) {
        return dir == null ? 0 : new StatFs(dir.getPath()).getAvailableBytes();
    }

    private static long total(File dir) {
        return dir == null ? 0 : new StatFs(dir.getPath()).getTotalBytes();
    }

    public long getAvailableCapacityExternal() {
        return available(externalDirectory());
    }

    public long getTotalCapacityExternal() {
        return total(externalDirectory());
    }

    public long getAvailableCapacityInternal() {
        return available(Environment.getDataDirectory());
    }

    public long getTotalCapacityInternal() {
        return total(Environment.getDataDirectory());
    }

    public String getDeviceOS() {
        return "Android";
    }

    public String getDeviceOSVersion() {
        return Build.VERSION.RELEASE;
    }

    @SuppressWarnings("deprecation")
    public String getSerialNumber() {
        return Build.SERIAL;
    }

    public boolean isDeviceLocked() {
        KeyguardManager keyguard = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguard != null && keyguard.isKeyguardLocked();
    }

    public boolean isDeviceSecure() {
        KeyguardManager keyguard = (KeyguardManager) mContext.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguard != null && keyguard.isDeviceSecure();
    }

    public int getSuccessCallsCount() {
        synchronized (DeviceInventory.class) {
            return sSuccessCalls;
        }
    }

    public int getMissedCallsCount() {
        synchronized (DeviceInventory.class) {
            return sMissedCalls;
        }
    }

    public int getDroppedCallsCount() {
        synchronized (DeviceInventory.class) {
            return sDroppedCalls;
        }
    }

    public boolean resetCallsCount() {
        synchronized (DeviceInventory.class) {
            sSuccessCalls = 0;
            sMissedCalls = 0;
            sDroppedCalls = 0;
        }
        return true;
    }
}
