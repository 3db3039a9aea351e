/*
 * Keeps per-package SSO re-authentication policies in a map mirrored in the "sso_apps" table, and
 * decides whether a calling package must authenticate again. setContext must run before the other
 * instance methods, because it reads the enrollment and last-auth times from preferences, obtains
 * the DB adapter and loads the map. A preference flag forces re-auth for every package until
 * recordLastAuthTime clears it. Otherwise a policy's minute limit is compared with the time since
 * the later of enrollment and last authentication, which are static fields shared by every
 * AppPolicy. reloadAppPolicy fetches one package's limit over REST and stores it through
 * updatePolicy.
 */
package com.telravio.directcontrol.sso;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.rest.TelravioRestService;
import com.telravio.android.rest.RestServiceFactory;
import com.telravio.android.rest.data.AppPolicyResult;
import com.telravio.directcontrol.db.DBAdapter;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.Map;

/**
 * Class AppPolicyManager to manage application policy for SSO
 */
public final class AppPolicyManager {
    /**
     * An authLifeMinutes at or below this value means the package is never asked to
     * re-authenticate; it is also the default for a new AppPolicy.
     */
    public static final int RE_AUTH_NEVER = -1;

    private static final String TAG = "AppPolicyManager";
    /**
     * Epoch milliseconds, loaded from preferences in setContext and read by
     * AppPolicy.isReAuthRequired without a reference to the manager.
     */
    private static long enrollmentTime = 0;
    private static long lastAuthMillis = 0;
    private static SimpleDateFormat dateFormat = new SimpleDateFormat("EEE, d MMM yyyy HH:mm:ss");
    
    /**
     * Keyed by package name; setContext replaces the whole map with what the database returns.
     */
    private Map<String, AppPolicy> appPolicies = new HashMap<String, AppPolicy>();

    private Context context;
    private DBAdapter dbAdapter;

    /**
     * The nested holder class is initialized on the first getInstance call, so the singleton is
     * created only then.
     */
    private static final class LazyHolder
    {
        public static final AppPolicyManager INSTANCE = new AppPolicyManager();
    }

    public static AppPolicyManager getInstance() {
        return LazyHolder.INSTANCE;
    }

    private AppPolicyManager() {
    }

    public static final int SSO_APPS_VALUE_NOT_ALLOWED = 0;
    public static final int SSO_APPS_VALUE_ALLOWED = 1;

    public boolean isAppAllowed(String pkgName) {
        boolean allowed = true;

        return allowed;
    }
   
    /**
     * The forced flag is checked first, so it applies even to packages with no policy; without the
     * flag, an unknown package never needs re-auth.
     */
    public boolean isReAuthRequired(String pkgName) {
        boolean reAuthRequired = false;

        if (TelravioPreferenceUtils.getBoolean("SSO_REAUTH_REQUIRED", false)) {
            LogUtil.info(TAG, "Force reauth is required.");
            reAuthRequired = true;
            return reAuthRequired;
        }

        AppPolicy policy = appPolicies.get(pkgName);
        if (policy != null) {
            reAuthRequired = policy.isReAuthRequired();
        }

        return reAuthRequired;
    }

