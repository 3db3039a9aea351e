package com.telravio.directcontrol.deviceinventory;

import java.util.List;

/**
 * Device inventory operations. Each boolean setter reports whether the device accepted the change.
 * The controller stores that result as mPolicySetResult and uses it to decide compliance.
 */
public interface DeviceInventoryManager {


    /* ----------------------------------------------------------------------------------------
     * Device inventory API, this interface is about device Info functions
     * ----------------------------------------------------------------------------------------
     */

    //---------------------------------Device Info---------------------------------------------//
    public String getDeviceName();

    /**
     * Fields that are plain strings are returned as the device reports them.
     */
    public String getDeviceMaker();

    public String getDevicePlatform();

    public String getDeviceOS();

    public String getDeviceOSVersion();

    public int    getPlatformSDK();

    public String getPlatformVersion();

    public String getPlatformVersionName();

    public String getModelName();

    public String getModelNumber();

    public String getModemFirmware();

    public String getSerialNumber();

    public String getDeviceProcessorType();

    public String getDeviceProcessorSpeed();

    public long   getTotalRamMemory();

    public long   getAvailableRamMemory();

    // get storage information with type specified
    public long   getTotalCapacityInternal();

    public long   getAvailableCapacityInternal();

    public long   getTotalCapacityExternal();

    /**
     * The controller treats -1 from this method as no external card.
     */
    public long   getAvailableCapacityExternal();

    //-------------------------------Cellular Tower Info----------------------------------------//
    public String getCellTowerCID();

    public String getCellTowerLAC();

    public String getCellTowerPSC();

    /**
     * Cell tower values are returned as strings.
     */
    public String getCellTowerRSSI();
    
    //---------------------------------End Device Info---------------------------------------------//

    //-------------------------------Data Statistic Info----------------------------------------//

    /*
     * This API is used to enable/disable data usage limit time threshold notification.
     */
    public boolean setDataUsageTimer(int boot_Count);

    /**
     * Policy 701 passes the payload value through Integer.valueOf into setDataUsageTimer.
     */
    public int     getDataUsageTimer();
    
    /*
     * This API is used to reset all network counter (data transferred and data received).
     */
    public boolean resetDataUsage();

    /*
     * This API is used to enable/disable if the device need keep active event of Data Call Statistics.
     */
    public boolean setDataCallStatisticsEnabled(boolean dataCallStatisticsEnabled);

    public boolean getDataCallStatisticsEnabled();

    /**
     * Policy 704 sets this from a "true"/"false" string. Removing the policy sets it to false.
     */
    public boolean setDataCallLoggingEnabled(boolean dataCallLoggingEnabled);

    public boolean getDataCallLoggingEnabled();

    /*
     * This API is used to retrieve the Information of completed data calls in Phone Network
     */
    public List<String> getDataCallLog(String count);

    /*
     * This API is used to clear the data call log.
     */
    public boolean resetDataCallLogging(String count);

    /*
     * This API is used to enable/disable if the device need keep active event of getting bytes transferred in Wi-Fi.
     */
    public boolean setWifiStatisticEnabled(boolean wifiStatisticEnabled);

    /*
     * This API is used to request if the device need keep active event of bytes transferred in Wi-Fi.
     */
    public boolean getWifiStatisticEnabled();

    /*
     * This API is used to get the current amount of data received via Wi-Fi interface
     */
    public long getBytesReceivedWiFi();

    /*
     * This API is used to get the current amount of data sent via Wi-Fi interface
     */
    public long getBytesSentWiFi();

    /**
     * Network counters are cleared by resetDataUsage. The Wi-Fi counters have their own enable
     * flag.
     */
    public long getBytesReceivedNetwork();

    public long getBytesSentNetwork();

    //--------------------------------End Data Statistic Info----------------------------------------//
    
    //---------------------------------Phone Statistic Info----------------------------------------//
    public boolean resetCallsCount();

    /**
     * On a device with no phone radio, a false result marks policy 702 unsupported.
     */
    public boolean enableCallingCapture(boolean callingCaptureEnabled);

    public boolean isCallingCaptureEnabled();

    public List<String> getOutgoingCallingCaptured();

    public List<String> getIncomingCallingCaptured();

    public int getMissedCallsCount();

    public int getSuccessCallsCount();

    public int getDroppedCallsCount();

    public boolean clearCallingLog();
    //---------------------------------End Phone Statistic Info----------------------------------------//

    //---------------------------------Messaging Statistic Info----------------------------------------//
    public boolean enableSMSCapture(boolean SmsCaptureEnabled);

    public boolean isSMSCaptureEnabled();

    public List<String> getOutboundSMSCaptured();

    public List<String> getInboundSMSCaptured();

    public boolean clearSMSLog();
    //---------------------------------End Messaging Statistic Info----------------------------------------//
    
    //---------------------------------Security Info----------------------------------------------//
	public boolean isDeviceRooted();
	
	public boolean isDeviceSecure();
	public boolean isDeviceLocked();
	//---------------------------------End Security Info----------------------------------------------//
}
