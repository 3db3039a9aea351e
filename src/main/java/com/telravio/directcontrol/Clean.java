/*
 * Resets the agent's policies, stored data and runtime state through static steps that the public
 * entry points combine in a fixed order. resetEverything runs resetPolicies first and then
 * resetDataAfterAnnounceUnenroll. The first clears profiles, DB tables, controller caches,
 * notifications and the cipher key. The second clears reporting, push registration, cert files,
 * shared state, the device admin, singletons and both keystores. resetDataWithoutDeactivatingDA
 * follows the same path but keeps the admin and the agent manager. cleanOnDBCorruption skips
 * resetPolicies and instead deletes the app data directory. Most steps share the preference store
 * behind TelravioPreferenceUtils and the DBAdapter singleton, and queue edits on editors that are
 * committed once per step.
 */
package com.telravio.directcontrol;

import android.app.PendingIntent;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;

import com.telravio.agent.samsung.aidl.ISAFEAgentService;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.TelravioSDKFactory;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.cipher.CipherFactory;
import com.telravio.android.keystore.KeyStoreManagerFactory;
import com.telravio.android.utils.AfwUtils;
import com.telravio.directcontrol.afw.AfwManager;
import com.telravio.directcontrol.agenttoelm.AgentToELMController;
import com.telravio.directcontrol.appmgmt.appshortcut.AppShortcutFactory;
import com.telravio.directcontrol.appstore.AppTagManager;
import com.telravio.directcontrol.appstore.AppsNotificationManager;
import com.telravio.directcontrol.command.AcknowledgeHelper;
import com.telravio.directcontrol.command.ClientCommandService;
import com.telravio.directcontrol.command.notification.NotificationController;
import com.telravio.directcontrol.cps.ResourceItemList;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.db.MemoryAdapter;
import com.telravio.directcontrol.knox.advancedrestrictions.AdvancedRestrictionController;
import com.telravio.directcontrol.knox.auditlog.AuditLogController;
import com.telravio.directcontrol.knox.billing.KnoxBillingManager;
import com.telravio.directcontrol.knox.certificate.KnoxCertificateManager;
import com.telravio.directcontrol.knox.containercertificate.KnoxContainerCertificateManager;
import com.telravio.directcontrol.knox.googleplay.GooglePlayController;
import com.telravio.directcontrol.knox.multifactorauthentication.KnoxMultifactorAuthenticationController;
import com.telravio.directcontrol.knox.seandroid.KnoxSEAndroidManager;
import com.telravio.directcontrol.knox.syncdata.KnoxSyncDataManager;
import com.telravio.directcontrol.knox.timakeystore.TIMAKeyStoreController;
import com.telravio.directcontrol.knox.vpn.KnoxVpn2Manager;
import com.telravio.directcontrol.profile.ProfileManager;
import com.telravio.directcontrol.pushnotification.PushNotificationUtil;
import com.telravio.directcontrol.reporting.LocationController;
import com.telravio.directcontrol.reporting.ReportingCache;
import com.telravio.directcontrol.reporting.ReportingManager;
import com.telravio.directcontrol.utilities.FileUltility;
import com.telravio.directcontrol.utilities.ProfileUtils;
import com.telravio.directcontrol.vpn.samsung.KnoxEnterpriseVpnManager;

import java.io.File;
import java.util.Iterator;
import java.util.Map;

import org.apache.commons.lang3.ArrayUtils;

/**
 * This class contains static function which can reset agent policies/configurations/state.
 */
public final class Clean {

    private final static String TAG = "Clean";

    /**
     * Action of the intent that unregister4GCM sends to drop the C2DM registration.
     */
    private final static String UNREGISTERC2DM = "com.google.android.c2dm.intent.UNREGISTER";
    
    /**
     * All members are static, so no instance is ever needed.
     */
    private Clean() {
        //prevent instantiation
    }
    

