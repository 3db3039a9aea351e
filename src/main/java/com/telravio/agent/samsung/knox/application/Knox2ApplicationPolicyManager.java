/*
 * Applies an application policy to a Knox container. applyPolicy reads the loaded
 * KnoxApplicationPolicy's item lists and sums the items not marked GP_STATUS_DELETE as the
 * expected total. It then hands each list to a helper that works on the container's
 * ApplicationPolicy, RCPPolicy or ContainerConfigurationPolicy. Each helper undoes items marked
 * deleted, applies the rest, returns how many Knox calls succeeded and records per-entry results
 * in a shared statusDetails map, which is sent with both totals in one notification. Separately,
 * enableApplications reloads the policy and decides one package's enabled state from the disabled
 * list and, for container Chrome, from the Google Play policy.
 */
package com.telravio.agent.samsung.knox.application;

import com.telravio.agent.samsung.SamsungAgent;
import com.telravio.agent.samsung.knox.KnoxNotificationUtils;
import com.telravio.agent.samsung.knox.KnoxProviderUtils;
import com.telravio.agent.samsung.knox.agent.AbstractNewKnoxManager;
import com.telravio.agent.samsung.utils.LogUtil;
import com.samsung.android.knox.application.AppControlInfo;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.container.ContainerConfigurationPolicy;
import com.samsung.android.knox.container.KnoxContainerManager;
import com.samsung.android.knox.container.RCPPolicy;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang3.StringUtils;

/**
 * Bound to AbstractNewKnoxManager, whose container manager supplies the Knox policy objects both
 * public methods work on.
 */
public final class Knox2ApplicationPolicyManager extends AbstractKnoxApplicationPolicyManager<AbstractNewKnoxManager>{

	public Knox2ApplicationPolicyManager(AbstractNewKnoxManager manager) {
		super(manager);
	}

	/**
	 * applyPolicyForAppInstall disables uninstallation of this package on every run, whatever the
	 * received lists contain.
	 */
	public static final String SSO_SERVICE_PACKAGE = "com.telravio.sso.samsung";

