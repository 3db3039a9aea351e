package com.telravio.agent.samsung;
import com.telravio.agent.samsung.utils.LogUtil;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.custom.CustomDeviceManager;
import com.samsung.android.knox.custom.SettingsManager;
import com.samsung.android.knox.datetime.DateTimePolicy;
import com.samsung.android.knox.devicesecurity.DeviceSecurityPolicy;
import com.samsung.android.knox.restriction.RestrictionPolicy;

/**
 * Exposes Knox device policies through the com.samsung.android.knox package. Every public method
 * has the same shape: the result starts as false, the policy is called only when
 * ensureCallerPermission() passes, and a SecurityException from the policy call is turned back
 * into false. A denied caller, a refused policy call and a disallowed feature therefore all return
 * the same false.
 */
public class SAFEAgentServiceNewNamespace extends SAFEAgentServiceBase {

    /**
     * Every policy method except setBluetoothState dereferences this right after the permission
     * check, so it must be non-null before any permitted call arrives.
     */
    private EnterpriseDeviceManager mEDM;

    /**
     * Reports whether audio recording is allowed. A false result can also mean the caller failed
     * the permission check or the query threw a SecurityException, so it does not prove a
     * restriction is in place.
     */
    @Override
    public synchronized boolean isAudioRecordAllowed() {
        final String methodName = "isAudioRecordAllowed--->";
        // Stays false unless the policy call returns normally, which makes false the answer for
        // every failure path.
        boolean result = false;
        LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");
        // When this check fails the policy is never touched and the initial false is returned.
        if (ensureCallerPermission()) {
            RestrictionPolicy policy = mEDM.getRestrictionPolicy();
            // Only SecurityException is mapped to false. Any other runtime exception from the
            // policy reaches the caller.
            try {
                result = policy.isAudioRecordAllowed();
                LogUtil.debug("SAFEAgentServiceNewNamespace", "isAudioRecordAllowed: "+result);
            } catch (SecurityException e) {
                result = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            } 
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"end");
        return result;
    }


