/*
 * Serves as the fallback ApplicationPolicyManager that the factory hands out on devices where
 * SamsungAgentManager reports no SAFE support. It keeps no state besides its single instance, and
 * no operation acts on the device. Boolean methods return false, and the three array-returning
 * methods return null. Callers can therefore treat false or null as the one "not done" outcome,
 * whichever implementation they hold.
 */
package com.telravio.directcontrol.applicationpolicy;

import android.content.Context;

import com.telravio.agent.samsung.aidl.AppInfoLastUsageSAFE;

import java.util.List;

public final class ApplicationPolicyManagerNative implements ApplicationPolicyManager{

	private static final String TAG = "ApplicationPolicyManagerNative";
	private ApplicationPolicyManagerNative(){
	}

	/**
	 * Starts null and is set on the first getInstance call, then kept for the life of the class.
	 */
	private static ApplicationPolicyManagerNative mInstance;
	
	/**
	 * The null check creates the object once; later calls return that same instance.
	 */
	public static ApplicationPolicyManagerNative getInstance(){
		if (mInstance == null)
			mInstance = new ApplicationPolicyManagerNative();
		return mInstance;
	}
	
	@Override
	public boolean downloadInstallAppSilently(Context context) {
		// The context is ignored; nothing is downloaded or installed.
		return false;
	}
	
	@Override
	public boolean addAppPackageNameToBlackList(String packageName) {
		// This addition, and every black- or whitelist addition below, reports false without
		// touching any list, whatever the argument, including null.
		return false;
	}

	@Override
	public boolean addAppPackageNameToWhiteList(String packageName) {
		return false;
	}

	@Override
	public boolean addAppPermissionToBlackList(String appPermission) {
		return false;
	}

	@Override
	public boolean addAppSignatureToBlackList(String appSignature) {
		return false;
	}

	@Override
	public boolean addAppSignatureToWhiteList(String appSignature) {
		return false;
	}

	@Override
	public boolean addHomeShortcut(String pkgName, String homePkgName) {
		// No shortcut is created, so a later isHomeShortcutExist call still answers false.
		return false;
	}

	@Override
	public boolean isHomeShortcutExist(String pkgName, String homePkgName) {
		return false;
	}

	@Override
	public boolean addPackagesToForceStopBlackList(List<String> packageList) {
		// List arguments are never read, so null, empty and non-empty lists all give false.
		return false;
	}

	@Override
	public boolean addPackagesToForceStopWhiteList(List<String> packageList) {
		return false;
	}

	@Override
	public boolean addPackagesToNotificationBlackList(List<String> packageList) {
		return false;
	}

	@Override
	public boolean addPackagesToNotificationWhiteList(List<String> packageList) {
		return false;
	}

	@Override
	public boolean addPackagesToWidgetBlackList(List<String> packageList) {
		return false;
	}

	@Override
	public boolean addPackagesToWidgetWhiteList(List<String> packageList) {
		return false;
	}
	
	@Override
	public boolean addAppPackageNameToBatteryOptimizationWhiteList(
			String packageName) {
		return false;
	}

	@Override
	public boolean deleteHomeShortcut(String pkgName, String homePkgName) {
		return false;
	}

	@Override
	public AppInfoLastUsageSAFE[] getAllAppLastUsage() {
		// Returns null, not an empty array, so callers must check for null before iterating.
		return null;
	}

	@Override
	public String[] getAppPermissionsBlackList() {
		// Also null rather than an empty array.
		return null;
	}

	@Override
	public boolean removeAppPackageNameFromBlackList(String packageName) {
		// Removals report false too, even for names never added, since this class holds no lists.
		return false;
	}

	@Override
	public boolean removeAppPackageNameFromWhiteList(String packageName) {
		return false;
	}

	@Override
	public boolean removeAppPermissionFromBlackList(String appPermission) {
		return false;
	}

	@Override
	public boolean removeAppSignatureFromBlackList(String appSignature) {
		return false;
	}

	@Override
	public boolean removeAppSignatureFromWhiteList(String appSignature) {
		return false;
	}

	@Override
	public boolean removePackagesFromForceStopBlackList(List<String> packageList) {
		return false;
	}

	@Override
	public boolean removePackagesFromForceStopWhiteList(List<String> packageList) {
		return false;
	}

	@Override
	public boolean removePackagesFromNotificationBlackList(List<String> packageList) {
		return false;
	}

	@Override
	public boolean removePackagesFromNotificationWhiteList(List<String> packageList) {
		return false;
	}

	@Override
	public boolean removePackagesFromWidgetBlackList(List<String> packageList) {
		return false;
	}

	@Override
	public boolean removePackagesFromWidgetWhiteList(List<String> packageList) {
		return false;
	}
	
	@Override
	public boolean removeAppPackageNameToBatteryOptimizationWhiteList(
			String packageName) {
		return false;
	}

	@Override
	public boolean setApplicationInstallationMode(int installationMode) {
		// The mode value is not checked; any int yields false.
		return false;
	}

	@Override
	public boolean setApplicationNotificationMode(int mode) {
		return false;
	}

	@Override
	public String[] setApplicationStateList(String[] pkgList, boolean state) {
		// Returns null instead of an array of packages left unchanged, so no per-package result is
		// available.
		return null;
	}

	@Override
	public boolean setApplicationUninstallationDisabled(String packageName) {
		return false;
	}

	@Override
	public boolean setApplicationUninstallationEnabled(String packageName) {
		return false;
	}

	@Override
	public boolean setApplicationUninstallationMode(int uninstallationMode) {
		return false;
	}

	@Override
	public boolean setAsManagedApp(String packageName) {
		return false;
	}

	@Override
	public boolean setDisableApplication(String packageName) {
		return false;
	}

	@Override
	public boolean setEnableApplication(String packageName) {
		return false;
	}

	@Override
	public boolean uninstallApplication(String packageName, boolean keepDataAndCache) {
		// keepDataAndCache is ignored, and no package is removed.
		return false;
	}

	@Override
	public boolean addPackagesToPermissionBlackList(String permission,
			List<String> pkgNameList) {
		// Neither the permission nor the package list is read.
		return false;
	}

	@Override
	public boolean addPackagesToPermissionWhiteList(String permission,
			List<String> pkgNameList) {
		return false;
	}
	
	@Override
	public boolean clearPackagesFromPermissionBlackList() {
		// Clearing reports false even though nothing is stored here to clear.
		return false;
	}

	@Override
	public boolean clearPackagesFromPermissionWhiteList() {
		return false;
	}
}