	/**
	 * Reset all data introduced by telravio agent: policies, preferences,
	 * DB, certificates and state.
	 */
	public static void resetEverything(Context context) {
		LogUtil.debug(TAG, "resetEverything-Begin");
        // Policies are reset first because resetPolicies reaches the agent service through
        // SamsungAgentManager, and the next step may unbind the agent (removeDA) and resets that
        // manager's instance.
        resetPolicies(context);
        resetDataAfterAnnounceUnenroll(context);
		LogUtil.debug(TAG, "resetEverything-End");
	}
	
	/**
	 * Used once unenrollment has been announced. It differs from resetDataWithoutDeactivatingDA
	 * only by also calling removeDA and SamsungAgentManager.resetInstance. resetAllState runs
	 * before removeDA, so the ack file and preferences are gone before the admin is dropped.
	 */
	public static void resetDataAfterAnnounceUnenroll(Context context) {
	    ReportingManager.resetReportingInstance();
        PushNotificationUtil.unRegister();
        FileUltility.removeAllTelravioCertFiles();
        resetAllState(context);
        removeDA(context);
        ADevice.resetInstance();
        SamsungAgentManager.resetInstance();
        MemoryAdapter.getInMemoryInstance().resetInstance();

        // Both keystore uses are cleared. A new KEYSTORE_USE value needs a matching line here and
        // in resetDataWithoutDeactivatingDA.
        KeyStoreManagerFactory.getKeystoreInstance(context, KeyStoreManagerFactory.KEYSTORE_USE.Derived_Credential).clearKeyStore();
        KeyStoreManagerFactory.getKeystoreInstance(context, KeyStoreManagerFactory.KEYSTORE_USE.User_Cert).clearKeyStore();


	}
	
	/**
	 * Same cleanup as resetDataAfterAnnounceUnenroll, except that removeDA and
	 * SamsungAgentManager.resetInstance are never called. The device admin stays active and the
	 * agent manager keeps its instance and binding.
	 */
	static void resetDataWithoutDeactivatingDA(Context context) {
	    ReportingManager.resetReportingInstance();
        PushNotificationUtil.unRegister();
        FileUltility.removeAllTelravioCertFiles();
        resetAllState(context);
        MemoryAdapter.getInMemoryInstance().resetInstance();
        ADevice.resetInstance();

        KeyStoreManagerFactory.getKeystoreInstance(context, KeyStoreManagerFactory.KEYSTORE_USE.Derived_Credential).clearKeyStore();
        KeyStoreManagerFactory.getKeystoreInstance(context, KeyStoreManagerFactory.KEYSTORE_USE.User_Cert).clearKeyStore();
    }

	/**
	 * Reset state introduced by telravio agent: ack records, knox status,
	 * cookies and preferences.
	 */
	static void resetAllState(Context context) {
		LogUtil.debug(TAG, "resetAllState-Begin");
        //clean the ack record
        AcknowledgeHelper ClientAck = new AcknowledgeHelper(context, ClientCommandService.CLIENT_ACK_FILE);
        // Drops every acknowledgement stored in CLIENT_ACK_FILE, so no pending ack from the old
        // enrollment is sent later.
        ClientAck.removeAllAckCommands();
        resetKnoxStatus();
        // Only the in-memory STATUS object goes here. The STATUS preference is removed by
        // cleanPreference, because it is not in the kept list.
        Intermediate.removeIntermediateObject("STATUS");
        TelravioSDKFactory.getSDK(context).cleanCookie();
        // Runs after resetKnoxStatus. KnoxContainerExisted, just written as false there, is then
        // removed here because it is not kept, so a later read gets the caller's default.
        cleanPreference();
        LogUtil.debug(TAG, "resetAllState-End");
        
    }
    
