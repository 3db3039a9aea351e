package com.telravio.agent.samsung;
import com.telravio.agent.samsung.utils.LogUtil;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.nfc.NfcPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;

// Knox-backed policy overrides that allow, set, or query device restrictions such as
// VPN, Wi-Fi, NFC, camera, clipboard, backup, and USB debugging.
public class SAFEAgentServiceNewNamespace extends SAFEAgentServiceBase {

    /**
     * Every policy method uses this without a null check once ensureCallerPermission passes, so it
     * must be set before any caller can get through that check. The policy objects are fetched
     * from it on each call rather than cached.
     */
    private EnterpriseDeviceManager mEDM;

    /**
     * Every method here follows the same shape. The caller permission check runs first, and a
     * refusal returns false before Knox is touched. A SecurityException from the policy call also
     * becomes false, while any other exception reaches the caller. The methods are synchronized,
     * so only one Knox call runs at a time on this instance.
     */
    @Override
    public synchronized boolean allowVpn(boolean allow) {
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowVpn--->Begin enable: " + allow);
        // A false from the permission check is returned unchanged, so a caller cannot tell a
        // refused caller from a refused policy change.
        boolean bret = ensureCallerPermission();
        if(bret) {
            // This is fetched outside the try, so a SecurityException raised while getting the
            // policy object escapes instead of being turned into false. The same holds in every
            // RestrictionPolicy method below.
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                bret = restrictionPolicy.allowVpn(allow);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "allowVpn : " + bret);
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowVpn--->end");
        return bret;
    }

