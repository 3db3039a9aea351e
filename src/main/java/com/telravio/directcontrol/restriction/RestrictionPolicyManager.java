/*
 * Device operations for the restriction policies. RestrictionPolicyController gets an instance
 * from RestrictionPolicyMangerFactory and hands it to RestrictionPolicyMap.setPolicyValue, whose
 * boolean result becomes each row's set result. Most features pair a setter taking a boolean named
 * policyChanged with a query; every method returns a boolean.
 */
package com.telravio.directcontrol.restriction;

public interface RestrictionPolicyManager {

    /**
     * Setter and query pattern: the setter takes the requested boolean as policyChanged, and
     * isVideoRecordAllowed is its query partner.
     */
    public boolean allowVideoRecord(boolean policyChanged);
    
    public boolean isVideoRecordAllowed();

    public boolean allowAudioRecord(boolean policyChanged);
    
    public boolean isAudioRecordAllowed();

    public boolean allowWiFi(boolean policyChanged);
    
    /**
     * Unlike most queries, this one takes a boolean too. So do isMicrophoneEnabled,
     * isBluetoothEnabled, isCameraEnabled, getBackupEnable, isScreenCaptureEnabled,
     * isSettingsChangesAllowed, isClipboardAllowed and isFirmwareRecoveryAllowed.
     */
    public boolean isWiFiEnabled(boolean policyChanged);

    public boolean setMicrophoneState(boolean policyChanged);
    
    public boolean isMicrophoneEnabled(boolean policyChanged);

    /**
     * Here the query is declared before its setter, as also for screen capture.
     */
    public boolean isSdCardEnabled();
    
    public boolean setSdCardState(boolean policyChanged);
    
    public boolean allowBluetooth(boolean policyChanged);
    
    public boolean isBluetoothEnabled(boolean policyChanged);

    public boolean setCameraState(boolean policyChanged);
    
    public boolean isCameraEnabled(boolean policyChanged);
    
    public boolean setEnableNFC(boolean policyChanged);
    
    public boolean isNFCEnabled();
    
    public boolean setUsbTethering(boolean policyChanged);
    
    public boolean getUsbTetheringEnable();
    
    public boolean setBluetoothTethering(boolean policyChanged);
    
    public boolean isBluetoothTetheringEnabled();
    
    public boolean setWifiTethering(boolean policyChanged);
    
    public boolean isWifiTetheringEnabled();
    
    public boolean setTethering(boolean policyChanged);
    
    public boolean isTetheringEnabled();
    
    public boolean setMockLocation(boolean policyChanged);
    
    public boolean isMockLocationEnabled();
    
    public boolean setUsbDebuggingEnable(boolean policyChanged);
    
    public boolean isUsbDebuggingEnabled();
    
    /**
     * No query with the same stem exists; isClipboardAllowed, which takes a boolean, and the
     * clipboard share pair are declared further down.
     */
    public boolean setClipboardEnabled(boolean policyChanged);
    
    public boolean setAllowNonMarketApps(boolean policyChanged);
    
    public boolean getAllowNonMarketAppsEnable();
    
    public boolean setBackup(boolean policyChanged);
    
    public boolean getBackupEnable(boolean policyChanged);

    public boolean setReportInstalledApps(boolean policyChanged);

    public boolean isReportInstalledApps();

    public boolean setCellularData(boolean policyChanged);

    public boolean isCellularDataAllowed();

    /**
     * Multiple users have three methods: this argument-free query, the setter and the allowed
     * query.
     */
    public boolean multipleUsersSupport();

    public boolean allowMultipleUsers(boolean policyChanged);

    public boolean multipleUsersAllowed();

    /**
     * Its query, isUsbMassStorageEnabled, is declared at the end and takes a defaultVal argument,
     * as does the media player query.
     */
    public boolean setUsbMassStorage(boolean policyChanged);
    
    public boolean setHomeKeyState(boolean policyChanged);
    
    public boolean isHomeKeyEnabled();
    
    public boolean setUsbMediaPlayerAvailability(boolean policyChanged);
    
    public boolean allowSDCardWrite(boolean policyChanged);

    public boolean isSDCardWriteAllowed();

    public boolean allowSBeam(boolean policyChanged);

    public boolean isSBeamAllowed();

    public boolean allowSVoice(boolean policyChanged);

    public boolean isSVoiceAllowed();

    public boolean allowSafeMode(boolean policyChanged);

    public boolean isSafeModeAllowed();

    public boolean allowFactoryReset(boolean policyChanged);
    
    public boolean isFactoryResetAllowed();
    
    public boolean isScreenCaptureEnabled(boolean policyChanged);

    public boolean setScreenCapture(boolean policyChanged);

    public boolean allowStatusBarExpansion(boolean policyChanged);

    public boolean isStatusBarExpansionAllowed();

    public boolean allowSettingsChanges(boolean policyChanged);

    public boolean isSettingsChangesAllowed(boolean policyChanged);

    public boolean allowUserUnenroll(boolean policyChanged);

    public boolean isUserUnenrollAllowed();

    public boolean allowVpn(boolean policyChanged);

    public boolean isVpnAllowed();

    public boolean allowWallpaperChange(boolean policyChanged);

    public boolean isWallpaperChangeAllowed();

    public boolean allowPowerOff(boolean policyChanged);

    public boolean isPowerOffAllowed();

    public boolean allowOTAUpgrade(boolean policyChanged);

    public boolean isOTAUpgradeAllowed();

    public boolean allowGoogleCrashReport(boolean policyChanged);

    public boolean isGoogleCrashReportAllowed();

    public boolean allowUsbHostStorage(boolean policyChanged);

    public boolean isUsbHostStorageAllowed();

    public boolean allowAndroidBeam(boolean policyChanged);

    public boolean isAndroidBeamAllowed();

    public boolean allowClipboardShare(boolean policyChanged);

    public boolean isClipboardShareAllowed();

    public boolean allowStopSystemApp(boolean policyChanged);

    public boolean isStopSystemAppAllowed();

    /**
     * Declares no matching query.
     */
    public boolean forceGps(boolean policyChanged);

    /**
     * Takes no argument, unlike the other setters.
     */
    public boolean removeIncomingCallRestriction();

    /**
     * The only method taking a String rather than a boolean: the call list as one String.
     */
    public boolean setIncomingCallRestriction(String incomingCallList);

    public boolean allowDateTimeChange(boolean policyChanged);

    public boolean isDateTimeChangeAllowed();

    public boolean isClipboardAllowed(boolean policyChanged);

    public boolean allowFirmwareRecovery(boolean policyChanged);

    public boolean isFirmwareRecoveryAllowed(boolean policyChanged);

    public boolean allowKillingActivitiesOnLeave(boolean policyChanged);

    public boolean isKillingActivitiesOnLeaveAllowed();

    public boolean allowBackgroundProcessLimit(boolean policyChanged);

    public boolean isBackgroundProcessLimitAllowed();

    public boolean allowUserMobileDataLimit(boolean policyChanged);

    public boolean isUserMobileDataLimitAllowed();

    public boolean setBackgroundData(boolean policyChanged);

    public boolean isBackgroundDataEnabled();

    /**
     * The parameter is named defaultVal, not policyChanged, here and in isUsbMediaPlayerAvailable.
     */
    public boolean isUsbMassStorageEnabled(boolean defaultVal);

    public boolean isUsbMediaPlayerAvailable(boolean defaultVal);

    /**
     * No setter of the same stem is declared; the factory reset pair above uses allowFactoryReset
     * and isFactoryResetAllowed.
     */
    public boolean isUserDeviceResetAllowed();
}
