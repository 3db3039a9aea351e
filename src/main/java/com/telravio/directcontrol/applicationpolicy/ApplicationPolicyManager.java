package com.telravio.directcontrol.applicationpolicy;

import android.content.Context;

import com.telravio.agent.samsung.aidl.AppInfoLastUsageSAFE;

import java.util.List;

/**
 * Every method reports failure through its return value rather than by throwing. A false return
 * means the policy was not applied. A null return from an array method means no data. The
 * implementation in use is chosen per device by ApplicationPolicyManagerFactory, and
 * ApplicationPolicyManagerNative returns false or null from every method. So callers must expect
 * false from every setter, even with valid input. They must also null-check getAllAppLastUsage,
 * getAppPermissionsBlackList and setApplicationStateList before reading the result. For
 * setApplicationStateList, only a non-null empty array means every package reached the requested
 * state. Package lists are passed through as given; nothing here defines what happens on an empty
 * list, duplicates or null entries.
 */
public interface ApplicationPolicyManager {
	
	/**
	 * Silently download and install application.
	 * @param context
	 * 				Context used for the silent install.
	 * 
	 * @return True Update success.
	 *         Otherwise false.
     */
	public boolean downloadInstallAppSilently(Context context);
	
	/**
     * Set the specified applications as a blacklist.<br>
     * Applications in the blacklist cannot be installed.
     * @param packageName
     *            Applications to add blacklist.
     * @return True if application successfully added to blacklist;
     *         false otherwise.
     */
	public boolean addAppPackageNameToBlackList(String packageName);

	/**
     * Set the specified applications as a whitelist.
     * 
     * @param packageName
     *            Applications to add whitelist.
     * @return True if application successfully added to whitelist;
     *         false otherwise.
     */
	public boolean addAppPackageNameToWhiteList(String packageName);

	/**
     * Adds application permission to the black list.<br>
     * 
     * @param appPermission
     *            Specified application permission to add for this policy.
     * @return True if the permission was successfully added to the black list;
     *         false otherwise.
     */
	public boolean addAppPermissionToBlackList(String appPermission);

	/**
     * Set the specified application' signature as a blacklist.<br>
     * 
     * @param appSignature
     *            Applications to add blacklist.
     * @return True if application successfully added to blacklist;
     *         false otherwise.
     */
	public boolean addAppSignatureToBlackList(String appSignature);
	
	 /**
     * Set the specified application' signature as a whitelist.<br>
     * 
     * @param appSignature
     *            Applications to add whitelist.
     * @return True if application successfully added to whitelist;
     *         false otherwise.
     */
	public boolean addAppSignatureToWhiteList(String appSignature);

	/**
	 * To add a shortcut in the device home screen.<br>
	 * It can be used to add shortcuts of third-party applications.
	 * @param pkgName
	 *           Application package of shortcut.      
	 * @param homePkgName
	 *           Package name of launcher app.
	 * @return True shortcut successfully added;
	 *         false otherwise.
	 */
	public boolean addHomeShortcut(String pkgName, String homePkgName);

	/**
	 * To check whether a shortcut exists in the device home screen or not.<br>
	 * it can be used to check shortcuts of third-party applications.
	 * @param pkgName
	 *           Application package of shortcut.   
	 * @param homePkgName
	 *           Package name of launcher app.
	 * @return True shortcut exists;
	 *         false shortcut does not exist.
	 */
	public boolean isHomeShortcutExist(String pkgName, String homePkgName);
	
	/**
     * Add apps to blacklist not to force stop them. 
     * Device will not stop the apps in the list by force.
     * @param packageList
     *              A list of package names not to force stop them
     * @return True if package names successfully added to blacklist, false otherwise
     */
	public boolean addPackagesToForceStopBlackList(List<String> packageList);

	/**
     * Add apps to whitelist to force stop them.<br>
     *  Once added in the whitelist, device will be tent to shut down the whitelisted apps.
     * @param packageList
     *              A list of package names to force stop them
     * @return True if package names successfully added to whitelist, false otherwise
     */
	public boolean addPackagesToForceStopWhiteList(List<String> packageList);

	/**
     * Add apps to blacklist not to receive notification from them.<br>
     *  Once there is any new notification from the blacklisted app, device will be tent not to show it.
     * @param packageList
     *              A list of package names not to receive notification from them
     * @return True if package names successfully added to blacklist, false otherwise
     */
	public boolean addPackagesToNotificationBlackList(List<String> packageList);

   	/**
     * Add apps to whitelist to receive notification from them.<br>
     * Device will set the whitelisted apps to be able to receive notifications from them.
     * @param packageList
     *              A list of package names to receive notification from them
     * @return True if package names successfully added to whitelist, false otherwise
     */
	public boolean addPackagesToNotificationWhiteList(List<String> packageList);