    /**
     * Passes allow straight to Knox and returns its result, or false on a refused caller or a
     * SecurityException.
     */
    @Override
    public synchronized boolean allowWiFi(boolean allow) {
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowWiFi--->Begin enable: " + allow);
        boolean bret = ensureCallerPermission();
        if(bret) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                bret = restrictionPolicy.allowWiFi(allow);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "allowWiFi : " + bret);
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "allowWiFi--->end");
        return bret;
    }

    /**
     * Same gate as allowVpn. isNonMarketAppAllowed reads the same setting back.
     */
    @Override
    public synchronized boolean setAllowNonMarketApps(boolean allow) {
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setAllowNonMarketApps--->Begin enable: " + allow);
        boolean bret = ensureCallerPermission();
        if(bret) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                bret = restrictionPolicy.setAllowNonMarketApps(allow);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "setAllowNonMarketApps : " + bret);
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setAllowNonMarketApps--->end");
        return bret;
    }

	/**
	 * Same gate as allowVpn. isBackupAllowed reads the setting back.
	 */
	@Override
    public synchronized boolean setBackup(boolean enable){
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setBackup--->Begin enable: "+enable);
        boolean bret = ensureCallerPermission();
        if(bret) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                bret = restrictionPolicy.setBackup(enable);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "setBackup : " + bret);
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setBackup--->end");
        return bret; 
	}

    /**
     * Same gate as allowVpn. isCameraEnabled reads the setting back.
     */
    @Override
    public synchronized boolean setCameraState(boolean enable) {
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setCameraState--->Begin enable: "+enable);
        boolean bret = ensureCallerPermission();
        if(bret) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                bret = restrictionPolicy.setCameraState(enable);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "setCameraState : " + bret);
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setCameraState--->end");
        return bret; 
    }

    /**
     * Same gate as allowVpn. isClipboardAllowed reads the setting back.
     */
    @Override
    public synchronized boolean setClipboardEnabled(boolean enable) {
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setClipboardEnabled--->Begin enable: "+enable);
        boolean bret = ensureCallerPermission();
        if(bret) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                bret = restrictionPolicy.setClipboardEnabled(enable);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "setClipboardEnabled: " + bret);
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setClipboardEnabled--->end");
        return bret;
    }

    /**
     * The flag controls whether NFC state changes are allowed, and disabling also switches NFC
     * off. Unlike the other setters, this method writes no begin/end debug lines apart from the
     * opening one.
     */
    @Override
    public synchronized boolean setEnableNFC(boolean enable) {
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setEnableNFC--->Begin enable: "+enable);
        boolean bret = ensureCallerPermission();
        if(bret) {
            try {
                // Unlike the RestrictionPolicy getters, this fetch is inside the try, so a
                // SecurityException here also yields false.
                NfcPolicy nfcPolicy = mEDM.getNfcPolicy();
                if (enable) {
                    // Enabling only lifts the lock on NFC state changes and leaves NFC off if it
                    // was off.
                    bret = nfcPolicy.allowNFCStateChange(true);
                } else {
                    // switch NFC off before locking its state
                    bret = nfcPolicy.startNFC(false);
                    // |= makes the result true if either call succeeded. For example, startNFC
                    // returning false and allowNFCStateChange returning true gives true. Both
                    // calls always run, because the first result is not checked.
                    bret |= nfcPolicy.allowNFCStateChange(false);
                }
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
        return bret;
    }
	
    /**
     * Same gate as allowVpn. isScreenCaptureEnabled reads the setting back.
     */
    @Override
    public synchronized boolean setScreenCapture(boolean enable){
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setScreenCapture--->Begin enable: "+enable);
        boolean bret = ensureCallerPermission();
        if(bret) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                bret = restrictionPolicy.setScreenCapture(enable);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "setScreenCapture : " + bret);
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setScreenCapture--->end");
        return bret; 
	}

    /**
     * Same gate as allowVpn. isSdCardEnabled reads the setting back.
     */
    @Override
    public synchronized boolean setSdCardState(boolean enable){
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setSdCardState--->Begin enable: "+enable);
        boolean bret = ensureCallerPermission();
        if(bret) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                bret = restrictionPolicy.setSdCardState(enable);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "setSdCardState : " + bret);
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setSdCardState--->end");
        return bret; 
	}

    /**
     * Same gate as allowVpn. isTetheringEnabled reads the setting back.
     */
    @Override
    public synchronized boolean setTethering(boolean enable){
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setTethering--->Begin enable: "+enable);
        boolean bret = ensureCallerPermission();
        if(bret) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                bret = restrictionPolicy.setTethering(enable);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "setTethering : " + bret);
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setTethering--->end");
        return bret; 
	}

    /**
     * Same gate as allowVpn. No query for this setting appears in this class.
     */
    @Override
    public synchronized boolean setUsbMediaPlayerAvailability(boolean enable){
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setUsbMediaPlayerAvailability--->Begin enable: "+enable);
        boolean bret = ensureCallerPermission();
        if(bret) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                bret = restrictionPolicy.setUsbMediaPlayerAvailability(enable);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "setUsbMediaPlayerAvailability : " + bret);
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "setUsbMediaPlayerAvailability--->end");
        return bret; 
	}

    /**
     * In this and every query method, false is also returned for a refused caller or a
     * SecurityException, so false alone does not show that the feature is off. showMessage is
     * passed to Knox unchanged.
     */
    @Override
    public synchronized boolean isBluetoothEnabled(boolean showMessage) {
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isBluetoothEnabled--->Begin showMsg: "+showMessage);
        boolean bret = ensureCallerPermission();
        if(bret) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                // This method does not log the result, unlike most queries here.
                bret = restrictionPolicy.isBluetoothEnabled(showMessage);
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isBluetoothEnabled--->end");
        return bret;
    }

    /**
     * Same gate and error mapping as the other queries.
     */
    @Override
    public synchronized boolean isGoogleCrashReportAllowed() {
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isGoogleCrashReportAllowed--->Begin");
        boolean bret = ensureCallerPermission();
        if(bret) {
			RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
			try {
				bret = restrictionPolicy.isGoogleCrashReportAllowed();
			} catch (SecurityException e) {
				logContent = "SecurityException: "+e;
				LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
				bret = false;
			}
			// The end line is logged only when the permission check passes, so a refused caller
			// leaves only the begin line.
			LogUtil.debug("SAFEAgentServiceNewNamespace", "isGoogleCrashReportAllowed--->end");
		}
        return bret;
    }
    
    /**
     * Same gate and error mapping as the other queries. The result is not logged.
     */
    @Override
    public synchronized boolean isOTAUpgradeAllowed() {
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isOTAUpgradeAllowed--->Begin");
        boolean bret = ensureCallerPermission();
        if(bret) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                bret = restrictionPolicy.isOTAUpgradeAllowed();
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isOTAUpgradeAllowed--->end");
        return bret;
    }

    @Override
    public synchronized boolean isSDCardWriteAllowed() {
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isSDCardWriteAllowed--->Begin");
        boolean bret = ensureCallerPermission();
        if(bret) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                bret = restrictionPolicy.isSDCardWriteAllowed();
                LogUtil.debug("SAFEAgentServiceNewNamespace", "isSDCardWriteAllowed : " + bret);
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isSDCardWriteAllowed--->end");
        return bret;
    }

    @Override
    public synchronized boolean isSettingsChangesAllowed(boolean showMessage) {
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isSettingsChangesAllowed--->Begin showMsg: "+showMessage);
        boolean bret = ensureCallerPermission();
        if(bret) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                bret = restrictionPolicy.isSettingsChangesAllowed(showMessage);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "isSettingsChangesAllowed : " + bret);
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isSettingsChangesAllowed--->end");
        return bret;
    }

    @Override
    public synchronized boolean isVpnAllowed() {
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isVpnAllowed--->Begin");
        boolean bret = ensureCallerPermission();
        if(bret) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                bret = restrictionPolicy.isVpnAllowed();
                LogUtil.debug("SAFEAgentServiceNewNamespace", "isVpnAllowed : " + bret);
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isVpnAllowed--->end");
        return bret;
    }

    @Override
    public synchronized boolean isWiFiEnabled(boolean showMessage) {
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isWiFiEnabled--->Begin showMsg: "+showMessage);
        boolean bret = ensureCallerPermission();
        if(bret) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                bret = restrictionPolicy.isWiFiEnabled(showMessage);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "isWiFiEnabled : " + bret);
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isWiFiEnabled--->end");
        return bret;
    }

    @Override
    public synchronized boolean isNonMarketAppAllowed() {
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace","isNonMarketAppAllowed--->Begin");
        boolean bret = ensureCallerPermission();
        if(bret) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                bret = restrictionPolicy.isNonMarketAppAllowed();
                LogUtil.debug("SAFEAgentServiceNewNamespace", "isNonMarketAppAllowed : " + bret);
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isNonMarketAppAllowed--->end");
        return bret;
    }

    @Override
    public synchronized boolean isBackupAllowed(boolean showMessage) {
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isBackupAllowed--->Begin showMsg: "+showMessage);
        boolean bret = ensureCallerPermission();
        if(bret) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                bret = restrictionPolicy.isBackupAllowed(showMessage);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "isBackupAllowed : " + bret);
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isBackupAllowed--->end");
        return bret;
    }

    @Override
    public synchronized boolean isCameraEnabled(boolean showMessage) {
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isCameraEnabled--->Begin showMsg: "+showMessage);
        boolean bret = ensureCallerPermission();
        if(bret) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                bret = restrictionPolicy.isCameraEnabled(showMessage);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "isCameraEnabled : " + bret);
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isCameraEnabled--->end");
        return bret;
    }

    /**
     * The begin line omits showMessage, unlike the other queries that take it.
     */
    @Override
    public synchronized boolean isClipboardAllowed(boolean showMessage) {
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isClipboardAllowed--->Begin");
        boolean bret = ensureCallerPermission();
        if(bret) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                bret = restrictionPolicy.isClipboardAllowed(showMessage);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "isClipboardAllowed : " + bret);
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isClipboardAllowed--->end");
        return bret;
    }

    /**
     * This returns whether NFC state changes are allowed, not whether NFC is on. It mirrors the
     * lock that setEnableNFC toggles, so after setEnableNFC(true) it can return true while NFC is
     * off.
     */
    @Override
    public synchronized boolean isNFCEnabled() {
        String logContent;
        boolean bret = ensureCallerPermission();
        if(bret) {
            try {
                NfcPolicy nfcPolicy = mEDM.getNfcPolicy();
                bret = nfcPolicy.isNFCStateChangeAllowed();
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
        return bret;
    }

    @Override
    public synchronized boolean isScreenCaptureEnabled(boolean showMessage){
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isScreenCaptureEnabled--->Begin showMsg: "+showMessage);
		boolean bret = ensureCallerPermission();
        if(bret) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                bret = restrictionPolicy.isScreenCaptureEnabled(showMessage);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "isScreenCaptureEnabled : " + bret);
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
		LogUtil.debug("SAFEAgentServiceNewNamespace", "isScreenCaptureEnabled--->end");
		return bret;
    }
    
    @Override
    public synchronized boolean isSdCardEnabled(){
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isSdCardEnabled--->Begin");
        boolean bret = ensureCallerPermission();
        if(bret) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                bret = restrictionPolicy.isSdCardEnabled();
                LogUtil.debug("SAFEAgentServiceNewNamespace", "isSdCardEnabled : " + bret);
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isSdCardEnabled--->end");
        return bret;
    }

    @Override
    public synchronized boolean isTetheringEnabled() {
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isTetheringEnabled--->Begin");
        boolean bret = ensureCallerPermission();
        if(bret) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                bret = restrictionPolicy.isTetheringEnabled();
                LogUtil.debug("SAFEAgentServiceNewNamespace", "isTetheringEnabled : " + bret);
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace", logContent);
                bret = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "isTetheringEnabled--->end");
        return bret;
    }

	/**
	 * The override is named setUsbDebuggingEnable but calls the Knox method
	 * setUsbDebuggingEnabled. The begin line does not log the requested value.
	 */
	@Override
    public synchronized boolean setUsbDebuggingEnable(boolean allow) {
        String logContent;
        LogUtil.debug("SAFEAgentServiceNewNamespace","setUsbDebuggingEnable--->Begin");
        boolean bret = ensureCallerPermission();
        if(bret) {
            RestrictionPolicy restrictionPolicy = mEDM.getRestrictionPolicy();
            try {
                bret = restrictionPolicy.setUsbDebuggingEnabled(allow);
                LogUtil.debug("SAFEAgentServiceNewNamespace","setUsbDebuggingEnable : "+bret);
            } catch (SecurityException e) {
                logContent = "SecurityException: "+e;
                LogUtil.warning("SAFEAgentServiceNewNamespace",logContent);
                bret = false;
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace","setUsbDebuggingEnable--->end");
        return bret;
    }
	
}
