/*
 * Manages which preinstalled system apps a device policy enables in a work profile, and remembers
 * the outcome for each package. Requested package lists arrive from a plist payload or a JSON
 * string. They are merged with the statuses stored under policy key 2004, applied through the
 * DevicePolicyManager only while the device is in AFW mode, and the merged map is then written
 * back as the new stored set. Statuses are PolicyState ordinals, so the stored integers depend on
 * that enum's declaration order. A snapshot of launchable system apps saved at setup decides
 * whether a removed app is re-enabled or hidden, and Chrome on Android N, O and P is switched by
 * package suspension instead of hiding.
 */
package com.telravio.directcontrol.afw;

import android.annotation.TargetApi;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.os.Build;
import android.support.annotation.RequiresApi;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.thread.RunOnBackgroundThread;
import com.telravio.android.thread.ThreadModule;
import com.telravio.android.utils.AfwUtils;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.DAReceiver;
import com.telravio.directcontrol.afw.AfwManager.PolicyState;
import com.telravio.directcontrol.db.DBAdapter;
import com.dd.plist.NSArray;
import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;

public class AfwSystemAppManager {
	private static final String CHROME_PACKAGE = "com.android.chrome";
	private static final String TAG = "AfwSystemAppManager";
	/**
	 * Single shared instance; its context and admin component are fixed by whichever getInstance
	 * call runs first.
	 */
	private static AfwSystemAppManager mInstance;
	private Context mContext;
	private DevicePolicyManager mDPM;
	private ComponentName mDeviceAdmin;
	/**
	 * Payload key whose value is the array of package names to enable.
	 */
	public static final String CLOUD_KEY_ENABLED_SYSTEM_APP_LIST = "EnabledSystemAppList";

	private AfwSystemAppManager(Context context) {
		this.mContext = context;		
		this.mDPM = (DevicePolicyManager)this.mContext.getSystemService("device_policy");
		// Admin component passed to the DevicePolicyManager calls in setSystemAppEnable; the
		// static suspension helper builds its own.
		this.mDeviceAdmin = DAReceiver.getComponentName(this.mContext);		

	}

	/**
	 * Lazily creates the shared instance from the application context; later calls return it
	 * unchanged.
	 */
	public static AfwSystemAppManager getInstance() {
		if (mInstance == null) {
			mInstance = new AfwSystemAppManager(TelravioApplication.getAppInstance());
		}
		return mInstance;
	}

	/**
	 * The given context is used only when no instance exists yet; otherwise it is ignored.
	 */
	public static AfwSystemAppManager getInstance(Context ctx) {
		if (mInstance == null) {
			mInstance = new AfwSystemAppManager(ctx);
		}
		return mInstance;
	}

	/**
	 * Returns false without touching stored state when the payload is null or the device is not in
	 * AFW mode; otherwise it processes the list and reports true even if individual packages ended
	 * in ERROR.
	 */
	public boolean handleEnableSystemApp(NSDictionary payLoad) {
		LogUtil.debug(TAG, "handleEnableSystemApp");

		boolean isInAfwMode = AfwUtils.isInAfwMode(mContext);
		boolean result;
		if (payLoad != null && isInAfwMode) {
			// A missing key yields an empty list, which in the merge marks every stored app
			// DELETED, so each one is reverted.
			NSObject object = payLoad.objectForKey(CLOUD_KEY_ENABLED_SYSTEM_APP_LIST);
			Map<String, Integer> list = getEnabledSystemAppFromPayLoad(object);
			handleEnableSystemApp(list);
			LogUtil.debug(TAG, "handleEnableSystemApp End");
			result = true;
		} else {
			LogUtil.error(TAG, "handleEnableSystemApp payload shouldn't be null " + payLoad + " or afw is not created.");
			result = false;
		}
		return result;
	}

	/**
	 * Unlike the payload path this does not check AFW mode first; the private overload still skips
	 * applying outside AFW mode but stores the merged list.
	 */
	public void handleSystemAppWhenProfileCreate(String json) {
		LogUtil.debug(TAG, "handleSystemAppWhenProfileCreate");
		LogUtil.debug(TAG, "Default system app: " + json);
		Map<String, Integer> list = getEnabledSystemAppFromJsonString(json);
		handleEnableSystemApp(list);
	}