    /**
     * Removes every preference key except those in exceptString. Matching is exact and
     * case-sensitive (ArrayUtils.contains uses equals). For example, LOG_LEVEL and DEVICE_UDID
     * survive, but ROOTED and C2DMID are deleted. To keep a new key across resets, add it to this
     * array.
     */
    private static void cleanPreference(){

        /* All key should be inserted here if it needn't be clean when reset policies.
         * */
        final String exceptString[] = {"LOGINURL","TRUSTALLCERTS","LOG_FILE_COUNT","AppMinVersion","AppLatestVersion",
        		"PREF_REMIND_USER_UPGRADE_MM",
                "ENABLE_LOGGING", "LOG_LEVEL",
                "DEVICE_UDID","PREF_CLIENT_INSTALL_TYPE","COPY_AGENT_APK_REQUIRED", "ENABLE_CERT_PINNING",
                "PIN_PROD_SERVER", "pref_unenrollment_reason", "prefs_authentication_always_show",
                "LastclientOsVersion"};
        SharedPreferences.Editor clientpolicyEditor = TelravioPreferenceUtils
                .getEditor();
        
        // Removals are queued on the editor, not on this map, so iterating the map is not
        // disturbed.
        Map<String, ? >preferenceKeys = TelravioPreferenceUtils.getAll();
        Iterator<? extends Map.Entry<String, ?>> it = preferenceKeys.entrySet().iterator();
        while(it.hasNext()){
            Map.Entry<String, ?> entry = it.next();
            String preferenceKey = entry.getKey();
            LogUtil.debug(TAG, "preferenceKey: " + preferenceKey);
            if(!ArrayUtils.contains(exceptString, preferenceKey)) {
                clientpolicyEditor.remove(preferenceKey);
            }
        }

        // commit writes the queued removals as one batch and returns only after the write.
        clientpolicyEditor.commit();
    }

