/*
 * Keeps the web-app and mobile-app lists in one process-wide LRU cache, keyed by fixed integers
 * taken from string hash codes. Callers reach it through getInstance, store lists with the two
 * setters and read them with the inherited get. The application's low-memory handler calls
 * onLowMemory, which empties the cache.
 */
package com.telravio.directcontrol;

import android.content.ComponentCallbacks;
import android.content.res.Configuration;
import android.support.v4.util.LruCache;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.appstore.MobileApps;
import com.telravio.directcontrol.appstore.WebApps;

/**
 * The cache that is used to store the web apps, mobile apps and other items that are being used heavily.
 */
public final class TelravioLruCache extends LruCache<Integer, Object> implements ComponentCallbacks {
    private static final String TAG = "TelravioLruCache";
    /**
     * LruCache counts each entry as size 1 by default, so the cache holds ten entries before it
     * evicts the least recently used one.
     */
    private static final int CACHE_SIZE = 10;

    // Keys for web applications, mobile applications and resources
    public static final int KEY_WEB_APP_CACHE = "webAppCache".hashCode();
    public static final int KEY_MOBILE_APP_CACHE = "mobileAppCache".hashCode();
    public static final int KEY_RESOURCE_CACHE = "resourceCache".hashCode();

    /**
     * Volatile so that the double-checked lock in getInstance hands other threads a fully built
     * instance.
     */
    private static volatile TelravioLruCache mLruCache;


    private TelravioLruCache() {
        this(CACHE_SIZE);
    }

    private TelravioLruCache(int maxSize) {
        super(maxSize);
    }

    public static TelravioLruCache getInstance() {
        if (mLruCache == null) {
            synchronized (TelravioLruCache.class) {
                if (mLruCache == null) {
                    mLruCache = new TelravioLruCache(CACHE_SIZE);
                }
                LogUtil.debug(TAG, "checkCacheCreated");
            }
        }

        return mLruCache;
    }


    public void setWebAppsFromDatabase(WebApps sharedWebApps) {
        LogUtil.debug(TAG, "checkSetWebAppsFromDatabase->" + sharedWebApps.size());
        // Replaces any list already cached under this key.
        put(KEY_WEB_APP_CACHE, sharedWebApps);
    }

    public void setMobileAppsFromDatabase(MobileApps sharedMobileApps) {
        LogUtil.debug(TAG, "checkSetMobileAppsFromDatabase->" + sharedMobileApps.size());
        put(KEY_MOBILE_APP_CACHE, sharedMobileApps);
    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Do nothing
    }

    @Override
    public void onLowMemory() {
        // ignore the set max and just evict all
        evictAll();
    }
}
