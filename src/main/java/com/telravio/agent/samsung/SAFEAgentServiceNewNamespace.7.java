package com.telravio.agent.samsung;
import com.telravio.agent.samsung.utils.LogUtil;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.restriction.RestrictionPolicy;

/**
 * Wraps the Knox RestrictionPolicy behind the caller check of the base class. Every method has the
 * same shape: check the caller, fetch the policy, make one policy call, and turn a
 * SecurityException into false. The methods are synchronized, so calls on one instance run one at
 * a time.
 */
public class SAFEAgentServiceNewNamespace extends SAFEAgentServiceBase {
    /**
     * This must be non-null whenever ensureCallerPermission() returns true. Every method calls
     * getRestrictionPolicy() on it after that check, and a NullPointerException there is not
     * caught.
     */
    private EnterpriseDeviceManager mEDM;

    /**
     * Reads the Knox USB debugging state. Because of the caller check and the exception handling,
     * false means either debugging is off or the answer could not be obtained.
     */
    @Override
    public synchronized boolean isUsbDebuggingEnabled() {
        LogUtil.debug("SAFEAgentServiceNewNamespace","isUsbDebuggingEnabled--->Begin");
        // If the caller check fails, the method returns false without calling Knox. For query
        // methods this makes false ambiguous. It can mean the feature is off, the caller was
        // refused, or Knox raised a SecurityException.
        boolean success = ensureCallerPermission();
        if(success) {
            // The policy is looked up again on every call rather than kept in a field.
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.isUsbDebuggingEnabled();
                LogUtil.debug("SAFEAgentServiceNewNamespace","isUsbDebuggingEnabled : " + success);
            } catch (SecurityException ex) {
                // A SecurityException from Knox is reported as false instead of being thrown, so
                // callers see the same result as a refused caller. Any other runtime exception
                // still reaches the caller.
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        // The end line is logged on every path, including a refused caller and a caught exception.
        LogUtil.debug("SAFEAgentServiceNewNamespace","isUsbDebuggingEnabled--->end");
        return success;
    }

    /**
     * Reads whether the USB media player is available, passing showMsg through to Knox unchanged.
     * The result is false if the caller is refused or Knox throws.
     */
    @Override
    public synchronized boolean isUsbMediaPlayerAvailable(boolean showMsg) {
        LogUtil.debug("SAFEAgentServiceNewNamespace","isUsbMediaPlayerAvailable--->Begin"+" showMsg: "+showMsg);
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.isUsbMediaPlayerAvailable(showMsg);
                LogUtil.debug("SAFEAgentServiceNewNamespace","isUsbMediaPlayerAvailable : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","isUsbMediaPlayerAvailable--->end");
        return success;
    }

    /**
     * Asks Knox to set the microphone state. The result is Knox's own success flag, or false if
     * the caller is refused (Knox is not called) or Knox throws.
     */
    @Override
    public synchronized boolean setMicrophoneState(boolean enable) {
        LogUtil.debug("SAFEAgentServiceNewNamespace","setMicrophoneState--->Begin"+" enable: "+ enable);
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.setMicrophoneState(enable);
                LogUtil.debug("SAFEAgentServiceNewNamespace","setMicrophoneState : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","setMicrophoneState--->end");
        return success;
    }

    /**
     * Reads the Knox microphone state, passing showMsg through unchanged. The success log line
     * reads "result :" rather than the method name.
     */
    @Override
    public synchronized boolean isMicrophoneEnabled(boolean showMsg) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isMicrophoneEnabled--->Begin"+" showMsg: "+showMsg);
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.isMicrophoneEnabled(showMsg);
                // This logs Knox's answer only; a refused caller never reaches this line.
                LogUtil.debug("SAFEAgentServiceNewNamespace", "result : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","isMicrophoneEnabled--->end");
        return success;
    }

