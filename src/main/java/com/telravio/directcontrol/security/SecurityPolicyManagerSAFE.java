/*
 * Applies security policies by forwarding most calls over IPC to the agent service supplied by
 * SamsungAgentManager. Every getInstance call refreshes that service reference. Agent-backed
 * methods return false when the reference is null, and they log a RemoteException instead of
 * throwing it. The check methods combine agent results with CC mode and SD card presence to fill
 * in a SimplePolicyObject. Wiping goes straight to the platform DevicePolicyManager, and SIM
 * locking is delegated to SimLockManager.
 */
package com.telravio.directcontrol.security;

import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.os.RemoteException;

import com.telravio.agent.samsung.KnoxVersionUtil;
import com.telravio.agent.samsung.aidl.ISAFEAgentService;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.ADevice;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.deviceinventory.DeviceInventoryController;
import com.telravio.directcontrol.knox.advancedrestrictions.AdvancedRestrictionController;
import com.telravio.directcontrol.utilities.SimplePolicyObject;

public final class SecurityPolicyManagerSAFE implements SecurityPolicyManager {
	private static final String TAG = "SecurityPolicyManagerSAFE";
	/**
	 * Created on the first getInstance call and reused afterwards; its agent reference is
	 * refreshed on each access.
	 */
	private static SecurityPolicyManagerSAFE mInstance;
	private ISAFEAgentService mAgentService = null;
	private ADevice mDevice = null;
	
	private SecurityPolicyManagerSAFE() {
		LogUtil.debug(TAG, "SecurityPolicyManagerSAFE-Begin");
		// May be null if the agent service is not available yet; every agent-backed method checks
		// for this before calling.
		mAgentService=SamsungAgentManager.getInstance().getAgentService();
		mDevice = ADevice.getInstance(TelravioApplication.getAppInstance().getApplicationContext());
		LogUtil.debug(TAG, "SecurityPolicyManagerSAFE-end");
	}
	
	public static SecurityPolicyManagerSAFE getInstance() {
		if (mInstance == null) {
			mInstance = new SecurityPolicyManagerSAFE();
		}
		// Refreshing here means a reference that was null when the instance was built, or has
		// since been replaced, is picked up before the caller uses the instance.
		mInstance.checkAgentService();
		return mInstance;
	}
	
	public void checkAgentService() {
		mAgentService = SamsungAgentManager.getInstance().getAgentService();
	}

	@Override
	public boolean getRequireInternalStorageEncryption() {
		LogUtil.debug(TAG, "getRequireInternalStorageEncryption" + "-Begin" + " " + "encrypt");
		boolean ret = false;
		try{
			if(mAgentService == null){
				LogUtil.debug(TAG, "mAgentService is null");
				return ret;
			}
			ret = mAgentService.getRequireDeviceEncryption();
		}catch(RemoteException e){
			LogUtil.error(TAG, e.getMessage());
		}
		LogUtil.debug(TAG, "getRequireInternalStorageEncryption" + "-End");
		return ret;
	}
	
	@Override
	public boolean setRequireInternalStorageEncryption(boolean value) {
		LogUtil.debug(TAG, "setRequireInternalStorageEncryption" + "-Begin" + " encrypt: " + value);
		boolean result = false;
		try{
			if(mAgentService == null){
				LogUtil.debug(TAG, "mAgentService is null");
				return result;
			}
			result = mAgentService.setRequireDeviceEncryption(value);
		}catch(RemoteException e){
			LogUtil.error(TAG, e.getMessage());
		}
		LogUtil.debug(TAG, "setRequireInternalStorageEncryption" + "-End");
		return result;
	}

	@Override
	public boolean getRequireExternalStorageCardEncryption() {
		LogUtil.debug(TAG, "getRequireExternalStorageCardEncryption" + "-Begin");
		boolean ret = false;	
		try{
			if(mAgentService == null){
				LogUtil.debug(TAG, "mAgentService is null");
				return ret;
			}
			ret = mAgentService.getRequireStorageCardEncryption();
		}catch(RemoteException e){
			LogUtil.error(TAG, e.getMessage());
		}
		LogUtil.debug(TAG, "getRequireExternalStorageCardEncryption" + "-End");
		return ret;
	}
	