	/**
     * Add apps to blacklist not to place widgets on the device screen.<br>
     * These widgets cannot be placed on the device screen if there is any.
     * @param packageList
     *              A list of package names not to place any widget from these apps on the device screen.
     * @return True if package names successfully added to blacklist, false otherwise
     */
	public boolean addPackagesToWidgetBlackList(List<String> packageList);

   	/**
     * Add apps to Whitelist to place widgets on the device screen.<br>
     * These widgets will be set to be placed on the device screen if there is any.
     * @param packageList
     *              A list of package names to place any widget from these apps on the device screen.
     * @return True if package names successfully added to whitelist, false otherwise
     */
	public boolean addPackagesToWidgetWhiteList(List<String> packageList);

	/**
	 * Add app to the battery optimization whitelist.
	 * @param packageName
	 * 					App package name to add
	 * @return True application added to battery optimization whitelist;
	 *         false otherwise.
	 */
	public boolean addAppPackageNameToBatteryOptimizationWhiteList(String packageName);
	
	/**
	 * To delete a shortcut in the device home screen.<br>
	 * It can be used to delete shortcuts of third-party applications.
	 * @param pkgName
	 *           Application package of shortcut.
	 * @param homePkgName
	 *           Package name of launcher app.
	 * @return True shortcut successfully deleted;
	 *         false otherwise.
	 */
	public boolean deleteHomeShortcut(String pkgName, String homePkgName);
	
	/**
	 * To get all apps' info and last used time of each app.
	 * 
	 * @return Array of AppInfoLastUsageSAFE objects
	 *         Otherwise null.
     */
	public AppInfoLastUsageSAFE[] getAllAppLastUsage();
	
	/**
     * To get the currently allowed application permission blacklist.
     * @return the list of allowed application permission blacklist as an array,
     * or null.
     */
	public String[] getAppPermissionsBlackList();
	
	/**
     * Remove the specified applications from Blacklist.
     * @param packageName
     *            Applications to remove from blacklist.
     * @return True if application is removed from blacklist successfully;
     *         false otherwise.
     */
	public boolean removeAppPackageNameFromBlackList(String packageName);

	/**
     * Remove the specified applications from whitelist.
     * @param packageName
     *            Applications to remove from the whitelist
     * @return True if application is removed from whitelist successfully;
     *         false otherwise.
     */
	public boolean removeAppPackageNameFromWhiteList(String packageName);

	/**
     * Remove application permission from the blacklist.<br>
     * Device will restore the permission for the blacklisted permission.
     * 
     * @param appPermission
     *            Specified application permission which should be removed.
     * @return True if the permission was successfully removed from blacklist;
     *         false otherwise
     */
	public boolean removeAppPermissionFromBlackList(String appPermission);
	
	/**
     * Remove the specified application' signature from blacklist.
     * @param appSignature
     *            Application' signature to remove from blacklist.
     * @return True if application' signature Removed from blacklist successfully;
     *         false otherwise.
     */
	public boolean removeAppSignatureFromBlackList(String appSignature);

	/**
     * Remove the specified application' signature from whitelist.
     * @param appSignature
     *            Application' signature to remove from whitelist.
     * @return True if application' signature Removed from whitelist successfully;
     *         false otherwise.
     */
	public boolean removeAppSignatureFromWhiteList(String appSignature);

	/**
     * Remove the specified applications from blacklist that force stopped.
     * @param packageList
     *            A list of package names to remove from blacklist
     * @return True if package names successfully removed from list; false otherwise
     */
	public boolean removePackagesFromForceStopBlackList(List<String> packageList);

	/**
     * Remove the specified applications from whitelist that force stopped.
     * @param packageList
     *            A list of package names to remove from whitelist
     * @return True if package names successfully removed from list; false otherwise
     */
	public boolean removePackagesFromForceStopWhiteList(List<String> packageList);

	/**
     * Remove the specified applications from blacklist that not able to receive notifications form.
     * @param packageList
     *            A list of package names to remove from the blacklist
     * @return True if package names successfully removed from list; false otherwise
     */
	public boolean removePackagesFromNotificationBlackList(List<String> packageList);

	/**
     * Remove the specified applications from whitelist that are able to receive notifications form.
     * @param packageList
     *            A list of package names to remove from the whitelist
     * @return True if package names successfully removed from list; false otherwise
     */
	public boolean removePackagesFromNotificationWhiteList(List<String> packageList);

	/**
     * Remove the specified applications from blacklist of the widgets for this policy.
     * @param packageList
     *            A list of package to remove from the blacklist
     * @return True if packages successfully removed from list; false otherwise
     */
	public boolean removePackagesFromWidgetBlackList(List<String> packageList);

