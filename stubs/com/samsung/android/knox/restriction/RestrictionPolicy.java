// Stand-in for Samsung's enterprise SDK (the device's API, not served): in-memory state, no canned answers.
package com.samsung.android.knox.restriction;

import java.util.HashMap;
import java.util.Map;

/**
 * Device restrictions kept in memory: each allow/set call stores, the matching query reads.
 * Until set, a feature is allowed, as on a new device.
 */
public class RestrictionPolicy {

    private static final Map<String, Boolean> sFlags = new HashMap<>();

    /**
     * Values live only in this process and block nothing; Knox enforces each restriction on the
     * device and keeps it across restarts.
     */
    private static synchronized boolean set(String key, boolean value) {
        sFlags.put(key, value);
        return true;
    }

    private static synchronized boolean get(String key) {
        return !Boolean.FALSE.equals(sFlags.get(key));
    }

    public boolean allowAndroidBeam(boolean allow) {
        return set("androidBeam", allow);
    }

    public boolean isAndroidBeamAllowed() {
        return get("androidBeam");
    }

    public boolean allowAudioRecord(boolean allow) {
        return set("audioRecord", allow);
    }

    public boolean isAudioRecordAllowed() {
        return get("audioRecord");
    }

    public boolean allowBackgroundProcessLimit(boolean allow) {
        return set("backgroundProcessLimit", allow);
    }

    public boolean isBackgroundProcessLimitAllowed() {
        return get("backgroundProcessLimit");
    }

    public boolean allowBluetooth(boolean allow) {
        return set("bluetooth", allow);
    }

    /**
     * showMessage is ignored here and in every other query that takes it; Knox shows the user a
     * message when the queried feature is blocked.
     */
    public boolean isBluetoothEnabled(boolean showMessage) {
        return get("bluetooth");
    }

    public boolean allowClipboardShare(boolean allow) {
        return set("clipboardShare", allow);
    }

    public boolean isClipboardShareAllowed() {
        return get("clipboardShare");
    }

    public boolean allowFactoryReset(boolean allow) {
        return set("factoryReset", allow);
    }

    public boolean isFactoryResetAllowed() {
        return get("factoryReset");
    }

    public boolean allowFirmwareRecovery(boolean allow) {
        return set("firmwareRecovery", allow);
    }

    public boolean isFirmwareRecoveryAllowed(boolean showMessage) {
        return get("firmwareRecovery");
    }

    public boolean allowGoogleCrashReport(boolean allow) {
        return set("googleCrashReport", allow);
    }

    public boolean isGoogleCrashReportAllowed() {
        return get("googleCrashReport");
    }

    public boolean allowKillingActivitiesOnLeave(boolean allow) {
        return set("killingActivitiesOnLeave", allow);
    }

    public boolean isKillingActivitiesOnLeaveAllowed() {
        return get("killingActivitiesOnLeave");
    }

    public boolean allowOTAUpgrade(boolean allow) {
        return set("otaUpgrade", allow);
    }

    public boolean isOTAUpgradeAllowed() {
        return get("otaUpgrade");
    }

    public boolean allowPowerOff(boolean allow) {
        return set("powerOff", allow);
    }

    public boolean isPowerOffAllowed() {
        return get("powerOff");
    }

    public boolean allowSBeam(boolean allow) {
        return set("sBeam", allow);
    }

    public boolean isSBeamAllowed() {
        return get("sBeam");
    }

    public boolean allowSDCardWrite(boolean allow) {
        return set("sdCardWrite", allow);
    }

    public boolean isSDCardWriteAllowed() {
        return get("sdCardWrite");
    }

    public boolean allowSVoice(boolean allow) {
        return set("sVoice", allow);
    }

    public boolean isSVoiceAllowed() {
        return get("sVoice");
    }

    public boolean allowSafeMode(boolean allow) {
        return set("safeMode", allow);
    }

    public boolean isSafeModeAllowed() {
        return get("safeMode");
    }

    public boolean allowSettingsChanges(boolean allow) {
        return set("settingsChanges", allow);
    }

    public boolean isSettingsChangesAllowed(boolean showMessage) {
        return get("settingsChanges");
    }

    public boolean allowShareList(boolean allow) {
        return set("shareList", allow);
    }

    public boolean isShareListAllowed() {
        return get("shareList");
    }

    public boolean allowStatusBarExpansion(boolean allow) {
        return set("statusBarExpansion", allow);
    }

    public boolean isStatusBarExpansionAllowed() {
        return get("statusBarExpansion");
    }

    public boolean allowStopSystemApp(boolean allow) {
        return set("stopSystemApp", allow);
    }

