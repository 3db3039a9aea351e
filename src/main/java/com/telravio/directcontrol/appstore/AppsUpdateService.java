/*
 * Background work service that syncs the web and mobile app catalog from the server into the local
 * database and in-memory caches, then tells listeners the outcome through local broadcasts.
 * startAppsUpdateService queues a cloud sync and startAppSyncInstallStatus queues an
 * install-status refresh that uses only the database; onHandleWork chooses between them by intent
 * action. The cloud path seeds the caches from the database when no web cache exists and fetches
 * the app list. It then rewrites the database and caches only when the SHA-1 of the list JSON
 * differs from the stored hash. It also updates tags, prefetches icons and finally starts silent
 * installs through the application policy manager.
 */
package com.telravio.directcontrol.appstore;

import android.content.Intent;
import android.database.Cursor;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.TelravioHttpException;
import com.telravio.android.JobIdConstants;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.rest.TelravioRestService;
import com.telravio.android.rest.RestServiceFactory;
import com.telravio.android.rest.data.GetAppsResult;
import com.telravio.android.retrofit.tools.retrofit.CertPinningRetryException;
import com.telravio.android.utils.MDMUtils;
import com.telravio.android.utils.SecurityUtils;
import com.telravio.directcontrol.AbstractStateAwareIntentService;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.TelravioLruCache;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.activity.view.WebImageManager;
import com.telravio.directcontrol.applicationpolicy.ApplicationPolicyManager;
import com.telravio.directcontrol.applicationpolicy.ApplicationPolicyManagerFactory;
import com.telravio.directcontrol.appmgmt.appshortcut.AppShortcutFactory;
import com.telravio.directcontrol.base.dagger2.BaseComponentHolder;
import com.telravio.directcontrol.cbe.CBEUtils;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.db.ParserUtils;
import com.telravio.directcontrol.knox.KnoxSSOManager;
import com.telravio.directcontrol.knox.application.KnoxApplicationManager;
import com.telravio.directcontrol.utilities.AppUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;

public class AppsUpdateService extends AbstractStateAwareIntentService {
    private final static String TAG = AppsUpdateService.class.getSimpleName();
    public final static String EXTRA_RESULT = "extra_result";
    public final static String EXTRA_MSG = "extra_msg";
    public final static String EXTRA_BADGE = "extra_badge";
    public final static String ACTION_APP_UPDATED = "com.telravio.directcontrol.action.ACTION_APP_UPDATED";
    public final static String ACTION_APP_SYNC_INSTALL_STATUS = "com.telravio.directcontrol.action.ACTION_APP_SYNC_INSTALL_STATUS";
    /**
     * Holds the hash of the last app list JSON that was written to the database. A mismatch with a
     * new fetch triggers a full rewrite.
     */
    public static final String PREF_ALL_APPS_RESULT_HASH = "pref_all_apps_result_hash";

    public static void startAppsUpdateService() {
        TelravioApplication telravioApplication = TelravioApplication.getAppInstance();
        // getLong defaults to -1, so with MDM enabled and no recorded profile update time (value 0
        // or less) nothing is queued and the sync waits for policies.
        if(MDMUtils.isMDMEnabled() && TelravioPreferenceUtils.getLong("PROFILE_LAST_UPDATE_TIME", -1L) <= 0) {
            LogUtil.debug(TAG,"Waiting for policies before syncing apps. Policies drive app requirement for both web and mobile");
            return;
        }
        Intent intent = new Intent(telravioApplication, AppsUpdateService.class);
        // Both starters use the job id that JobIdConstants maps to TAG.
        startWakefulService(telravioApplication, AppsUpdateService.class, JobIdConstants.jobIds.get(TAG), intent);
    }

    public static void startAppSyncInstallStatus() {
        TelravioApplication telravioApplication = TelravioApplication.getAppInstance();
        Intent intent = new Intent(telravioApplication, AppsUpdateService.class);
        intent.setAction(ACTION_APP_SYNC_INSTALL_STATUS);
        startWakefulService(telravioApplication, AppsUpdateService.class, JobIdConstants.jobIds.get(TAG), intent);
    }

