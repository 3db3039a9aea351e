/*
 * One lazily created instance, bound to the application context and the shared agent manager,
 * answers the DeviceInventoryManager queries. Agent-backed getters hand a method reference of the
 * service interface to callAgent. callAgent looks the service up again on every call, runs the
 * call, logs the result and falls back to a fixed value. Platform-backed getters query Build,
 * Settings, ActivityManager, TelephonyManager, TrafficStats or a sysfs file directly. Operations
 * the agent does not offer go through notOffered, and apart from the two references fixed at
 * construction no state is kept between calls.
 */
package com.telravio.directcontrol.deviceinventory;

import android.app.ActivityManager;
import android.content.Context;
import android.net.TrafficStats;
import android.os.Build;
import android.os.RemoteException;
import android.provider.Settings;
import android.telephony.CellLocation;
import android.telephony.SignalStrength;
import android.telephony.TelephonyManager;
import android.telephony.gsm.GsmCellLocation;

import com.telravio.agent.samsung.aidl.ISAFEAgentService;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.utilities.IOUtils;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Device inventory on a SAFE device. Storage, OS, serial number, call counters and lock state come
 * from the agent service; on failure or without the service, numbers are -1, strings null and
 * booleans false. Device, memory, cell and traffic figures are read from the platform. Call, SMS
 * and data call capture, and the data usage timer, are not offered by the agent, so their setters
 * report the change as not accepted and their getters report them off and empty.
 */
public final class DeviceInventoryManagerSAFE implements DeviceInventoryManager {
    private static final String TAG = "DeviceInventoryManagerSAFE";

    private static final String CPU_MAX_FREQ_FILE = "/sys/devices/system/cpu/cpu0/cpufreq/cpuinfo_max_freq";
    /**
     * isDeviceRooted checks these in this order, and the first path that exists ends the search.
     */
    private static final String[] SU_PATHS = {"/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su"};

    /**
     * Created on the first getInstance call. getInstance is synchronized, so concurrent first
     * calls still build only one instance.
     */
    private static DeviceInventoryManagerSAFE mInstance = null;
    private final Context mContext;
    private final SamsungAgentManager mAgentManager;

    /**
     * Lets each agent getter be passed as a method reference. The throws clause matches the remote
     * methods, so callAgent can catch the failure in one place.
     */
    private interface AgentCall<T> {
        T call(ISAFEAgentService service) throws RemoteException;
    }

    private DeviceInventoryManagerSAFE() {
        mContext = TelravioApplication.getAppInstance();
        mAgentManager = SamsungAgentManager.getInstance();
    }

    public static synchronized DeviceInventoryManagerSAFE getInstance() {
        if (mInstance == null) {
            mInstance = new DeviceInventoryManagerSAFE();
        }
        return mInstance;
    }

    /**
     * Runs one call on the agent service; the fallback is returned without the service or when the
     * call throws.
     */
    private <T> T callAgent(String name, AgentCall<T> agentCall, T fallback) {
        // Fetched on each call rather than cached, so a service that has disconnected or
        // reconnected since the last query is seen.
        ISAFEAgentService service = mAgentManager.getAgentService();
        T result = fallback;
        if (service != null) {
            try {
                result = agentCall.call(service);
            } catch (RemoteException e) {
                // Only RemoteException is caught here; any other exception from the call reaches
                // the caller.
                LogUtil.error(TAG, name + ": " + e.getMessage());
            }
        }
        // Logged on every path, so the log also shows when the fallback was the value returned.
        LogUtil.debug(TAG, name + " result: " + result);
        return result;
    }

    /**
     * Shared by every setter and reset the agent does not offer; the false result tells the caller
     * the request had no effect.
     */
    private boolean notOffered(String name) {
        LogUtil.info(TAG, name + " is not offered by the agent");
        return false;
    }

    //---------------------------------Device Info---------------------------------------------//
    @Override
    public String getDeviceName() {
        // DEVICE_NAME holds the name given to the device in settings; when it is unset, the model
        // name stands in.
        String name = Settings.Global.getString(mContext.getContentResolver(), Settings.Global.DEVICE_NAME);
        return name != null ? name : Build.MODEL;
    }

    @Override
    public String getDeviceMaker() {
        return Build.MANUFACTURER;
    }

    @Override
    public String getDevicePlatform() {
        return "Android";
    }

    @Override
    public String getDeviceOS() {
        return callAgent("getDeviceOS", ISAFEAgentService::getDeviceOS, null);
    }

    @Override
    public String getDeviceOSVersion() {
        return callAgent("getDeviceOSVersion", ISAFEAgentService::getDeviceOSVersion, null);
    }

    @Override
    public int getPlatformSDK() {
        return Build.VERSION.SDK_INT;
    }

    @Override
    public String getPlatformVersion() {
        return Build.VERSION.RELEASE;
    }

    @Override
    public String getPlatformVersionName() {
        return Build.DISPLAY;
    }

    @Override
    public String getModelName() {
        return Build.MODEL;
    }

