/*
 * Applies a Knox 1.0 container application policy to the device through
 * ContainerApplicationPolicy. applyPolicy reads seven item lists from the stored policy, counts
 * the items not marked for deletion as the expected total, and logs the received lists and the
 * device's current clear-data and clear-cache lists. It then runs one helper per category in a
 * fixed order. Each helper returns how many packages succeeded and writes per-package results into
 * the shared statusDetails map. Afterwards rows with status 1 are deleted from the provider, the
 * policy is marked applied, and a notification carries total, successes and details; a
 * SecurityException sends a failure notification instead.
 */
package com.telravio.agent.samsung.knox.application;

import com.telravio.agent.samsung.knox.KnoxNotificationUtils;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.Knox1Manager;
import com.telravio.agent.samsung.utils.LogUtil;
import com.sec.enterprise.knox.ContainerApplicationPolicy;
import com.sec.enterprise.knox.EnterpriseContainerManager;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

/**
 * This is a class that extends from {@link AbstractKnoxApplicationPolicyManager} to provide Knox 1.0 specific
 * implementation of application policy (i.e. using Knox 1.0 API {@link ContainerApplicationPolicy}).
 */
public final class KnoxApplicationPolicyManager extends AbstractKnoxApplicationPolicyManager<Knox1Manager> {
	/**
	 * @param knoxManager
	 *            The Knox manager
	 */
	public KnoxApplicationPolicyManager(Knox1Manager knoxManager) {
		super(knoxManager);
	}

	@Override
	public synchronized void applyPolicy() {
		KnoxApplicationPolicy appPolicy = (KnoxApplicationPolicy) getPolicy();

		try {
			// Extract Knox specific parameters from remote policy.
			EnterpriseContainerManager enterpriseContainerManager = getKnoxManger().getEnterpriseContainerManager();
			ContainerApplicationPolicy policy = enterpriseContainerManager.getContainerApplicationPolicy();
			// total and successCount both skip items marked GP_STATUS_DELETE, so the notification
			// compares like with like. For example, three disabled apps with one marked deleted
			// and two disables succeeding give total 2 and successCount 2.
			int total = 0;
			int successCount = 0;
			// Each key is a category prefix joined directly to the package name, and each value is
			// the boolean the device API returned. A package repeated within one category
			// overwrites its earlier entry.
			HashMap<String, Boolean> statusDetails = new HashMap<String, Boolean>();

			List<KnoxApplicationPolicyItem> disabledApps = appPolicy.getDisabledApps();
			List<KnoxApplicationPolicyItem> installAppWhitelistApps = appPolicy.getInstallAppWhitelistApps();
			List<KnoxApplicationPolicyItem> knoxAddHomeShortcutApps = appPolicy.getKnoxAddHomeShortcutApps();

			List<KnoxApplicationPolicyItem> dataClearableWhitelistApps = appPolicy.getDataClearableWhitelistApps();
			List<KnoxApplicationPolicyItem> dataClearableBlacklistApps = appPolicy.getDataClearableBlacklistApps();
			List<KnoxApplicationPolicyItem> cacheClearableWhitelistApps = appPolicy.getCacheClearableWhitelistApps();
			List<KnoxApplicationPolicyItem> cacheClearableBlacklistApps = appPolicy.getCacheClearableBlacklistApps();

			total +=getCountOfGPExisted(disabledApps);
			total +=getCountOfGPExisted(installAppWhitelistApps);
			total +=getCountOfGPExisted(knoxAddHomeShortcutApps);
			total +=getCountOfGPExisted(dataClearableWhitelistApps);
			total +=getCountOfGPExisted(dataClearableBlacklistApps);
			total +=getCountOfGPExisted(cacheClearableWhitelistApps);
			total +=getCountOfGPExisted(cacheClearableBlacklistApps);

			printList("receivedInstallAppWhitelistApps:", installAppWhitelistApps);
			printList("receivedKnoxAddHomeShortcutApps:", knoxAddHomeShortcutApps);
			printList("receivedDataClearableWhitelistApps:", dataClearableWhitelistApps);
			printList("receivedDataClearableBlacklistApps:", dataClearableBlacklistApps);
			printList("receivedCacheClearableWhitelistApps:", cacheClearableWhitelistApps);
			printList("receivedCacheClearableBlacklistApps:", cacheClearableBlacklistApps);

			// The device's current clear-cache and clear-data lists are logged before any change,
			// so they can be compared with the received lists above.
			List<String> tmpList = policy.getPackagesFromClearCacheBlackList();
			printList1("getPackagesFromClearCacheBlackList:", tmpList);
			tmpList = policy.getPackagesFromClearCacheWhiteList();
			printList1("getPackagesFromClearCacheWhiteList:", tmpList);
			tmpList = policy.getPackagesFromClearDataBlackList();
			printList1("getPackagesFromClearDataBlackList:", tmpList);
			tmpList = policy.getPackagesFromClearDataWhiteList();
			printList1("getPackagesFromClearDataWhiteList:", tmpList);

			// Disable, install whitelist and shortcut run before clear data and clear cache. Every
			// helper adds only its successful non-deleted items to successCount.
			successCount += applyPolicyForDisableApplication(policy, disabledApps, statusDetails);
			successCount += applyPolicyForInstallAppWhitelist(policy, installAppWhitelistApps, statusDetails);
			successCount += applyPolicyForAddHomeShortcut(policy, knoxAddHomeShortcutApps, statusDetails);

			successCount += applyPolicyForClearData(policy, dataClearableWhitelistApps, dataClearableBlacklistApps, statusDetails);
			successCount += applyPolicyForClearCache(policy, cacheClearableWhitelistApps, cacheClearableBlacklistApps, statusDetails);

			// Status 1 marks items deleted from the policy.
			KnoxProviderUtils.deleteKnoxApplicationPoliciesByStatus(1);

			// Update the policy status.
			appPolicy.setPolicyApplied(true);
			KnoxNotificationUtils.notify("knox_application", total, successCount, statusDetails);

		} catch (SecurityException e) {
			LogUtil.warning(TAG, "Failed to apply application policy. \n" + e);
			KnoxNotificationUtils.notify("knox_application", false);
		}
	}