    @Override
    protected void onHandleWork(@NonNull Intent intent) {
        LogUtil.info(TAG, "Start apps update service");
        final String action = intent.getAction();

        // equalsIgnoreCase returns false for a null action, so an intent without an action takes
        // the cloud path.
        if(ACTION_APP_SYNC_INSTALL_STATUS.equalsIgnoreCase(action)){
            startUpdateAppWithInstalledStatus();
        }else{
            startUpdateAppWithCloud();
        }
    }

    /**
     * No network call here. Statuses are recomputed from stored apps and success is broadcast even
     * when the database holds no apps.
     */
    private void startUpdateAppWithInstalledStatus(){
        LogUtil.debug(TAG, "checkStartUpdateAppWithInstalledStatus");
        final DBAdapter db = DBAdapter.getDBInstance();
        final List<MobileApp> mobileAppDatabase = loadMobileAppFromDatabase(db);
        updateMobileAppsCache(mobileAppDatabase);
        broadcastAppUpdatedSuccess();
    }

    private void startUpdateAppWithCloud(){
        LogUtil.debug(TAG, "checkStartUpdateAppWithCloud");
        final TelravioApplication telravioApplication = (TelravioApplication) getApplication();
        final DBAdapter db = DBAdapter.getDBInstance();
        final TelravioRestService restService = RestServiceFactory.createRestService(this);
        final String mUDID = BaseComponentHolder.getBaseComponent().getDeviceProfile().getDeviceUDID();
        int badgeNumber = 0;
        WebApps oldWebAppsCache = null;
        // A web app cache that is already present becomes the "old" side of the shortcut diff.
        // Otherwise both caches are seeded from the database first, so listeners see the stored
        // apps before the network call, and success is broadcast only if either table had rows.
        Object object = TelravioLruCache.getInstance().get(TelravioLruCache.KEY_WEB_APP_CACHE);
        if (object instanceof WebApps){
            oldWebAppsCache = (WebApps)object;
        }else{
            final List<MobileApp> mobileAppDatabase = loadMobileAppFromDatabase(db);
            final List<WebApp> webAppDatabase = loadWebAppFromDatabase(db);
            oldWebAppsCache = updateWebAppsCache(webAppDatabase);
            updateMobileAppsCache(mobileAppDatabase);
            if (mobileAppDatabase.size() > 0 || webAppDatabase.size() > 0){
                broadcastAppUpdatedSuccess();
            }
        }

        try {
            String deviceId = mUDID;
            // The fetch happens before the authentication check, and its result is dropped if the
            // device is not authenticated.
            GetAppsResult result = restService.getAllApps(deviceId, CBEUtils.getClientNativaHeader());

            // This early return leaves the method entirely, skipping the silent install step and
            // the end log.
            if(!AppUtils.isAuthenticated()){
                LogUtil.info(TAG,"mdm is not enrolled");
                return;
            }

            // A successful response without an app list also counts as failure. The server's
            // message is preferred and the generic loading error string is the fallback.
            if (!result.success || result.appList == null) {
                String msg = result.message;
                String errorMsg = !TextUtils.isEmpty(msg)? msg: this.getString(R.string.apps_alert_loading_error_msg);
                broadcastAppUpdatedFail(errorMsg);
                LogUtil.warning(TAG, String.format(Locale.US, "getAllApps [result.msg]: %s, [result.success]: %s, [result.appList]: %s", msg, result.success, result.appList));

            } else {
                final JSONArray appListJson = result.appList;
                final AppsHolder holder = AppsJsonParser.parse(appListJson);
                AppsManager.getInstance(this).removeSelfApp(holder.mobileApps);
                // Statuses are reloaded before analyzeAppStatus, and the badge count is taken from
                // the list after analysis.
                AppsManager.getInstance(this).forceReloadAllAppsStatus();

                AppsManager.getInstance(this).analyzeAppStatus(holder.mobileApps);
                badgeNumber = AppsManager.getInstance(this).getAppBadge(holder.mobileApps);
                LogUtil.debug(TAG, "badgeNumber: " + badgeNumber);
                // The badge number and the password-view flag are saved on every successful fetch,
                // even when the hash is unchanged.
                TelravioPreferenceUtils.putInt("badge_number", badgeNumber);
                TelravioPreferenceUtils.putBoolean("PREF_WEBAPP_ALLOW_PASSWORD_VIEW", result.allowPasswordView);

                String oldAppHash = TelravioPreferenceUtils.getString(PREF_ALL_APPS_RESULT_HASH, null);
                // Any change to the JSON text, even a different order, gives a new hash and a full
                // rewrite. On the first run oldAppHash is null, TextUtils.equals returns false,
                // and the data is written.
                String newAppHash = SecurityUtils.sha1(appListJson.toString().getBytes());
                if (!TextUtils.equals(oldAppHash, newAppHash)) {
                    LogUtil.info(TAG, "have some update from cloud");
                    // The hash is stored only after the database and caches are updated, so an
                    // exception in between leaves the old hash and the next run rewrites again.
                    saveToDatabase(holder);
                    // update apps in cache
                    WebApps newWebAppsCache = updateWebAppsCache(holder.webApps);
                    updateMobileAppsCache(holder.mobileApps);
                    // Shortcut updates compare the web apps cached before this sync with the ones
                    // just parsed.
                    AppShortcutFactory.getInstance().updateWebAppShortcutAfterSync(oldWebAppsCache, newWebAppsCache);
                    TelravioPreferenceUtils.putString(PREF_ALL_APPS_RESULT_HASH, newAppHash);

                    // set client url if needed
                    LogUtil.info(TAG, "PreferredTenantName: " + result.preferredTenantCName);
                    // The preferred URL is checked only when the app list changed; a new value is
                    // stored and the REST service is refreshed.
                    if(!result.preferredTenantCName.equals(TelravioPreferenceUtils.getString("PREFERRED_URL",""))){
                        TelravioPreferenceUtils.putString("PREFERRED_URL",result.preferredTenantCName);
                        restService.refresh();
                    }

                } else {
                    LogUtil.info(TAG, "no update from cloud");
                }

                // Tags are parsed, saved and given their default on every successful fetch,
                // whatever the hash result.
                AppTagManager tagManager = AppTagManager.getInstance();
                tagManager.parseAppTag(result.appTags);
                tagManager.saveToDB();
                tagManager.setDefaultTag(result.defaultTag);

                // broad cast app update successful
                broadcastAppUpdatedSuccess();

                WebImageManager manager = WebImageManager.getInstance();
                // At most the first 60 icons of each list are prefetched; with 100 web apps,
                // indices 0 to 59 are requested.
                for (int i = 0; i < 60 && i < holder.webApps.size(); i++) {
                    manager.prefetch(holder.webApps.get(i).icon);
                }
                for (int i = 0; i < 60 && i < holder.mobileApps.size(); i++) {
                    manager.prefetch(holder.mobileApps.get(i).icon);
                }
            }
        } catch (SecurityException e){
            e.getMessage();
            // Each caught failure sends a failure broadcast. A SecurityException gets the Knox
            // license message, certificate pinning gets its own message, and HTTP, I/O and JSON
            // errors share the generic loading error.
            broadcastAppUpdatedFail(this.getString(R.string.toast_refresh_complete_knox_license_invaild_message));
            LogUtil.error(TAG, e);
        } catch (TelravioHttpException e) {
            e.getMessage();
            LogUtil.error(TAG, e);
            broadcastAppUpdatedFail(this.getString(R.string.apps_alert_loading_error_msg));
        } catch (CertPinningRetryException e){
            e.getMessage();
            LogUtil.error(TAG, e);
            broadcastAppUpdatedFail(this.getString(R.string.server_error_pinning));
        } catch (IOException e) {
            e.getMessage();
            LogUtil.error(TAG, e);
            broadcastAppUpdatedFail(this.getString(R.string.apps_alert_loading_error_msg));
        } catch (JSONException e) {
            e.getMessage();
            LogUtil.error(TAG, e);
            broadcastAppUpdatedFail(this.getString(R.string.apps_alert_loading_error_msg));
        }
        // Runs after both success and caught failures, and is skipped when no policy manager is
        // returned.
        ApplicationPolicyManager mApplicationPolicyManager = ApplicationPolicyManagerFactory.getApplicationPolicyManager();
        if (mApplicationPolicyManager != null){

            mApplicationPolicyManager.downloadInstallAppSilently(this);
        }
        LogUtil.info(TAG, "End apps update service");
    }