    @Override
    public String getModelNumber() {
        // Build.PRODUCT, the product name, is what this class reports as the model number.
        return Build.PRODUCT;
    }

    @Override
    public String getModemFirmware() {
        return Build.getRadioVersion();
    }

    @Override
    public String getSerialNumber() {
        return callAgent("getSerialNumber", ISAFEAgentService::getSerialNumber, null);
    }

    @Override
    public String getDeviceProcessorType() {
        // The first entry of SUPPORTED_ABIS is the device's preferred ABI; an empty array gives
        // null.
        return Build.SUPPORTED_ABIS.length > 0 ? Build.SUPPORTED_ABIS[0] : null;
    }

    /**
     * The maximum frequency of the first core in kHz, or null if the kernel does not expose it.
     */
    @Override
    public String getDeviceProcessorSpeed() {
        BufferedReader reader = null;
        try {
            reader = new BufferedReader(new FileReader(new File(CPU_MAX_FREQ_FILE)));
            // Only the first line is read and trimmed, so a file holding "1900800" followed by a
            // newline yields "1900800".
            String line = reader.readLine();
            return line != null ? line.trim() : null;
        } catch (IOException e) {
            LogUtil.debug(TAG, "getDeviceProcessorSpeed: " + e.getMessage());
            return null;
        } finally {
            // Runs after either return, so the reader is handed to closeSilently whether reading
            // succeeded or failed.
            IOUtils.closeSilently(reader);
        }
    }

    @Override
    public long getTotalRamMemory() {
        // totalMem and availMem are in bytes.
        return getMemoryInfo().totalMem;
    }

    @Override
    public long getAvailableRamMemory() {
        return getMemoryInfo().availMem;
    }

