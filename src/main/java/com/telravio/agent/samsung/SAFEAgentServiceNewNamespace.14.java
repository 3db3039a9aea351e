package com.telravio.agent.samsung;

import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import com.telravio.agent.samsung.utils.LogUtil;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.bluetooth.BluetoothPolicy;
import com.samsung.android.knox.kiosk.KioskMode;
import com.samsung.android.knox.restriction.RestrictionPolicy;

/**
 * Samsung Knox policy operations exposed through the agent service, using the
 * com.samsung.android.knox package names. Every public method follows the same rule:
 * ensureCallerPermission() runs first, and if it fails no Knox call is made and the method returns
 * false (or null). A SecurityException from Knox is logged as a warning and also becomes false.
 * Any other runtime exception is not caught and reaches the caller. Because of this, a false
 * result cannot tell a refused caller apart from a policy that answered false.
 */
public class SAFEAgentServiceNewNamespace extends SAFEAgentServiceBase {
    
    /**
     * Bluetooth and restriction policies are taken from this field. The kiosk methods go through
     * getEdm() instead.
     */
    private EnterpriseDeviceManager mEDM;
    
    @Override
    public synchronized boolean setDiscoverableState(boolean enable) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setDiscoverableState-->Begin enable: " + enable);
        boolean success = ensureCallerPermission();
        if (success)
        {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try
            {
                success = bluetoothPolicy.setDiscoverableState(enable);
            }
            catch(SecurityException e)
            {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setDiscoverableState-->end success: " + success);
        return success;
    }
    
    @Override
    public synchronized boolean setLimitedDiscoverableState(boolean enable) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setLimitedDiscoverableState-->Begin enable: " + enable);
        boolean success = ensureCallerPermission();
        if (success)
        {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try
            {
                success = bluetoothPolicy.setLimitedDiscoverableState(enable);
            }
            catch(SecurityException e)
            {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setLimitedDiscoverableState-->end success: " + success);
        return success;
    }
    
    @Override
    public synchronized boolean setPairingState(boolean enable) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setPairingState-->Begin enable: " + enable);
        boolean success = ensureCallerPermission();
        if (success)
        {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try
            {
                success = bluetoothPolicy.setPairingState(enable);
            }
            catch(SecurityException e)
            {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setPairingState-->end success: " + success);
        return success;
    }
    
    @Override
    public synchronized boolean setProfileState(boolean enable, int profile) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setProfileState-->Begin enable: " + enable + " profile: " + profile);
        boolean success = ensureCallerPermission();
        if (success)
        {
            BluetoothPolicy bluetoothPolicy = mEDM.getBluetoothPolicy();
            try
            {
                success = bluetoothPolicy.setProfileState(enable, profile);
            }
            catch(SecurityException e)
            {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setProfileState-->end success: " + success);
        return success;
    }
    
    /**
     * Removes this agent from the active device administrators.
     */
    @Override
    public synchronized boolean removeAgentDeviceAdminRight() {
        // If this agent is not an active admin, nothing is removed and the method still returns
        // true. Only a refused caller or a SecurityException from removeActiveAdmin gives false.
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeAgentDeviceAdminRight-->Begin");
        boolean success = ensureCallerPermission();
        if (success)
        {
            // The component must name DAReceiver, the receiver this agent was registered as admin
            // with. Otherwise isAdminActive and removeActiveAdmin would act on a different admin.
            ComponentName cn = new ComponentName(mContext, DAReceiver.class);
            DevicePolicyManager dpm = (DevicePolicyManager) mContext.getSystemService(Context.DEVICE_POLICY_SERVICE);
            boolean isAdminActive = dpm.isAdminActive(cn);
            LogUtil.debug("SAFEAgentServiceNewNamespace", "isAdminActive: " + isAdminActive);
            if (isAdminActive){
                try {
                    LogUtil.info("SAFEAgentServiceNewNamespace", "removeActiveAdmin from agent - Begin");
                    dpm.removeActiveAdmin(cn);
                    LogUtil.info("SAFEAgentServiceNewNamespace", "removeActiveAdmin from agent - End");
                } catch (SecurityException e) {
                    LogUtil.error("SAFEAgentServiceNewNamespace", e.getMessage());
                    success = false;
                }
            }
        }
        return success;
    }
    
    /**
     * Enables or disables the agent's debug logging.
     */
    @Override
    public boolean enableAgentDebugMode(boolean enable) {
        // This method is not synchronized, unlike the Bluetooth and admin methods. The first debug
        // line is written before the log level can change.
        boolean success = ensureCallerPermission();
        LogUtil.debug("SAFEAgentServiceNewNamespace", "enableAgentDebugMode-> enable:" + enable);
        // The log level changes only for a permitted caller. A refused caller gets false and
        // logging stays as it was.
        if (success)
            LogUtil.setLogLevel(enable);       
        LogUtil.debug("SAFEAgentServiceNewNamespace", "enableAgentDebugMode-> end");
        return success;
    }
    
    @Override
    public boolean allowSafeMode(boolean allow) {
        // Enables or blocks booting into safe mode through the restriction policy.
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowSafeMode--->Begin");
        
        boolean success = ensureCallerPermission();
        if (success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try
            {
                success = restrictionPolicy.allowSafeMode(allow);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "allowSafeMode: " + success);
            }
            catch(SecurityException e)
            {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowSafeMode--->end");
        return success;
    }
    
    @Override
    public boolean isSafeModeAllowed() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isSafeModeAllowed--->Begin");
        
        // A false here can also mean the caller was refused or a SecurityException occurred. It
        // does not prove that safe mode is blocked.
        boolean success = ensureCallerPermission();
        if (success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try
            {
                success = restrictionPolicy.isSafeModeAllowed();
                LogUtil.debug("SAFEAgentServiceNewNamespace", "isSafeModeAllowed : " + success);
            }
            catch(SecurityException e)
            {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isSafeModeAllowed--->end");
        return success;
    }    
    
    @Override
    public boolean enableKioskMode(String kioskPackage) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "enableKioskMode--->Begin");

        boolean success = ensureCallerPermission();
        // success is reset to false so that a null KioskMode from getEdm() makes the method return
        // false instead of true.
        if (success) {
            success = false;
            KioskMode kioskMode = getEdm().getKioskMode();
            if (kioskMode != null) {
                LogUtil.debug("SAFEAgentServiceNewNamespace", "enableKioskMode : kioskMode instance obtained");
                try {
                    // A null or empty package selects Knox's default kiosk launcher. Any other
                    // value is used as the kiosk home package.
                    if (kioskPackage == null || (kioskPackage != null && kioskPackage.isEmpty())) {
                        kioskMode.enableKioskMode();
                    } else {
                        kioskMode.enableKioskMode(kioskPackage);
                    }
                    // The return value reflects wipeRecentTasks, not the enable call. If recent
                    // tasks cannot be wiped, the method reports failure even when kiosk mode was
                    // switched on.
                    success = kioskMode.wipeRecentTasks();
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "enableKioskMode : wipeRecentTasks" + success);
                } catch(SecurityException e) {
                    success = false;
                    LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                }
            } 
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "enableKioskMode--->end");
        return success;  
    }   
    
    @Override
    public boolean isKioskModeEnabled() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isKioskModeEnabled--->Begin");       
        boolean success = ensureCallerPermission();
        if (success) {
            success = false;
            KioskMode kioskMode = getEdm().getKioskMode();
            if (kioskMode != null) {
                LogUtil.debug("SAFEAgentServiceNewNamespace", "enableKioskMode : kioskMode instance obtained");
                try {
                    success = kioskMode.isKioskModeEnabled();
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "isKioskModeEnabled : " + success);
                } catch(SecurityException e) {
                    success = false;
                    LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                }
            } 
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isKioskModeEnabled--->end");
        return success;  
    }
    
    @Override
    public boolean disableKioskMode() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "disableKioskMode--->Begin");       
        boolean success = ensureCallerPermission();
        if (success) {
            success = false; 
            KioskMode kioskMode = getEdm().getKioskMode();
            if (kioskMode != null) {
                LogUtil.debug("SAFEAgentServiceNewNamespace", "enableKioskMode : kioskMode instance obtained");
                try {
                    // disableKioskMode returns no status, so success only means the call came back
                    // without a SecurityException.
                    kioskMode.disableKioskMode();
                    success = true;
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "disableKioskMode : " + success);
                } catch(SecurityException e) {
                    success = false;
                    LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                }
            } 
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "disableKioskMode--->end");
        return success;  
    }
    
    @Override
    public String getKioskHomePackage() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getKioskHomePackage--->Begin");     
        String packageName = null;
        boolean success = ensureCallerPermission();
        if (success) {
            KioskMode kioskMode = getEdm().getKioskMode();
            if (kioskMode != null) {
                LogUtil.debug("SAFEAgentServiceNewNamespace", "enableKioskMode : kioskMode instance obtained");
                try {
                    packageName = kioskMode.getKioskHomePackage();
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "getKioskHomePackage : " + packageName);
                } catch(SecurityException e) {
                    LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                }
            } 
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getKioskHomePackage--->end");
        return packageName;  
    }
    
    @Override
    public boolean allowTaskManager(boolean allow) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowTaskManagerAccess--->Begin");       
        boolean success = ensureCallerPermission();
        if (success) {
            success = false;
            KioskMode kioskMode = getEdm().getKioskMode();
            if (kioskMode != null) {
                LogUtil.debug("SAFEAgentServiceNewNamespace", "enableKioskMode : kioskMode instance obtained");
                try {
                    success = kioskMode.allowTaskManager(allow);
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "allowTaskManagerAccess: " + success);
                } catch(SecurityException e) {
                    success = false;
                    LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                }
            } 
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowTaskManagerAccess--->end");
        return success;  
    }
    
    @Override
    public boolean isTaskManagerAllowed() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isTaskManagerAccessAllowed--->Begin");       
        boolean success = ensureCallerPermission();
        if (success) {
            success = false;
            KioskMode kioskMode = getEdm().getKioskMode();
            if (kioskMode != null) {
                LogUtil.debug("SAFEAgentServiceNewNamespace", "enableKioskMode : kioskMode instance obtained");
                try {
                    success = kioskMode.isTaskManagerAllowed();
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "isTaskManagerAccessAllowed : " + success);
                } catch(SecurityException e) {
                    success = false;
                    LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                }
            } 
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isTaskManagerAccessAllowed--->end");
        return success;  
    }
    
    @Override
    public boolean allowMultiWindowMode(boolean allow) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowMultiWindowMode--->Begin");       
        boolean success = ensureCallerPermission();
        if (success) {
            success = false;
            KioskMode kioskMode = getEdm().getKioskMode();
            if (kioskMode != null) {
                LogUtil.debug("SAFEAgentServiceNewNamespace", "enableKioskMode : kioskMode instance obtained");
                try {
                    success = kioskMode.allowMultiWindowMode(allow);
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "allowMultiWindowMode: " + success);
                } catch(SecurityException e) {
                    success = false;
                    LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                }
            } 
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowMultiWindowMode--->end");
        return success;  
    }
    
    @Override
    public boolean isMultiWindowModeAllowed() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isMultiWindowModeAllowed--->Begin");       
        boolean success = ensureCallerPermission();
        if (success) {
            success = false;
            KioskMode  kioskMode = getEdm().getKioskMode();
            if (kioskMode != null) {
                LogUtil.debug("SAFEAgentServiceNewNamespace", "enableKioskMode : kioskMode instance obtained");
                try {
                    success = kioskMode.isMultiWindowModeAllowed();
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "isMultiWindowModeAllowed : " + success);
                } catch(SecurityException e) {
                    success = false;
                    LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                }
            } 
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isMultiWindowModeAllowed--->end");
        return success;  
    }    
   
    @Override
    public boolean hideNavigationBar(boolean allow) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowNavigationBarVisibility--->Begin");       
        boolean success = ensureCallerPermission();
        if (success) {
            success = false;
            KioskMode kioskMode = getEdm().getKioskMode();
            if (kioskMode != null) {
                LogUtil.debug("SAFEAgentServiceNewNamespace", "enableKioskMode : kioskMode instance obtained");
                try {
                    success = kioskMode.hideNavigationBar(allow);
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "allowNavigationBarVisibility: " + success);
                } catch(SecurityException e) {
                    success = false;
                    LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                }
            } 
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowNavigationBarVisibility--->end");
        return success;  
    }
    
    @Override
    public boolean isNavigationBarHidden() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isNavigationBarVisibile--->Begin");       
        boolean success = ensureCallerPermission();
        if (success) {
            success = false;
            KioskMode kioskMode = getEdm().getKioskMode();
            if (kioskMode != null) {
                LogUtil.debug("SAFEAgentServiceNewNamespace", "enableKioskMode : kioskMode instance obtained");
                try {
                    // For example, Knox reporting hidden = true gives false here, and hidden =
                    // false gives true.
                    success = kioskMode.isNavigationBarHidden() ? false : true;
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "isNavigationBarVisibile : " + success);
                } catch(SecurityException e) {
                    success = false;
                    LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                }
            } 
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isNavigationBarVisibile--->end");
        return success;  
    }
    
    @Override
    public boolean hideStatusBar(boolean allow) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowStatusBarVisibility--->Begin");       
        boolean success = ensureCallerPermission();
        if (success) {
            success = false;
            KioskMode kioskMode = getEdm().getKioskMode();
            if (kioskMode != null) {
                LogUtil.debug("SAFEAgentServiceNewNamespace", "enableKioskMode : kioskMode instance obtained");
                try {
                    success = kioskMode.hideStatusBar(allow);
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "allowStatusBarVisibility: " + success);
                } catch(SecurityException e) {
                    success = false;
                    LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                }
            } 
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowStatusBarVisibility--->end");
        return success;  
    }
    
    @Override
    public boolean isStatusBarHidden() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isStatusBarVisibile--->Begin");       
        boolean success = ensureCallerPermission();
        if (success) {
            success = false;
            KioskMode kioskMode = getEdm().getKioskMode();
            if (kioskMode != null) {
                LogUtil.debug("SAFEAgentServiceNewNamespace", "enableKioskMode : kioskMode instance obtained");
                try {
                    success = kioskMode.isStatusBarHidden() ? false : true;
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "isStatusBarVisibile : " + success);
                } catch(SecurityException e) {
                    success = false;
                    LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                }
            } 
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isStatusBarVisibile--->end");
        return success;  
    }    
    
    @Override
    public boolean hideSystemBar(boolean allow) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowSystemBarVisibility--->Begin");       
        boolean success = ensureCallerPermission();
        if (success) {
            success = false;
            KioskMode kioskMode = getEdm().getKioskMode();
            if (kioskMode != null) {
                LogUtil.debug("SAFEAgentServiceNewNamespace", "enableKioskMode : kioskMode instance obtained");
                try {
                    success = kioskMode.hideSystemBar(allow);
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "allowSystemBarVisibility: " + success);
                } catch(SecurityException e) {
                    success = false;
                    LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                }
            } 
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowSystemBarVisibility--->end");
        return success;  
    }
    
    @Override
    public boolean isSystemBarHidden() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isSystemBarVisibile--->Begin");       
        boolean success = ensureCallerPermission();
        if (success) {
            success = false;
            KioskMode kioskMode = getEdm().getKioskMode();
            if (kioskMode != null) {
                LogUtil.debug("SAFEAgentServiceNewNamespace", "enableKioskMode : kioskMode instance obtained");
                try {
                    success = kioskMode.isSystemBarHidden() ? false : true;
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "isSystemBarVisibile : " + success);
                } catch(SecurityException e) {
                    success = false;
                    LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
                }
            } 
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isSystemBarVisibile--->end");
        return success;  
    }    
    
    @Override
    public boolean allowFirmwareRecovery(boolean allow) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowFirmwareRecovery--->Begin allow: " + allow);
        
        boolean success = ensureCallerPermission();
        if (success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try
            {
                success = restrictionPolicy.allowFirmwareRecovery(allow);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "allowFirmwareRecovery: " + success);
            }
            catch(SecurityException e)
            {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowFirmwareRecovery--->end");
        return success;
    }
    
    @Override
    public boolean isFirmwareRecoveryAllowed(boolean showMsg) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isFirmwareRecoveryAllowed--->Begin showMsg: " + showMsg);
        
        boolean success = ensureCallerPermission();
        if (success) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try
            {
                success = restrictionPolicy.isFirmwareRecoveryAllowed(showMsg);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "isFirmwareRecoveryAllowed : " + success);
            }
            catch(SecurityException e)
            {
                success = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isFirmwareRecoveryAllowed--->end");
        return success;
    }
}