    /**
     * Replaces both app tables with the parsed lists. The global app packages and the desktop-view
     * web app keys are read before the tables are cleared, so the desktop-view flag can be
     * restored and the global list compared afterwards.
     */
    private void saveToDatabase(AppsHolder holder){
        DBAdapter db = DBAdapter.getDBInstance();
        List<String> globalAppPkgsBeforeUpdate = db.getGlobalMobileApps();

        List<String> desktopViewWebAppArray = db.getDesktopViewWebApp();
        db.clear("webapp");
        db.clear("mobileapp");
        List<String> iconUrlList = new ArrayList<>(holder.webApps.size());
        for (WebApp app : holder.webApps) {
            // For example, a web app whose rowKey was in the earlier desktop-view list is stored
            // with desktopView true.
            if(desktopViewWebAppArray.contains(app.rowKey)){
                app.desktopView = true;
            }
            db.insert("webapp", ParserUtils.getContentValuesfromWebApp(app));
            iconUrlList.add(app.icon);
        }
        for (MobileApp app : holder.mobileApps) {
            db.insert("mobileapp", ParserUtils.getContentValuesfromMobileApp(app));
            // Every mobile app is also passed by name and package to KnoxSSOManager.
            KnoxSSOManager.getInstance().updateWhitelistForAppstore(app.name, app.packageName);
            iconUrlList.add(app.icon);
        }

        List<String> globalAppPkgsAfterUpdate = db.getGlobalMobileApps();
        // List.equals compares element by element in order, so a change in the order of the
        // returned packages also updates the install whitelist.
        if (!globalAppPkgsAfterUpdate.equals(globalAppPkgsBeforeUpdate)) {
            LogUtil.info(TAG, "global apps changed, update app install whitelist for global apps");
            KnoxApplicationManager.getInstance().updateAppInstallWhitelistForGlobalApps();
        }
    }