	/**
	 * Order matters: merge with stored statuses, apply (which rewrites statuses and drops finished
	 * DELETED entries), then store, so the database reflects the applied result. Outside AFW mode
	 * nothing is applied and DELETED entries are stored as they are.
	 */
	private void handleEnableSystemApp(Map<String, Integer> list) {
		Map<String, Integer> enableList = getSystemAppListToApply(list, 2004);
		if (AfwUtils.isInAfwMode(mContext)) {
			applyEnableSystemApp(enableList);
		}
		storeEnableSystemApp(enableList);
	}

	/**
	 * Every package starts as PENDING, and duplicates in the array collapse into one key. The
	 * value must be an NSArray, and each element's string form is taken as the package name.
	 */
	private Map<String, Integer> getEnabledSystemAppFromPayLoad(NSObject object) {
		HashMap<String, Integer> list = new HashMap<String, Integer>();
		if (object != null) {
			NSObject[] newAppList = ((NSArray) object).getArray();
			for (NSObject newApp : newAppList) {
				list.put(newApp.toString(), PolicyState.PENDING.ordinal());
			}
		}
		LogUtil.debug(TAG, "number of apps in payload" + list.size());
		return list;
	}

	/**
	 * Malformed JSON is logged and yields an empty map, since the array constructor throws before
	 * any entry is added.
	 */
	private Map<String, Integer> getEnabledSystemAppFromJsonString(String json) {
		HashMap<String, Integer> list = new HashMap<String, Integer>();
		if (json != null) {
			JSONArray array;
			try {
				array = new JSONArray(json);
				int size = array.length();
				LogUtil.debug(TAG, "json: " + json + " size: " + size);
				for (int i = 0; i < size; i++) {
					list.put(array.get(i).toString(), PolicyState.PENDING.ordinal());
				}
			} catch (JSONException e) {
				LogUtil.error(TAG, "getEnabledSystemAppFromJson", e);
			}
		}
		LogUtil.debug(TAG, "number of apps in json string: " + list.size());
		return list;
	}

