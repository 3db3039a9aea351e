/*
 * Applies security policies through the platform DevicePolicyManager, acting as the DAReceiver
 * admin component. One lazily created instance holds the manager and the admin component for every
 * call. Internal-encryption calls record the admin's requirement and then open a system screen so
 * the user can finish the change. Wiping may first turn off one work-profile restriction. Most
 * SIM, reboot-banner, external-storage and require-encryption methods return false and do nothing,
 * and debug logging follows the policy value unless the user controls it.
 */
package com.telravio.directcontrol.security;

import android.app.admin.DevicePolicyManager;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.provider.Settings;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.utils.AfwUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.DAReceiver;
import com.telravio.directcontrol.afw.restrictions.AfwRestrictionManager;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.telravio.directcontrol.profile.ProfileManager;
import com.telravio.directcontrol.utilities.SimplePolicyObject;

public final class SecurityPolicyManagerNative implements SecurityPolicyManager {
	private static final String TAG = "SecurityPolicyManagerNative";
	/**
	 * Created on the first getInstance call and reused by every later call.
	 */
	private static SecurityPolicyManagerNative mInstance;
	private DevicePolicyManager mDPM = null;
	private ComponentName mDeviceAdmin = null;
		
	private SecurityPolicyManagerNative() {
		mDPM = (DevicePolicyManager)TelravioApplication.getAppInstance().getSystemService(Context.DEVICE_POLICY_SERVICE);
		// Each DevicePolicyManager call below passes this component as the acting admin, so
		// DAReceiver has to be an active device admin for those calls to be accepted.
		mDeviceAdmin = new ComponentName(TelravioApplication.getAppInstance(), DAReceiver.class);
	}
	
	public static SecurityPolicyManagerNative getInstance() {
		if (mInstance == null) {
			mInstance = new SecurityPolicyManagerNative();
		}
		return mInstance;
	}

	@Override
	public boolean setInternalStorageEncryption(boolean encrypt) {
		LogUtil.debug(TAG, "setInternalStorageEncryption-begin" + " encrypt: " + encrypt);
		// Only ENCRYPTION_STATUS_UNSUPPORTED counts as failure; INACTIVE, ACTIVATING and ACTIVE
		// all go on to the screen launch below.
		int ret = mDPM.setStorageEncryption(mDeviceAdmin, encrypt);
		LogUtil.debug(TAG, "setStorageEncryption ret: " + ret);
		boolean result = ret != DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED;
		if (result) {
			Intent intent;
			// The admin call only records the requirement, so encrypting opens the platform
			// start-encryption screen and disabling opens privacy settings for the user.
			if (encrypt) {
				intent = new Intent(DevicePolicyManager.ACTION_START_ENCRYPTION);
			} else {
				intent = new Intent(Settings.ACTION_PRIVACY_SETTINGS);
			}
			// The activity is started from the application context rather than an activity, and
			// the platform rejects that without NEW_TASK.
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			Context context = TelravioApplication.getAppInstance().getApplicationContext();
			try {
				context.startActivity(intent);
			} catch (ActivityNotFoundException e) {
				result = false;
				LogUtil.debug(TAG, e);
			}
		}
		LogUtil.debug(TAG, "InternalStorage Encryption non-safe: " + result);
		return result;
	}

	@Override
	public boolean isInternalStorageEncrypted() {
		LogUtil.debug(TAG, "isInternalStorageEncrypted-Begin");
		int ret = mDPM.getStorageEncryptionStatus();
		LogUtil.debug(TAG, "getStorageEncryptionStatus: " + ret);
		boolean result;
		// Only UNSUPPORTED and INACTIVE map to false; any other status, such as ACTIVATING or
		// ACTIVE, counts as encrypted, so encryption that is still in progress reports true.
		switch (ret) {
		case DevicePolicyManager.ENCRYPTION_STATUS_UNSUPPORTED:
		case DevicePolicyManager.ENCRYPTION_STATUS_INACTIVE:
			result = false;
			LogUtil.debug(TAG, "Encryption is not active");
			break;
		default:
			result = true;
			LogUtil.debug(TAG, "Encryption is active");
			LogUtil.debug(TAG, "isInternalStorageEncrypted" + "-End");
			break;
		}
		return result;
	}

	@Override
	public boolean getRequireInternalStorageEncryption() {
		// Returns the requirement this admin has set, not the actual encryption state of the
		// device.
		return mDPM.getStorageEncryption(mDeviceAdmin);
	}