	@Override
	public boolean setRequireExternalStorageCardEncryption(boolean value) {
		LogUtil.debug(TAG, "setRequireExternalStorageCardEncryption" + "-Begin" + " encrypt: " + value);
		boolean result = false;
		try{
			if(mAgentService == null){
				LogUtil.debug(TAG, "mAgentService is null");
				return result;
			}
			// The agent's return value is not read, so result only reports that the call completed
			// without a RemoteException.
			mAgentService.setRequireStorageCardEncryption(value);  
			result = true;
		}catch(RemoteException e){
			LogUtil.error(TAG, e.getMessage());
		}
		LogUtil.debug(TAG, "setRequireExternalStorageCardEncryption" + "-End");
		return result;
	}

	@Override
	public boolean isInternalStorageEncrypted() {
		LogUtil.debug(TAG, "isInternalStorageEncrypted-Begin");
		boolean ret = false;
		try{
			if(mAgentService == null){
				LogUtil.debug(TAG, "mAgentService is null");
				return ret;
			}
			ret = mAgentService.isInternalStorageEncrypted();
		}catch(RemoteException e){
			LogUtil.error(TAG, e.getMessage());
		}
		LogUtil.debug(TAG, "isInternalStorageEncrypted-End" + " ret: " + ret);
		return ret;
	}

	@Override
	public boolean setInternalStorageEncryption(boolean encrypt) {
		LogUtil.debug(TAG, "setInternalStorageEncryption-Begin" + " encrypt: " + encrypt);
		boolean result = false;
		try{
			if(mAgentService == null){
				LogUtil.debug(TAG, "mAgentService is null");
				return result;
			}
			// The requirement is set first, and encryption is requested only if the agent accepts
			// it; if setRequireDeviceEncryption returns false, the method returns false without
			// asking to encrypt.
			result = mAgentService.setRequireDeviceEncryption(encrypt);
			if(result){
				result = mAgentService.setInternalStorageEncryption(encrypt);
			}
		}catch(RemoteException e){
			LogUtil.error(TAG, e.getMessage());
		}
		LogUtil.debug(TAG, "setInternalStorageEncryption-End");
		return result;
	}
	
	@Override
	public boolean isExternalStorageEncrypted() {
		LogUtil.debug(TAG, "isExternalStorageEncrypted-Begin");
		boolean ret = false;
		try{
			if(mAgentService == null){
				LogUtil.debug(TAG, "mAgentService is null");
				return ret;
			}
			ret = mAgentService.isExternalStorageEncrypted();
		}catch(RemoteException e){
			LogUtil.error(TAG, e.getMessage());
		}
		LogUtil.debug(TAG, "isExternalStorageEncrypted-End");
		return ret;
	}

	@Override
	public boolean setExternalStorageEncryption(boolean encrypt) {
		LogUtil.debug(TAG, "setExternalStorageEncryption-Begin" + " encrypt: " + encrypt);
		boolean result = false;
		try{
			if(mAgentService == null){
				LogUtil.debug(TAG,  "mAgentService is null");
				return result;
			}
			// The return value of the requirement call is not used; result comes from
			// setExternalStorageEncryption alone.
			mAgentService.setRequireStorageCardEncryption(encrypt);
			result = mAgentService.setExternalStorageEncryption(encrypt);
		}catch(RemoteException e){
			LogUtil.error(TAG, e.getMessage());
		}
		LogUtil.debug(TAG, "setExternalStorageEncryption-End" + " result: " + result);
		return result;
	}

	@Override
	public boolean wipeDevice(int flags) {
		LogUtil.debug(TAG, "wipeDevice-Begin" + " flags: " + flags);
		// Wiping does not use the agent, so it still runs when mAgentService is null. Only the
		// WIPE_EXTERNAL_MEMORY bit maps to WIPE_EXTERNAL_STORAGE, and every other bit gives 0.
		DevicePolicyManager dpm = (DevicePolicyManager) TelravioApplication.getAppInstance().getSystemService(Context.DEVICE_POLICY_SERVICE);
		dpm.wipeData((flags & SecurityPolicyConstants.WIPE_EXTERNAL_MEMORY) != 0 ? DevicePolicyManager.WIPE_EXTERNAL_STORAGE : 0);
		LogUtil.debug(TAG, "wipeDevice-end");
		return true;
	}

