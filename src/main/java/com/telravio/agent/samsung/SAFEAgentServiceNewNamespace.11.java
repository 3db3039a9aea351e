package com.telravio.agent.samsung;

import com.telravio.agent.samsung.aidl.AppInfoLastUsageSAFE;
import com.telravio.agent.samsung.utils.LogUtil;
import com.samsung.android.knox.AppIdentity;
import com.samsung.android.knox.EnterpriseDeviceManager;
import com.samsung.android.knox.application.AppInfoLastUsage;
import com.samsung.android.knox.application.ApplicationPolicy;
import java.util.List;

// Wraps Knox application policy calls (force-stop, notification, widget and battery optimization
// lists, app usage and size queries) with permission checks, logging and error handling.
public class SAFEAgentServiceNewNamespace extends SAFEAgentServiceBase {
    /**
     * Every method dereferences this once the permission check passes, so it must be set before
     * any such call. If it is null, the resulting NullPointerException is not caught by the
     * SecurityException handlers and reaches the caller.
     */
    private EnterpriseDeviceManager mEDM;
    @Override
    public synchronized boolean addPackagesToForceStopBlackList(List<String> packageList) {
        // String concatenation calls toString on the list, so a null list logs as "null". The list
        // is then passed to the policy unchanged.
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addPackagesToForceStopBlackList-->Begin"+"  packageList="+packageList);
        // If the caller check fails, the policy is never touched and false is returned directly.
        // Only SecurityException is caught below, so any other runtime exception from the Knox
        // call propagates to the caller.
        boolean ret = ensureCallerPermission();
        if (ret)
        {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                ret = appPolicy.addPackagesToForceStopBlackList(packageList);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.addPackagesToForceStopBlackList");
            } catch (SecurityException e) {
                // At this point ret still holds true from the permission check, so it must be
                // reset here. Otherwise a call that threw would be reported as success. Every
                // boolean method below repeats this reset for the same reason.
                ret = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: "+e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addPackagesToForceStopBlackList-->End");
        return ret;
    }
    @Override
    public synchronized boolean addPackagesToForceStopWhiteList(List<String> packageList) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addPackagesToForceStopWhiteList-->Begin"+"  packageList="+packageList);
        boolean ret = ensureCallerPermission();
        if (ret)
        {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                ret = appPolicy.addPackagesToForceStopWhiteList(packageList);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.addPackagesToForceStopWhiteList");
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: "+e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addPackagesToForceStopWhiteList-->End");
        return ret;
    }
    @Override
    public synchronized boolean addPackagesToNotificationBlackList(List<String> packageList) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addPackagesToNotificationBlackList-->Begin"+"  packageList="+packageList);
        boolean ret = ensureCallerPermission();
        if (ret)
        {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                ret = appPolicy.addPackagesToNotificationBlackList(packageList);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.addPackagesToNotificationBlackList");
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: "+e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addPackagesToNotificationBlackList-->End");
        return ret;
    }
    @Override
    public synchronized boolean addPackagesToNotificationWhiteList(List<String> packageList) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addPackagesToNotificationWhiteList-->Begin"+"  packageList="+packageList);
        boolean ret = ensureCallerPermission();
        if (ret)
        {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                ret = appPolicy.addPackagesToNotificationWhiteList(packageList);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.addPackagesToNotificationWhiteList");
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: "+e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addPackagesToNotificationWhiteList-->End");
        return ret;
    }
    @Override
    public synchronized boolean addPackagesToWidgetBlackList(List<String> packageList) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addPackagesToWidgetBlackList-->Begin"+"  packageList="+packageList);
        boolean ret = ensureCallerPermission();
        if (ret)
        {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                ret = appPolicy.addPackagesToWidgetBlackList(packageList);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.addPackagesToWidgetBlackList");
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: "+e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addPackagesToWidgetBlackList-->End");
        return ret;
    }
    @Override
    public synchronized boolean addPackagesToWidgetWhiteList(List<String> packageList) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addPackagesToWidgetWhiteList-->Begin"+"  packageList="+packageList);
        boolean ret = ensureCallerPermission();
        if (ret)
        {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                ret = appPolicy.addPackagesToWidgetWhiteList(packageList);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.addPackagesToWidgetWhiteList");
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: "+e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addPackagesToWidgetWhiteList-->End");
        return ret;
    }
    /**
     * Unlike the list methods around it, this method is not synchronized, so it can run while
     * another thread holds the instance lock in one of the synchronized methods. The Knox call
     * here returns an int result code rather than a boolean, and isApplicationPolicySuccess maps
     * that code to the returned value.
     */
    @Override
    public boolean addAppPackageToBatteryOptimizationWhiteList(String packageName) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addAppPackageToBatteryOptimizationWhiteList-->Begin"+"  packageName="+packageName);
        boolean ret = ensureCallerPermission();
        if (ret)
        {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                // The identity is built from the package name alone, with null as its second
                // argument.
                AppIdentity appIdentity = new AppIdentity(packageName,null);
                ret = isApplicationPolicySuccess(appPolicy.addPackageToBatteryOptimizationWhiteList(appIdentity));
                LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.addAppPackageToBatteryOptimizationWhiteList: "+ret);
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: "+e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "addAppPackageToBatteryOptimizationWhiteList-->End");
        return ret;
    }
    /**
     * Also not synchronized, like the add counterpart above. The int result code is mapped the
     * same way, so any nonzero code comes back as false and the caller never sees the code itself.
     */
    @Override
    public boolean removeAppPackageFromBatteryOptimizationWhiteList(String packageName) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeAppPackageNameFromBatteryOptimizationWhiteList-->Begin"+"  packageName="+packageName);
        boolean ret = ensureCallerPermission();
        if (ret)
        {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                AppIdentity appIdentity = new AppIdentity(packageName,null);
                ret = isApplicationPolicySuccess(appPolicy.removePackageFromBatteryOptimizationWhiteList(appIdentity));
                LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.removeAppPackageNameFromBatteryOptimizationWhiteList-result: "+ret);
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: "+e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeAppPackageNameFromBatteryOptimizationWhiteList-->End");
        return ret;
    }
    /**
     * Maps an ApplicationPolicy result code to a boolean. Only 0 counts as success. Every other
     * value, negative or positive, is logged as a warning and yields false, so the detail of which
     * failure happened is dropped here.
     */
    private boolean isApplicationPolicySuccess(int error)
    {
        boolean isSuccess = false;
        switch (error)
        {
            case 0: // SUCCESS
                isSuccess = true;
                break;
            default:
                LogUtil.warning("SAFEAgentServiceNewNamespace", "isApplicationPolicySuccess: "+error);
                isSuccess = false;
                break;
        }
        return isSuccess;
    }
    /**
     * Returns null in three cases: the caller check fails, the policy returns null, or
     * SecurityException is thrown. An empty array from the policy is still converted and returned,
     * so null and empty mean different things to the caller.
     */
    @Override
    public synchronized AppInfoLastUsageSAFE[] getAllAppLastUsage() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getAllAppLastUsage-->Begin");
        boolean ret = ensureCallerPermission();
        AppInfoLastUsageSAFE[] appInfoSAFE = null;
        if (ret)
        {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                AppInfoLastUsage[] appInfo = appPolicy.getAllAppLastUsage();
                // Conversion to the AIDL-side type happens only for a non-null result. A null from
                // the policy is passed on as null rather than turned into an empty array.
                if (appInfo != null) {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.getAllAppLastUsage success, appInfo.length()="+appInfo.length);
                    appInfoSAFE = ObjectConverterUtility.convertFrom(appInfo);
                } else {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.getAllAppLastUsage failed");
                }
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: "+e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getAllAppLastUsage-->End");
        return appInfoSAFE;
    }
    /**
     * Returns the policy's array as is, without conversion. The result is null when the caller
     * check fails, when the policy gives null, or when SecurityException is thrown. Because
     * blackList is assigned inside the try, a throw leaves it null.
     */
    @Override
    public synchronized String[] getAppPermissionsBlackList() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getAppPermissionsBlackList-->Begin");
        boolean ret = ensureCallerPermission();
        String[] blackList = null;
        if (ret)
        {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                blackList = appPolicy.getAppPermissionsBlackList();
                if(blackList!=null)
                {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.getAppPermissionsBlackList success, blackList.length="+blackList.length);
                }
                else
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.getAppPermissionsBlackList failed");
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: "+e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getAppPermissionsAllBlackLists-->End");
        return blackList;
    }
    /**
     * Returns -1 when the caller check fails or the call throws SecurityException. Because ret is
     * assigned only after the call returns, a throw leaves -1 in place. Callers cannot tell these
     * failures apart from a -1 returned by the policy call itself.
     */
    @Override
    public synchronized long getApplicationCacheSize(String packageName) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getApplicationCacheSize-->Begin");
        long ret = -1;
        boolean ret0 = ensureCallerPermission();
        if (ret0)
        {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                // packageName goes straight to the policy with no null or empty check in this
                // method.
                ret = appPolicy.getApplicationCacheSize(packageName);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.getApplicationCacheSize size="+ret);
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: "+e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getApplicationCacheSize-->End");
        return ret;
    }
    /**
     * Uses the same -1 convention as getApplicationCacheSize: -1 for a failed caller check or a
     * SecurityException, indistinguishable from a -1 result.
     */
    @Override
    public synchronized long getApplicationCodeSize(String packageName) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getApplicationCodeSize-->Begin, packageName="+packageName);
        long ret = -1;
        boolean ret0 = ensureCallerPermission();
        if (ret0)
        {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                ret = appPolicy.getApplicationCodeSize(packageName);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.getApplicationCodeSize size="+ret);
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: "+e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getApplicationCodeSize-->End");
        return ret;
    }
    /**
     * Uses the same -1 convention. A failed caller check, a SecurityException and a genuine -1
     * from the policy all look alike to the caller.
     */
    @Override
    public synchronized long getApplicationCpuUsage(String packageName) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getApplicationCpuUsage-->Begin, packageName="+packageName);
        long cpuUseage = -1;
        boolean ret0 = ensureCallerPermission();
        if (ret0)
        {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                cpuUseage = appPolicy.getApplicationCpuUsage(packageName);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.getApplicationCpuUsage cpuUseage="+cpuUseage);
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: "+e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getApplicationCpuUsage-->End");
        return cpuUseage;
    }
    /**
     * Uses the same -1 convention as the other size getters.
     */
    @Override
    public synchronized long getApplicationDataSize(String packageName) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getApplicationDataSize-->Begin, packageName="+packageName);
        long dataSize = -1;
        boolean ret = ensureCallerPermission();
        if (ret)
        {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                dataSize = appPolicy.getApplicationDataSize(packageName);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.getApplicationDataSize dataSize="+dataSize);
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: "+e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getApplicationDataSize-->End");
        return dataSize;
    }
    /**
     * Uses the same -1 convention as the other size getters. size keeps -1 unless the policy call
     * returns normally.
     */
    @Override
    public synchronized long getApplicationTotalSize(String packageName) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getApplicationTotalSize-->Begin, packageName="+packageName);
        long size = -1;
        boolean ret = ensureCallerPermission();
        if (ret)
        {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                size = appPolicy.getApplicationTotalSize(packageName);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.getApplicationTotalSize success="+ret);
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: "+e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getApplicationTotalSize-->End");
        return size;
    }
    /**
     * Follows the same null contract as getAllAppLastUsage. Any non-null policy result, including
     * an empty one, is converted.
     */
    @Override
    public synchronized AppInfoLastUsageSAFE[] getAvgNoAppUsagePerMonth() {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getAvgNoAppUsagePerMonth-->Begin");
        boolean ret = ensureCallerPermission();
        AppInfoLastUsageSAFE[] appInfoSAFE = null;
        if (ret)
        {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                AppInfoLastUsage[] appInfo = appPolicy.getAvgNoAppUsagePerMonth();
                if (appInfo != null)
                {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.getAvgNoAppUsagePerMonth success");
                    appInfoSAFE = ObjectConverterUtility.convertFrom(appInfo);
                } else {
                    LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.getAvgNoAppUsagePerMonth failed");
                }
            } catch (SecurityException e) {
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: " + e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "getAvgNoAppUsagePerMonth-->End");
        return appInfoSAFE;
    }
    /**
     * Removes a single name rather than a list. The result comes directly from the boolean Knox
     * call, or is false after a failed check or a SecurityException.
     */
    @Override
    public synchronized boolean removeAppPackageNameFromBlackList(String packageName) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeAppPackageNameFromBlackList-->Begin");
        boolean ret = ensureCallerPermission();
        if (ret)
        {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                ret = appPolicy.removeAppPackageNameFromBlackList(packageName);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.removeAppPackageNameFromBlackList success="+ret);
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: "+e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeAppPackageNameFromBlackList-->End");
        return ret;
    }
    /**
     * Follows the same contract as removeAppPackageNameFromBlackList. false covers a denied
     * caller, a policy refusal and a SecurityException alike.
     */
    @Override
    public synchronized boolean removeAppPackageNameFromWhiteList(String packageName) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeAppPackageNameFromWhiteList-->Begin, packageName="+packageName);
        boolean ret = ensureCallerPermission();
        if (ret)
        {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                ret = appPolicy.removeAppPackageNameFromWhiteList(packageName);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.removeAppPackageNameFromWhiteList success="+ret);
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: "+e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeAppPackageNameFromWhiteList-->End");
        return ret;
    }
    /**
     * The permission string is passed through unchanged. false is returned for a failed caller
     * check, a refusal from the policy, or a SecurityException.
     */
    @Override
    public synchronized boolean removeAppPermissionFromBlackList(String appPermission) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeAppPermissionFromBlackList-->Begin, appPermission="+appPermission);
        boolean ret = ensureCallerPermission();
        if (ret)
        {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                ret = appPolicy.removeAppPermissionFromBlackList(appPermission);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.removeAppPermissionFromBlackList success="+ret);
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: "+e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeAppPermissionFromBlackList-->End");
        return ret;
    }
    /**
     * The signature string is passed through unchanged, with the same false-on-any-failure
     * contract as the other removal methods.
     */
    @Override
    public synchronized boolean removeAppSignatureFromBlackList(String appSignature) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeAppSignatureFromBlackList-->Begin, appSignature="+appSignature);
        boolean ret = ensureCallerPermission();
        if (ret)
        {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                ret = appPolicy.removeAppSignatureFromBlackList(appSignature);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.removeAppSignatureFromBlackList success="+ret);
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: "+e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeAppSignatureFromBlackList-->End");
        return ret;
    }
    @Override
    public synchronized boolean removeAppSignatureFromWhiteList(String appSignature) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeAppSignatureFromWhiteList-->Begin, appSignature="+appSignature);
        boolean ret = ensureCallerPermission();
        if (ret)
        {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                ret = appPolicy.removeAppSignatureFromWhiteList(appSignature);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.removeAppSignatureFromWhiteList success="+ret);
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: "+e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removeAppSignatureFromWhiteList-->End");
        return ret;
    }
    /**
     * Removal counterpart of addPackagesToForceStopBlackList. It follows the same sequence: caller
     * check, then the policy call, with false on a SecurityException.
     */
    @Override
    public synchronized boolean removePackagesFromForceStopBlackList(List<String> packageList) {
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removePackagesFromForceStopBlackList-->Begin, packageList="+packageList);
        boolean ret = ensureCallerPermission();
        if (ret)
        {
            ApplicationPolicy appPolicy = mEDM.getApplicationPolicy();
            try {
                ret = appPolicy.removePackagesFromForceStopBlackList(packageList);
                LogUtil.debug("SAFEAgentServiceNewNamespace", "appPolicy.removePackagesFromForceStopBlackList success="+ret);
            } catch (SecurityException e) {
                ret = false;
                LogUtil.warning("SAFEAgentServiceNewNamespace", "SecurityException: "+e);
            }
        }
        LogUtil.debug("SAFEAgentServiceNewNamespace", "removePackagesFromForceStopBlackList-->End");
        return ret;
    }
}