	@Override
	public boolean wipeDevice(int flags) {// need device admin
		LogUtil.debug(TAG, "wipeDevice" + "-Begin" + " flags: " + flags);
		// As device owner, restriction 2103 is turned off first, but only when the controller
		// registered under that key is an AfwRestrictionManager.
		if(AfwUtils.isClientDeviceOwner(TelravioApplication.getAppInstance())){
			AbstractPolicyController controller = ProfileManager.getProfileController().getPolicyController("com.telravio.mobile.restrictions.androidforwork");
			if(controller != null && controller instanceof AfwRestrictionManager){
				((AfwRestrictionManager)controller).enableRestriction(2103, false);
			}
		}
		// Only the WIPE_EXTERNAL_MEMORY bit of flags is read: if it is set the call passes
		// WIPE_EXTERNAL_STORAGE, otherwise 0, and all other bits are ignored. The method returns
		// true once wipeData returns.
		mDPM.wipeData((flags & SecurityPolicyConstants.WIPE_EXTERNAL_MEMORY) != 0 ? DevicePolicyManager.WIPE_EXTERNAL_STORAGE : 0);
		LogUtil.debug(TAG, "wipeDevice-end");
		return true;
	}

	@Override
	public boolean requestInternalStorageEncryption(boolean encrypt) {
		return setInternalStorageEncryption(encrypt);
	}

	@Override
	public boolean isRebootBannerEnabled(){
		/*SAFE Only, Nothing to do*/
		return false;
	}

	@Override
	public boolean	enableRebootBanner(SimplePolicyObject object){
		/*SAFE Only, Nothing to do*/
		return false;
	}

	@Override
	public boolean checkInternalStorageEncryptionStatus(SimplePolicyObject object) {
		boolean encrypt = isInternalStorageEncrypted();
		// Boolean.valueOf(String) yields true only for "true" in any letter case, so null or other
		// text means "not encrypted". For example, policy "true" on an ACTIVE device sets
		// mPolicySetResult to true. The method's own true only means the check ran.
		boolean policyValue = Boolean.valueOf(object.mPolicyValue);
		object.mPolicySetResult = (policyValue == encrypt) ? true : false;
		return true;
	}

	@Override
	public boolean setSIMlock(SimplePolicyObject object) {
		//This api only for SAFE device, Nothing to do
		return false;
	}

	@Override
	public boolean resetSIMLock() {
		//This api only for SAFE device, Nothing to do
		return false;
	}

    @Override
    public boolean checkExternalStorageEncryptionStatus(SimplePolicyObject object) {
    	return false;
    }

    @Override
    public boolean setRequireInternalStorageEncryption(boolean value) {
        //This api only for SAFE device, Nothing to do
        return false;
    }

    @Override
    public boolean getRequireExternalStorageCardEncryption() {
        //This api only for SAFE device, Nothing to do
    	return  false;
    }

    @Override
    public boolean setRequireExternalStorageCardEncryption(boolean value) {
        //This api only for SAFE device, Nothing to do
        return false;
    }

    @Override
    public boolean setExternalStorageEncryption(boolean encrypt) {
        //This api only for SAFE device, Nothing to do
    	return false;
    }

    @Override
    public boolean isExternalStorageEncrypted() {
        //This api only for SAFE device, Nothing to do
    	return false;
    }

    @Override
	public boolean enableSimRemovalAudit(SimplePolicyObject object) {
		return false;
	}
    
    @Override
    public void allowDebugLogging(SimplePolicyObject object) {   	    	
            // When the user controls logging, the preference and log level stay unchanged, but the
            // policy is still reported as applied.
            if(!isDebugLoggingControlledByUser()){
                boolean b = Boolean.valueOf(object.mPolicyValue);
                TelravioPreferenceUtils.putBoolean("ENABLE_LOGGING",  b);
                LogUtil.setLogLevel(b);
            }
            object.mPolicySetResult =true;
    }

		private boolean isDebugLoggingControlledByUser(){
			// Defaults to false, so policy-driven logging applies until the preference is set.
			boolean bRet = TelravioPreferenceUtils.getBoolean("DEBUG_CONTROL_BY_USER", false);
			LogUtil.debug(TAG, "isDebugLoggingControlledByUser" + "-bRet=" + bRet);
			return bRet;
		}
}
