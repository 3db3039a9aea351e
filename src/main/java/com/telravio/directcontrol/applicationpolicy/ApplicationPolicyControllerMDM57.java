/*
 * Adds the battery optimization whitelist, policy key 826, to ApplicationPolicyController by
 * overriding its apply, reset, install-time and support hooks. Each hook handles 826 itself and
 * passes every other key to the parent. Applying splits the comma-separated policy value into
 * packages, whitelists each installed one, records a status row per package and stores the policy
 * with an overall result. When a listed package is installed later, it is whitelisted then and the
 * overall result is recomputed from all stored status rows. Resetting removes each listed package
 * from the whitelist and deletes the status rows.
 */
package com.telravio.directcontrol.applicationpolicy;

import android.content.ContentValues;
import android.support.annotation.NonNull;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.utilities.GenericUtil;
import com.telravio.directcontrol.utilities.SimplePolicyObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class ApplicationPolicyControllerMDM57 extends ApplicationPolicyController {

    private final static String TAG = ApplicationPolicyControllerMDM57.class.getSimpleName();

    // cloud db policy key of the battery optimization whitelist
    private static final int POLICY_KEY_BATTERY_OPTIMIZATION_WHITELIST = 826;

    @Override
    protected void applyAppPolicy(ApplicationPolicyManager appManager, DBAdapter db, SimplePolicyObject policyObj) {
        // A null manager skips every key, including those the parent would handle.
        if (appManager == null) {
            LogUtil.debug(TAG,"ApplicationPolicyManager is null, probably it is a non-SAFE, return...");
        } else {
            switch (policyObj.mPolicyName) {
                case POLICY_KEY_BATTERY_OPTIMIZATION_WHITELIST:
                    applyBatteryOptimizationWhiteListPolicy(appManager, db, policyObj);
                    break;

                default:
                    super.applyAppPolicy(appManager, db, policyObj);
                    break;
            }
        }
    }

    @Override
    protected void resetAppPolicy(ApplicationPolicyManager appManager, DBAdapter db, SimplePolicyObject policyObj) {
        switch (policyObj.mPolicyName) {
            case POLICY_KEY_BATTERY_OPTIMIZATION_WHITELIST:
                resetBatteryOptimizationWhiteListPolicy(appManager, db, policyObj);
                break;

            default:
                super.resetAppPolicy(appManager, db, policyObj);
                break;
        }
    }

    @Override
    protected void applyAppPolicyWhenPackageIsInstalled(String pkgName, ApplicationPolicyManager appManager, DBAdapter db, SimplePolicyObject policyObj) {
        switch (policyObj.mPolicyName) {
            case POLICY_KEY_BATTERY_OPTIMIZATION_WHITELIST:
                applyBatteryOptWhiteListPolicyWhenPackageIsInstalled(pkgName, appManager, db, policyObj);
                break;
            default:
                super.applyAppPolicyWhenPackageIsInstalled(pkgName, appManager, db, policyObj);
                break;
        }
    }


    @Override
    protected void checkPolicyForSupport(SimplePolicyObject policyObj) {
        LogUtil.debug(TAG, "checkPolicyForSupport-begin");

        // Key 826 is marked supported without asking the parent.
        switch (policyObj.mPolicyName) {
            case POLICY_KEY_BATTERY_OPTIMIZATION_WHITELIST:
                policyObj.mPolicySupported = true;
                break;
            default:
                super.checkPolicyForSupport(policyObj);
                LogUtil.debug(TAG, "checkPolicyForSupport-end");
                break;
        }

    }

    private void applyBatteryOptWhiteListPolicyWhenPackageIsInstalled(String pkgName, ApplicationPolicyManager appManager, DBAdapter db, SimplePolicyObject policyObject) {
        List<String> pkgNamelist = convertStringToArray(policyObject.mPolicyValue, ",");
        // A package not named in the policy value is ignored, and the stored policy stays
        // unchanged.
        if (pkgNamelist.contains(pkgName)) {
            boolean operationSucceed = appManager.addAppPackageNameToBatteryOptimizationWhiteList(pkgName);
            db.insertPolicySubValueStatus(getContentValues(policyObject, pkgName, getSubValueStatus(operationSucceed)));
            // The status map covers all stored rows for this key, so a failure recorded earlier
            // for another package still keeps the result false.
            HashMap<String, Integer> statusMap = db.getPolicySubValueStatus(policyObject.mPolicyName);
            // the policy is applied only if no sub value failed
            policyObject.mPolicySetResult = !statusMap.containsValue(0);
            db.insertPolicyData2("profile", policyObject);
            notifyApplicationPolicyUi();
        }
    }

    private void applyBatteryOptimizationWhiteListPolicy(ApplicationPolicyManager appManager, DBAdapter db, SimplePolicyObject policyObject) {
        List<String> pkgNamelist = convertStringToArray(policyObject.mPolicyValue, ",");
        List<ContentValues> valuesList = new ArrayList<>();

        // Old status rows are dropped first so rows for packages no longer listed don't linger;
        // the result starts true and only installed packages can turn it false.
        db.deletePolicySubValueStatus(policyObject.mPolicyName);
        policyObject.mPolicySetResult = true;

        for (String pkg : pkgNamelist) {
            if (GenericUtil.checkPackageExistence(pkg)) {
                boolean opera = appManager.addAppPackageNameToBatteryOptimizationWhiteList(pkg);
                ContentValues cv = getContentValues(policyObject, pkg , getSubValueStatus(opera));
                valuesList.add(cv);
                // Example: for the value "a,b,c" where a is whitelisted, b fails and c is not
                // installed, the statuses stored are 1, 0 and 2, and the result goes true, then
                // false, and stays false.
                policyObject.mPolicySetResult = policyObject.mPolicySetResult & opera;
            } else {
                // A missing package is recorded as ignored and leaves the result alone; it can be
                // whitelisted later when the install-time hook runs for it.
                ContentValues cv = getContentValues(policyObject, pkg , ApplicationPolicyConstants.APPLICATION_SUBVALUE_IGNORE);
                valuesList.add(cv);
            }
        }

        // The policy row and the status rows are written after the loop, with the statuses written
        // as one batch.
        db.insertPolicyData2("profile", policyObject);
        db.insertPolicySubValueStatus(valuesList);
    }

    @NonNull
    private ContentValues getContentValues(SimplePolicyObject policyObject, String pkg, int subValueApplyStatus) {
        ContentValues cv = new ContentValues();
        cv.put("policykey", policyObject.mPolicyName);
        cv.put("policy_subvalue", pkg);
        cv.put("policy_subvalue_status", subValueApplyStatus);
        return cv;
    }

    private int getSubValueStatus(boolean operationSucceed) {
        return operationSucceed ? ApplicationPolicyConstants.APPLICATION_SUBVALUE_APPLIED : ApplicationPolicyConstants.APPLICATION_SUBVALUE_APPLY_FAILED;
    }


    private void resetBatteryOptimizationWhiteListPolicy(ApplicationPolicyManager appManager, DBAdapter db, SimplePolicyObject policyObject) {
        List<String> pkgNamelist = convertStringToArray(policyObject.mPolicyValue, ",");
        for(String pkgName : pkgNamelist){
            // Every listed package is passed to the removal, including ones that were never
            // installed or whitelisted.
            appManager.removeAppPackageNameToBatteryOptimizationWhiteList(pkgName);
        }
        db.deletePolicySubValueStatus(policyObject.mPolicyName);
    }
}