	/**
	 * Synchronized so two applies on the same instance cannot interleave their Knox calls or their
	 * counting. Only SecurityException is caught. If it is thrown, the notification reports plain
	 * failure, and any database cleanup or setPolicyApplied not yet reached is skipped.
	 */
	@Override
	public synchronized void applyPolicy(){
		// The stored policy must be a KnoxApplicationPolicy, otherwise the cast throws
		// ClassCastException, which the catch below does not handle.
		KnoxApplicationPolicy policy = (KnoxApplicationPolicy) getPolicy();

		try{
			KnoxContainerManager kcm = getKnoxManger().getKnoxContainerManager();
			ApplicationPolicy appPolicy = kcm.getApplicationPolicy();
			RCPPolicy rcpPolicy = kcm.getRCPPolicy();
			ContainerConfigurationPolicy ccp = kcm.getContainerConfigurationPolicy();

			//count the number of sucessful operations
			int successCount = 0;
			// Shared by every helper. Each key is a category prefix joined directly to a package,
			// signature or nothing, and each value is that Knox call's boolean result.
			HashMap<String, Boolean> statusDetails = new HashMap<String, Boolean>();

			// These lists go to the helpers as returned. The removeDeleted helpers strip deleted
			// items from them with iterator.remove before the remaining values are added.
			List<KnoxApplicationPolicyItem> disabledApps = policy.getDisabledApps();
			List<KnoxApplicationPolicyItem> installAppWhitelistApps = policy.getInstallAppWhitelistApps();
			List<KnoxApplicationPolicyItem> knoxAddHomeShortcutApps = policy.getKnoxAddHomeShortcutApps();

			List<KnoxApplicationPolicyItem> dataClearableWhitelistApps = policy.getDataClearableWhitelistApps();
			List<KnoxApplicationPolicyItem> dataClearableBlacklistApps = policy.getDataClearableBlacklistApps();

			List<KnoxApplicationPolicyItem> cacheClearableWhitelistApps = policy.getCacheClearableWhitelistApps();
			List<KnoxApplicationPolicyItem> cacheClearableBlacklistApps = policy.getCacheClearableBlacklistApps();

			List<KnoxApplicationPolicyItem> allowMoveAppToContainer = policy.getAllowMoveAppToContainer();

			List<KnoxApplicationPolicyItem> appInstallWhitelist = policy.getAppInstallWhitelist();
			List<KnoxApplicationPolicyItem> appInstallBlacklist = policy.getAppInstallBlacklist();
			List<KnoxApplicationPolicyItem> appSignatureInstallWhitelist = policy.getAppSignatureInstallWhitelist();
			List<KnoxApplicationPolicyItem> appSignatureInstallBlacklist = policy.getAppSignatureInstallBlacklist();
			List<KnoxApplicationPolicyItem> appUninstallDisallowedList =  policy.getAppUninstallDisallowedList();

			// Expected total for the notification, counting only items whose status is not
			// GP_STATUS_DELETE. For example, disabled apps [a, b(deleted)] plus one clear-data
			// whitelist entry give 1 + 1 = 2. The agent's own blacklisting, the global mobile apps
			// and the SSO package are not part of this total.
			int totalSize = getCountOfGPExisted(disabledApps) +
					getCountOfGPExisted(installAppWhitelistApps) +
					getCountOfGPExisted(knoxAddHomeShortcutApps) +
					getCountOfGPExisted(dataClearableWhitelistApps) +
					getCountOfGPExisted(dataClearableBlacklistApps) +
					getCountOfGPExisted(cacheClearableWhitelistApps) +
					getCountOfGPExisted(cacheClearableBlacklistApps) +
					getRCPCountOfGPExisted(allowMoveAppToContainer) +
					getCountOfGPExisted(appInstallWhitelist) +
					getCountOfGPExisted(appInstallBlacklist) +
					getCountOfGPExisted(appSignatureInstallWhitelist) +
					getCountOfGPExisted(appSignatureInstallBlacklist) +
					getCountOfGPExisted(appUninstallDisallowedList);

			// Logs every received item as type-value-status before any Knox call changes the
			// device.
			printList("receivedDisabledApps:", disabledApps);
			printList("receivedInstallAppWhitelistApps:", installAppWhitelistApps);
			printList("receivedKnoxAddHomeShortcutApps:", knoxAddHomeShortcutApps);
			printList("receivedDataClearableWhitelistApps:", dataClearableWhitelistApps);
			printList("receivedDataClearableBlacklistApps:", dataClearableBlacklistApps);
			printList("receivedCacheClearableWhitelistApps:", cacheClearableWhitelistApps);
			printList("receivedCacheClearableBlacklistApps:", cacheClearableBlacklistApps);
			printList("allowMoveAppToContainer:", allowMoveAppToContainer);
			printList("appUninstallDisallowed:", appUninstallDisallowedList);

			//print out
			{
				// Logs the container's current clear-cache and clear-data lists as Knox reports
				// them, so the log shows the state before this apply.
				List<String> tmpList = appPolicy.getPackagesFromClearCacheBlackList();
				printList1("getPackagesFromClearCacheBlackList:", tmpList);

				tmpList = appPolicy.getPackagesFromClearCacheWhiteList();
				printList1("getPackagesFromClearCacheWhiteList:", tmpList);

				tmpList = appPolicy.getPackagesFromClearDataBlackList();
				printList1("getPackagesFromClearDataBlackList:", tmpList);

				tmpList = appPolicy.getPackagesFromClearDataWhiteList();
				printList1("getPackagesFromClearDataWhiteList:", tmpList);
			}

			// Disable/Enable applications
			successCount = successCount + applyPolicyForDisableApplication(appPolicy, disabledApps, statusDetails);

			// Unlike the neighbouring steps, this one works through the container configuration
			// policy rather than ApplicationPolicy.
			successCount = successCount + applyPolicyForInstallAppWhitelist(ccp, installAppWhitelistApps, statusDetails);

			successCount = successCount + applyPolicyForAddHomeShortcut (appPolicy, knoxAddHomeShortcutApps, statusDetails);

			successCount = successCount + applyPolicyForClearData(appPolicy, dataClearableWhitelistApps, dataClearableBlacklistApps, statusDetails);

			successCount = successCount + applyPolicyForClearCache(appPolicy, cacheClearableWhitelistApps, cacheClearableBlacklistApps, statusDetails);

			successCount = successCount + applyRCPPolicies(rcpPolicy, allowMoveAppToContainer, statusDetails);

			successCount = successCount + applyPolicyForAppInstall(appPolicy, appInstallWhitelist, appInstallBlacklist, appSignatureInstallWhitelist, appSignatureInstallBlacklist, statusDetails);

			successCount = successCount + applyDisallowAppUninstallation(appPolicy, appUninstallDisallowedList, statusDetails);

			//delete the removed policies from the database
			KnoxProviderUtils.deleteKnoxApplicationPoliciesByStatus(1);

			//remember this policy is applied
			policy.setPolicyApplied(true);

			// Sends the expected total, the success count and the per-entry map. A success count
			// below the total means at least one Knox call returned false, and the false values in
			// statusDetails identify them by key.
			KnoxNotificationUtils.notify("knox_application", totalSize, successCount, statusDetails);
		}catch(SecurityException ex){
			LogUtil.warning(TAG, "Failed to apply application policy. \n" + ex);
			KnoxNotificationUtils.notify("knox_application", false);
		}
	}

	/**
	 * Counts items whose status is not GP_STATUS_DELETE; a null list counts as 0.
	 */
	private int getCountOfGPExisted(List<KnoxApplicationPolicyItem> appList){
		int count = 0;
		if (appList != null){
			for (KnoxApplicationPolicyItem app : appList){
				if (app.status != KnoxApplicationPolicyItem.GP_STATUS_DELETE){
					count++;
				}
			}
		}
		return count;
	}

