/*
 * Decides whether installed-app reporting is needed and then either sends a report or clears the
 * record of the last one. Reporting counts as required only when MDM is enabled and at least one
 * of these holds: cached restriction policy 91 is on, the device is in kiosk mode, or the app
 * cache is non-empty. A policy 91 that cannot be found counts as on. setReportInstalledApps sends
 * an app-change report only while reporting is required and no "Apps" report is on record.
 */
package com.telravio.directcontrol.restriction;

import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.utils.MDMUtils;
import com.telravio.directcontrol.appstore.MobileApps;
import com.telravio.directcontrol.cache.AppCacheUtil;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.telravio.directcontrol.profile.ProfileManager;
import com.telravio.directcontrol.reporting.ReportingCache;
import com.telravio.directcontrol.reporting.ReportingManager;
import com.telravio.directcontrol.utilities.AppUtils;
import com.telravio.directcontrol.utilities.SimplePolicyObject;

import java.util.Map;

public class RestrictionPolicyUtil {

    private static final String TAG = RestrictionPolicyUtil.class.getSimpleName();

    /**
     * Returns false whenever MDM is disabled, whatever the policy, kiosk mode or cache state.
     */
    public static boolean isRequiredReportInstalledApps() {
        if(MDMUtils.isMDMEnabled()) {
            if (isReportInstalledApps() || AppUtils.isMdmInKioskMode()) {
                return true;
            }
            MobileApps appCacheInCache = AppCacheUtil.getMobileAppsFromCache();
            // A null cache and an empty cache are treated the same, as no reason to report.
            if(appCacheInCache != null &&  appCacheInCache.size() > 0){
                return true;
            }
        }
        return false;
    }

    static boolean setReportInstalledApps() {
        // The else branch runs both when reporting is not required and when an "Apps" report is
        // already on record. In both cases the cache entry and the stored preference are cleared.
        if (RestrictionPolicyUtil.isRequiredReportInstalledApps() && !ReportingCache.getInstance().hasLastReported("Apps")) {
            ReportingManager.getReportingInstance().sendReport(ReportingManager.ReportingEventType.APP_CHANGE);
        } else {
            ReportingCache.getInstance().clearLastReport("Apps");
            TelravioPreferenceUtils.remove("pref_last_apps_reported");
        }
        // Always returns true, whichever branch ran.
        return true;
    }

    static boolean isReportInstalledApps(){
        // Starts as true, so reporting counts as on unless a restriction controller with a cache
        // holds an entry for key 91.
        boolean reportApps = true;
        AbstractPolicyController policyController = ProfileManager.getProfileController().getPolicyController("com.telravio.mobile.restrictions");
        if(policyController != null && policyController instanceof  RestrictionPolicyController){
            Map<Integer, SimplePolicyObject> cachePolicy = ((RestrictionPolicyController)policyController).getPoliciesInCache();
            if(cachePolicy != null) {
                SimplePolicyObject reportAppsPolicy = cachePolicy.get(91);
                if(reportAppsPolicy != null) {
                    reportApps = Boolean.valueOf(reportAppsPolicy.mPolicyValue);
                }
            }
        }
        return reportApps;
    }
}