	/**
     * Remove the specified applications from whitelist of the widget's policy.
     * @param packageList
     *            A list of package names to remove
     * @return True if packages successfully removed from list; false otherwise
     */
	public boolean removePackagesFromWidgetWhiteList(List<String> packageList);
	
	/**
	 * Remove application from battery optimization whitelist.
	 * @param packageName
	 * 					App package name to remove
	 * @return True application removed from battery optimization whitelist
	 * 		   false otherwise
	 */
	public boolean removeAppPackageNameToBatteryOptimizationWhiteList(String packageName);
	
	/**
	 * To set application installs mode.<br>
	 * Once set the mode only whitelisted apps will be allowed to be installed.
	 * @param installationMode
	 * 				Mode value
	 * @return True value successfully set as the installation mode;
	 *         false otherwise.
	 */
	public boolean setApplicationInstallationMode(int installationMode);
	
	 /**
     * Set the pop-up windows to appear as a notification.<br>
     * 
     * @param mode
     *            Mode to set the pop-up window appear in the notification or not
     *            If the value is 1, pop-up windows appear in the notification.
     *            If the value is 0, pop-up windows do not appear in the notification.
     * @return True if the mode successfully enabled;
     *         false otherwise
     */
	public boolean setApplicationNotificationMode(int mode);
	
	/**
     * Set the state of the specified applications.
     * @param pkgList application package list to set state for 
     *            
     * @param state the state to set for application in pkgList. 
     * 				enable state: true, disable state: false
     * 
     * @return array of application not configured as specified state
     */
	public String[] setApplicationStateList(String[] pkgList, boolean state);
	
	/**
     * Disable application uninstallation with the specified application.
     * @param packageName
     *            Application to disable uninstalls
     * @return True if application uninstall disabled;
     *         false otherwise
     */
	public boolean setApplicationUninstallationDisabled(String packageName);
	
	/**
     * Enable application uninstallation with the specified application.
     * @param packageName
     *            Application to enable uninstalls
     * @return True if application uninstall enabled;
     *         false otherwise
     */
	public boolean setApplicationUninstallationEnabled(String packageName);
	
	/**
	 * Set application uninstall mode.<br>
	 * Once set the mode only apps in the whitelist will be allowed to be uninstalled on the device.
	 * @param uninstallationMode
	 * 				Mode value
	 * @return True value successfully set as the uninstall mode;
	 *         false otherwise.
	 */
	public boolean setApplicationUninstallationMode(int uninstallationMode);
	
	 /**
     * Set whether the application is a managed application.
     * If it is set as a managed application, the external storage medium
     * data will be deleted after the application is uninstalled.
     * @param packageName
     *            To be set whether the application is a managed application
     * @return True if application is managed;
     *         false otherwise.
     */
	public boolean setAsManagedApp(String packageName);
	  
	/**
     * Disable application with the specified application.
     * @param packageName
     *            app to be disabled
     * @return True if the application disabled
     *         false otherwise
     */
	public boolean setDisableApplication(String packageName);

	/**
     * Enable application with the specified application.
     * @param packageName
     *            app to be enabled
     * @return True if the  application enabled
     *         false otherwise
     */
	public boolean setEnableApplication(String packageName);

	/**
     * Uninstall an application with the specified package name.
     * @param packageName
     *            Application package name
     * @param keepDataAndCache
     *            keep the application' data and cache after uninstall it
     * @return True if application uninstalled successfully;
     *         false otherwise
     */
	public boolean uninstallApplication(String packageName, boolean keepDataAndCache);
	/**
	 * Add list of apps that do not have access to the specified permission.
	 * 
	 * @param permission
	 *            					permission name to limit access
	 * @param pkgNameList
	 * 						 	    Application package list to add to permission blacklist
	 * @return True if permission limited for the specified apps; false otherwise
	 */
	public boolean addPackagesToPermissionBlackList(String permission, List<String> pkgNameList);
	
	/**
	 * Add list of apps in the whitelist to access the specified permission.
	 * 
	 * @param permission
	 *            					permission name
	 * @param pkgNameList
	 * 						    	Application package list to add to permission whitelist
	 * @return True if permission enabled for the specified apps; false otherwise
	 */
	public boolean addPackagesToPermissionWhiteList(String permission, List<String> pkgNameList);
	
	/**
	 * Clear permission blacklist.
	 * 
	 * @return True if permission black list cleared; false otherwise
	 */
	public boolean clearPackagesFromPermissionBlackList();
	
	/**
	 * Clear permission whitelist.
	 * 
	 * @return True if permission white list cleared; false otherwise
	 */
	public boolean clearPackagesFromPermissionWhiteList();
}