    /**
     * Applies the video recording restriction. Returns true only when the caller passes the
     * permission check and the policy itself reports success.
     */
    @Override
    public synchronized boolean allowVideoRecord(boolean allow) {
        final String methodName = "allowVideoRecord--->";
        boolean bResult = false;
        LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");
        if (ensureCallerPermission()) {
            RestrictionPolicy policy = mEDM.getRestrictionPolicy();
            try {
                bResult = policy.allowVideoRecord(allow);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "allowVideoRecord: "+bResult);
            } catch (SecurityException e) {
                bResult = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            } 
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"end");
        return bResult;
    }
    
    /**
     * Reads the video recording setting. As with the other getters, false covers denial and
     * SecurityException as well as a disallowed feature.
     */
    @Override
    public synchronized boolean isVideoRecordAllowed() {
        final String methodName = "isVideoRecordAllowed--->";
        boolean bResult = false;
        LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");
        if (ensureCallerPermission()) {
            RestrictionPolicy policy = mEDM.getRestrictionPolicy();
            try {
                bResult = policy.isVideoRecordAllowed();
                LogUtil.debug("SAFEAgentServiceNewNamespace", "isVideoRecordAllowed : "+bResult);
            } catch (SecurityException e) {
                bResult = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            } 
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"end");
        return bResult;
    }

    /**
     * Passes allow unchanged to the mobile data limit policy and returns that policy's own result,
     * or false on denial.
     */
    @Override
    public synchronized boolean allowUserMobileDataLimit(boolean allow) {        
        final String methodName = "allowUserMobileDataLimit--->";
        boolean bResult = false;
        LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");
        if (ensureCallerPermission()) {
            RestrictionPolicy policy = mEDM.getRestrictionPolicy();
            try {
                bResult = policy.allowUserMobileDataLimit(allow); 
                LogUtil.debug("SAFEAgentServiceNewNamespace", "allowUserMobileDataLimit : "+bResult);
            } catch (SecurityException e) {
                bResult = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            } 
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"end");
        return bResult;
    }
    
    @Override
    public synchronized boolean isUserMobileDataLimitAllowed() {
        final String methodName = "isUserMobileDataLimitAllowed--->";
        boolean bResult = false;
        LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");
        if (ensureCallerPermission()) {
            RestrictionPolicy policy = mEDM.getRestrictionPolicy();
            try {
                bResult = policy.isUserMobileDataLimitAllowed();
                LogUtil.debug("SAFEAgentServiceNewNamespace", "isUserMobileDataLimitAllowed: "+bResult);
            } catch (SecurityException e) {
                bResult = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            } 
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"end");
        return bResult;        
    }

    /**
     * The allow flag is forwarded as given. The return value is the policy's answer, not a
     * readback of the new state.
     */
    @Override
    public synchronized boolean allowKillingActivitiesOnLeave(boolean allow) {
        final String methodName = "allowKillingActivitiesOnLeave--->";
        boolean bResult = false;
        LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");
        if (ensureCallerPermission()) {
            RestrictionPolicy policy = mEDM.getRestrictionPolicy();
            try { 
                bResult = policy.allowKillingActivitiesOnLeave(allow);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "allowKillingActivitiesOnLeave: "+bResult);
            } catch (SecurityException e) {
                bResult = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            } 
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"end");
        return bResult;        
    }

    /**
     * A false result here does not distinguish a disallowed setting from a failed permission
     * check.
     */
    @Override
    public synchronized boolean isKillingActivitiesOnLeaveAllowed() {
        final String methodName = "isKillingActivitiesOnLeaveAllowed--->";
        boolean bResult = false;
        LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");
        if (ensureCallerPermission()) {
            RestrictionPolicy policy = mEDM.getRestrictionPolicy();
            try { 
                bResult = policy.isKillingActivitiesOnLeaveAllowed();
                LogUtil.debug("SAFEAgentServiceNewNamespace", "isKillingActivitiesOnLeaveAllowed: "+bResult);
            } catch (SecurityException e) {
                bResult = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            } 
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"end");
        return bResult;       
    }
   
    @Override
    public synchronized boolean allowBackgroundProcessLimit(boolean allow) {
        final String methodName = "allowBackgroundProcessLimit--->";
        boolean bResult = false;
        LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");
        if (ensureCallerPermission()) {
            RestrictionPolicy policy = mEDM.getRestrictionPolicy();
            try { 
                bResult = policy.allowBackgroundProcessLimit(allow);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "allowBackgroundProcessLimit: "+bResult);
            } catch (SecurityException e) {
                bResult = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            } 
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"end");
        return bResult;     
    }
    
    @Override
    public synchronized boolean isBackgroundProcessLimitAllowed() {
        final String methodName = "isBackgroundProcessLimitAllowed--->";
        boolean bResult = false;
        LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");
        if (ensureCallerPermission()) {
            RestrictionPolicy policy = mEDM.getRestrictionPolicy();
            try { 
                bResult = policy.isBackgroundProcessLimitAllowed();
                LogUtil.debug("SAFEAgentServiceNewNamespace", "isBackgroundProcessLimitAllowed: "+bResult);
            } catch (SecurityException e) {
                bResult = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            } 
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"end");
        return bResult;   
    }
   
    /**
     * S Beam and Android Beam are separate policy entries, and each has its own setter and getter
     * below.
     */
    @Override
    public synchronized boolean allowSBeam(boolean allow) {
        final String methodName = "allowSBeam--->";
        boolean bResult = false;
        LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");
        if (ensureCallerPermission()) {
            RestrictionPolicy policy = mEDM.getRestrictionPolicy();
            try { 
                bResult = policy.allowSBeam(allow);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "allowSBeam: "+bResult);
            } catch (SecurityException e) {
                bResult = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            } 
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"end");
        return bResult; 
    }
   
  
  @Override
  public synchronized boolean isSBeamAllowed() {
      String methodName = "isSBeamAllowed--->";
      boolean bResult = false;
      LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");
      if (ensureCallerPermission()) {
          RestrictionPolicy policy = mEDM.getRestrictionPolicy();
          try {
              bResult = policy.isSBeamAllowed();
              LogUtil.debug("SAFEAgentServiceNewNamespace", "isSBeamAllowed : "+bResult);
          } catch (SecurityException e) {          
              bResult = false;
              LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
          } 
      }
      LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"end");
      return bResult;
  }    
   
   @Override
   public synchronized boolean allowAndroidBeam(boolean allow) {
       String methodName = "allowAndroidBeam--->";
       boolean bResult = false;
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");
       if (ensureCallerPermission()) {
           RestrictionPolicy policy = mEDM.getRestrictionPolicy();
           try {
               bResult = policy.allowAndroidBeam(allow);
               LogUtil.debug("SAFEAgentServiceNewNamespace", "allowAndroidBeam : "+bResult);
           } catch (SecurityException e) {
               bResult = false;
               LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
           } 
       }
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"end");
       return bResult;
   }
   
   @Override
   public synchronized boolean isAndroidBeamAllowed() {
       String methodName = "isAndroidBeamAllowed--->";
       boolean bResult = false;
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");
       if (ensureCallerPermission()) {
           RestrictionPolicy policy = mEDM.getRestrictionPolicy();
           try {
               bResult = policy.isAndroidBeamAllowed();
               LogUtil.debug("SAFEAgentServiceNewNamespace", "isAndroidBeamAllowed : "+bResult);
           } catch (SecurityException e) {
               bResult = false;
               LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
           } 
       }
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"end");
       return bResult;
   }
   
   /**
    * The debug line logs only the result, so the method name in the Begin and end lines is what
    * ties it to this call.
    */
   @Override
   public synchronized boolean allowSVoice(boolean allow) {
       String methodName = "allowSVoice--->";
       boolean bResult = false;
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");
       if (ensureCallerPermission()) {
           RestrictionPolicy policy = mEDM.getRestrictionPolicy();
           try { 
               bResult = policy.allowSVoice(allow);
               LogUtil.debug("SAFEAgentServiceNewNamespace", "result : "+bResult);
           } catch (SecurityException e) {
               bResult = false;
               LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
           } 
       }
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"end");
       return bResult;     
   }
   
   @Override
   public synchronized boolean isSVoiceAllowed() {
       String methodName = "isSVoiceAllowed--->";
       boolean result = false;
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");
       if (ensureCallerPermission()) {
           RestrictionPolicy policy = mEDM.getRestrictionPolicy();
           try { 
               result = policy.isSVoiceAllowed();
               LogUtil.debug("SAFEAgentServiceNewNamespace", "result : "+result);
           } catch (SecurityException e) {
               result = false;
               LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
           } 
       }
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"end");
       return result;   
   }
   
   /**
    * Changes USB host storage access through the restriction policy. A false result means either
    * the policy refused the change or the call never reached it.
    */
   @Override
   public synchronized boolean allowUsbHostStorage(boolean allow) {
       String methodName = "allowUsbHostStorage--->";
       boolean result = false;
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");
       if (ensureCallerPermission()) {
           RestrictionPolicy policy = mEDM.getRestrictionPolicy();
           try { 
               result = policy.allowUsbHostStorage(allow);
               LogUtil.debug("SAFEAgentServiceNewNamespace", "result : "+result);
           } catch (SecurityException e) {
               result = false;
               LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
           } 
       }
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"end");
       return result;
   }
   
   @Override
   public synchronized boolean isUsbHostStorageAllowed() {
       String methodName = "isUsbHostStorageAllowed--->";
       boolean result = false;
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");
       if (ensureCallerPermission()) {
           RestrictionPolicy policy = mEDM.getRestrictionPolicy();
           try { 
               result = policy.isUsbHostStorageAllowed();
               LogUtil.debug("SAFEAgentServiceNewNamespace", "result : "+result);
           } catch (SecurityException e) {
               result = false;
               LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
           } 
       }
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"end");
       return result;
   }
   
   @Override
   public synchronized boolean allowClipboardShare(boolean allow) {
       String methodName = "allowClipboardShare--->";
       boolean result = false;
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");
       if (ensureCallerPermission()) {
           RestrictionPolicy policy = mEDM.getRestrictionPolicy();
           try { 
               result = policy.allowClipboardShare(allow);
               LogUtil.debug("SAFEAgentServiceNewNamespace", "result : "+result);
           } catch (SecurityException e) {
               result = false;
               LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
           } 
       }
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"end");
       return result;
   }
   
   @Override
   public synchronized boolean isClipboardShareAllowed() {
       String methodName = "isClipboardShareAllowed--->";
       boolean result = false;
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");
       if (ensureCallerPermission()) {
           RestrictionPolicy policy = mEDM.getRestrictionPolicy();
           try { 
               result = policy.isClipboardShareAllowed();
               LogUtil.debug("SAFEAgentServiceNewNamespace", "result : "+result);
           } catch (SecurityException e) {
               result = false;
               LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
           } 
       }
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"end");
       return result;
   }
   
   /**
    * Controls whether system apps may be stopped. The getter below reads the same policy entry and
    * follows the same false-on-failure rule.
    */
   @Override
   public synchronized boolean allowStopSystemApp(boolean allow) {
       String methodName = "allowStopSystemApp--->";
       boolean result = false;
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");
       if (ensureCallerPermission()) {
           RestrictionPolicy policy = mEDM.getRestrictionPolicy();
           try { 
               result = policy.allowStopSystemApp(allow);
               LogUtil.debug("SAFEAgentServiceNewNamespace", "allowStopSystemApp : "+result);
           } catch (SecurityException e) {
               result = false;
               LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
           } 
       }
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"end");
       return result;
   }
   
   @Override
   public synchronized boolean isStopSystemAppAllowed() {
       String methodName = "isStopSystemAppAllowed--->";
       boolean result = false;
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");
       if (ensureCallerPermission()) {
           RestrictionPolicy policy = mEDM.getRestrictionPolicy();
           try { 
               result = policy.isStopSystemAppAllowed();
               LogUtil.debug("SAFEAgentServiceNewNamespace", "isStopSystemAppAllowed : "+result);
           } catch (SecurityException e) {
               result = false;
               LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
           } 
       }
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"end");
       return result;
   }
   
   /**
    * Forwards option unchanged as the wipe flags, and no range check is applied here. The value is
    * logged before the permission check, so denied calls also leave their flags in the log. The
    * instance lock is held for the whole call, so no other synchronized method of this object runs
    * until the wipe call returns.
    */
   @Override
   public synchronized boolean wipeDevice (int option) {
       boolean result = false;
       LogUtil.debug("SAFEAgentServiceNewNamespace", "wipeDevice-"+"Begin flags: "+option);
       if(ensureCallerPermission()){
           // Wiping goes through the device security policy rather than the restriction policy
           // used by the other methods.
           DeviceSecurityPolicy securityPolicy = mEDM.getDeviceSecurityPolicy();
           try {                             
               // Whatever the policy returns is passed straight back. Only a failed permission
               // check or a SecurityException forces false.
               result = securityPolicy.wipeDevice(option);
           } catch (SecurityException e) {
               result = false;
               LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
           } 
       }
       LogUtil.debug("SAFEAgentServiceNewNamespace", "wipeDevice-"+"end");
       return result; 
   }
   
   /**
    * The debug line inside the try records only that the call was made, not its result.
    */
   @Override
   public synchronized boolean allowWifiDirect(boolean allow) {
       boolean result = false;
       String methodName = "allowWifiDirect-->";
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");
       if (ensureCallerPermission()) {
           RestrictionPolicy policy = mEDM.getRestrictionPolicy();
           try {
               result = policy.allowWifiDirect(allow);
               LogUtil.debug("SAFEAgentServiceNewNamespace", "restrictionPolicy.allowWifiDirect");
           } catch (SecurityException e) {
               result = false;
               LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
           }
       }
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"End");
       return result;
   }  
   
   @Override
   public synchronized boolean isWifiDirectAllowed() {
       boolean result = false;
       String methodName = "isWifiDirectAllowed-->";
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");
       if (ensureCallerPermission()) {
           RestrictionPolicy policy = mEDM.getRestrictionPolicy();
           try {
               result = policy.isWifiDirectAllowed();
               LogUtil.debug("SAFEAgentServiceNewNamespace", "restrictionPolicy.isWifiDirectAllowed");
           } catch (SecurityException e) {
               result = false;
               LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
           }
       }
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"End");
       return result;
   }   
   
   /**
    * Sets Bluetooth on or off through the customization SDK singleton, so this method does not use
    * mEDM.
    */
   @Override
   public synchronized boolean setBluetoothState(boolean state) {
       boolean result = false;
       String methodName = "setBluetoothState-->";
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");

	   if (ensureCallerPermission()) {
           // The manager lookups are inside the try, unlike the policy lookups in the other
           // methods. A SecurityException from getInstance() or getSettingsManager() therefore
           // also yields false.
           try {
        	   // Use the Knox customization SDK to set the Bluetooth state; 0 means success
        	   CustomDeviceManager cdm = CustomDeviceManager.getInstance();
        	   SettingsManager kcsm = cdm.getSettingsManager();

        	   // Every nonzero return code becomes false, so the specific error code is not
        	   // visible to the caller. For example, 0 gives true and any other value gives false.
        	   if (kcsm.setBluetoothState(state) == 0) {
	        	   result = true;
	           } else {
	        	   result = false;
	           }
        	   
        	   LogUtil.debug("SAFEAgentServiceNewNamespace", "restrictionPolicy.setBluetoothState");
           } catch (SecurityException e) {
               result = false;
               LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
           }
       }

       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"End");
       return result;
   } 
   
   /**
    * This is the only method here that is not synchronized, so it can run at the same time as the
    * others on another thread. It still depends on mEDM after the permission check.
    */
   @Override
   public boolean setDateTimeChangeEnabled(boolean enabled) {
       boolean bRet = false;
       String methodName = "setDateTimeChangeEnabled-->";
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"Begin");
       if (ensureCallerPermission()) {
           DateTimePolicy dateTimePolicy = mEDM.getDateTimePolicy();
           try {
               // The policy's own result is returned. As elsewhere, denial and SecurityException
               // both give false.
               bRet = dateTimePolicy.setDateTimeChangeEnabled(enabled);
               LogUtil.debug("SAFEAgentServiceNewNamespace", "dateTimePolicy.setDateTimeChangeEnabled");
           } catch (SecurityException e) {
               bRet = false;
               LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
           }
       }
       LogUtil.debug("SAFEAgentServiceNewNamespace", methodName+"End");
       return bRet;
   }     
    
    
}
