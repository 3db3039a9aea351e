/*
 * Receives kiosk result and app-update intents queued by startWakefulService and forwards each one
 * to the DeviceKioskManager registered under the kiosk policy key. onHandleWork drops intents that
 * have no action, and drops those without extras unless the action is the update timeout. It then
 * reads the numeric kiosk result and dispatches on the action string. After a kiosk app update
 * finishes, it cancels the timeout timer and uses handleAppUpdate to compare the agent's kiosk
 * home package with the updated app.
 */
package com.telravio.directcontrol.kiosk;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.app.CommonIntentService;

import com.telravio.agent.samsung.aidl.ISAFEAgentService;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.JobIdConstants;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.telravio.directcontrol.profile.ProfileManager;

import org.apache.commons.lang3.StringUtils;

/**
 * Call back service that waits on the result of invoking enable or disable
 */
public class DeviceKioskService extends CommonIntentService{	
	private static final String TAG = DeviceKioskService.class.getSimpleName();
	 
	public static final String ACTION_KIOSK_MODE_ENABLE_RESULT = "com.telravio.directcontrol.action.KIOSK.MODE.ENABLE.RESULT";
	public static final String ACTION_KIOSK_MODE_DISABLE_RESULT = "com.telravio.directcontrol.action.KIOSK.MODE.DISBALE.RESULT";
	public static final String ACTION_KIOSK_UNEXPECTED_BEHAVIOR = "com.telravio.directcontrol.action.KIOSK.UNEXPECTED.BEHAVIOR";
	public static final String ACTION_KIOSK_APP_UPDATE_TIMER = "com.telravio.directcontrol.action.KIOSK_APP_UPDATE_TIMER";
	public static final String ACTION_KIOSK_APP_UPDATED = "com.telravio.directcontrol.action.KIOSK_APP_UPDATED";
	public static final String ACTION_KIOSK_APP_UPDATE_TIMEOUT = "com.telravio.directcontrol.action.KIOSK_APP_UPDATE_TIMEOUT";
	
	public static final String APP_PKG_NAME = "app_pkg_name";
	public static final String APP_FILE_PATH = "app_file_path";
	public static final String APP_FORCE_UPDATE = "app_force_update";
	
	/**
	 * The job id is looked up by TAG, so JobIdConstants.jobIds must contain that key.
	 */
	public static void startWakefulService(@NonNull Context context, @NonNull Intent intent) {
		LogUtil.debug(TAG, "starting service");
		enqueueWork(context,  DeviceKioskService.class, JobIdConstants.jobIds.get(TAG).intValue(), intent);
	}
	
	@Override
	protected void onHandleWork(Intent intent) {
		
		if(intent == null) {
			LogUtil.warning(TAG, "DeviceKioskService called with empty intent");
			return;
		}
		
		String action = intent.getAction();
		if(action == null) {
			LogUtil.error(TAG, "DeviceKioskService action is null");
			return;
		}
		LogUtil.info(TAG, "invoked DeviceKioskService with action:"+action);
		
		Bundle extras = intent.getExtras();
		// Every action except the update timeout reads from extras, so a missing bundle ends the
		// call here; the timeout continues with a result of 0.
		if(extras == null && !action.equals(ACTION_KIOSK_APP_UPDATE_TIMEOUT)) {
			LogUtil.error(TAG, "extra param was not sent for action:" + action);
			return;
		}
		
		// The update timeout action may arrive without extras
		int result = extras != null ? extras.getInt("com.samsung.android.knox.intent.extra.KIOSK_RESULT") : 0;
		LogUtil.info(TAG, "Kiosk call back result =" + result);

		// The handler is found by policy key; if no controller is registered, or it is of another
		// type, the intent is dropped without logging.
		AbstractPolicyController controller = ProfileManager.getProfileController().getPolicyController(
				"com.telravio.mobile.kiosk");
		if(controller == null || !(controller  instanceof DeviceKioskManager)) {
			return;
		}

		if (action.equals(ACTION_KIOSK_MODE_ENABLE_RESULT)) {
			((DeviceKioskManager) controller).handleEnableKioskCallBack(result);
		} else if (action.equals(ACTION_KIOSK_MODE_DISABLE_RESULT)) {
			((DeviceKioskManager) controller).handleDisableKioskCallBack(result);
		} else if(action.equals(ACTION_KIOSK_APP_UPDATE_TIMER)) {
			// Absent keys give null for the package and path and false for the force flag.
			String pkgName = extras.getString(APP_PKG_NAME);
			String filePath = extras.getString(APP_FILE_PATH);
			boolean isForceUpdate = extras.getBoolean(APP_FORCE_UPDATE, false);
			((DeviceKioskManager) controller).upgradeKioskApp(filePath, pkgName, isForceUpdate);
		} else if(action.equals(ACTION_KIOSK_APP_UPDATED)) {
			String pkgName = extras.getString(APP_PKG_NAME);
			((DeviceKioskManager) controller).cancelAppUpdateTimeoutTimer();
			handleAppUpdate(pkgName);
		} else if(action.equals(ACTION_KIOSK_APP_UPDATE_TIMEOUT)) {
			((DeviceKioskManager) controller).handleUpgradeKioskAppTimedOut();
		} else if (action.equals(ACTION_KIOSK_UNEXPECTED_BEHAVIOR)) {
			((DeviceKioskManager) controller).handleUnexpectedKioskError(result);
		}
	}
	
	/**
	 * Returns without action when the agent service is unbound or already reports the updated
	 * package as the kiosk home package. StringUtils.equals treats two nulls as equal, so a null
	 * package matched against a null home package also skips reapplying. A RemoteException from
	 * the agent is logged and not rethrown.
	 */
	private void handleAppUpdate(String pkg) {
		LogUtil.info(TAG, "Kiosk app update is complete, put the device back in kiosk");
		try {
			SamsungAgentManager manager = SamsungAgentManager.getInstance();
			ISAFEAgentService agent = manager.getAgentService();
			if(agent == null) {
				LogUtil.warning(TAG, "agentService is null");
				return;
			}
			
			String kioskPkg  = agent.getKioskHomePackage();
			if (!StringUtils.equals(kioskPkg, pkg)) {
				// The kiosk home package no longer matches, so reapply the kiosk policy
				AbstractPolicyController controller = ProfileManager.getProfileController().getPolicyController(
						"com.telravio.mobile.kiosk");
				if(controller == null || !(controller  instanceof DeviceKioskManager)) {
					return;
				}
				((DeviceKioskManager) controller).reapplyKioskPolicy();
			}
		} catch(RemoteException r) {
			LogUtil.error(TAG, "RemoteException" + r);
		}
	}
}