    /**
     * Asks Knox to set USB tethering to enable. The result is false if the caller is refused or
     * Knox throws; otherwise it is Knox's result.
     */
    @Override
    public synchronized boolean setUsbTethering(boolean enable) {
        LogUtil.debug("SAFEAgentServiceNewNamespace","setUsbTethering--->Begin"+" enable: "+enable);
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.setUsbTethering(enable);
                LogUtil.debug("SAFEAgentServiceNewNamespace","setUsbTethering : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","setUsbTethering--->end");
        return success;
    }

    /**
     * Reads the Knox USB tethering state. The log lines use the name isUsbTetheringEnabled rather
     * than this method's name, so search the logs for that.
     */
    @Override
    public synchronized boolean getUsbTetheringEnable() {
        LogUtil.debug("SAFEAgentServiceNewNamespace","isUsbTetheringEnabled--->Begin");
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.isUsbTetheringEnabled();
                LogUtil.debug("SAFEAgentServiceNewNamespace","isUsbTetheringEnabled : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","isUsbTetheringEnabled--->end");
        return success;
    }

    /**
     * Asks Knox to set Wi-Fi tethering to enable. The result is false if the caller is refused or
     * Knox throws.
     */
    @Override
    public synchronized boolean setWifiTethering(boolean enable) {
        LogUtil.debug("SAFEAgentServiceNewNamespace","setWifiTethering--->Begin"+" enable: "+enable);
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.setWifiTethering(enable);
                LogUtil.debug("SAFEAgentServiceNewNamespace","setWifiTethering : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","setWifiTethering--->end");
        return success;
    }

    /**
     * Reads the Knox Wi-Fi tethering state; false also covers a refused caller or a
     * SecurityException.
     */
    @Override
    public synchronized boolean isWifiTetheringEnabled() {
        LogUtil.debug("SAFEAgentServiceNewNamespace","isWifiTetheringEnabled--->Begin");
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.isWifiTetheringEnabled();
                LogUtil.debug("SAFEAgentServiceNewNamespace","isWifiTetheringEnabled : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","isWifiTetheringEnabled--->end");
        return success;
    }

    /**
     * Asks Knox to set cellular data to enable. The result is false if the caller is refused or
     * Knox throws.
     */
    @Override
    public synchronized boolean setCellularData(boolean enable) {
        LogUtil.debug("SAFEAgentServiceNewNamespace","setCellularData--->Begin"+" enable: "+enable);
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.setCellularData(enable);
                LogUtil.debug("SAFEAgentServiceNewNamespace","setCellularData : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","setCellularData--->end");
        return success;
    }

    /**
     * Reads whether Knox allows cellular data; false also covers a refused caller or a
     * SecurityException.
     */
    @Override
    public synchronized boolean isCellularDataAllowed() {
        LogUtil.debug("SAFEAgentServiceNewNamespace","isCellularDataAllowed--->Begin");
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.isCellularDataAllowed();
                LogUtil.debug("SAFEAgentServiceNewNamespace","isCellularDataAllowed : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","isCellularDataAllowed--->end");
        return success;
    }

    /**
     * Asks Knox to set the home key state. The result is false if the caller is refused or Knox
     * throws.
     */
    @Override
    public synchronized boolean setHomeKeyState(boolean enable) {
        LogUtil.debug("SAFEAgentServiceNewNamespace","setHomeKeyState--->Begin"+" enable: "+enable);
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.setHomeKeyState(enable);
                LogUtil.debug("SAFEAgentServiceNewNamespace","setHomeKeyState : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","setHomeKeyState--->end");
        return success;
    }

    /**
     * Reads the Knox home key state; false also covers a refused caller or a SecurityException.
     */
    @Override
    public synchronized boolean isHomeKeyEnabled() {
        LogUtil.debug("SAFEAgentServiceNewNamespace","isHomeKeyEnabled--->Begin");
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.isHomeKeyEnabled();
                LogUtil.debug("SAFEAgentServiceNewNamespace","isHomeKeyEnabled : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","isHomeKeyEnabled--->end");
        return success;
    }