	/**
	 * Clears every policy the agent applied. Profiles and notifications go first, then Knox
	 * certificate and restriction policies and shortcuts, then the DB tables and the
	 * *_POLICY_CHANGED flags. After that come controller caches and certs in the agent keystore,
	 * then notifications, alarms, caches and cookies, and the cipher key last.
	 */
	public static void resetPolicies(Context context) {
		LogUtil.debug(TAG, "resetPolicies-Begin");
        PolicyCompliantChecker.removeUserNotification();

		ProfileController profileController = ProfileManager
				.getProfileController();
		profileController.resetAll();
		// reset notification controller
        NotificationController.getInstance();
        NotificationController.reset();
		
		
		// reset all knox policies
		KnoxCertificateManager.getInstance().resetAllKnoxCertificatePolicies();
		AdvancedRestrictionController.getInstance().resetProfile();
		

		AppShortcutFactory.getInstance().removeAllShortcuts();
        DBAdapter adapter = DBAdapter.getDBInstance();

        adapter.clear("profile");
        adapter.clear("vpn");
        adapter.clear("exchangeaccount");
        if (SamsungAgentManager.getInstance().isLicensedKnoxDevice()) {

            adapter.clear("app_whitelist");
            adapter.clear("knox_command");
        }
        
        adapter.deleteProfilePoliciesInDB(3);

        adapter.clear("mobileapp");
        adapter.clear("webapp");

        KnoxVpn2Manager.getInstance().clearKnoxVpn();
        KnoxEnterpriseVpnManager.getInstance().clearKnoxVpn();
        adapter.clear("enterprise_vpn");
        
        adapter.clear("app_whitelist");
        adapter.clear("knox_application");
        adapter.clear("knox_command");
        adapter.clear("knox_email");
        adapter.clear("knox_email_permission");
        adapter.clear("knox_firewall");
        adapter.clear("per_app_vpn");
        adapter.clear("knox_status");
        adapter.clear("knox_account_policy");
        adapter.clear("per_device_app_vpn");
        
        adapter.clear("genericvpn");
        adapter.clear("per_app_vpn2");
        adapter.clear("per_device_app_vpn2");
        
        adapter.clear("appcommands");
        adapter.clear("appsettings");
        adapter.clear("defaultconfigsettings");
        adapter.clear("kiosk");
        adapter.clear("container_configuration");

        adapter.clear("policy_subValue_table");
        adapter.clear("cps_resource");

        AfwManager.getInstance().unregisterForCallback();
        adapter.clear("afw_profile_new");

        adapter.clear("afw_certs");
        adapter.clear("otp_accounts");
        adapter.clear("knox_certs");
        adapter.clear("dc_cert_auth_info");
        adapter.clear("device");
        adapter.clear("device_lapm");
        adapter.clear("zso_cert");

        // Accounts held by the OTP account manager are removed separately from the otp_accounts
        // rows cleared above.
        TelravioApplication.getAppInstance().getOtpAccountManager().removeAllAccount();
        
        // One editor batches the 16 change-flag removals, which take effect together at the commit
        // below.
        SharedPreferences.Editor knoxEditor = TelravioPreferenceUtils
				.getEditor();
        knoxEditor.remove("KNOX_SSO_POLICY_CHANGED");
        knoxEditor.remove("KNOX_APPLICATION_POLICY_CHANGED");
        knoxEditor.remove("KNOX_BROWSER_POLICY_CHANGED");
        knoxEditor.remove("KNOX_EMAILACCOUNT_POLICY_CHANGED");
        knoxEditor.remove("KNOX_EMAILPERMISSION_POLICY_CHANGED");
        knoxEditor.remove("KNOX_FIREWALL_POLICY_CHANGED");
        knoxEditor.remove("KNOX_PASSCODE_POLICY_CHANGED");
        knoxEditor.remove("KNOX_PERAPPVPN_POLICY_CHANGED");
        knoxEditor.remove("KNOX_RESTRICTION_POLICY_CHANGED");
        knoxEditor.remove("KNOX_VPN_POLICY_CHANGED");
        knoxEditor.remove("KNOX_AUDITLOG_POLICY_CHANGED");
        knoxEditor.remove("KNOX_DEVICE_RESTRICTION_POLICY_CHANGED");
        knoxEditor.remove("KNOX_PERDEVICEAPPVPN_POLICY_CHANGED");
        
        knoxEditor.remove("KNOX_GENERICVPN_POLICY_CHANGED");
        knoxEditor.remove("KNOX_PERAPPVPN2_POLICY_CHANGED");
        knoxEditor.remove("KNOX_PERDEVICEAPPVPN2_POLICY_CHANGED");
        
        knoxEditor.commit();

        KnoxSEAndroidManager.getInstance().resetPolicies();
        AuditLogController.getInstance().deleteAllAuditFile();
        KnoxMultifactorAuthenticationController.getInstance().resetPolicies();
        TIMAKeyStoreController.getInstance().resetCache();
        KnoxSyncDataManager.getInstance().resetCache();
        KnoxBillingManager.getInstance().resetCache();
        KnoxContainerCertificateManager.getInstance().resetCache();
        GooglePlayController.getInstance().resetCache();
        SamsungAgentManager agentManager = SamsungAgentManager.getInstance();
        ISAFEAgentService agentService = agentManager.getAgentService();
        // Needs the agent service still bound, which holds while this runs before removeDA unbinds
        // the agent in resetEverything.
        FileUltility.removeAllTelravioCerts(agentService); /* Remove keys/certs/certchain from Knox keystore */

        SharedPreferences.Editor editor = TelravioPreferenceUtils.getEditor();
        // ROOTED is set to false and C2DMID to an empty string rather than removed. Readers see
        // these values, not absent keys.
        editor.putBoolean("ROOTED", false);
        //Clean C2DMID after reset policy.
        editor.putString("C2DMID", "");
        editor.commit();
    
        ProfileUtils.removeAllProfiles(context);  
        MobileManagerUpgrade.cancleScheduleRemindUserUpgrade(context); /*Clean task that scheduled to remind apk upgrade for mobile manager.*/
        LocationController.getInstance().cancelLocationUpdate(); /* Cancel location updates.*/
        AppsNotificationManager.getInstance(context).clear(); /* Clear the application notification.*/
        TelravioNotificationManager.getInstance().cancelNotification(); /* Clear the policy notification.*/
        AgentToELMController.getInstance().cancelAlarmAndNotification();/* clean the notification and alarm for elm app.*/
        removeIcon(); // Remove the welcome icon.
        FileUltility.deleteFolder(context.getExternalCacheDir());
        clearCBECookies(context);
        TelravioLruCache.getInstance().evictAll();
        ResourceItemList.getInstance().clearCache();
        AppTagManager.getInstance().clean();
        ReportingCache.getInstance().reset(); /* reset reporting cache.*/
        TelravioNotificationManager.getInstance().cancelProfileNotification(); //cancel all profile notifications

        // Delete the cipher key
        CipherFactory.getManager(context).deleteKey();
        LogUtil.debug(TAG, "resetPolicies-END");
    }