    private List<WebApp> loadWebAppFromDatabase(DBAdapter database) {
        String selection = null;
        String[] selectionArgs = null;

        // Reads every row ordered by name. A null list from the parser yields an empty list, so
        // callers can call size() without a null check.
        Cursor cursor = database.query("webapp", null, selection, selectionArgs, "name");
        List<WebApp> webAppList = new ArrayList<WebApp>();
        List<WebApp> arrayList = ParserUtils.getWebAppsFromCursor(cursor);
        if (arrayList != null)
        {
            webAppList.addAll(arrayList);
        }
        LogUtil.info(TAG, "Loaded web apps, size=" + webAppList.size());
        return webAppList;
    }

    /**
     * Wraps the list in a new WebApps, stores it in the LRU cache and returns it, so callers can
     * compare old and new caches.
     */
    private WebApps updateWebAppsCache(List<WebApp> webAppDatabase) {
        LogUtil.debug(TAG, "checkUpdateObject");
        WebApps webAppsCache = new WebApps();
        webAppsCache.setWebAppList(webAppDatabase);
        TelravioLruCache.getInstance().setWebAppsFromDatabase(webAppsCache);
        return webAppsCache;
    }

    private List<MobileApp> loadMobileAppFromDatabase(DBAdapter database) {
        String selection = null;
        String[] selectionArgs = null;
        Cursor cursor = database.query("mobileapp", null, selection, selectionArgs, "name");
        List<MobileApp> mobileAppList = new ArrayList<MobileApp>();
        List<MobileApp> arrayList = ParserUtils.getMobileAppsFromCursor(cursor);
        if (arrayList != null) {
            mobileAppList.addAll(arrayList);
        }
        return mobileAppList;
    }