	/**
	 * Same non-deleted count, used for the allow-move-to-container list, whose item values are
	 * boolean strings rather than packages.
	 */
	private int getRCPCountOfGPExisted(List<KnoxApplicationPolicyItem> itemList){
		int count = 0;
		if (itemList != null){
			for (KnoxApplicationPolicyItem item : itemList){
				if (item.status != KnoxApplicationPolicyItem.GP_STATUS_DELETE){
					count++;
				}
			}
		}
		return count;
	}
	/**
	 * Copies each item's value, in order and keeping duplicates, into a new list. The argument
	 * must not be null because it is iterated directly.
	 */
	private List<String> convertToStringArray(List<KnoxApplicationPolicyItem> array){
		List<String> strList = new ArrayList<String>();
		for (KnoxApplicationPolicyItem item: array){
			strList.add(item.value);
		}
		return strList;
	}

	/**
	 * Removes each deleted item's package from the device clear-data whitelist, one Knox call per
	 * item, and drops the item from appList so the later add only sees live entries. The Knox
	 * result is only logged, so a false result still drops the item.
	 */
	private void removeDeletedFromClearDataWhiteList(ApplicationPolicy appPolicy, List<KnoxApplicationPolicyItem> appList) {
		if (appList != null && appList.size() > 0) {
			List<String> tmpList = new ArrayList<String>();
			Iterator<KnoxApplicationPolicyItem> iterator = appList.iterator();
			while (iterator.hasNext()) {
				KnoxApplicationPolicyItem app = iterator.next();
				if (app.status == KnoxApplicationPolicyItem.GP_STATUS_DELETE) {
					// Cleared before each call so every Knox call receives exactly one package.
					tmpList.clear();
					tmpList.add(app.value);
					boolean result = appPolicy.removePackagesFromClearDataWhiteList(tmpList);
					LogUtil.debug(TAG, "removePackagesFromClearDataWhiteList:" + app.value + ", result=" + result);
					// Removal must go through the iterator, because removing from appList directly
					// inside this loop would throw ConcurrentModificationException for standard
					// collections.
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Same per-item pass as for the clear-data whitelist, run against the clear-data blacklist.
	 */
	private void removeDeletedFromClearDataBlackList(ApplicationPolicy appPolicy, List<KnoxApplicationPolicyItem> appList) {
		if (appList != null && appList.size() > 0) {
			List<String> tmpList = new ArrayList<String>();
			Iterator<KnoxApplicationPolicyItem> iterator = appList.iterator();
			while (iterator.hasNext()) {
				KnoxApplicationPolicyItem app = iterator.next();
				if (app.status == KnoxApplicationPolicyItem.GP_STATUS_DELETE) {
					tmpList.clear();
					tmpList.add(app.value);
					boolean result = appPolicy.removePackagesFromClearDataBlackList(tmpList);
					LogUtil.debug(TAG, "removePackagesFromClearDataBlackList:" + app.value + ", result=" + result);
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Same per-item pass, run against the clear-cache whitelist.
	 */
	private void removeDeletedFromClearCacheWhiteList(ApplicationPolicy appPolicy, List<KnoxApplicationPolicyItem> appList) {
		if (appList != null && appList.size() > 0) {
			List<String> tmpList = new ArrayList<String>();
			Iterator<KnoxApplicationPolicyItem> iterator = appList.iterator();
			while (iterator.hasNext()) {
				KnoxApplicationPolicyItem app = iterator.next();
				if (app.status == KnoxApplicationPolicyItem.GP_STATUS_DELETE) {
					tmpList.clear();
					tmpList.add(app.value);
					boolean result = appPolicy.removePackagesFromClearCacheWhiteList(tmpList);
					LogUtil.debug(TAG, "removePackagesFromClearCacheWhiteList:" + app.value + ", result=" + result);
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Same per-item pass, run against the clear-cache blacklist.
	 */
	private void removeDeletedFromClearCacheBlackList(ApplicationPolicy appPolicy, List<KnoxApplicationPolicyItem> appList) {
		if (appList != null && appList.size() > 0) {
			List<String> tmpList = new ArrayList<String>();
			Iterator<KnoxApplicationPolicyItem> iterator = appList.iterator();
			while (iterator.hasNext()) {
				KnoxApplicationPolicyItem app = iterator.next();
				if (app.status == KnoxApplicationPolicyItem.GP_STATUS_DELETE) {
					tmpList.clear();
					tmpList.add(app.value);
					boolean result = appPolicy.removePackagesFromClearCacheBlackList(tmpList);
					LogUtil.debug(TAG, "removePackagesFromClearCacheBlackList:" + app.value + ", result=" + result);
					iterator.remove();
				}
			}
		}
	}

	/**
	 * Undoes deleted entries first, then adds all remaining packages with one Knox call per list.
	 * Success is all-or-nothing per list: a whitelist of three whose call returns true adds 3,
	 * while false adds 0 and records all three keys as false.
	 */
	private int applyPolicyForClearData(ApplicationPolicy appPolicy,
			List<KnoxApplicationPolicyItem> dataClearableWhitelistApps,
			List<KnoxApplicationPolicyItem> dataClearableBlacklistApps, HashMap<String, Boolean> statusDetails) {
		int successCount = 0;
		//remove deleted policies first
		removeDeletedFromClearDataWhiteList(appPolicy, dataClearableWhitelistApps);
		removeDeletedFromClearDataBlackList(appPolicy, dataClearableBlacklistApps);
		List<String> whiteList = convertToStringArray(dataClearableWhitelistApps);
		List<String> blackList = convertToStringArray(dataClearableBlacklistApps);

		int whiteListSize = whiteList.size();
		int blackListSize = blackList.size();

		LogUtil.debug(TAG, "whiteListSize:" + whiteListSize + ", blackListSize=" + blackListSize);

		// An empty list makes no Knox call and records no status.
		if (whiteListSize > 0) {
			boolean ret = appPolicy.addPackagesToClearDataWhiteList(whiteList);
			LogUtil.debug(TAG, "addPackagesToClearDataWhiteList: " + ret);
			if (ret) {
				successCount += whiteListSize;
			}
			if (statusDetails != null) {
				for (String pkg : whiteList) {
					statusDetails.put("knox_application_data_clearable_whitelist" + pkg, ret);
				}
			}
		}
		if (blackListSize > 0) {
			boolean ret = appPolicy.addPackagesToClearDataBlackList(blackList);
			LogUtil.debug(TAG, "addPackagesToClearDataBlackList: " + ret);
			if (ret) {
				successCount += blackListSize;
			}
			if (statusDetails != null) {
				for (String pkg : blackList) {
					statusDetails.put("knox_application_data_clearable_blacklist" + pkg, ret);
				}
			}
		}
		return successCount;
	}

	/**
	 * Same two-phase flow as applyPolicyForClearData, run against the clear-cache lists with cache
	 * key prefixes.
	 */
	private int applyPolicyForClearCache(ApplicationPolicy appPolicy,
			List<KnoxApplicationPolicyItem> cacheClearableWhitelistApps,
			List<KnoxApplicationPolicyItem> cacheClearableBlacklistApps, HashMap<String, Boolean> statusDetails) {
		int successCount = 0;
		//remove deleted policies first
		removeDeletedFromClearCacheWhiteList(appPolicy, cacheClearableWhitelistApps);
		removeDeletedFromClearCacheBlackList(appPolicy, cacheClearableBlacklistApps);

		List<String> whiteList = convertToStringArray(cacheClearableWhitelistApps);
		List<String> blackList = convertToStringArray(cacheClearableBlacklistApps);
		int whiteListSize = whiteList.size();
		int blackListSize = blackList.size();

		LogUtil.debug(TAG, "whiteListSize:" + whiteListSize + ", blackListSize=" + blackListSize);

		if (whiteListSize > 0) {
			boolean ret = appPolicy.addPackagesToClearCacheWhiteList(whiteList);
			LogUtil.debug(TAG, "addPackagesToClearCacheWhiteList: " + ret);
			if (ret) {
				successCount += whiteListSize;
			}
			if (statusDetails != null) {
				for (String pkg : whiteList) {
					statusDetails.put("knox_application_cache_clearable_whitelist" + pkg, ret);
				}
			}
		}
		if (blackListSize > 0) {
			boolean ret = appPolicy.addPackagesToClearCacheBlackList(blackList);
			LogUtil.debug(TAG, "addPackagesToClearCacheBlackList: " + ret);
			if (ret) {
				successCount += blackListSize;
			}
			if (statusDetails != null) {
				for (String pkg : blackList) {
					statusDetails.put("knox_application_cache_clearable_blacklist" + pkg, ret);
				}
			}
		}
		return successCount;
	}

	/**
	 * Order of work: log the four device lists, undo deleted entries, blacklist the agent's own
	 * package, add entries one call at a time so each counts on its own, sync the global mobile
	 * apps into the whitelist, disable uninstallation of SSO_SERVICE_PACKAGE, then log the lists
	 * again. Only the policy's own entries affect successCount and statusDetails.
	 */
	private int applyPolicyForAppInstall(ApplicationPolicy appPolicy,
				List<KnoxApplicationPolicyItem> installWhitelist, List<KnoxApplicationPolicyItem> installBlacklist,
				List<KnoxApplicationPolicyItem> installSignatureWhitelist, List<KnoxApplicationPolicyItem> installSignatureBlacklist,
				HashMap<String, Boolean> statusDetails){

		int successCount = 0;

		List<AppControlInfo> logList;
		logList = appPolicy.getAppPackageNamesAllBlackLists();
		if (logList != null && logList.size() > 0) {
			for (AppControlInfo info : logList) {
				LogUtil.debug(TAG, "getAppPackageNamesAllBlackLists before apply: " + info.entries);
			}
		}

		logList = appPolicy.getAppPackageNamesAllWhiteLists();
		if (logList != null && logList.size() > 0) {
			for (AppControlInfo info : logList) {
				LogUtil.debug(TAG, "getAppPackageNamesAllWhiteLists before apply:" + info.entries);
			}
		}

		logList = appPolicy.getAppSignaturesAllBlackLists();
		if (logList != null && logList.size() > 0) {
			for (AppControlInfo info : logList) {
				LogUtil.debug(TAG, "getAppSignaturesAllBlackLists before apply:" + info.entries);
			}
		}

		logList = appPolicy.getAppSignaturesAllWhiteLists();
		if (logList != null && logList.size() > 0) {
			for (AppControlInfo info : logList) {
				LogUtil.debug(TAG, "getAppSignaturesAllWhiteLists before apply:" + info.entries);
			}
		}

		// Each removal helper also strips deleted items from its list, so the conversions below
		// yield only entries to add.
		removeDeletedFromAppInstallWhiteList(appPolicy, installWhitelist);
		removeDeletedFromAppSignatureInstallWhiteList(appPolicy, installSignatureWhitelist);
		removeDeletedFromAppInstallBlackList(appPolicy, installBlacklist);
		removeDeletedFromAppSignatureInstallBlackList(appPolicy, installSignatureBlacklist);

		List<String> whiteList = convertToStringArray(installWhitelist);
		List<String> signatureWhiteList = convertToStringArray(installSignatureWhitelist);
		List<String> blackList = convertToStringArray(installBlacklist);
		List<String> signatureBlackList = convertToStringArray(installSignatureBlacklist);

		int whiteListSize = whiteList.size();
		int signatureWhiteListSize = signatureWhiteList.size();
		int blackListSize = blackList.size();
		int signatureBlackListSize = signatureBlackList.size();

		LogUtil.debug(TAG, "applyPolicyForInstall whiteListSize:" + whiteListSize +
				", blackListSize=" + blackListSize +
				", signatureWhiteListSize:" + signatureWhiteListSize +
				", signatureBlackListSize:" + signatureBlackListSize);

		// Runs on every apply before the policy's entries are added. Its result is only logged and
		// never counted.
		addMMClientToInstallBlacklist(appPolicy);
		boolean ret;
		if (whiteListSize > 0) {
			for (String pkg: whiteList) {
				ret = appPolicy.addAppPackageNameToWhiteList(pkg);
				LogUtil.debug(TAG, "addAppPackageNameToWhiteList: " + pkg + ",result=" + ret);
				if(statusDetails != null){
					statusDetails.put("knox_application_app_install_whitelist" + pkg, ret);
				}
				if (ret)
					successCount++;
			}
		}
		if (signatureWhiteListSize > 0) {
			for (String signature: signatureWhiteList) {
				ret = appPolicy.addAppSignatureToWhiteList(signature);
				LogUtil.debug(TAG, "addAppSignatureToWhiteList: " + signature + ",result=" + ret);
				if(statusDetails != null){
					// Signatures share the package whitelist key prefix, so a signature string
					// equal to a package name would overwrite that package's status entry.
					statusDetails.put("knox_application_app_install_whitelist" + signature, ret);
				}
				if (ret)
					successCount++;
			}
		}
		if (blackListSize > 0) {
			for (String pkg: blackList) {
				ret = appPolicy.addAppPackageNameToBlackList(pkg);
				LogUtil.debug(TAG, "addAppPackageNameToBlackList: " + pkg+",result=" + ret);
				if(statusDetails != null){
					statusDetails.put("knox_application_app_install_blacklist" + pkg, ret);
				}
				if (ret)
					successCount++;
			}
		}
		if (signatureBlackListSize > 0) {
			for (String signature: signatureBlackList) {
				ret = appPolicy.addAppSignatureToBlackList(signature);
				LogUtil.debug(TAG, "addAppSignatureToBlackList: " + signature + ",result=" + ret);
				if(statusDetails != null){
					// Signature blacklist results share the package blacklist prefix in the same
					// way.
					statusDetails.put("knox_application_app_install_blacklist" + signature, ret);
				}
				if (ret)
					successCount++;
			}
		}

		// The global mobile apps are added after the policy's entries. These calls are neither
		// counted nor recorded in statusDetails.
		syncAppInstallWhitelist(appPolicy);
		// explicitly disallow uninstalling the SSO service
		appPolicy.setApplicationUninstallationDisabled(SSO_SERVICE_PACKAGE);
		// Read back only for the log: true here means uninstallation is still allowed.
		boolean result = appPolicy.getApplicationUninstallationEnabled(SSO_SERVICE_PACKAGE);
		LogUtil.debug(TAG, "disabledGlobalAppUninstallation for global app: " + SSO_SERVICE_PACKAGE + ", uninstallation is allowed: " + result);

		logList = appPolicy.getAppPackageNamesAllBlackLists();
		if (logList != null && logList.size() > 0) {
			for (AppControlInfo info : logList) {
				LogUtil.debug(TAG, "getAppPackageNamesAllBlackLists after apply:" + info.entries);
			}
		}

		logList = appPolicy.getAppPackageNamesAllWhiteLists();
		if (logList != null && logList.size() > 0) {
			for (AppControlInfo info : logList) {
				LogUtil.debug(TAG, "getAppPackageNamesAllWhiteLists after apply:" + info.entries);
			}
		}

		logList = appPolicy.getAppSignaturesAllBlackLists();
		if (logList != null && logList.size() > 0) {
			for (AppControlInfo info : logList) {
				LogUtil.debug(TAG, "getAppSignaturesAllBlackLists after apply:" + info.entries);
			}
		}

		logList = appPolicy.getAppSignaturesAllWhiteLists();
		if (logList != null && logList.size() > 0) {
			for (AppControlInfo info : logList) {
				LogUtil.debug(TAG, "getAppSignaturesAllWhiteLists after apply:" + info.entries);
			}
		}

		return successCount;
	}

	// put the agent's own package into the install blacklist
	private void addMMClientToInstallBlacklist(ApplicationPolicy appPolicy) {
		String mmPackageName = SamsungAgent.getApp().getPackageName();
		boolean ret = appPolicy.addAppPackageNameToBlackList(mmPackageName);
		LogUtil.debug(TAG, "addAppPackageNameToBlackList:" + mmPackageName + ", result=" + ret);
	}

	/**
	 * Whitelists each package returned by KnoxProviderUtils.getGlobalMobileApps. A null or empty
	 * result adds nothing, and failures are only logged.
	 */
	private void syncAppInstallWhitelist(ApplicationPolicy appPolicy) {
		List<String> mobileApps = KnoxProviderUtils.getGlobalMobileApps();
		if(mobileApps!=null && mobileApps.size()>0){
			for (String pkg: mobileApps) {
				boolean bRet = appPolicy.addAppPackageNameToWhiteList(pkg);
				LogUtil.debug(TAG, "addAppPackageNameToWhiteList for global app: " + pkg + ",result=" + bRet);

			}
		}
	}

	/**
	 * Makes one Knox removal call per deleted item, using the item's value, and drops that item
	 * from appList so only entries to add remain. The Knox result is only logged.
	 */
	private void removeDeletedFromAppInstallWhiteList(ApplicationPolicy appPolicy, List<KnoxApplicationPolicyItem> appList){
		if (appList != null && appList.size() > 0){
			Iterator<KnoxApplicationPolicyItem> iterator = appList.iterator();
			while (iterator.hasNext()){
				KnoxApplicationPolicyItem app = iterator.next();
				if (app.status == KnoxApplicationPolicyItem.GP_STATUS_DELETE){
					boolean result = appPolicy.removeAppPackageNameFromWhiteList(app.value);
					LogUtil.debug(TAG, "removeAppPackageNameFromWhiteList:" + app.value + ", result=" + result);
					iterator.remove();
				}
			}
		}
	}
	/**
	 * Same per-item removal, run against the package blacklist.
	 */
	private void removeDeletedFromAppInstallBlackList(ApplicationPolicy appPolicy, List<KnoxApplicationPolicyItem> appList){
		if (appList != null && appList.size() > 0){
			Iterator<KnoxApplicationPolicyItem> iterator = appList.iterator();
			while (iterator.hasNext()){
				KnoxApplicationPolicyItem app = iterator.next();
				if (app.status == KnoxApplicationPolicyItem.GP_STATUS_DELETE){
					boolean result = appPolicy.removeAppPackageNameFromBlackList(app.value);
					LogUtil.debug(TAG, "removeAppPackageNameFromBlackList:" + app.value + ", result=" + result);
					iterator.remove();
				}
			}
		}
	}



	/**
	 * Same per-item removal, run against the signature whitelist.
	 */
	private void removeDeletedFromAppSignatureInstallWhiteList(ApplicationPolicy appPolicy, List<KnoxApplicationPolicyItem> appList){
		if (appList != null && appList.size() > 0){
			Iterator<KnoxApplicationPolicyItem> iterator = appList.iterator();
			while (iterator.hasNext()){
				KnoxApplicationPolicyItem app = iterator.next();
				if (app.status == KnoxApplicationPolicyItem.GP_STATUS_DELETE){
					boolean result = appPolicy.removeAppSignatureFromWhiteList(app.value);
					LogUtil.debug(TAG, "removeAppSignatureFromWhiteList:" + app.value + ", result=" + result);
					iterator.remove();
				}
			}
		}
	}
	/**
	 * Same per-item removal, run against the signature blacklist.
	 */
	private void removeDeletedFromAppSignatureInstallBlackList(ApplicationPolicy appPolicy, List<KnoxApplicationPolicyItem> appList){
		if (appList != null && appList.size() > 0){
			Iterator<KnoxApplicationPolicyItem> iterator = appList.iterator();
			while (iterator.hasNext()){
				KnoxApplicationPolicyItem app = iterator.next();
				if (app.status == KnoxApplicationPolicyItem.GP_STATUS_DELETE){
					boolean result = appPolicy.removeAppSignatureFromBlackList(app.value);
					LogUtil.debug(TAG, "removeAppSignatureFromBlackList:" + app.value + ", result=" + result);
					iterator.remove();
				}
			}
		}
	}


	/**
	 * Deleted items are re-enabled and left out of both the count and the status map. Every other
	 * item is disabled and counted when Knox returns true. Unlike in the removeDeleted helpers,
	 * items stay in the list.
	 */
	private int applyPolicyForDisableApplication(ApplicationPolicy appPolicy, List<KnoxApplicationPolicyItem> appList, HashMap<String, Boolean> statusDetails){
		int successCount = 0;
		if (appList != null && appList.size() > 0){
			for (KnoxApplicationPolicyItem app : appList){
				if (app.status == KnoxApplicationPolicyItem.GP_STATUS_DELETE){
					boolean result = appPolicy.setEnableApplication(app.value);
					LogUtil.debug(TAG, "setEnableApplication:" + app.value + ", result=" + result);
				}
				else{
					boolean result = appPolicy.setDisableApplication(app.value);
					LogUtil.debug(TAG, "Disable application " + app.value + ", result=" + result);
					if(statusDetails != null){
						statusDetails.put("knox_application_disabled" + app.value, result);
					}
					if (result)
						successCount++;
				}
			}
		}
		return successCount;
	}

	/**
	 * Logs the current install whitelist first. Deleted items are removed from it without being
	 * counted; the others are added and counted on success.
	 */
	private int applyPolicyForInstallAppWhitelist(ContainerConfigurationPolicy appPolicy, List<KnoxApplicationPolicyItem> appList, HashMap<String, Boolean> statusDetails){
		LogUtil.debug(TAG, "getPackagesFromInstallWhiteList:" + appPolicy.getPackagesFromInstallWhiteList());
		int successCount = 0;
		if (appList != null && appList.size() > 0){
			for (KnoxApplicationPolicyItem app : appList){
				if (app.status == KnoxApplicationPolicyItem.GP_STATUS_DELETE){
					boolean result = appPolicy.removePackageFromInstallWhiteList(app.value);
					LogUtil.debug(TAG, "removePackageFromInstallWhiteList:" + app.value + ", result=" + result);
				}
				else{
					boolean result = appPolicy.addPackageToInstallWhiteList(app.value);
					LogUtil.debug(TAG, "addPackageToInstallWhiteList " + app.value + ", result=" + result);
					if(statusDetails != null){
						statusDetails.put("knox_application_install_app_whitelist" + app.value, result);
					}
					if (result)
						successCount++;
				}
			}
		}
		return successCount;
	}

	/**
	 * For non-deleted items, any existing shortcut is deleted first with its result ignored, then
	 * the shortcut is added, so the status and count reflect only the add. Both calls receive null
	 * as the second argument.
	 */
	private int applyPolicyForAddHomeShortcut(ApplicationPolicy appPolicy, List<KnoxApplicationPolicyItem> appList, HashMap<String, Boolean> statusDetails){
		int successCount = 0;
		if (appList != null && appList.size() > 0){
			for (KnoxApplicationPolicyItem app : appList){
				if (app.status == KnoxApplicationPolicyItem.GP_STATUS_DELETE){
					boolean result = appPolicy.deleteHomeShortcut(app.value, null);
					LogUtil.debug(TAG, "deleteHomeShortcut:" + app.value + ", result=" + result);
				}
				else{
					appPolicy.deleteHomeShortcut(app.value, null);
					boolean result = appPolicy.addHomeShortcut(app.value, null);
					LogUtil.debug(TAG, "addHomeShortcut " + app.value + ", result=" + result);
					if(statusDetails != null){
						statusDetails.put("knox_application_add_home_shortcut" + app.value, result);
					}
					if (result)
						successCount++;
				}
			}
		}
		return successCount;
	}

	/**
	 * Every item drives the same single container setting, so with several items the last call
	 * decides it. The status key has no package suffix, so statusDetails keeps only the last
	 * non-deleted item's result. A deleted item sets the setting to false.
	 */
	private int applyRCPPolicies(RCPPolicy rcpPolicy, List<KnoxApplicationPolicyItem> policies, HashMap<String, Boolean> statusDetails){
		int successCount = 0;
		if (policies != null){
			for (KnoxApplicationPolicyItem policy : policies){
				if (policy.status == KnoxApplicationPolicyItem.GP_STATUS_DELETE){
					boolean result = rcpPolicy.allowMoveAppsToContainer(false);
					LogUtil.debug(TAG, "reset to default value : " + result );
				}
				else{
					// Boolean.parseBoolean yields true only for "true", ignoring case. Any other
					// value, including null, sets the setting to false.
					boolean result = rcpPolicy.allowMoveAppsToContainer(Boolean.parseBoolean(policy.value));
					LogUtil.debug(TAG, "allowMoveAppsToContainer:" + policy.value + " result: " + result );
					if(statusDetails != null){
						statusDetails.put("knox_application_allow_move_app_to_container", result);
					}
					if (result)
						successCount++;
				}
			}

		}
		return successCount;
	}

	/**
	 * Logs the header, then one type-value-status line per item; a null list logs only the header.
	 */
	private void printList(String msg, List<KnoxApplicationPolicyItem> list){
		LogUtil.debug(TAG, msg);
		if (list != null){
			for(KnoxApplicationPolicyItem s :list){
				LogUtil.debug(TAG, s.type + "-" + s.value + "-"+ s.status);
			}
		}
	}

	private void printList(String msg, String[] list){
		LogUtil.debug(TAG, msg);
		if (list != null){
			for(String s :list){
				LogUtil.debug(TAG, s);
			}
		}
	}

	/**
	 * Logs the header, then each string; a null list logs only the header.
	 */
	private void printList1(String msg, List<String> list){
		LogUtil.debug(TAG, msg);
		if (list != null){
			for(String s :list){
				LogUtil.debug(TAG, s);
			}
		}
	}

	// Enables the app unless the disabled app policy includes it; container chrome also follows the Google Play policy
	public void enableApplications(String packageName){
		// Compared with StringUtils.equals, so this match is exact and case-sensitive, unlike the
		// case-insensitive match against the disabled list below.
		String CONTAINER_CHROME_PKG_NAME = "com.android.chrome";
		// With no container manager the method returns before reloading the policy, leaving the
		// app's state untouched.
		if(getKnoxManger().getKnoxContainerManager()==null){
			LogUtil.warning(TAG,"No container present to enable application:"+packageName);
			return;
		}
		ApplicationPolicy appPolicy = getKnoxManger().getKnoxContainerManager().getApplicationPolicy();
		//Need to do a fresh load to get the updated policy
		loadPolicy();
		KnoxApplicationPolicy policy = (KnoxApplicationPolicy) getPolicy();

		List<KnoxApplicationPolicyItem> disableApps = policy.getDisabledApps();
		boolean enableApp = true;

		// disabled app policy exist, and try to check whether keep in disabled state
		if(disableApps != null && disableApps.size()>0) {
			LogUtil.debug(TAG, "Disable application policy present");
			Iterator<KnoxApplicationPolicyItem> iterator = disableApps.iterator();
			while (iterator.hasNext()) {
				KnoxApplicationPolicyItem knoxApplicationPolicyItem = iterator.next();
				// An item blocks enabling only if it is not deleted and its value equals
				// packageName ignoring case; the first match ends the loop. For example, a live
				// item "Com.Example.App" keeps "com.example.app" disabled.
				if (knoxApplicationPolicyItem.status != KnoxApplicationPolicyItem.GP_STATUS_DELETE && knoxApplicationPolicyItem.value.equalsIgnoreCase(packageName)) {
					LogUtil.info(TAG, "Admin is set app to be disabled:" + packageName);
					enableApp = false;
					break;
				}
			}
		}

		// Chrome is checked against the Google Play policy only when the disabled list has not
		// already blocked it, so a disabled Chrome stays disabled whatever that policy says.
		if (StringUtils.equals(packageName, CONTAINER_CHROME_PKG_NAME) && enableApp)
		{
			enableApp = isGooglePlayEnabled();
		}

		// change the application state only when it differs
		boolean isAlreadyEnabled = appPolicy.getApplicationStateEnabled(packageName);
		// For example, enableApp false with the app currently enabled calls setDisableApplication,
		// while enableApp true with the app already enabled makes no Knox call.
		if (enableApp != isAlreadyEnabled) {
			boolean result;
			if (enableApp) {
				result = appPolicy.setEnableApplication(packageName);
			} else {
				result = appPolicy.setDisableApplication(packageName);
			}
			LogUtil.info(TAG, "packageName: " + packageName + " enableApp: " + enableApp + "result: " + result);
		}
	}

	/**
	 * A null or empty list does nothing, and the uninstallation mode is left as it is. Otherwise
	 * the mode is set to 1 if it differs, then uninstallation is enabled for deleted items and
	 * disabled for the rest.
	 */
	private int applyDisallowAppUninstallation(ApplicationPolicy appPolicy, List<KnoxApplicationPolicyItem> appList, HashMap<String, Boolean> statusDetails){
		int successCount = 0;
		if (appList != null && appList.size() > 0) {
			int mode = appPolicy.getApplicationUninstallationMode();
			// reset the uninstallation mode to allowed
			if(mode != 1) {
				boolean success = appPolicy.setApplicationUninstallationMode(1);
				LogUtil.debug(TAG, "Application uninstall mode set to allowed: " + success);
			}
			for (KnoxApplicationPolicyItem app : appList) {
				if (app.status == KnoxApplicationPolicyItem.GP_STATUS_DELETE) {
					LogUtil.debug(TAG, "app " + app.value + " is removed");
					appPolicy.setApplicationUninstallationEnabled(app.value);
					// no need report status for those has been deleted
				} else {
					appPolicy.setApplicationUninstallationDisabled(app.value);
					// Success is read back from Knox rather than taken from the set call: it is
					// true when uninstallation is no longer enabled for the package.
					boolean result = !appPolicy.getApplicationUninstallationEnabled(app.value);
					LogUtil.debug(TAG, "Disallow uninstall app: " + app.value + " result " + result);
					if (statusDetails != null) {
						statusDetails.put("knox_application_app_uninstall_disallowed" + app.value, result);
					}
					if(result){
						successCount++;
					}
				}
			}
		}
		return successCount;
	}

	/**
	 * An empty policy map counts as enabled. Otherwise the value under key 5701 is parsed with
	 * Boolean.valueOf, so a missing entry or any text other than "true" (ignoring case) gives
	 * false.
	 */
	private boolean isGooglePlayEnabled()
	{
		LogUtil.info(TAG,"this is a container chrome, check google app policy");
		Map<Integer, String> policyMap = KnoxProviderUtils.getGooglePlayPolicies();
		boolean googlePlayEnabled;
		if (policyMap.size() == 0)
			googlePlayEnabled = true;
		else {
			String strVal = policyMap.get(5701);
			googlePlayEnabled = Boolean.valueOf(strVal);
		}
		return googlePlayEnabled;
	}
}