    /**
     * Each call fills a fresh MemoryInfo, so total and available RAM come from separate snapshots.
     */
    private ActivityManager.MemoryInfo getMemoryInfo() {
        ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
        ((ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(memoryInfo);
        return memoryInfo;
    }

    @Override
    public long getTotalCapacityInternal() {
        // The -1L literal boxes to a Long, matching the result type of the storage calls.
        return callAgent("getTotalCapacityInternal", ISAFEAgentService::getTotalCapacityInternal, -1L);
    }

    @Override
    public long getAvailableCapacityInternal() {
        return callAgent("getAvailableCapacityInternal", ISAFEAgentService::getAvailableCapacityInternal, -1L);
    }

    @Override
    public long getTotalCapacityExternal() {
        return callAgent("getTotalCapacityExternal", ISAFEAgentService::getTotalCapacityExternal, -1L);
    }

    @Override
    public long getAvailableCapacityExternal() {
        return callAgent("getAvailableCapacityExternal", ISAFEAgentService::getAvailableCapacityExternal, -1L);
    }

    //-------------------------------Cellular Tower Info----------------------------------------//
    @Override
    public String getCellTowerCID() {
        // Each tower getter reads the cell location anew, so CID, LAC and PSC may come from
        // different readings if the device changes cell between calls.
        GsmCellLocation location = getGsmCellLocation();
        return location != null ? String.valueOf(location.getCid()) : null;
    }

    @Override
    public String getCellTowerLAC() {
        GsmCellLocation location = getGsmCellLocation();
        return location != null ? String.valueOf(location.getLac()) : null;
    }

    @Override
    public String getCellTowerPSC() {
        GsmCellLocation location = getGsmCellLocation();
        return location != null ? String.valueOf(location.getPsc()) : null;
    }

    /**
     * The GSM signal strength in ASU, or null before API 28 or without a reading.
     */
    @Override
    public String getCellTowerRSSI() {
        // TelephonyManager.getSignalStrength exists only from API 28, hence the version check.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            SignalStrength signalStrength = getTelephonyManager().getSignalStrength();
            if (signalStrength != null) {
                return String.valueOf(signalStrength.getGsmSignalStrength());
            }
        }
        return null;
    }

    /**
     * Null when the device is not on a GSM or UMTS cell or location permission is missing.
     */
    private GsmCellLocation getGsmCellLocation() {
        try {
            // A location that is not a GsmCellLocation, including null, gives null.
            CellLocation location = getTelephonyManager().getCellLocation();
            return location instanceof GsmCellLocation ? (GsmCellLocation) location : null;
        } catch (SecurityException e) {
            LogUtil.warning(TAG, "getCellLocation: " + e.getMessage());
            return null;
        }
    }

    private TelephonyManager getTelephonyManager() {
        return (TelephonyManager) mContext.getSystemService(Context.TELEPHONY_SERVICE);
    }

    //-------------------------------Data Statistic Info----------------------------------------//
    @Override
    public boolean setDataUsageTimer(int boot_Count) {
        // boot_Count is ignored because no timer can be set through the agent.
        return notOffered("setDataUsageTimer");
    }

    /**
     * No timer is set, so 0.
     */
    @Override
    public int getDataUsageTimer() {
        return 0;
    }

    @Override
    public boolean resetDataUsage() {
        return notOffered("resetDataUsage");
    }

    @Override
    public boolean setDataCallStatisticsEnabled(boolean dataCallStatisticsEnabled) {
        return notOffered("setDataCallStatisticsEnabled");
    }

    @Override
    public boolean getDataCallStatisticsEnabled() {
        return false;
    }

    @Override
    public boolean setDataCallLoggingEnabled(boolean dataCallLoggingEnabled) {
        return notOffered("setDataCallLoggingEnabled");
    }

    @Override
    public boolean getDataCallLoggingEnabled() {
        return false;
    }

    @Override
    public List<String> getDataCallLog(String count) {
        // A new empty list on each call, so a caller that adds to it does not affect later
        // results.
        return new ArrayList<String>();
    }

    @Override
    public boolean resetDataCallLogging(String count) {
        return notOffered("resetDataCallLogging");
    }

    @Override
    public boolean setWifiStatisticEnabled(boolean wifiStatisticEnabled) {
        return notOffered("setWifiStatisticEnabled");
    }

    @Override
    public boolean getWifiStatisticEnabled() {
        return false;
    }

    /**
     * Bytes since boot over interfaces other than mobile, or -1 when the platform does not count.
     */
    @Override
    public long getBytesReceivedWiFi() {
        return difference(TrafficStats.getTotalRxBytes(), TrafficStats.getMobileRxBytes());
    }

    @Override
    public long getBytesSentWiFi() {
        return difference(TrafficStats.getTotalTxBytes(), TrafficStats.getMobileTxBytes());
    }

    /**
     * Bytes since boot over mobile interfaces, or -1 when the platform does not count.
     */
    @Override
    public long getBytesReceivedNetwork() {
        // TrafficStats already returns -1 when it does not count, so the value passes through
        // unchanged.
        return TrafficStats.getMobileRxBytes();
    }

    @Override
    public long getBytesSentNetwork() {
        return TrafficStats.getMobileTxBytes();
    }

    private static long difference(long total, long mobile) {
        // Without this check, -1 would enter the subtraction. Total 5000 with mobile -1 would give
        // 5001 instead of -1. Total 5000 with mobile 1200 gives 3800.
        if (total == TrafficStats.UNSUPPORTED || mobile == TrafficStats.UNSUPPORTED) {
            return TrafficStats.UNSUPPORTED;
        }
        return total - mobile;
    }

    //---------------------------------Phone Statistic Info----------------------------------------//
    @Override
    public boolean resetCallsCount() {
        // The false fallback reports the reset as not done when the service is missing or fails.
        return callAgent("resetCallsCount", ISAFEAgentService::resetCallsCount, false);
    }

    @Override
    public boolean enableCallingCapture(boolean callingCaptureEnabled) {
        return notOffered("enableCallingCapture");
    }

    @Override
    public boolean isCallingCaptureEnabled() {
        return false;
    }

    @Override
    public List<String> getOutgoingCallingCaptured() {
        return new ArrayList<String>();
    }

    @Override
    public List<String> getIncomingCallingCaptured() {
        return new ArrayList<String>();
    }

    @Override
    public int getMissedCallsCount() {
        // The -1 fallback marks an unknown count, so it can be told apart from a real zero.
        return callAgent("getMissedCallsCount", ISAFEAgentService::getMissedCallsCount, -1);
    }

    @Override
    public int getSuccessCallsCount() {
        return callAgent("getSuccessCallsCount", ISAFEAgentService::getSuccessCallsCount, -1);
    }

    @Override
    public int getDroppedCallsCount() {
        return callAgent("getDroppedCallsCount", ISAFEAgentService::getDroppedCallsCount, -1);
    }

    @Override
    public boolean clearCallingLog() {
        return notOffered("clearCallingLog");
    }

    //---------------------------------Messaging Statistic Info----------------------------------------//
    @Override
    public boolean enableSMSCapture(boolean SmsCaptureEnabled) {
        return notOffered("enableSMSCapture");
    }

    @Override
    public boolean isSMSCaptureEnabled() {
        return false;
    }

    @Override
    public List<String> getOutboundSMSCaptured() {
        return new ArrayList<String>();
    }

    @Override
    public List<String> getInboundSMSCaptured() {
        return new ArrayList<String>();
    }

    @Override
    public boolean clearSMSLog() {
        return notOffered("clearSMSLog");
    }

    //---------------------------------Security Info----------------------------------------------//
    /**
     * Rooted when an su binary is present in one of the usual places.
     */
    @Override
    public boolean isDeviceRooted() {
        for (String path : SU_PATHS) {
            // Only existence is checked; a file at any listed path counts, whether or not it can
            // run.
            if (new File(path).exists()) {
                return true;
            }
        }
        return false;
    }

    @Override
    public boolean isDeviceSecure() {
        // Without the service, or on a remote failure, the device is reported as not secure.
        return callAgent("isDeviceSecure", ISAFEAgentService::isDeviceSecure, false);
    }

    @Override
    public boolean isDeviceLocked() {
        // The false fallback reports the device as unlocked when the agent cannot be asked.
        return callAgent("isDeviceLocked", ISAFEAgentService::isDeviceLocked, false);
    }
}