    /**
     * Creates the policy on first sight, then overwrites its fields and writes a row marked
     * allowed, replacing any conflicting row. The in-memory policy stays updated even when the
     * insert returns -1 and false is returned.
     */
    public boolean updatePolicy(String pkgName, int authLifeMinutes, long lastUpdated) {
        boolean result = true;

        AppPolicy policy = appPolicies.get(pkgName);
        if (policy == null) {
            policy = new AppPolicy();
            policy.setPackageName(pkgName);
            appPolicies.put(pkgName, policy);
        }
        policy.setAuthLifeMinutes(authLifeMinutes);
        policy.setLastUpdated(lastUpdated);

        ContentValues values = new ContentValues();
        values.put("package_name", pkgName);
        values.put("allowed", SSO_APPS_VALUE_ALLOWED);
        values.put("reauth_minutes", policy.getAuthLifeMinutes());
        values.put("last_updated", policy.getLastUpdated());

        if (dbAdapter.insertWithOnConflict("sso_apps", values, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
            LogUtil.warning(TAG, "Failed to update the new policy");
            result = false;
        }

        return result;
    }

    /**
     * Marks the package not allowed rather than deleting its row; the written row carries only the
     * package name and the flag.
     */
    public boolean removeApp(String pkgName) {
        boolean result = false;

        appPolicies.remove(pkgName);

        ContentValues values = new ContentValues();
        values.put("package_name", pkgName);
        values.put("allowed", SSO_APPS_VALUE_NOT_ALLOWED);

        if (dbAdapter.insertWithOnConflict("sso_apps", values, SQLiteDatabase.CONFLICT_REPLACE) == -1) {
            LogUtil.warning(TAG, "Failed to update sso_app db");
        } else {
            result = true;
        }

        return result;
    }

    public boolean removeAllApps() {
        appPolicies.clear();
        long result = dbAdapter.clear("sso_apps");
        return result != -1;  // -1 on error
    }

    /**
     * Persisting the time lets setContext restore it after a restart; clearing the flag ends any
     * forced re-auth for all packages.
     */
    public void recordLastAuthTime(long lastAuthTimeMillis) {
        lastAuthMillis = lastAuthTimeMillis;
        TelravioPreferenceUtils.putLong("LAST_RE_AUTH_TIME", lastAuthTimeMillis);

        TelravioPreferenceUtils.putBoolean("SSO_REAUTH_REQUIRED", false);
    }

    public Context getContext() {
        return context;
    }

    public void setContext(Context ctx) {
        this.context = ctx;
        enrollmentTime = TelravioPreferenceUtils.getLong("ENROLLMENT_TIME", 0);
        lastAuthMillis = TelravioPreferenceUtils.getLong("LAST_RE_AUTH_TIME", 0);

        dbAdapter = DBAdapter.getDBInstance();
        appPolicies = dbAdapter.loadAllowedSSOApps();
    }

    public static class AppPolicy {
        String packageName;

        // time out in minutes for re-auth
        int authLifeMinutes = RE_AUTH_NEVER;

        // time the policy is last updated
        long lastUpdated;

        // Default refresh period: 1 day
        private static final long DEFAULT_VALID_DURATION = 24 * 60 * 60 * 1000;
        
        public boolean isReAuthRequired() {
            boolean reAuthRequired = false;

            // A limit of 0 makes gap > 0 true, so re-auth is required as soon as any time has
            // passed.
            if (authLifeMinutes <= RE_AUTH_NEVER) {
                LogUtil.info(TAG, "Negative re-auth time, never ask for re-auth");
            } else {
                // Example: limit 30, lastTime 10:00, now 10:31 gives a gap of 1,860,000 ms, which
                // is more than 1,800,000, so re-auth is required. The 60L keeps the multiplication
                // in long.
                long lastTime = (lastAuthMillis > enrollmentTime) ? lastAuthMillis : enrollmentTime;
                long gap = System.currentTimeMillis() - lastTime;
                reAuthRequired = gap > authLifeMinutes * 60L * 1000L;
                LogUtil.info(TAG, "authLife:" + authLifeMinutes + ",lastAuthMillis:" + dateFormat.format(new Date(lastAuthMillis)) + ", enrollmentTime:" + dateFormat.format(new Date(enrollmentTime)) + ", lastTime:" + dateFormat.format(new Date(lastTime)) + ", gap:" + gap + ", expired:" + reAuthRequired);
            }

            return reAuthRequired;
        }

        public void setPackageName(String pkgName) {
            this.packageName = pkgName;
        }

        public String getPackageName() {
            return packageName;
        }

        /**
         * lastUpdated of 0 means never fetched, so the data is stale. For example, a 15-minute
         * limit makes the data valid for 900,000 ms; 0 or negative limits fall back to one day.
         */
        public boolean isDataStale() {
            boolean res = true;
            if (lastUpdated != 0) {
                // Valid for 1 day by default, or for the re-auth period if it's configured.
                long validDuration = DEFAULT_VALID_DURATION;
                if (authLifeMinutes > 0) {
                    validDuration = authLifeMinutes * 60L * 1000L;
                }
                if ((System.currentTimeMillis() - lastUpdated) <= validDuration) {
                    res = false;
                }
            }
            return res;
        }

        public int getAuthLifeMinutes() {
            return authLifeMinutes;
        }

        public void setAuthLifeMinutes(int authLifeMinutes) {
            this.authLifeMinutes = authLifeMinutes;
        }

        public long getLastUpdated() {
            return lastUpdated;
        }

        public void setLastUpdated(long lastUpdated) {
            this.lastUpdated = lastUpdated;
        }
    }

    public long getLastAuthMillis() {
        return lastAuthMillis;
    }

    /**
     * Refreshes only the enrollment time; lastAuthMillis keeps its current value.
     */
    public void loadEnrollmentTime() {
        enrollmentTime = TelravioPreferenceUtils.getLong("ENROLLMENT_TIME", 0);
    }

    /**
     * Needs setContext to have run. Failures and exceptions are only logged, leaving any existing
     * policy unchanged; on success lastUpdated becomes now, so isDataStale reports fresh data.
     */
    protected void reloadAppPolicy(String pkgName) {
        LogUtil.info(TAG, "Load policies for package:" + pkgName);

        Context context= getContext().getApplicationContext();
        TelravioRestService restService = RestServiceFactory
                .createRestService(context);
        
        try {
            AppPolicyResult policyResult = restService.reloadAppPolicy(pkgName);
            if (!policyResult.success) {
                LogUtil.info(TAG, "Failed to reload app policy");
            } else {
                int authLife = policyResult.authLife;
                updatePolicy(pkgName, authLife, System.currentTimeMillis());
            }
        } catch (Exception ex) {
            LogUtil.warning(TAG, "Failed to get application:" + ex);
        }
    }
}