	@Override
	public boolean enableRebootBanner(SimplePolicyObject object){
		LogUtil.debug(TAG, "enableRebootBanner-begin" + " object.mPolicyValue: " + object.mPolicyValue);
		boolean result = false;
		try{
			if(mAgentService == null){
				LogUtil.debug(TAG,  "mAgentService is null");
				return result;
			}
			// Below the version that KnoxVersionUtil.isKnox10OrPlus checks for, the policy is
			// marked unsupported and failed. On every path the outcome is carried only in object,
			// and the method itself returns false.
			if(KnoxVersionUtil.isKnox10OrPlus()){
				object.mPolicySetResult = mAgentService.enableRebootBanner(Boolean.valueOf(object.mPolicyValue));
			} else{
				object.mPolicySupported = false;
				object.mPolicySetResult = false;
			}
		}catch(RemoteException e){
			LogUtil.error(TAG, e.getMessage());
		}
			
		LogUtil.debug(TAG,  "enableRebootBanner-end" + " result: " + result);
		return false;
	}
	
	@Override
	public boolean checkInternalStorageEncryptionStatus(SimplePolicyObject object) {		
		LogUtil.debug(TAG, "checkInternalStorageEncryptionStatus-begin");
		boolean enableCCMode = AdvancedRestrictionController.getInstance().isCCModeEnabledGPValue();
		LogUtil.debug(TAG, "enableCCMode=" + enableCCMode);
		// With CC mode on, a policy that turns encryption off is marked unsupported and failed
		// without contacting the agent.
		if(enableCCMode && !Boolean.valueOf(object.mPolicyValue)){
			object.mPolicySupported = false;
			object.mPolicySetResult = false;
		}
		else{
			boolean encrypt = isInternalStorageEncrypted();	
			boolean policyValue = Boolean.valueOf(object.mPolicyValue);
			boolean requireEncrpt = true;
			// The requirement is written only when it differs from the policy, and an unchanged
			// requirement counts as success. For example, with policy "true", an encrypted device
			// and requirement false, the requirement is set to true; if the agent accepts,
			// mPolicySetResult becomes true.
			if(getRequireInternalStorageEncryption() != policyValue){
				requireEncrpt = setRequireInternalStorageEncryption(policyValue);
			}
			object.mPolicySetResult = (policyValue == encrypt && requireEncrpt) ? true : false; 
			object.mPolicySupported = true;
		}
		LogUtil.debug(TAG, "checkInternalStorageEncryptionStatus-end" + " " + object.mPolicySetResult);
		return true;
	}

	@Override
	public boolean checkExternalStorageEncryptionStatus(SimplePolicyObject object) {
		LogUtil.debug(TAG, "checkInternalStorageEncryptionStatus-begin");	
		boolean encrypt;
        Boolean isSDPresent = DeviceInventoryController.isSDCardAvaiable();
        LogUtil.debug(TAG, "isSDPresent: " + isSDPresent);
        boolean enableCCMode = AdvancedRestrictionController.getInstance().isCCModeEnabledGPValue();
        LogUtil.debug(TAG, "enableCCMode=" + enableCCMode);
        boolean policyValue = Boolean.valueOf(object.mPolicyValue);
        // Without an SD card the policy is unsupported; with a card, CC mode rejects a policy that
        // turns encryption off, the same way the internal check does.
        if(isSDPresent){
        	if(enableCCMode && !policyValue){
        		object.mPolicySupported = false;
            object.mPolicySetResult = false;
        	}
        	else{
               encrypt = isExternalStorageEncrypted();
               object.mPolicySetResult =( policyValue == encrypt? true : false); 
               object.mPolicySupported = true;
        	}
        } else {
            object.mPolicySupported = false;
            object.mPolicySetResult = false;        	
        }
   
        // This runs after every branch above, including when the card is absent or CC mode is on:
        // any policy that is not "true" clears a requirement that is still set.
        if (!Boolean.valueOf(object.mPolicyValue) && getRequireExternalStorageCardEncryption()) {
            // reset the sd card status to not encrypted
            LogUtil.debug(TAG, "reset the RequireExternalStorageCardEncryption status");
            setRequireExternalStorageCardEncryption(false);
        }

        LogUtil.debug(TAG, "checkInternalStorageEncryptionStatus-end");
		return true;
	}