    public boolean isStopSystemAppAllowed() {
        return get("stopSystemApp");
    }

    public boolean allowUsbHostStorage(boolean allow) {
        return set("usbHostStorage", allow);
    }

    public boolean isUsbHostStorageAllowed() {
        return get("usbHostStorage");
    }

    public boolean allowUserMobileDataLimit(boolean allow) {
        return set("userMobileDataLimit", allow);
    }

    public boolean isUserMobileDataLimitAllowed() {
        return get("userMobileDataLimit");
    }

    public boolean allowVideoRecord(boolean allow) {
        return set("videoRecord", allow);
    }

    public boolean isVideoRecordAllowed() {
        return get("videoRecord");
    }

    public boolean allowVpn(boolean allow) {
        return set("vpn", allow);
    }

    public boolean isVpnAllowed() {
        return get("vpn");
    }

    public boolean allowWallpaperChange(boolean allow) {
        return set("wallpaperChange", allow);
    }

    public boolean isWallpaperChangeAllowed() {
        return get("wallpaperChange");
    }

    public boolean allowWiFi(boolean allow) {
        return set("wifi", allow);
    }

    public boolean isWiFiEnabled(boolean showMessage) {
        return get("wifi");
    }

    public boolean allowWifiDirect(boolean allow) {
        return set("wifiDirect", allow);
    }

    public boolean isWifiDirectAllowed() {
        return get("wifiDirect");
    }

    public boolean setBackgroundData(boolean enable) {
        return set("backgroundData", enable);
    }

    public boolean isBackgroundDataEnabled() {
        return get("backgroundData");
    }

    public boolean setBackup(boolean enable) {
        return set("backup", enable);
    }

    public boolean isBackupAllowed(boolean showMessage) {
        return get("backup");
    }

    public boolean setBluetoothTethering(boolean enable) {
        return set("bluetoothTethering", enable);
    }

    public boolean isBluetoothTetheringEnabled() {
        return get("bluetoothTethering");
    }

    public boolean setCameraState(boolean enable) {
        return set("camera", enable);
    }

    public boolean isCameraEnabled(boolean showMessage) {
        return get("camera");
    }

    public boolean setCellularData(boolean enable) {
        return set("cellularData", enable);
    }

    public boolean isCellularDataAllowed() {
        return get("cellularData");
    }

    public boolean setClipboardEnabled(boolean enable) {
        return set("clipboard", enable);
    }

    public boolean isClipboardAllowed(boolean showMessage) {
        return get("clipboard");
    }

    public boolean setHomeKeyState(boolean enable) {
        return set("homeKey", enable);
    }

    public boolean isHomeKeyEnabled() {
        return get("homeKey");
    }

    public boolean setMicrophoneState(boolean enable) {
        return set("microphone", enable);
    }

    public boolean isMicrophoneEnabled(boolean showMessage) {
        return get("microphone");
    }

    public boolean setMockLocation(boolean enable) {
        return set("mockLocation", enable);
    }

    public boolean isMockLocationEnabled() {
        return get("mockLocation");
    }

    public boolean setAllowNonMarketApps(boolean allow) {
        return set("nonMarketApps", allow);
    }

    public boolean isNonMarketAppAllowed() {
        return get("nonMarketApps");
    }

    public boolean setScreenCapture(boolean enable) {
        return set("screenCapture", enable);
    }

    public boolean isScreenCaptureEnabled(boolean showMessage) {
        return get("screenCapture");
    }

    public boolean setSdCardState(boolean enable) {
        return set("sdCard", enable);
    }

    public boolean isSdCardEnabled() {
        return get("sdCard");
    }

    public boolean setTethering(boolean enable) {
        return set("tethering", enable);
    }

    public boolean isTetheringEnabled() {
        return get("tethering");
    }

    public boolean setUsbDebuggingEnabled(boolean enable) {
        return set("usbDebugging", enable);
    }

    public boolean isUsbDebuggingEnabled() {
        return get("usbDebugging");
    }

    public boolean setUsbMediaPlayerAvailability(boolean enable) {
        return set("usbMediaPlayer", enable);
    }

    public boolean isUsbMediaPlayerAvailable(boolean showMessage) {
        return get("usbMediaPlayer");
    }

    public boolean setUsbTethering(boolean enable) {
        return set("usbTethering", enable);
    }

    public boolean isUsbTetheringEnabled() {
        return get("usbTethering");
    }

    public boolean setWifiTethering(boolean enable) {
        return set("wifiTethering", enable);
    }

    public boolean isWifiTetheringEnabled() {
        return get("wifiTethering");
    }
}