	/**
	 * Convert packageName list to String List.
	 */
	private List<String> convertToStringArray(List<KnoxApplicationPolicyItem> array){
		// Copies each item's value in list order. The caller must pass a non-null list, because
		// the loop dereferences it.
		List<String> strList  = new ArrayList<String>();

		for (KnoxApplicationPolicyItem item : array){
			strList.add(item.value);
		}
		return strList;
	}

	/**
	 * For each item with GP_STATUS_DELETE, removes that one package from the device clear-data
	 * whitelist using a reused one-element list, then drops the item from appList. This leaves
	 * only packages to add for the batch call that follows. A failed removal is only logged and
	 * does not stop the loop.
	 */
	private void removeDeletedFromWhiteList(ContainerApplicationPolicy appPolicy, List<KnoxApplicationPolicyItem> appList){
		if (appList != null && appList.size() >0) {
			boolean result;
			List<String> tmpList = new ArrayList<String>();

			for (Iterator<KnoxApplicationPolicyItem> iterator = appList.iterator(); iterator.hasNext(); ) {
				KnoxApplicationPolicyItem app = iterator.next();
				if (app.status == KnoxApplicationPolicyItem.GP_STATUS_DELETE) {
					// remove item from DataWhiteList.
					tmpList.clear();
					tmpList.add(app.value);
					result = appPolicy.removePackagesFromClearDataWhiteList(tmpList);
					LogUtil.debug(TAG, "removePackagesFromClearDataWhiteList:" + app.value + ", result=" + result);

					// Removing through the iterator, rather than through the list, avoids a
					// ConcurrentModificationException. It requires appList to support removal.
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Same pattern as removeDeletedFromWhiteList, but it targets the device clear-data blacklist.
	 */
	private void removeDeletedFromBlackList(ContainerApplicationPolicy appPolicy, List<KnoxApplicationPolicyItem> appList){
		if (appList != null && appList.size() >0) {
			boolean result;
			List<String> tmpList = new ArrayList<String>();

			for (Iterator<KnoxApplicationPolicyItem> iterator = appList.iterator(); iterator.hasNext(); ) {
				KnoxApplicationPolicyItem app = iterator.next();
				if (app.status == KnoxApplicationPolicyItem.GP_STATUS_DELETE) {
					// remove item from DataBlackList.
					tmpList.clear();
					tmpList.add(app.value);
					result = appPolicy.removePackagesFromClearDataBlackList(tmpList);
					LogUtil.debug(TAG, "removePackagesFromClearDataBlackList:" + app.value + ", result=" + result);

					iterator.remove();
				}
			}
		}
	}

	/**
	 * Same pattern, applied to the clear-cache whitelist. It must run before convertToStringArray
	 * so that deleted packages are not re-added.
	 */
	private void removeDeletedFromClearCacheWhiteList(ContainerApplicationPolicy appPolicy, List<KnoxApplicationPolicyItem> appList){
		if (appList != null && appList.size() >0) {
			boolean result;
			List<String> tmpList = new ArrayList<String>();

			for (Iterator<KnoxApplicationPolicyItem> iterator = appList.iterator(); iterator.hasNext(); ) {
				KnoxApplicationPolicyItem app = iterator.next();
				if (app.status == KnoxApplicationPolicyItem.GP_STATUS_DELETE) {
					// remove item from ClearCacheWhiteList.
					tmpList.clear();
					tmpList.add(app.value);
					result = appPolicy.removePackagesFromClearCacheWhiteList(tmpList);
					LogUtil.debug(TAG, "removePackagesFromClearCacheWhiteList:" + app.value + ", result=" + result);

					iterator.remove();
				}
			}
		}
	}

	/**
	 * Same pattern, applied to the clear-cache blacklist.
	 */
	private void removeDeletedFromClearCacheBlackList(ContainerApplicationPolicy appPolicy, List<KnoxApplicationPolicyItem> appList){
		if (appList != null && appList.size() >0) {
			boolean result;
			List<String> tmpList = new ArrayList<String>();

			for (Iterator<KnoxApplicationPolicyItem> iterator = appList.iterator(); iterator.hasNext(); ) {
				KnoxApplicationPolicyItem app = iterator.next();
				if (app.status == KnoxApplicationPolicyItem.GP_STATUS_DELETE) {
					// remove item from ClearCacheBlackList.
					tmpList.clear();
					tmpList.add(app.value);
					result = appPolicy.removePackagesFromClearCacheBlackList(tmpList);
					LogUtil.debug(TAG, "removePackagesFromClearCacheBlackList:" + app.value + ", result=" + result);

					iterator.remove();
				}
			}
		}
	}

	/**
	 * Deleted items are removed first; then each remaining list is pushed in one batch call.
	 * Because one boolean covers the whole batch, successCount gains the full list size or
	 * nothing. For example, four whitelist packages with a true result add 4; a false result adds
	 * 0 and records false under all four keys. The blacklist is handled the same way,
	 * independently of the whitelist.
	 */
	private int applyPolicyForClearData(ContainerApplicationPolicy appPolicy, List<KnoxApplicationPolicyItem> dataClearableWhitelistApps, List<KnoxApplicationPolicyItem> dataClearableBlacklistApps, HashMap<String, Boolean> statusDetails) {
		int successCount = 0;
		removeDeletedFromWhiteList(appPolicy, dataClearableWhitelistApps);
		removeDeletedFromBlackList(appPolicy, dataClearableBlacklistApps);
		List<String> whiteList = convertToStringArray(dataClearableWhitelistApps);
		List<String> blackList = convertToStringArray(dataClearableBlacklistApps);
		int whiteListSize = whiteList.size();
		int blackListSize = blackList.size();
		LogUtil.debug(TAG, "whiteListSize:"+whiteListSize+", blackListSize="+blackListSize);
		boolean ret;
		// An empty list skips the device call entirely and leaves no status entries for that list.
		if (whiteListSize > 0){
			ret = appPolicy.addPackagesToClearDataWhiteList(whiteList);
			LogUtil.debug(TAG, "addPackagesToClearDataWhiteList: "+ret);
			if (ret){
				successCount += whiteListSize;
			}
			if (statusDetails != null) {
				for (String pkg:whiteList) {
					statusDetails.put("knox_application_data_clearable_whitelist"+pkg, ret);
				}
			}
		}
		if (blackListSize > 0){
			ret = appPolicy.addPackagesToClearDataBlackList(blackList);
			LogUtil.debug(TAG, "addPackagesToClearDataBlackList: "+ret);
			if (ret){
				successCount += blackListSize;
			}
			if (statusDetails != null) {
				for (String pkg:blackList) {
					statusDetails.put("knox_application_data_clearable_blacklist"+pkg, ret);
				}
			}
		}

		return successCount;
	}

	/**
	 * Mirrors applyPolicyForClearData, using the clear-cache device lists and the cache status-key
	 * prefixes.
	 */
	private int applyPolicyForClearCache(ContainerApplicationPolicy appPolicy, List<KnoxApplicationPolicyItem> cacheClearableWhitelistApps, List<KnoxApplicationPolicyItem> cacheClearableBlacklistApps, HashMap<String, Boolean> statusDetails) {
		int successCount = 0;
		removeDeletedFromClearCacheWhiteList(appPolicy, cacheClearableWhitelistApps);
		removeDeletedFromClearCacheBlackList(appPolicy, cacheClearableBlacklistApps);
		List<String> whiteList = convertToStringArray(cacheClearableWhitelistApps);
		List<String> blackList = convertToStringArray(cacheClearableBlacklistApps);
		int whiteListSize = whiteList.size();
		int blackListSize = blackList.size();
		LogUtil.debug(TAG, "whiteListSize:"+whiteListSize+", blackListSize="+blackListSize);
		boolean ret;
		if (whiteListSize > 0){
			ret = appPolicy.addPackagesToClearCacheWhiteList(whiteList);
			LogUtil.debug(TAG, "addPackagesToClearCacheWhiteList: "+ret);
			if (ret){
				successCount += whiteListSize;
			}
			if (statusDetails != null) {
				for (String pkg:whiteList) {
					statusDetails.put("knox_application_cache_clearable_whitelist"+pkg, ret);
				}
			}
		}
		if (blackListSize > 0){
			ret = appPolicy.addPackagesToClearCacheBlackList(blackList);
			LogUtil.debug(TAG, "addPackagesToClearCacheBlackList: "+ret);
			if (ret){
				successCount += blackListSize;
			}
			if (statusDetails != null) {
				for (String pkg:blackList) {
					statusDetails.put("knox_application_cache_clearable_blacklist"+pkg, ret);
				}
			}
		}

		return successCount;
	}

	/**
	 * Counts items not marked GP_STATUS_DELETE, and returns 0 for a null list. For example, items
	 * with statuses add, delete, add give 2.
	 */
	private int getCountOfGPExisted(List<KnoxApplicationPolicyItem> appList){
		int count = 0;
		if (appList != null) {
			for (KnoxApplicationPolicyItem app : appList) {
				if (app.status != KnoxApplicationPolicyItem.GP_STATUS_DELETE) {
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Calls the device once per package. Deleted items are re-enabled, and their result is only
	 * logged: they are not counted and not recorded in statusDetails. Each other item is disabled,
	 * and its result is recorded and counted when true.
	 */
	private int applyPolicyForDisableApplication(ContainerApplicationPolicy policy, List<KnoxApplicationPolicyItem> appList, HashMap<String, Boolean> statusDetails) {
		int successCount = 0;
		if (appList != null && appList.size() >0) {
			boolean result;
			for (KnoxApplicationPolicyItem app : appList) {
				if (app.status == KnoxApplicationPolicyItem.GP_STATUS_DELETE){
					//enable application if it was disabled before.
					result = policy.setEnableApplication(app.value);
					LogUtil.debug(TAG, "setEnableApplication:" + app.value + ", result=" + result);
				} else {
					// disable application as policy.
					result = policy.setDisableApplication(app.value);
					LogUtil.debug(TAG, "Disable application " + app.value + ", result=" + result);

					if (statusDetails != null) {
						statusDetails.put("knox_application_disabled" + app.value, result);
					}

					if (result) {
						successCount += 1;
					}
				}
			}
		}
		return successCount;
	}

	/**
	 * Calls the device once per package. Deleted items are removed from the install whitelist and
	 * only logged. Each other item is added, and its result is recorded and counted.
	 */
	private int applyPolicyForInstallAppWhitelist(ContainerApplicationPolicy policy, List<KnoxApplicationPolicyItem> appList, HashMap<String, Boolean> statusDetails){
		boolean result;
		// Logs the device's current install whitelist before it is changed.
		LogUtil.debug(TAG, "getPackagesFromInstallWhiteList:"+policy.getPackagesFromInstallWhiteList());
		int successCount = 0;
		if (appList != null && appList.size() >0){
			for (KnoxApplicationPolicyItem app : appList){
				if (app.status == KnoxApplicationPolicyItem.GP_STATUS_DELETE) {
					//remove from InstallWhiteList.
					result = policy.removePackageFromInstallWhiteList(app.value);
					LogUtil.debug(TAG, "removePackageFromInstallWhiteList:" + app.value + ", result=" + result);
				} else {
					// add the application to install whitelist.
					result = policy.addPackageToInstallWhiteList(app.value);
					LogUtil.debug(TAG, "addPackageToInstallWhiteList " + app.value + ", result=" + result);

					if (statusDetails != null) {
						statusDetails.put("knox_application_install_app_whitelist" + app.value, result);
					}

					if (result) {
						successCount += 1;
					}
				}
			}
		}
		return successCount;
	}

	/**
	 * Calls the device once per package. Deleted items have their home shortcut deleted and logged
	 * only; each other item gets a fresh shortcut, and its result is recorded and counted.
	 */
	private int applyPolicyForAddHomeShortcut(ContainerApplicationPolicy policy, List<KnoxApplicationPolicyItem> appList, HashMap<String, Boolean> statusDetails){
		boolean result;
		int successCount = 0;
		if (appList != null && appList.size() >0){
			for (KnoxApplicationPolicyItem app : appList){
				if (app.status == KnoxApplicationPolicyItem.GP_STATUS_DELETE) {
					//remove the home shortcut.
					result = policy.deleteHomeShortcut(app.value);
					LogUtil.debug(TAG, "deleteHomeShortcut:" + app.value + ", result=" + result);
				} else {
					// recreate the home shortcut for the application.
					policy.deleteHomeShortcut(app.value);
					result = policy.addHomeShortcut(app.value);
					LogUtil.debug(TAG, "addHomeShortcut " + app.value + ", result=" + result);

					if (statusDetails != null) {
						statusDetails.put("knox_application_add_home_shortcut" + app.value, result);
					}

					if (result) {
						successCount += 1;
					}
				}

			}
		}
		return successCount;
	}

	/**
	 * Logs the header, then one line per item as type-value-status. A null list logs only the
	 * header.
	 */
	private void printList(String msg, List<KnoxApplicationPolicyItem> list){
		LogUtil.debug(TAG, msg);
		if (list != null) {
			for (KnoxApplicationPolicyItem s : list) {
				LogUtil.debug(TAG, s.type+"-"+s.value+"-"+s.status);
			}
		}
	}

	/**
	 * Logs the header, then each string on its own line. A null array logs only the header.
	 */
	private void printList(String msg, String[] list){
		LogUtil.debug(TAG, msg);
		if (list != null) {
			for (String s : list) {
				LogUtil.debug(TAG, s);
			}
		}
	}

	/**
	 * Named separately because List<String> and List<KnoxApplicationPolicyItem> erase to the same
	 * type, so a third printList overload taking List<String> would not compile.
	 */
	private void printList1(String msg, List<String> list){
		LogUtil.debug(TAG, msg);
		if (list != null) {
			for (String s : list) {
				LogUtil.debug(TAG, s);
			}
		}
	}
}