	@Override
	public boolean requestInternalStorageEncryption(boolean encrypt) {
		LogUtil.debug(TAG, "requestInternalStorageEncrypted" + ": " + encrypt);
		boolean success = true;
		try{
			if(mAgentService == null){
				LogUtil.debug(TAG, "mAgentService is null");
				return false;
			}
			// success starts as true, so a requirement that already matches counts as accepted and
			// the request goes on.
			if(mAgentService.getRequireDeviceEncryption()!=encrypt){
				success = mAgentService.setRequireDeviceEncryption(encrypt);
			}
			LogUtil.debug(TAG, "requestInternalStorageEncrypted" + " success: " + success);

			if(success){
				// Encrypting is requested through the agent; decrypting only opens the security
				// settings screen so the user can act.
				if(encrypt){
					success = mAgentService.setInternalStorageEncryption(encrypt);
					LogUtil.debug(TAG, "requestInternalStorageEncrypted" + " encrypt: " + success);
				}else{
					Intent intent = new Intent(android.provider.Settings.ACTION_SECURITY_SETTINGS);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					Context context = TelravioApplication.getAppInstance().getApplicationContext();
					context.startActivity(intent);		
				}	
			}
		}catch(RemoteException e){
			success = false;
			LogUtil.error(TAG, e.getMessage());
		} catch (ActivityNotFoundException e) {
			success = false;
			LogUtil.debug(TAG, e);
		}
		LogUtil.debug(TAG, "requestInternalStorageEncrypted" + "-End");
		return success;
	}
	
	@Override
	public void allowDebugLogging(SimplePolicyObject object) {   	 
            if(!isDebugLoggingControlledByUser()){
            	
                boolean b = Boolean.valueOf(object.mPolicyValue);
                TelravioPreferenceUtils.putBoolean("ENABLE_LOGGING",  b);
                LogUtil.setLogLevel(b);
                // Unlike the native variant, this also turns on agent debug mode, and it does so
                // whether b is true or false.
                SamsungAgentManager.getInstance().enableAgentDebugMode();
            }
            object.mPolicySetResult =true;
    }

	@Override
	public boolean setSIMlock(SimplePolicyObject object) {
		boolean result = false;
		if(mAgentService == null){
			LogUtil.debug(TAG, "mAgentService is null");
			return result;
		}

		boolean absent = SimLockManager.isSimCardAbsent();
		// Supported only when KnoxVersionUtil.isKnox10OrPlus is true and a SIM card is present;
		// otherwise the result is forced to false.
		object.mPolicySupported = false;
		if (KnoxVersionUtil.isKnox10OrPlus()){
			if (!absent){
				object.mPolicySupported = true;
			}
		}
        LogUtil.debug(TAG, "Sim card absent: " + absent + " result: " + object.mPolicySetResult);
		if(object.mPolicySupported){
			// A result already set to true on object is kept, and SimLockManager is not called
			// again.
			if(!object.mPolicySetResult){
				SimLockManager slm = new SimLockManager(mAgentService);
				object.mPolicySetResult = slm.setSIMlock(object);
			}
		} else {
			object.mPolicySetResult = false;
		}
		result = object.mPolicySetResult;
		return result;
	}

	@Override
	public boolean resetSIMLock() {
		boolean result = false;
		if(mAgentService == null){
			LogUtil.debug(TAG, "mAgentService is null");
			return result;
		}
		boolean supported = false;
		// Unlike setSIMlock, this does not check whether a SIM card is present; only the version
		// check applies.
		if (KnoxVersionUtil.isKnox10OrPlus()){
			supported = true;	
		}

		if(supported){
			SimLockManager slm = new SimLockManager(mAgentService);
			result = slm.resetSIMLock();	
		}	

		return result;
	}

	@Override
	public boolean enableSimRemovalAudit(SimplePolicyObject object) {
		// Reports success without contacting the agent.
		object.mPolicySetResult = true;
		return true;
	}
	
	@Override
	public boolean isRebootBannerEnabled(){
		LogUtil.debug(TAG, "isRebootBannerEnabled-begin");
		boolean result = false;
		try{
			if(mAgentService == null){
				LogUtil.debug(TAG,  "mAgentService is null");
				return result;
			}
			// Below the required version this reports false without querying the agent.
			if(KnoxVersionUtil.isKnox10OrPlus()){
				result = mAgentService.isRebootBannerEnabled();
			}
		}catch(RemoteException e){
			LogUtil.error(TAG, e.getMessage());
		}
			
		LogUtil.debug(TAG,  "enableRebootBanner-end" + " result: " + result);
		return result;
	}
	
	private boolean isDebugLoggingControlledByUser(){
		// Reads the same preference as the native variant; defaults to false, so the policy value
		// applies until the user takes control.
		boolean bRet = TelravioPreferenceUtils.getBoolean("DEBUG_CONTROL_BY_USER", false);
		LogUtil.debug(TAG, "isDebugLoggingControlledByUser" + "-bRet=" + bRet);
		return bRet;
	}
		
}