    private void updateMobileAppsCache(List<MobileApp> mobileAppDatabase) {
        // update mobile apps' cache state
        AppsManager.getInstance(getApplicationContext()).forceReloadAllAppsStatus();
        for (MobileApp app : mobileAppDatabase) {
            AppsManager.getInstance(getApplicationContext()).analyzeAppStatus(app);
        }

        MobileApps oldMobileAppCache = null;
        Object object = TelravioLruCache.getInstance().get(TelravioLruCache.KEY_MOBILE_APP_CACHE);
        // With no earlier cache, oldMobileAppCache stays null and removeApk returns without
        // deleting anything.
        if (object != null && object instanceof MobileApps){
            LogUtil.debug(TAG,"getMobileAppsFromCache returning apps from cache");
            oldMobileAppCache = (MobileApps)object;
        }
        MobileApps newMobileAppCache = new MobileApps(mobileAppDatabase);
        // The old cache is read before this replacement so that removeApk can compare the two.
        TelravioLruCache.getInstance().setMobileAppsFromDatabase(newMobileAppCache);
        //remove the old apk
        removeApk(oldMobileAppCache,newMobileAppCache);
    }
    /**
     * Deletes downloaded APK files of apps missing from the new cache, matched by rowKey. For
     * example, if the old cache has A and B and the new one has only A, B's file in the external
     * cache directory is deleted if it exists.
     */
    private void removeApk(@NonNull MobileApps oldMobileAppCache,@NonNull MobileApps newMobileAppCache){
        if(oldMobileAppCache == null || newMobileAppCache == null){
            LogUtil.warning(TAG,"the old and new caches cannot be null");
            return;
        }
        List<MobileApp> oldMobileApps = oldMobileAppCache.getMobileAppList();
        if(oldMobileApps!=null){
            for (MobileApp oldMobileApp:oldMobileApps){
                MobileApp mobileApp = newMobileAppCache.getApp(oldMobileApp.rowKey);
                if(mobileApp == null){
                    File apkFile =new File(getExternalCacheDir(), AppsManager.getAppFileName(oldMobileApp));
                    if(apkFile.exists()){
                        boolean deleteResult=apkFile.delete();
                        LogUtil.info(TAG,oldMobileApp.packageName+" has been deleted: "+deleteResult);
                    }
                }
            }
        }
    }
    /**
     * Local broadcast, so only receivers in this process get it. Success carries EXTRA_RESULT true
     * and no message.
     */
    private void broadcastAppUpdatedSuccess() {
        Intent broadCastIntent = new Intent(ACTION_APP_UPDATED);
        broadCastIntent.putExtra(EXTRA_RESULT, true);
        LocalBroadcastManager.getInstance(AppsUpdateService.this).sendBroadcast(broadCastIntent);
    }

    /**
     * Receivers read EXTRA_RESULT false and show EXTRA_MSG.
     */
    private void broadcastAppUpdatedFail(String msg) {
        Intent broadCastIntent = new Intent(ACTION_APP_UPDATED);
        broadCastIntent.putExtra(EXTRA_RESULT, false);
        broadCastIntent.putExtra(EXTRA_MSG, msg);
        LocalBroadcastManager.getInstance(AppsUpdateService.this).sendBroadcast(broadCastIntent);
    }

    /**
     * Stops the service once the device is unenrolled.
     */
    @Override
    public void afterUnenrolled() {
        LogUtil.info(TAG,"enter afterUnenrolled");
        this.stopSelf();
    }
}
