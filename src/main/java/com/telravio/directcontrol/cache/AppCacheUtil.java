package com.telravio.directcontrol.cache;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.TelravioLruCache;
import com.telravio.directcontrol.appstore.AppsUpdateService;
import com.telravio.directcontrol.appstore.MobileApps;
import com.telravio.directcontrol.appstore.WebApps;

public class AppCacheUtil {
    private static final String TAG = "AppCacheUtil";

    /*
    * constructor private to keep anyone from instantiating this class
    * */
    private AppCacheUtil() {
    }

    /**
     * Check if the web apps cache exists or not
     *
     * @return true: if web apps cache exists in the cache; false: if web apps cache not in the cache
     */
    public static boolean doesWebAppCacheExist() {
        return TelravioLruCache.getInstance().get(TelravioLruCache.KEY_WEB_APP_CACHE) instanceof WebApps;
    }

    /**
     * Get the web apps from cache. If the cache is empty, it will call
     * startAppsUpdateService and return null
     *
     * @return WebApps object if cached. Otherwise, null
     */
    public static WebApps getWebAppsFromCache() {
        LogUtil.debug(TAG, "getWebAppsFromCache");
        WebApps webApps = null;

        Object cache = TelravioLruCache.getInstance().get(TelravioLruCache.KEY_WEB_APP_CACHE);
        if (cache != null && cache instanceof WebApps) {
            LogUtil.debug(TAG, "getWebAppsFromCache returning apps from cache");
            webApps = (WebApps) cache;
        } else {
            AppsUpdateService.startAppsUpdateService();
        }
        return webApps;
    }

    /**
     * Start the apps update service if the web apps are not in the cache
     */
    public static void syncWebAppsDbtoCache() {
        Object cache = TelravioLruCache.getInstance().get(TelravioLruCache.KEY_WEB_APP_CACHE);
        if (cache == null) {
            LogUtil.debug(TAG, "sync web apps to cache");
            AppsUpdateService.startAppsUpdateService();
        }
    }

    /**
     * Get the mobile apps from cache. If the cache is empty, it will call
     * startAppsUpdateService and return null
     *
     * @return MobileApps object if cached. Otherwise, null
     */
    public static MobileApps getMobileAppsFromCache() {
        LogUtil.debug(TAG, "getMobileAppsFromCache");
        MobileApps mobileApps = null;
        Object cache = TelravioLruCache.getInstance().get(TelravioLruCache.KEY_MOBILE_APP_CACHE);
        if (cache != null && cache instanceof MobileApps) {
            LogUtil.debug(TAG, "getMobileAppsFromCache returning apps from cache");
            mobileApps = (MobileApps) cache;
        } else {
            AppsUpdateService.startAppsUpdateService();
        }
        return mobileApps;
    }
}