    /**
     * Asks Knox to allow or block factory reset. The result is false if the caller is refused or
     * Knox throws.
     */
    @Override
    public synchronized boolean allowFactoryReset(boolean enable) {
        LogUtil.debug("SAFEAgentServiceNewNamespace","allowFactoryReset--->Begin"+" enable: "+enable);
        boolean success = ensureCallerPermission();
        // Here the policy is fetched before the permission check, so mEDM must be non-null even
        // for callers that are refused.
        RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
        if(success) {
            try {
                success = restrictionPolicy.allowFactoryReset(enable);
                LogUtil.debug("SAFEAgentServiceNewNamespace","allowFactoryReset : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","allowFactoryReset--->end");
        return success;
    }

    /**
     * Reads whether Knox allows factory reset; false also covers a refused caller or a
     * SecurityException.
     */
    @Override
    public synchronized boolean isFactoryResetAllowed() {
        LogUtil.debug("SAFEAgentServiceNewNamespace","isFactoryResetAllowed--->Begin");
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.isFactoryResetAllowed();
                LogUtil.debug("SAFEAgentServiceNewNamespace","isFactoryResetAllowed : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","isFactoryResetAllowed--->end");
        return success;
    }

    /**
     * Asks Knox to set Bluetooth tethering to enable. The result is false if the caller is refused
     * or Knox throws.
     */
    @Override
    public synchronized boolean setBluetoothTethering(boolean enable) {
        LogUtil.debug("SAFEAgentServiceNewNamespace","setBluetoothTethering--->Begin"+" enable: "+enable);
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.setBluetoothTethering(enable);
                LogUtil.debug("SAFEAgentServiceNewNamespace","setBluetoothTethering : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","setBluetoothTethering--->end");
        return success;
    }

    /**
     * Reads the Knox Bluetooth tethering state; false also covers a refused caller or a
     * SecurityException.
     */
    @Override
    public synchronized boolean isBluetoothTetheringEnabled() {
        LogUtil.debug("SAFEAgentServiceNewNamespace","isBluetoothTetheringEnabled--->Begin");
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.isBluetoothTetheringEnabled();
                LogUtil.debug("SAFEAgentServiceNewNamespace","isBluetoothTetheringEnabled : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","isBluetoothTetheringEnabled--->end");
        return success;
    }

    /**
     * Asks Knox to set mock location to enable. The result is false if the caller is refused or
     * Knox throws.
     */
    @Override
    public synchronized boolean setMockLocation(boolean enable) {
        LogUtil.debug("SAFEAgentServiceNewNamespace","setMockLocation--->Begin"+" enable: "+enable);
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.setMockLocation(enable);
                LogUtil.debug("SAFEAgentServiceNewNamespace","setMockLocation : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","setMockLocation--->end");
        return success;
    }

    /**
     * Reads the Knox mock location state; false also covers a refused caller or a
     * SecurityException.
     */
    @Override
    public synchronized boolean isMockLocationEnabled() {
        LogUtil.debug("SAFEAgentServiceNewNamespace","isMockLocationEnabled--->Begin");
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.isMockLocationEnabled();
                LogUtil.debug("SAFEAgentServiceNewNamespace","isMockLocationEnabled : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","isMockLocationEnabled--->end");
        return success;
    }

    /**
     * Asks Knox to allow or block power off. The result is false if the caller is refused or Knox
     * throws.
     */
    @Override
    public synchronized boolean allowPowerOff(boolean enable) {
        LogUtil.debug("SAFEAgentServiceNewNamespace","allowPowerOff--->Begin"+" enable: "+enable);
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.allowPowerOff(enable);
                LogUtil.debug("SAFEAgentServiceNewNamespace","allowPowerOff : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","allowPowerOff--->end");
        return success;
    }

    /**
     * Reads whether Knox allows power off; false also covers a refused caller or a
     * SecurityException.
     */
    @Override
    public synchronized boolean isPowerOffAllowed() {
        LogUtil.debug("SAFEAgentServiceNewNamespace","isPowerOffAllowed--->Begin");
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.isPowerOffAllowed();
                LogUtil.debug("SAFEAgentServiceNewNamespace","isPowerOffAllowed : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","isPowerOffAllowed--->end");
        return success;
    }

    /**
     * Asks Knox to allow or block wallpaper changes. The result is false if the caller is refused
     * or Knox throws.
     */
    @Override
    public synchronized boolean allowWallpaperChange(boolean enable) {
        LogUtil.debug("SAFEAgentServiceNewNamespace","allowWallpaperChange--->Begin"+" enable: "+enable);
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.allowWallpaperChange(enable);
                LogUtil.debug("SAFEAgentServiceNewNamespace","allowWallpaperChange : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","allowWallpaperChange--->end");
        return success;
    }

    /**
     * Reads whether Knox allows wallpaper changes; false also covers a refused caller or a
     * SecurityException.
     */
    @Override
    public synchronized boolean isWallpaperChangeAllowed() {
        LogUtil.debug("SAFEAgentServiceNewNamespace","isWallpaperChangeAllowed--->Begin");
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.isWallpaperChangeAllowed();
                LogUtil.debug("SAFEAgentServiceNewNamespace","isWallpaperChangeAllowed : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","isWallpaperChangeAllowed--->end");
        return success;
    }

    /**
     * Asks Knox to allow or block status bar expansion. The result is false if the caller is
     * refused or Knox throws.
     */
    @Override
    public synchronized boolean allowStatusBarExpansion(boolean enable) {
        LogUtil.debug("SAFEAgentServiceNewNamespace","allowStatusBarExpansion--->Begin"+" enable: "+enable);
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.allowStatusBarExpansion(enable);
                LogUtil.debug("SAFEAgentServiceNewNamespace","allowStatusBarExpansion : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","allowStatusBarExpansion--->end");
        return success;
    }

    /**
     * Reads whether Knox allows status bar expansion; false also covers a refused caller or a
     * SecurityException.
     */
    @Override
    public synchronized boolean isStatusBarExpansionAllowed() {
        LogUtil.debug("SAFEAgentServiceNewNamespace","isStatusBarExpansionAllowed--->Begin");
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.isStatusBarExpansionAllowed();
                LogUtil.debug("SAFEAgentServiceNewNamespace","isStatusBarExpansionAllowed : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","isStatusBarExpansionAllowed--->end");
        return success;
    }

    /**
     * Asks Knox to set background data to enable. The result is false if the caller is refused or
     * Knox throws.
     */
    @Override
    public synchronized boolean setBackgroundData(boolean enable) {
        LogUtil.debug("SAFEAgentServiceNewNamespace","setBackgroundData--->Begin"+" enable: "+enable);
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.setBackgroundData(enable);
                LogUtil.debug("SAFEAgentServiceNewNamespace","setBackgroundData : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","setBackgroundData--->end");
        return success;
    }

    /**
     * Reads the Knox background data state; false also covers a refused caller or a
     * SecurityException.
     */
    @Override
    public synchronized boolean isBackgroundDataEnabled() {
        LogUtil.debug("SAFEAgentServiceNewNamespace","isBackgroundDataEnabled--->Begin");
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.isBackgroundDataEnabled();
                LogUtil.debug("SAFEAgentServiceNewNamespace","isBackgroundDataEnabled : "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","isBackgroundDataEnabled--->end");
        return success;
    }

    /**
     * Passes enable to Knox for audio recording. Unlike the other setters, the begin log line does
     * not include the argument.
     */
    @Override
    public synchronized boolean allowAudioRecord(boolean enable) {
        LogUtil.debug("SAFEAgentServiceNewNamespace","allowAudioRecord--->Begin");
        boolean success = ensureCallerPermission();
        if(success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                success = restrictionPolicy.allowAudioRecord(enable);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "allowAudioRecord: "+success);
            } catch (SecurityException ex) {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + ex);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","allowAudioRecord--->end");
        return success;
    }

}
