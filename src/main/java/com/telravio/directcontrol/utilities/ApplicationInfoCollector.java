/*
 * Builds a JSON inventory of installed apps and a digest of that inventory. getInstalledApps first
 * gathers one object per package into a HashMap keyed by package name: launchable apps, store apps
 * with recommended>0, one fixed package and, on Knox devices, the container's app list. Later
 * entries replace earlier ones for the same package. If the device is SAFE and extras are
 * requested, usage and size fields are then written into those same objects, first from the agent
 * service and then from the Knox policy. getHashedAppList turns such an array into a 32-character
 * MD5 hex string.
 */
package com.telravio.directcontrol.utilities;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.RemoteException;

import com.telravio.agent.samsung.aidl.AppInfoLastUsageSAFE;
import com.telravio.agent.samsung.aidl.ISAFEAgentService;
import com.telravio.agent.samsung.knox.agent.AbstractKnoxManager;
import com.telravio.agent.samsung.knox.agent.AbstractNewKnoxManager;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.appstore.MobileApp;
import com.telravio.directcontrol.db.DBAdapter;
import com.samsung.android.knox.application.AppInfoLastUsage;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.container.KnoxContainerManager;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.Collator;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.apache.commons.lang3.StringUtils;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class ApplicationInfoCollector {
    private static final String TAG = "ApplicationInfoCollector";
    private ApplicationInfoCollector() {
    }

    /**
     * Returns one object per package, each with Identifier, Version and Name. Usage and size
     * fields are added only when the device is SAFE and reportInstalledAppInfoExtra is true. The
     * order follows HashMap iteration and is not sorted; getHashedAppList sorts before hashing, so
     * order does not change the digest.
     */
    public static JSONArray getInstalledApps(boolean reportInstalledAppInfoExtra) throws JSONException {
        SamsungAgentManager manager = SamsungAgentManager.getInstance();
        //compose the basic information of apps (name,identifier,version)
        HashMap<String,JSONObject> deviceInfo = getBasicApplicationInfo(manager);

        // The extra step edits the objects held in deviceInfo in place, so it has to run before
        // the array is built from the map's values.
        if (manager.isSAFEDevice()) {
            getInstalledAppsKnoxSafe(reportInstalledAppInfoExtra, deviceInfo, manager);
        }
        JSONArray appArray = new JSONArray(deviceInfo.values());
        LogUtil.debug(TAG,"getApplicationBasicInfoInMap-end deviceInfo.size()" + deviceInfo.size());
        return appArray;
    }

    /**
     * Sorts the entries with the default-locale Collator, joins them with commas and hashes the
     * UTF-8 bytes with MD5. Sorting makes the result independent of array order. The TreeSet also
     * drops strings the collator ranks as equal. An empty array still yields the digest of an
     * empty string. A missing Name, Identifier or Version key, or a digest failure, makes the
     * method return "".
     */
    public static String getHashedAppList(JSONArray appsArray){
        String hashedApps = "";
        Collection<String> installedApps = new TreeSet<String>(Collator.getInstance());

        try {
            for (int i = 0, len = appsArray.length(); i < len; i++) {
                JSONObject appObj = appsArray.getJSONObject(i);
                // The three values are joined with no separator. For example, Name Mail,
                // Identifier com.x.mail and Version "2.1 (21)" give "Mailcom.x.mail2.1 (21)".
                installedApps.add(""+appObj.get("Name")+appObj.get("Identifier")+appObj.get("Version"));
            }
            //use md5
            byte[] appBytes = StringUtils.join(installedApps.iterator(),",").getBytes("UTF-8");
            // MD5 yields 16 bytes, so the StringBuilder is sized for 32 hex characters.
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] appDigest = md.digest(appBytes);
            StringBuilder sb = new StringBuilder(appDigest.length * 2);
            // b & 0xff widens each byte to an int in 0..255, so every byte prints as exactly two
            // digits; for example, -1 becomes ff and 10 becomes 0a.
            for (byte b : appDigest)
                sb.append(String.format("%02x", b & 0xff));
            hashedApps = sb.toString();
        } catch (JSONException e) {
            LogUtil.error(TAG,"error getHashedAppList JSONException:" + e);
        } catch (UnsupportedEncodingException e) {
            LogUtil.error(TAG,"error getHashedAppList UnsupportedEncodingException:" + e);
        } catch (NoSuchAlgorithmException e) {
            LogUtil.error(TAG,"error getHashedAppList NoSuchAlgorithmException:" + e);
        }
        return hashedApps;
    }

    /**
     * Does nothing unless reportInstalledAppInfoExtra is true. Agent data is merged only when the
     * agent service is bound. Knox data is merged only on Knox devices. Both sources write the
     * same keys, so for a package present in both, the Knox values overwrite the agent values.
     */
    private static void getInstalledAppsKnoxSafe(boolean reportInstalledAppInfoExtra, Map<String,JSONObject> deviceInfo, SamsungAgentManager manager)
        throws JSONException {
        LogUtil.debug(TAG,"getApplicationBasicInfoInMap-begin reportExtra: "  + reportInstalledAppInfoExtra);

        // for report more details including LastAppUsage, CpuUsage etc..., using ISAFEAgentService aidl
        if (reportInstalledAppInfoExtra) {
            //safe api
            ISAFEAgentService agentService = manager.getAgentService();
            if (agentService != null) {
                getAllAppLastUsageInMapSafe(deviceInfo, agentService);
                getAvgNoAppUsagePerMonthInMapSafe(deviceInfo, agentService);
            }

            //knox api
            if(SamsungAgentManager.getInstance().isKnoxDevice()){
                getAllAppLastUsageInMapKnox(deviceInfo);
                getAvgNoAppUsagePerMonthInMapKnox(deviceInfo);
            }
        }
    }

    //compose the basic information of apps (name,identifier,version)
    private static HashMap<String,JSONObject> getBasicApplicationInfo(SamsungAgentManager manager) throws JSONException {
        Context context = TelravioApplication.getAppInstance();

        PackageManager pm = context.getPackageManager();
        LogUtil.info(TAG,"getBasicApplicationInfo-getInstalledPackages: thread=" + Thread.currentThread().getId() + ", timestamp=" +
                    System.currentTimeMillis());

        // Flag 0 requests the basic PackageInfo, which still carries the packageName, versionName,
        // versionCode and applicationInfo read below.
        List<PackageInfo> packs = pm.getInstalledPackages(0);
        LogUtil.info(TAG, "getBasicApplicationInfo-result: size=" + packs.size() +
                ", thread=" + Thread.currentThread().getId() + ", timestamp=" + System.currentTimeMillis());

        HashMap<String,JSONObject> deviceInfo = new HashMap<String, JSONObject>();

        // The result maps package names to store apps, for the membership test below; that test
        // also accepts a null map.
        HashMap<String, MobileApp> apps = DBAdapter.getDBInstance().getMobileAppsMap(null, "recommended>0 ", null, "name");
        LogUtil.debug(TAG, "MobileAppsMap: " + apps);

        for (int i=0; i<packs.size(); i++) {
            PackageInfo p = packs.get(i);
            // A package is kept if it has a launch intent, is a recommended store app, or is the
            // single fixed package. All other packages are skipped.
            if ((pm.getLaunchIntentForPackage(p.packageName) != null)
            || (apps!=null && apps.containsKey(p.packageName))
            || ("com.telravio.sso.samsung".equals(p.packageName))) {
                addAppInfoToDeviceInfo(deviceInfo, p.packageName, p.versionName, p.versionCode, p.applicationInfo.loadLabel(context.getPackageManager()).toString());
            }
        }

        //add internal app for KNOX device
        if(manager.isKnoxDevice()){
            // Only an AbstractNewKnoxManager exposes a container. Otherwise, or with no container,
            // nothing is added. Container apps go through the same helper, so a container app with
            // the same package name replaces the entry made from the package manager.
            try{
                AbstractKnoxManager knoxMgr = SamsungAgentManager.getInstance().getKnoxManager();
                if(knoxMgr instanceof AbstractNewKnoxManager) {
                    KnoxContainerManager kcm = ((AbstractNewKnoxManager) knoxMgr).getKnoxContainerManager();
                    if (kcm != null) {
                        ApplicationPolicy knoxAppManager = kcm.getApplicationPolicy();
                        String[] installedApps = knoxAppManager.getInstalledApplicationsIDList();
                        if (installedApps != null) {
                            for(String packageName : installedApps){
                                String versionName = knoxAppManager.getApplicationVersion(packageName);
                                int versionCode = knoxAppManager.getApplicationVersionCode(packageName);
                                String appName = knoxAppManager.getApplicationName(packageName);
                                addAppInfoToDeviceInfo(deviceInfo, packageName, versionName, versionCode, appName);
                            }
                        }
                    }
                }
            }
            catch (SecurityException e){
                // Apps gathered before the SecurityException stay in the map and are still
                // returned.
                LogUtil.warning(TAG, "getBasicApplicationInfo",e);
            }
        }

        return deviceInfo;
    }

    /**
     * Stores a new object under packageName and discards any earlier one, so each package appears
     * once and the last source wins. With versionName 2.1 and versionCode 21, Version becomes "2.1
     * (21)"; a null versionName gives "null (21)".
     */
    private static void addAppInfoToDeviceInfo(HashMap<String, JSONObject> deviceInfo, String packageName, String versionName, int versionCode, String appName) throws JSONException {
        JSONObject appObj = new JSONObject();
        appObj.put("Identifier", packageName); //App identifier.
        appObj.put("Version", versionName + " (" + versionCode + ")"); // App version string, formatted as versionName (versionCode)
        appObj.put("Name", appName); // App display name
        deviceInfo.put(packageName, appObj);
    }

    /**
     * Only packages already in deviceInfo are enriched; usage records for other packages, and null
     * records, are ignored. Each match makes four more service calls for sizes, each returning -1
     * if the remote call fails. It also copies the last-usage and last-launch values from the
     * record.
     */
    private static void getAllAppLastUsageInMapSafe(Map<String, JSONObject> deviceInfo, ISAFEAgentService agentService)
            throws JSONException {
        LogUtil.debug(TAG, "getAllAppLastUsageInMap-begin");
        // A null result, from a failed remote call, leaves every object unchanged.
        AppInfoLastUsageSAFE[] lastUsageInfoArray = getAllAppLastUsage(agentService);
        if (lastUsageInfoArray != null ) {
            LogUtil.debug(TAG,"lastUsageInfoArray.lenth: " +lastUsageInfoArray.length);
            if (agentService != null) {
                for (AppInfoLastUsageSAFE info : lastUsageInfoArray) {
                    if (info != null && deviceInfo.containsKey(info.mPackageName)) {
                        JSONObject object = deviceInfo.get(info.mPackageName);
                        object.put("AppCacheSize", getApplicationCacheSize(info.mPackageName, agentService));
                        object.put("AppCodeSize", getApplicationCodeSize(info.mPackageName, agentService));
                        object.put("AppDataSize", getApplicationDataSize(info.mPackageName, agentService));
                        object.put("AppTotalSize", getApplicationTotalSize(info.mPackageName, agentService));
                        object.put("LastAppUsage", info.mLastAppUsage);
                        object.put("LastLaunchTime", info.mLastLaunchTime);
                    }
                }
            }
        }
        LogUtil.debug(TAG, "getAllAppLastUsageInMap-end");
    }

    /**
     * Writes the same six fields as the SAFE variant, but takes sizes directly from the Knox
     * policy with no -1 fallback. A SecurityException stops the loop; fields written up to that
     * point are kept.
     */
    private static void getAllAppLastUsageInMapKnox(Map<String, JSONObject> deviceInfo) throws JSONException {
        LogUtil.debug(TAG,"getAllAppLastUsageInMapKnox-begin");
        try{
            AbstractKnoxManager knoxMgr = SamsungAgentManager.getInstance().getKnoxManager();
            if(knoxMgr instanceof AbstractNewKnoxManager) {
                KnoxContainerManager kcm = ((AbstractNewKnoxManager) knoxMgr).getKnoxContainerManager();
                if (kcm != null) {
                    ApplicationPolicy knoxAppManager = kcm.getApplicationPolicy();
                    AppInfoLastUsage[] usages = knoxAppManager.getAllAppLastUsage();
                    if(usages != null){
                        for(AppInfoLastUsage info : usages){
                            JSONObject object = deviceInfo.get(info.packageName);
                            if(object != null){
                                object.put("AppCacheSize",knoxAppManager.getApplicationCacheSize(info.packageName));
                                object.put("AppCodeSize",knoxAppManager.getApplicationCodeSize(info.packageName));
                                object.put("AppDataSize",knoxAppManager.getApplicationDataSize(info.packageName));
                                object.put("AppTotalSize",knoxAppManager.getApplicationTotalSize(info.packageName));
                                object.put("LastAppUsage",info.lastAppUsage);
                                object.put("LastLaunchTime",info.lastLaunchTime);
                            }

                        }
                    }
                }
            }
        }
        catch (SecurityException e){
            LogUtil.warning(TAG, "getAllAppLastUsageInMapKnox",e);
        }
        LogUtil.debug(TAG,"getAllAppLastUsageInMapKnox-end");
    }

    /**
     * Adds LastCountPerMonth for packages already listed. A null result or a null element adds
     * nothing.
     */
    private static void getAvgNoAppUsagePerMonthInMapSafe(Map<String, JSONObject> deviceInfo, ISAFEAgentService agentService)
            throws JSONException {
        LogUtil.debug(TAG, "getgetAvgNoAppUsagePerMonthInMap-begin");
        AppInfoLastUsageSAFE[] lastLaunchCountPerMonth = getAvgNoAppUsagePerMonth(agentService);
        if (lastLaunchCountPerMonth != null ) {
            LogUtil.debug(TAG,"lastLaunchCountPerMonth.lenth: " + lastLaunchCountPerMonth.length);
            for (AppInfoLastUsageSAFE info : lastLaunchCountPerMonth) {
                if (info != null && deviceInfo.containsKey(info.mPackageName)) {
                    JSONObject object = deviceInfo.get(info.mPackageName);
                    object.put("LastCountPerMonth", info.mLaunchCountPerMonth);
                }
            }
        }
        LogUtil.debug(TAG, "getgetAvgNoAppUsagePerMonthInMap-end");
    }

    /**
     * Calls getAllAppLastUsage on the policy again rather than reusing the earlier array, and
     * takes only launchCountPerMonth from each record.
     */
    private static void getAvgNoAppUsagePerMonthInMapKnox(Map<String, JSONObject> deviceInfo) throws JSONException {
        LogUtil.debug(TAG,"getAvgNoAppUsagePerMonthInMapKnox-begin");
        try{
            AbstractKnoxManager knoxMgr = SamsungAgentManager.getInstance().getKnoxManager();
            if(knoxMgr instanceof AbstractNewKnoxManager) {
                KnoxContainerManager kcm = ((AbstractNewKnoxManager) knoxMgr).getKnoxContainerManager();
                if (kcm != null) {
                    ApplicationPolicy knoxAppManager = kcm.getApplicationPolicy();
                    AppInfoLastUsage[] usages = knoxAppManager.getAllAppLastUsage();
                    if(usages != null){
                        for(AppInfoLastUsage info : usages){
                            JSONObject object = deviceInfo.get(info.packageName);
                            if(object != null){
                                object.put("LastCountPerMonth", info.launchCountPerMonth);
                            }
                        }
                    }
                }
            }
        }
        catch (SecurityException e){
            LogUtil.warning(TAG, "getAvgNoAppUsagePerMonthInMapKnox",e);
        }
        LogUtil.debug(TAG,"getAvgNoAppUsagePerMonthInMapKnox-end");
    }

    //Following methods are private.
    private static AppInfoLastUsageSAFE[] getAvgNoAppUsagePerMonth(ISAFEAgentService agentService) {
        LogUtil.debug(TAG,"getAvgNoAppUsagePerMonth-begin");
        // Null is returned when the service is null or the call throws RemoteException or
        // NullPointerException; callers read null as no data.
        AppInfoLastUsageSAFE[] result = null;
        if (agentService != null) {
            try {
                result = agentService.getAvgNoAppUsagePerMonth();
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            } catch (NullPointerException e) {
                LogUtil.debug(TAG, ""+e.getMessage());
            }
        }
        LogUtil.debug(TAG,"getAvgNoAppUsagePerMonth-end result: " + result);
        return result;
    }

    /**
     * -1 marks a failed remote call, so a reported -1 means the size is unknown, not zero bytes.
     */
    private static long getApplicationCacheSize(String packageName, ISAFEAgentService agentService) {
        LogUtil.debug(TAG, "getApplicationCacheSize-begin packageName: " + packageName);
        long result = -1;
        try {
            result = agentService.getApplicationCacheSize(packageName);
        } catch (RemoteException e) {
            LogUtil.debug(TAG, e.getMessage());
        }
        LogUtil.debug(TAG, "getApplicationCacheSize-end result: " + result);
        return result;
    }

    /**
     * Same pattern as the cache size: the remote value, or -1 on RemoteException.
     */
    private static long getApplicationCodeSize(String packageName, ISAFEAgentService agentService) {
        LogUtil.debug(TAG, "getApplicationCodeSize-begin packageName: " + packageName);
        long result = -1;
        try {
            result = agentService.getApplicationCodeSize(packageName);
        } catch (RemoteException e) {
            LogUtil.debug(TAG, e.getMessage());
        }
        LogUtil.debug(TAG, "getApplicationCodeSize-end result: " + result);
        return result;
    }

    /**
     * Returns the data size, or -1 on RemoteException.
     */
    private static long getApplicationDataSize(String packageName, ISAFEAgentService agentService) {
        LogUtil.debug(TAG, "getApplicationCpuUsage-begin packageName: " + packageName);
        long result = -1;
        try {
            result = agentService.getApplicationDataSize(packageName);
        } catch (RemoteException e) {
            LogUtil.debug(TAG,e.getMessage());
        }
        LogUtil.debug(TAG,"getApplicationCpuUsage-end result: " + result);
        return result;
    }

    /**
     * Returns the total size, or -1 on RemoteException.
     */
    private static long getApplicationTotalSize(String packageName, ISAFEAgentService agentService) {
        LogUtil.debug(TAG,"getApplicationTotalSize-begin packageName: " + packageName);
        long result = -1;
        try {
            result = agentService.getApplicationTotalSize(packageName);
        } catch (RemoteException e) {
            LogUtil.debug(TAG, e.getMessage());
        }
        LogUtil.debug(TAG, "getApplicationTotalSize-end result: " + result);
        return result;
    }

    /**
     * Unlike getAvgNoAppUsagePerMonth, this does not check agentService for null. Its only caller
     * reaches it after getInstalledAppsKnoxSafe has already checked the service.
     */
    private static AppInfoLastUsageSAFE[] getAllAppLastUsage(ISAFEAgentService agentService) {
        LogUtil.debug(TAG,"getAllAppLastUsage-begin");
        AppInfoLastUsageSAFE[] result = null;
        try {
            result = agentService.getAllAppLastUsage();
        } catch (RemoteException e) {
            LogUtil.debug(TAG,e.getMessage());
        }
        LogUtil.debug(TAG,"getAllAppLastUsage-end result: " + result);
        return result;
    }
}