	/**
	 * Merges the requested packages with the stored ones, mutating and returning the given map
	 * when it is not null. Example: request {a, b} against stored {a: APPLIED, b: ERROR, c:
	 * APPLIED} gives {a: APPLIED, b: PENDING, c: DELETED}. Here a keeps its applied state, b is
	 * retried, and c is no longer requested.
	 */
	private Map<String, Integer> getSystemAppListToApply(Map<String, Integer> list, int key) {
		Map<String, Integer> applyList;
		if (list == null) {
			applyList = new HashMap<String, Integer>();
		} else {
			applyList = list;
		}
		HashMap<String, Integer> dbList = DBAdapter.getDBInstance().getPolicySubValueStatus(key);
		Iterator<Entry<String, Integer>> iterator = dbList.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, Integer> appInDB = iterator.next();
			if (applyList.containsKey(appInDB.getKey())) {
				// Only an APPLIED record carries over; any other stored status leaves the
				// requested entry PENDING so it is tried again.
				if (appInDB.getValue() == PolicyState.APPLIED.ordinal()) {
					applyList.put(appInDB.getKey(), PolicyState.APPLIED.ordinal());
				}
			} else {				
				applyList.put(appInDB.getKey(), PolicyState.DELETED.ordinal());
			}
		}
		LogUtil.debug(TAG, "number of system app to be applied: " + applyList.size());
		return applyList;		
	}

	/**
	 * Updates statuses in place through the entry iterator. PENDING system apps become APPLIED or
	 * ERROR, and APPLIED entries are left alone. DELETED entries are reverted and removed so they
	 * are not stored again.
	 */
	private void applyEnableSystemApp(Map<String, Integer> applyList) {
		Set<String> allSysApp = getAllSystemApp();
		Set<String> defaultEnabledSystemApps = getDefaultEnabledSystemApps();
		Iterator<Entry<String, Integer>> iterator = applyList.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, Integer> app = iterator.next();
			String packageName = app.getKey();
			int status = app.getValue();			
			if (allSysApp.contains(packageName)) {
				if (status == PolicyState.PENDING.ordinal()) {
					app.setValue(setSystemAppEnable(packageName, true) ? PolicyState.APPLIED.ordinal() : PolicyState.ERROR.ordinal());
				} else if (status == PolicyState.DELETED.ordinal()) {
					// A removed app returns to its setup state: enabled if it was launchable at
					// setup, otherwise hidden.
					boolean enable = defaultEnabledSystemApps.contains(packageName);
					boolean result = setSystemAppEnable(packageName, enable);
					LogUtil.info(TAG, "System apps removed by admin:" + packageName + " enable:" + enable + " result:" + result);
					// Removal goes through the iterator so the map can shrink during the loop
					// without a ConcurrentModificationException.
					iterator.remove();
				}
			} else {
				LogUtil.debug(TAG, "package: " + packageName + " is not a system app");
				// A package that is not a system app is not changed here; a removed one is simply
				// dropped and a requested one is recorded as ERROR.
				if (status == PolicyState.DELETED.ordinal()) {
					iterator.remove();
				} else {
					app.setValue(PolicyState.ERROR.ordinal());
				}
			}
		}		
	}

	/**
	 * Collects names of packages flagged as system or updated system apps, including those that
	 * GET_UNINSTALLED_PACKAGES brings in, such as ones not installed for the current user.
	 */
	private Set<String> getAllSystemApp() {
		Set<String> allSysApps = new HashSet<String>();
		PackageManager packageManager = mContext.getPackageManager();
		List<PackageInfo> allApps;
		LogUtil.info(TAG, "getAllSystemApp-getInstalledPackages: thread="+Thread.currentThread().getId()+", timestamp="+System.currentTimeMillis());
		allApps = packageManager.getInstalledPackages(PackageManager.GET_UNINSTALLED_PACKAGES);
		LogUtil.info(TAG, "getAllSystemApp-result: size="+allApps.size()+", thread="+Thread.currentThread().getId()+", timestamp="+System.currentTimeMillis());
		if (null != allApps) {
			for (PackageInfo pkgInfo : allApps) {
				if (pkgInfo.applicationInfo != null) {
					if (((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
							|| ((pkgInfo.applicationInfo.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)) {
						allSysApps.add(pkgInfo.packageName);
					}
				}
			}
		}
		return allSysApps;
	}	

	/**
	 * Lists system packages that have a launcher activity. A package with several launcher
	 * activities appears once per activity; the reader turns the array into a set.
	 */
	private JSONArray getDefaultLaunchableSystemApp() {
		JSONArray systemAppsArray = new JSONArray();
		PackageManager packageManager = mContext.getPackageManager();	

		Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
		mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
		List<ResolveInfo> apps = packageManager.queryIntentActivities(mainIntent, 0);
		for(ResolveInfo resolveInfo : apps) {
			try {
				ApplicationInfo info = packageManager.getApplicationInfo(resolveInfo.activityInfo.packageName,0);
				if (((info.flags & ApplicationInfo.FLAG_SYSTEM) != 0)
						|| ((info.flags & ApplicationInfo.FLAG_UPDATED_SYSTEM_APP) != 0)) {
					systemAppsArray.put(resolveInfo.activityInfo.packageName);
				}
			} catch (PackageManager.NameNotFoundException e) {
				LogUtil.warning(TAG, "NameNotFound : ", e);
			}
		}
		return systemAppsArray;
	}	

	@RequiresApi(21)
	private boolean setSystemAppEnable(String packageName, boolean enable) {
		boolean result;
		LogUtil.info(TAG, "setSystemAppEnable " + packageName + " enable: " + enable);
		// On Android N, O and P, Chrome under a profile-owner client is switched by suspension
		// instead, so enabling means unsuspending.
		if ((Build.VERSION.SDK_INT == Build.VERSION_CODES.O
				|| Build.VERSION.SDK_INT == Build.VERSION_CODES.N
				|| Build.VERSION.SDK_INT == Build.VERSION_CODES.P)
				&& StringUtils.equalsIgnoreCase(packageName, CHROME_PACKAGE)
				&& AfwUtils.isClientProfileOwner(mContext)) {
			LogUtil.info(TAG, "Workaround for chrome");
			result  = setPackageSuspended(mContext, packageName, !enable);			
		} else {
			result = false;
			if (enable) {
				try {
					mDPM.enableSystemApp(mDeviceAdmin, packageName);
					// The hidden flag is checked and cleared separately from enabling, and success
					// is judged by re-reading it afterwards.
					if (mDPM.isApplicationHidden(mDeviceAdmin, packageName)) {
						mDPM.setApplicationHidden(mDeviceAdmin, packageName, false);
					}
					if (mDPM.isApplicationHidden(mDeviceAdmin, packageName)) {
						result = false;
					} else {
						result = true;
					}
				} catch (NullPointerException e) {
					LogUtil.error(TAG, "application enable failed: " + packageName + " No a system app", e);
				} catch (IllegalArgumentException e) {
					LogUtil.error(TAG, "application enable failed: " + packageName + " No a system app", e);
				} catch (Exception e) {
					LogUtil.error(TAG, "application enable failed: " + packageName + " No a system app", e);
				}
			} else {
				// The disable branch has no catch, so an exception from the hide calls reaches the
				// caller.
				if (!mDPM.isApplicationHidden(mDeviceAdmin, packageName)) {
					mDPM.setApplicationHidden(mDeviceAdmin, packageName, true);
				}
				result = mDPM.isApplicationHidden(mDeviceAdmin, packageName);
			}
			LogUtil.debug(TAG, "application " + packageName + " enable " + enable + " result: " + result);
		}

		return result;
	}

	/**
	 * Replaces every stored row for policy key 2004 with the given map; an empty map leaves no
	 * rows.
	 */
	private void storeEnableSystemApp(Map<String, Integer> applyList) {
		DBAdapter.getDBInstance().deletePolicySubValueStatus(2004);
		Iterator<Entry<String, Integer>> iterator = applyList.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, Integer> app = iterator.next();
			ContentValues v = new ContentValues();
			v.put("policykey", 2004);
			v.put("policy_subvalue", app.getKey());
			v.put("policy_subvalue_status", app.getValue());
			DBAdapter.getDBInstance().insertPolicySubValueStatus(v);
		}
	}

	/**
	 * Returns, as a JSON array string, only the stored packages still PENDING; APPLIED, DELETED
	 * and ERROR ones are left out.
	 */
	public static String getEnabledSystemAppInJsonString() {
		JSONArray sysApps = new JSONArray();
		HashMap<String, Integer> dbList = DBAdapter.getDBInstance().getPolicySubValueStatus(2004);
		Iterator<Entry<String, Integer>> iterator = dbList.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<String, Integer> appInDB = iterator.next();
			if (appInDB.getValue() == PolicyState.PENDING.ordinal()) {
				sysApps.put(appInDB.getKey());
			}
		}
		LogUtil.debug(TAG, "number of default system app: " + sysApps.length());
		return sysApps.toString();
	}

	/**
	 * Saves the launchable system app snapshot only while the stored value is blank; once set it
	 * is not overwritten, so it keeps the first setup's state.
	 */
	public void storeDefaultEnabledSystemAppsAtSetup() {
		String storedDefaultEnabledSystemApps = TelravioPreferenceUtils.getString("pref_afw_default_system_apps", "");
		if (StringUtils.isBlank(storedDefaultEnabledSystemApps)){
			TelravioPreferenceUtils.putString("pref_afw_default_system_apps", this.getDefaultLaunchableSystemApp().toString());
		}
	}

	/**
	 * Parses the setup snapshot into a set, skipping blank elements. When the stored text does not
	 * parse as a JSON array, the exception is logged and the set is empty, so every removed app
	 * gets hidden.
	 */
	private Set<String> getDefaultEnabledSystemApps() {
		Set<String> enabledSystemApps = new HashSet<>();
		String defaultSystemApps = TelravioPreferenceUtils.getString("pref_afw_default_system_apps", "");
		try {
			JSONArray jsonArray = new JSONArray(defaultSystemApps);
			for (int i = 0; i < jsonArray.length(); ++i) 
			{
				String packageName = jsonArray.optString(i);
				if (StringUtils.isNotEmpty(packageName)) {
					enabledSystemApps.add(packageName);
				}
			}

		} catch (JSONException e) {
			LogUtil.warning(TAG, "No default system apps found.");
		}

		return enabledSystemApps;
	}

	@TargetApi(26)
	public void enableChromeForOreo(final Context context) {	
		if(Build.VERSION.SDK_INT != Build.VERSION_CODES.N && Build.VERSION.SDK_INT != Build.VERSION_CODES.O && Build.VERSION.SDK_INT != Build.VERSION_CODES.P) {
			LogUtil.debug(TAG, "return as Android SDK: " + Build.VERSION.SDK_INT + " is not 24 or 26 or 28");
			return;
		}
		if (!AfwUtils.isClientProfileOwner(context)) {
			LogUtil.debug(TAG, "return as AFW is not yet enabled.");
			return;
		}
		LogUtil.info(TAG, "Try to enable chrome if it's not enabled");
		final ComponentName admin = new ComponentName(context, DAReceiver.class);
		DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		try {		
			PackageInfo info = context.getPackageManager().getPackageInfo(CHROME_PACKAGE, PackageManager.GET_UNINSTALLED_PACKAGES);
			// FLAG_INSTALLED is clear when the package exists on the device but not for this user,
			// which is why the lookup passes GET_UNINSTALLED_PACKAGES.
			if ((info.applicationInfo.flags & ApplicationInfo.FLAG_INSTALLED) == 0) {
				manager.enableSystemApp(admin, CHROME_PACKAGE); 
				LogUtil.debug(TAG, "Enable package: " + CHROME_PACKAGE);
			}
			if (!manager.isUninstallBlocked(admin, CHROME_PACKAGE)) {
				manager.setUninstallBlocked(admin, CHROME_PACKAGE, true);
				LogUtil.debug(TAG, "Set package to uninstall Blocked: " + CHROME_PACKAGE);
			}
			if (manager.isApplicationHidden(admin, CHROME_PACKAGE)) {
				boolean ret = manager.setApplicationHidden(admin, CHROME_PACKAGE, false);
				LogUtil.info(TAG, "Set application to unhidden " + ret);
			}
			// The suspend decision reads the database and preferences, so it is queued rather than
			// run on the calling thread.
			ThreadModule.getInstance().enqueueTask(new Runnable() {
				@Override
				@RunOnBackgroundThread
				public void run() {
					// Suspend the package if necessary
					if(shouldSuspendPackage(CHROME_PACKAGE)) {
						setPackageSuspended(context, CHROME_PACKAGE, true);
					}
				}
			});

			LogUtil.debug(TAG, "pkgName: " + CHROME_PACKAGE + " enabled end.");		
		} catch (Exception e) { 
			LogUtil.error(TAG, "Enable package: " + CHROME_PACKAGE, e);
		} 		
	}	

	// A package should be suspended when both of these hold:
	// (1) It is not in the PolicySubValueStatus table, or it is marked as deleted there.
	// (2) It is not one of the default enabled system apps.
	private boolean shouldSuspendPackage(String pkgName) {
		boolean shouldSuspend;
		HashMap<String, Integer> enableList = DBAdapter.getDBInstance().getPolicySubValueStatus(2004);
		Integer status = enableList.get(pkgName);
		// A stored PENDING, APPLIED or ERROR status counts as requested and prevents suspension.
		if (status != null && status != PolicyState.DELETED.ordinal()) {
			shouldSuspend = false;
		} else {
			Set<String> defaultEnabledSystemApps = getDefaultEnabledSystemApps();
			if (!defaultEnabledSystemApps.contains(pkgName)) {
				shouldSuspend = true;
			} else {
				shouldSuspend = false;
			}
		}
		LogUtil.info(TAG, "shouldSuspendPackage: " + pkgName + " shouldSuspend: " + shouldSuspend);
		return shouldSuspend;
	}

	@TargetApi(24)
	private static boolean setPackageSuspended(Context context, String pkgName, boolean suspended) {
		LogUtil.info(TAG, "setPackageSuspended " + pkgName + " suspend: " + suspended);
		final ComponentName admin = new ComponentName(context, DAReceiver.class);
		DevicePolicyManager manager = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
		boolean result = true;
		try {
			// Skips the call when the current state already matches, so repeated calls change
			// nothing.
			if (manager.isPackageSuspended(admin, pkgName) != suspended) {
				String[] ret = manager.setPackagesSuspended(admin, new String[]{pkgName}, suspended);
				LogUtil.info(TAG, "setPackageSuspended " + Arrays.asList(ret));
				if (ret != null && ret.length > 0) {
					result = false;
				}
			} else {
				LogUtil.info(TAG, pkgName + " already suspended.");
			}
		} catch (PackageManager.NameNotFoundException e) {
			LogUtil.error(TAG, "setPackageSuspended", e);
			result = false;
		} catch (SecurityException e) {
			LogUtil.error(TAG, "setPackageSuspended", e);
			result = false;
		}
		return result;
	}
}