    /**
     * Cookies are kept only when both conditions hold. For example, API 26 with reason
     * UNENROLLED_AFW_CREATED keeps them, but API 27 with the same reason, or API 26 with any other
     * reason, clears them. CookieSyncManager is created first because older platforms need it
     * before CookieManager is used. removeAllCookies(null) on API 21+ runs asynchronously with no
     * callback.
     */
    public static void clearCBECookies(Context context) {
        LogUtil.debug(TAG, "clearCBECookies-begin ");

        /* Keep the cookies on Android Oreo when the unenrollment reason is 2 */
        if (Build.VERSION.SDK_INT == Build.VERSION_CODES.O && UnenrollUtil.getUnEnrollmentReason() == UnenrollUtil.UNENROLLED_AFW_CREATED) {
            LogUtil.debug(TAG, "Don't remove AFW cookies while AFW Unenrollment in Android Oreo");
        } else {
            CookieSyncManager.createInstance(context);
            CookieManager cookieManager = CookieManager.getInstance();

            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                cookieManager.removeAllCookies(null);
            } else {
                cookieManager.removeAllCookie();
            }
            LogUtil.debug(TAG, "clearCBECookies-begin");
        }
    }


    /**  reset the knox status */
	public static void resetKnoxStatus() {
		// Called from resetAllState and callable alone. It writes KnoxContainerExisted as false,
		// drops pref_sso_service_installed and empties the knox_status table.
		LogUtil.debug(TAG, "resetKnoxStatus-Begin");
		SharedPreferences.Editor clientPolicyEditor = TelravioPreferenceUtils
				.getEditor();
		clientPolicyEditor.putBoolean("KnoxContainerExisted", false);
		clientPolicyEditor.remove("pref_sso_service_installed");
		clientPolicyEditor.commit();
		
		DBAdapter.getDBInstance().clear("knox_status");
		LogUtil.debug(TAG, "resetKnoxStatus-END");
	}

	/**
	 * Unregister c2dm(Google GCM) for application
	 */
	static void unregister4GCM(Context context) {
		// The stored C2DMID is cleared before the unregister request is sent. The PendingIntent
		// put as the app extra identifies this application to the receiving service.
		LogUtil.debug(TAG, "unregister4GCM-Begin");
        TelravioPreferenceUtils.putString("C2DMID",
                "");
		
		Intent unregIntent = new Intent(UNREGISTERC2DM);
		unregIntent.putExtra("app",
				PendingIntent.getBroadcast(context, 0, new Intent(), 0));
		context.startService(unregIntent);
		LogUtil.debug(TAG, "unregister4GCM-END");
	}
    
    /**
     * Remove device administrator.
     */
    static void removeDA(Context context) {
        // In AFW mode this method only logs. Otherwise it deactivates the agent's DA, unbinds the
        // agent, and then removes this app's own admin (DAReceiver) if it is active. A
        // SecurityException is logged with manufacturer, SDK level, model and product and is not
        // rethrown, so the caller's reset continues.
        LogUtil.debug(TAG, "Telravio::removeDA-Begin");
        if (AfwUtils.isInAfwMode(context)) {
            LogUtil.info(TAG, "In AFW mode DA removal not required.");
        } else {
            SamsungAgentManager.getInstance().deactivateAgentDA();
            SamsungAgentManager.getInstance().unBindAgent();

        
        DevicePolicyManager thisDPM = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName thisMDA = new ComponentName(context, DAReceiver.class);

            try {
                if (thisDPM.isAdminActive(thisMDA))
                    thisDPM.removeActiveAdmin(thisMDA);
            } catch (SecurityException e) {
                // log the failure with the device details and go on
                StringBuffer sb = new StringBuffer();
                sb.append(e.getMessage() + " ----> ");
                sb.append(Build.MANUFACTURER + " ");
                sb.append(Build.VERSION.SDK_INT + " ");
                sb.append(Build.MODEL + " ");
                sb.append(Build.PRODUCT + " ");
                LogUtil.error(TAG, sb.toString());
            }

            LogUtil.debug(TAG, "Telravio::removeDA-End");
        }
    }

	/**
	 * Delete welcome icon.
	 */
	static void removeIcon() {
		
		// Deletes welcomeimage.png. The result is only logged, and a failed delete does not stop
		// the reset.
		LogUtil.debug(TAG, "removeIcon-begin");
		
		/*Remove the icon*/
		boolean ret = FileUltility.deleteFile("welcomeimage.png");
		LogUtil.debug(TAG, "context.deleteFile - icon: " + ret);
		
		LogUtil.debug(TAG, "removeIcon-End");
	}
    
    /**
     * Reset all member manager status when it's db corrupted.
     */
    public static void cleanOnDBCorruption() {
        // Used when the DB cannot be trusted for cleanup, so resetPolicies is not run. The
        // application instance serves as the context. Notifications, reminders and state are
        // cleared first, then clearApplicationData deletes the files under the app data directory.
        ReportingManager.resetReportingInstance();
        PushNotificationUtil.unRegister(); /*clean c2dm.*/
    	TelravioApplication	app	=	TelravioApplication.getAppInstance();
    	
    	MobileManagerUpgrade.cancleScheduleRemindUserUpgrade(app); /*Clean task that scheduled to remind apk upgrade for mobile manager.*/
        AppsNotificationManager.getInstance(app).clear(); /* Clear the application notification.*/

        PolicyCompliantChecker.removeUserNotification(); /*remove the policy notifications*/
        
        removeIcon();
        
    
        // Runs before clearApplicationData, so the ack file and preferences are cleared through
        // their own APIs before their files are deleted.
        resetAllState(app);
        clearApplicationData();

        // deactivate the DA from agent
        SamsungAgentManager agentManager = SamsungAgentManager.getInstance();
        // Runs even in AFW mode, where removeDA below skips all admin work.
        agentManager.deactivateAgentDA();
        removeDA(app);
        ADevice.resetInstance();
        MemoryAdapter.getInMemoryInstance().resetInstance();
    }
    
    /**
     * The parent of the cache directory is the app's data directory. Each child except lib is
     * deleted. For example, children cache, databases, shared_prefs and lib leave only lib. A
     * failure on one child does not stop the others, because deleteDir's result is ignored here.
     */
    private static void clearApplicationData() {
        File cache = TelravioApplication.getAppInstance().getCacheDir();
        File appDir = new File(cache.getParent());
        String[] children = null;
        File directoryFile = null;
        if (appDir.exists()) {
            children = appDir.list();
            for (String s : children) {
                if(!s.equals("lib")) {
                    directoryFile = new File(appDir, s);
                    deleteDir(directoryFile);
                }
            }
        }
    }

    /**
     * Deletes depth first: the contents of a directory are removed before the directory itself. A
     * plain file is deleted directly. The first failed delete returns false and leaves the
     * remaining entries in place. For example, dir a holding b.txt and c/ deletes b.txt, then c's
     * contents and c, then a.
     */
    private static boolean deleteDir(File dir) {

        if (dir != null && dir.isDirectory()) {
            String[] children = dir.list();
            for (int i = 0; i < children.length; i++) {
                boolean success = deleteDir(new File(dir, children[i]));
                if (!success) {
                    return false;
                }
            }
        }

        // The directory is now empty so delete it
        return dir.delete();
    }
    
    public static void resetMMStatus(){
        // STATUS is set to an empty string instead of removed, so readers get "" rather than their
        // default.
        TelravioPreferenceUtils.putString(
                "STATUS", "");
    }
    
    public static void cleanGarbagePreference() {
        // Removes only pref_all_apps_result_hash and leaves every other preference untouched.
        TelravioPreferenceUtils.remove("pref_all_apps_result_hash");
    }
}
