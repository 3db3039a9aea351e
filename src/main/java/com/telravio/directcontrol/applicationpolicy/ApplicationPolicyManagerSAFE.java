/*
 * Forwards application-policy requests to a remote agent service over Binder and turns each reply
 * into a boolean, an array or null. The requests cover package, permission and signature
 * block/allow lists, force-stop, notification, widget and per-permission package lists, install
 * and uninstall modes, enabling and disabling apps, uninstalling, battery-optimization exemptions
 * and last-usage data. Callers get the single instance through getInstance, which also refreshes
 * the static service handle that every forwarding method reads at call time. When that handle is
 * null or a call throws RemoteException, the method returns false or null instead of failing.
 * Home-shortcut requests for two phone package names are handled locally: the code resolves a
 * dialer activity and asks AppShortcutFactory to create or delete the shortcut, while every other
 * package goes to the agent.
 */
package com.telravio.directcontrol.applicationpolicy;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.telephony.TelephonyManager;

import com.telravio.agent.samsung.aidl.AppInfoLastUsageSAFE;
import com.telravio.agent.samsung.aidl.ISAFEAgentService;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.directcontrol.TelravioApplication;
import com.telravio.directcontrol.SamsungAgentManager;
import com.telravio.directcontrol.appmgmt.appshortcut.AppShortcutFactory;
import com.telravio.directcontrol.appstore.DownloadService;

import java.util.HashSet;
import java.util.List;

/**
 * Holds no per-instance state apart from the three phone ComponentName constants, so any instance
 * behaves the same. All agent-backed methods share one shape: default result, null check on
 * mAgentService, one remote call, then a begin/end log pair around it.
 */
final public class ApplicationPolicyManagerSAFE implements ApplicationPolicyManager {

    /**
     * Log tag shared by every message from this class, so filtering on it captures all policy
     * calls.
     */
    private static final String TAG = "ApplicationPolicyManager";
    /**
     * Created lazily on the first getInstance call and reused afterwards.
     */
    private static ApplicationPolicyManagerSAFE mInstance = null;
    /**
     * Static and overwritten on every getInstance call, so all holders of the instance see the
     * handle from the most recent getInstance call by anyone. A null value makes each agent-backed
     * method return its default without a remote call.
     */
    private static ISAFEAgentService mAgentService;
    /**
     * Matched literally by the switch statements in addHomeShortcut and deleteHomeShortcut to take
     * the local phone-shortcut path instead of asking the agent.
     */
    private static final String PHONE_PACKAGE_NAME = "com.android.contacts.phone";
    /**
     * Second literal switch key; it selects only the Samsung dialer component as a candidate.
     */
    private static final String PHONE_PACKAGE_NAME_SAMSUNG = "com.samsung.android.contacts.phone";
    /**
     * Dialer activity tried first on API 17 and below, and second on newer releases.
     */
    private final ComponentName PHONE_COMPONENT_DEFAULT = new ComponentName("com.android.contacts", "com.android.contacts.activities.DialtactsActivity");
    /**
     * Dialer activity tried first when SDK_INT is greater than JELLY_BEAN_MR1 (API 18 and up), and
     * second on older releases.
     */
    private final ComponentName PHONE_COMPONENT_JELLY_BEAN_MR1 = new ComponentName("com.android.contacts", "com.android.dialer.DialtactsActivity");
    /**
     * Always the last candidate for the generic phone package, and the only candidate for the
     * Samsung phone package.
     */
    private final ComponentName PHONE_COMPONENT_SAMSUNG = new ComponentName("com.samsung.android.contacts", "com.android.dialer.DialtactsActivity");

    /**
     * Private, so the only way to obtain an instance is getInstance.
     */
    private ApplicationPolicyManagerSAFE() {
    }

    /**
     * Returns the shared instance after refreshing the agent handle, so calling it again after the
     * agent binds makes later calls reach the service.
     */
    public static ApplicationPolicyManagerSAFE getInstance() {
        if (mInstance == null) {
            mInstance = new ApplicationPolicyManagerSAFE();
        }

        // Reassigned even when the instance already exists; if SamsungAgentManager has no service
        // yet, this stores null and the forwarding methods return false or null.
        mAgentService = SamsungAgentManager.getInstance().getAgentService();
        return mInstance;
    }

    @Override
    public boolean downloadInstallAppSilently(Context context) {
        DownloadService.startDownloadRecommendApp(context);
        // Returns false regardless of whether the download starts, so callers cannot use the
        // return value as a success signal.
        return false;
    }

    @Override
    public boolean addAppPackageNameToBlackList(String packageName) {
        LogUtil.debug(TAG, "addAppPackageNameToBlackList-begin packageName: " + packageName);

        // Stays false both when no agent is bound and when the remote call throws, so false does
        // not tell the caller which case occurred.
        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.addAppPackageNameToBlackList(packageName);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
        }

        LogUtil.debug(TAG, "addAppPackageNameToBlackList-end result: " + result);
        return result;
    }

    @Override
    public boolean addAppPackageNameToWhiteList(String packageName) {
        LogUtil.debug(TAG, "addAppPackageNameToWhiteList-begin packageName: " + packageName);

        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.addAppPackageNameToWhiteList(packageName);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
        }

        LogUtil.debug(TAG, "addAppPackageNameToWhiteList-end result: " + result);
        return result;
    }

    @Override
    public boolean addAppPermissionToBlackList(String appPermission) {
        LogUtil.debug(TAG, "addAppPermissionToBlackList-begin appPermission: " + appPermission);

        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.addAppPermissionToBlackList(appPermission);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
        }

        LogUtil.debug(TAG, "addAppPermissionToBlackList-end result: " + result);
        return result;
    }

    @Override
    public boolean addAppSignatureToBlackList(String appSignature) {
        LogUtil.debug(TAG, "addAppSignatureToBlackList-begin appSignature: " + appSignature);

        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.addAppSignatureToBlackList(appSignature);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
        }

        LogUtil.debug(TAG, "addAppSignatureToBlackList-end result: " + result);
        return result;
    }

    @Override
    public boolean addAppSignatureToWhiteList(String appSignature) {
        LogUtil.debug(TAG, "addAppSignatureToWhiteList-begin appSignature: " + appSignature);

        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.addAppSignatureToWhiteList(appSignature);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
        }

        LogUtil.debug(TAG, "addAppSignatureToWhiteList-end result: " + result);
        return result;
    }

    @Override
    public boolean addHomeShortcut(String pkgName, String homePkgName) {
        LogUtil.debug(TAG, "addHomeShortcut-begin pkgName: " + pkgName + " homePkgName: " + homePkgName);

        boolean result = false;
        // A null pkgName must be filtered out here, because a switch on a null String throws
        // NullPointerException; the result stays false.
        if(pkgName != null) {
            switch (pkgName) {
                case PHONE_PACKAGE_NAME:
                    // Picks the candidate order by platform level. For example, on API 23 the
                    // order is DialtactsActivity in the dialer package, then the older contacts
                    // activity, then the Samsung component, and the first one that resolves is
                    // used.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        result = addPhoneShortCut(PHONE_COMPONENT_JELLY_BEAN_MR1, PHONE_COMPONENT_DEFAULT, PHONE_COMPONENT_SAMSUNG);
                    } else {
                        result = addPhoneShortCut(PHONE_COMPONENT_DEFAULT, PHONE_COMPONENT_JELLY_BEAN_MR1, PHONE_COMPONENT_SAMSUNG);
                    }
                    break;

                // The Samsung phone package has a single candidate, so if that component does not
                // resolve, the result is false.
                case PHONE_PACKAGE_NAME_SAMSUNG:
                    result = addPhoneShortCut(PHONE_COMPONENT_SAMSUNG);
                    break;

                default:
                    // Without an agent, other packages return false because the local path covers
                    // only the two phone names.
                    if (mAgentService != null) {
                        try {
                            result = mAgentService.addHomeShortcut(pkgName, homePkgName);
                        } catch (RemoteException e) {
                            // Logged at error level, unlike the debug-level logging in the plain
                            // forwarding methods.
                            LogUtil.error(TAG, "Failed to addHomeShortCut: " + e.getMessage());
                        }
                    }
                    break;
            }
        }

        LogUtil.debug(TAG, "addHomeShortcut-end result: " + result);
        return result;
    }

    @Override
    public boolean isHomeShortcutExist(String pkgName, String homePkgName) {
        LogUtil.debug(TAG, "isHomeShortcutExist-begin pkgName: " + pkgName + ", homePkgName: " + homePkgName);

        boolean result = false;
        // Both the package name and the agent handle must be present; otherwise the method returns
        // false without a remote call.
        if(pkgName != null && mAgentService != null) {
            try {
                // Copies the agent's list into a HashSet for the lookup; the second argument is
                // passed as true on every call.
                HashSet<String> existedShortcutPkgNames = new HashSet<>(mAgentService.getHomeShortcuts(homePkgName, true));
                // Exact, case-sensitive string match against the names the agent returned.
                result = existedShortcutPkgNames.contains(pkgName);
            } catch (RemoteException e) {
                LogUtil.error(TAG, "Failed to isHomeShortcutExist: " + e.getMessage());
            }
        }

        LogUtil.debug(TAG, "isHomeShortcutExist-end result: " + result);
        return result;
    }

    /**
     * Calling counts as supported when the telephony stack reports any phone type other than
     * PHONE_TYPE_NONE, for example GSM or CDMA. A device that reports NONE gets no phone shortcut,
     * and the caller sees false.
     */
    private boolean isSupportCalling(){
        boolean support = false;
        // Looks up TelephonyManager from the application context, so the check does not depend on
        // a caller-supplied Context.
        TelephonyManager tm = (TelephonyManager) TelravioApplication.getAppInstance().getSystemService(Context.TELEPHONY_SERVICE);

        if (tm.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE) {               // Telephony stack available
            LogUtil.debug(TAG, "Support call");
            support = true;
        } else {
            LogUtil.debug(TAG, "Does not support call");
        }

        return support;
    }

    /**
     * Tries the given components in order and uses the first one the PackageManager resolves, so
     * argument order sets priority. Returns true only when a shortcut was created, and false when
     * the device has no telephony or no component resolves.
     */
    private boolean addPhoneShortCut(@NonNull ComponentName... componentName) {
        // Stays false unless a candidate resolved and createPhoneShortcut was reached.
        boolean result = false;
        // The telephony check runs before any package lookup, so devices without a phone type skip
        // resolution entirely.
        if (isSupportCalling()) {
            Context context = TelravioApplication.getAppInstance();
            PackageManager pm = context.getPackageManager();
            // Declared outside the loop so that after a break they still hold the matching
            // candidate's intent and ResolveInfo.
            Intent intent = null;
            ResolveInfo info = null;

            // Guards against an explicitly passed null array; an empty argument list skips the
            // loop, leaves both variables null and yields false.
            if (componentName != null) {
                for (ComponentName cn : componentName) {
                    intent = new Intent().setComponent(cn);
                    // Flags of 0 ask for the activity matching the explicit component. A null
                    // result means the component is not installed, and the loop moves on to the
                    // next candidate.
                    info = pm.resolveActivity(intent, 0);
                    if (info != null) {
                        break;
                    }
                }
            }

            // If no candidate resolves, info holds the last null lookup, so no shortcut is created
            // even though intent is non-null.
            if (info != null && intent != null) {
                Bitmap icon = null;
                Drawable drawable = info.loadIcon(pm);
                // Only a BitmapDrawable provides a Bitmap directly; any other drawable type leaves
                // icon null, and the shortcut is still requested with that null icon.
                if (drawable instanceof BitmapDrawable) {
                    icon = ((BitmapDrawable) drawable).getBitmap();
                }
                String name = null;
                // The resolved activity's label becomes the shortcut name; a null label passes a
                // null name on.
                CharSequence label = info.loadLabel(pm);
                if (label != null) {
                    name = label.toString();
                }
                // setAction modifies and returns the same intent, so the shortcut launches the
                // resolved component with ACTION_MAIN.
                AppShortcutFactory.getInstance().createPhoneShortcut(name, intent.setAction(Intent.ACTION_MAIN), icon);
                // Success is set as soon as createPhoneShortcut returns, because that call gives
                // back no outcome to check.
                result = true;
            }
        }

        return result;
    }

    /**
     * Mirrors addPhoneShortCut with the same first-resolving-component search. It passes the same
     * label and ACTION_MAIN intent that addPhoneShortCut builds for that component, but loads no
     * icon. Returns true in every case.
     */
    private boolean deletePhoneShortcut(ComponentName... componentName) {
        // Without telephony nothing is deleted, yet the method still returns true below.
        if (isSupportCalling()) {
            Context context = TelravioApplication.getAppInstance();
            PackageManager pm = context.getPackageManager();
            Intent intent = null;
            ResolveInfo info = null;

            // Same candidate search as addPhoneShortCut, so for a given argument list both methods
            // settle on the same component.
            if (componentName != null) {
                for (ComponentName cn : componentName) {
                    intent = new Intent().setComponent(cn);
                    info = pm.resolveActivity(intent, 0);
                    if (info != null) {
                        break;
                    }
                }
            }

            // When no candidate resolves, no delete is requested.
            if (info != null && intent != null) {
                String name = null;
                // The label is loaded the same way as when creating, so the name passed here
                // equals the name used at creation on the same device.
                CharSequence label = info.loadLabel(pm);
                if (label != null) {
                    name = label.toString();
                }
                AppShortcutFactory.getInstance().deletePhoneShortcut(name, intent.setAction(Intent.ACTION_MAIN));
            }
        }

        // Always true, so deleteHomeShortcut reports success for both phone package names whether
        // or not a shortcut was removed.
        return true;
    }

    @Override
    public boolean addPackagesToForceStopBlackList(List<String> packageList) {
        LogUtil.debug(TAG, "addPackagesToForceStopBlackList-begin");

        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.addPackagesToForceStopBlackList(packageList);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
        }

        LogUtil.debug(TAG, "addPackagesToForceStopBlackList-end result: " + result);
        return result;
    }

    @Override
    public boolean addPackagesToForceStopWhiteList(List<String> packageList) {
        LogUtil.debug(TAG, "addPackagesToForceStopWhiteList-begin");

        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.addPackagesToForceStopWhiteList(packageList);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
        }

        LogUtil.debug(TAG, "addPackagesToForceStopWhiteList-end result: " + result);
        return result;
    }

    @Override
    public boolean addPackagesToNotificationBlackList(List<String> packageList) {
        LogUtil.debug(TAG, "addPackagesToNotificationBlackList-begin");

        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.addPackagesToNotificationBlackList(packageList);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
        }

        LogUtil.debug(TAG, "addPackagesToNotificationBlackList-end result: " + result);
        return result;
    }

    @Override
    public boolean addPackagesToNotificationWhiteList(List<String> packageList) {
        LogUtil.debug(TAG, "addPackagesToNotificationWhiteList-begin");
        boolean result = false;
        if (mAgentService != null && packageList!=null) {
            try {
                result = mAgentService.addPackagesToNotificationWhiteList(packageList);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
        }

        LogUtil.debug(TAG, "addPackagesToNotificationWhiteList-end result: " + result);
        return result;

    }

    @Override
    public boolean addPackagesToWidgetBlackList(List<String> packageList) {
        LogUtil.debug(TAG, "addPackagesToWidgetBlackList-begin");

        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.addPackagesToWidgetBlackList(packageList);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
        }

        LogUtil.debug(TAG, "addPackagesToWidgetBlackList-end result: " + result);
        return result;
    }

    @Override
    public boolean addPackagesToWidgetWhiteList(List<String> packageList) {
        LogUtil.debug(TAG, "addPackagesToWidgetWhiteList-begin");

        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.addPackagesToWidgetWhiteList(packageList);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
        }

        LogUtil.debug(TAG, "addPackagesToWidgetWhiteList-end result: " + result);
        return result;
    }

    @Override
    public boolean addAppPackageNameToBatteryOptimizationWhiteList(String packageName) {
        //Battery Optimization of Doze Mode API
        LogUtil.debug(TAG, "addAppPackageToBatteryOptimizationWhiteList-begin packageName: " + packageName);

        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.addAppPackageToBatteryOptimizationWhiteList(packageName);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
        }

        LogUtil.debug(TAG, "addAppPackageToBatteryOptimizationWhiteList-end result: " + result);
        return result;
    }

    @Override
    public boolean deleteHomeShortcut(String pkgName, String homePkgName) {
        LogUtil.debug(TAG, "deleteHomeShortcut-begin pkgName: " + pkgName + " homePkgName: " + homePkgName);

        boolean result = false;
        // Null pkgName returns false for the same reason as in addHomeShortcut: switching on null
        // would throw.
        if(pkgName != null) {
            switch (pkgName) {
                case PHONE_PACKAGE_NAME:
                    // API 18 and up tries the dialer-package activity first, matching the order
                    // used when the shortcut was added.
                    if (Build.VERSION.SDK_INT > Build.VERSION_CODES.JELLY_BEAN_MR1) {
                        result = deletePhoneShortcut(PHONE_COMPONENT_JELLY_BEAN_MR1, PHONE_COMPONENT_DEFAULT, PHONE_COMPONENT_SAMSUNG);
                    } else {
                        result = deletePhoneShortcut(PHONE_COMPONENT_DEFAULT, PHONE_COMPONENT_JELLY_BEAN_MR1, PHONE_COMPONENT_SAMSUNG);
                    }
                    break;

                // Because deletePhoneShortcut always returns true, both phone branches report
                // true.
                case PHONE_PACKAGE_NAME_SAMSUNG:
                    result = deletePhoneShortcut(PHONE_COMPONENT_SAMSUNG);
                    break;

                default:
                    // Only this default branch can yield false after a non-null pkgName, when the
                    // agent is missing or throws.
                    if (mAgentService != null) {
                        try {
                            result = mAgentService.deleteHomeShortcut(pkgName, homePkgName);
                        } catch (RemoteException e) {
                            LogUtil.error(TAG, "Failed to deleteHomeShortcut " + e.getMessage());
                        }
                    }
                    break;
            }
        }
        LogUtil.debug(TAG, "deleteHomeShortcut-end result: " + result);
        return result;
    }

    @Override
    public AppInfoLastUsageSAFE[] getAllAppLastUsage() {
        LogUtil.debug(TAG, "getAllAppLastUsage-begin");

        AppInfoLastUsageSAFE[] result = null;
        if (mAgentService != null) {
            try {
                result = mAgentService.getAllAppLastUsage();
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
        }

        // Concatenating an array logs its type and identity hash, not its entries.
        LogUtil.debug(TAG, "getAllAppLastUsage-end result: " + result);
        return result;
    }

    @Override
    public String[] getAppPermissionsBlackList() {
        LogUtil.debug(TAG, "getAppPermissionsBlackList-begin");

        String[] result = null;
        if (mAgentService != null) {
            try {
                result = mAgentService.getAppPermissionsBlackList();
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
        }

        LogUtil.debug(TAG, "getAppPermissionsBlackList-end result: " + result);
        return result;
    }

    @Override
    public boolean removeAppPackageNameFromBlackList(String packageName) {
        LogUtil.debug(TAG, "removeAppPackageNameFromBlackList-begin packageName: " + packageName);

        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.removeAppPackageNameFromBlackList(packageName);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
        }

        LogUtil.debug(TAG, "removeAppPackageNameFromBlackList-end result: " + result);
        return result;
    }

    @Override
    public boolean removeAppPackageNameFromWhiteList(String packageName) {
        LogUtil.debug(TAG, "removeAppPackageNameFromWhiteList-begin packageName: " + packageName);

        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.removeAppPackageNameFromWhiteList(packageName);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
        }

        LogUtil.debug(TAG, "removeAppPackageNameFromWhiteList-end result: " + result);
        return result;
    }

    @Override
    public boolean removeAppPermissionFromBlackList(String appPermission) {
        LogUtil.debug(TAG, "removeAppPermissionFromBlackList-begin appPermission: " + appPermission);

        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.removeAppPermissionFromBlackList(appPermission);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
        }

        LogUtil.debug(TAG, "removeAppPermissionFromBlackList-end result: " + result);
        return result;
    }

    @Override
    public boolean removeAppSignatureFromBlackList(String appSignature) {
        LogUtil.debug(TAG, "removeAppSignatureFromBlackList-begin appSignature: " + appSignature);

        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.removeAppSignatureFromBlackList(appSignature);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
        }

        LogUtil.debug(TAG, "removeAppSignatureFromBlackList-end result: " + result);
        return result;
    }

    @Override
    public boolean removeAppSignatureFromWhiteList(String appSignature) {
        LogUtil.debug(TAG, "removeAppSignatureFromWhiteList-begin : " + appSignature);

        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.removeAppSignatureFromWhiteList(appSignature);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
        }

        LogUtil.debug(TAG, "removeAppSignatureFromWhiteList-end result: " + result);
        return result;
    }

    @Override
    public boolean removePackagesFromForceStopBlackList(List<String> packageList) {
        LogUtil.debug(TAG, "removePackagesFromForceStopBlackList-begin");

        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.removePackagesFromForceStopBlackList(packageList);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
        }

        LogUtil.debug(TAG, "removePackagesFromForceStopBlackList-end result: " + result);
        return result;
    }

    @Override
    public boolean removePackagesFromForceStopWhiteList(List<String> packageList) {
        LogUtil.debug(TAG, "removePackagesFromForceStopWhiteList-begin");
        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.removePackagesFromForceStopWhiteList(packageList);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
        }

        LogUtil.debug(TAG, "removePackagesFromForceStopWhiteList-end result: " + result);
        return result;
    }

    @Override
    public boolean removePackagesFromNotificationBlackList(List<String> packageList) {
        LogUtil.debug(TAG, "removePackagesFromNotificationBlackList-begin");
        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.removePackagesFromNotificationBlackList(packageList);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
        }

        LogUtil.debug(TAG, "removePackagesFromNotificationBlackList-end result: " + result);
        return result;

    }


    @Override
    public boolean removePackagesFromNotificationWhiteList(List<String> packageList) {
        LogUtil.debug(TAG, "removePackagesFromNotificationWhiteList-begin");
        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.removePackagesFromNotificationWhiteList(packageList);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
        }

        LogUtil.debug(TAG, "removePackagesFromNotificationWhiteList-end result: " + result);
        return result;
    }

    @Override
    public boolean removePackagesFromWidgetBlackList(List<String> packageList) {
        LogUtil.debug(TAG, "removePackagesFromWidgetBlackList-begin");
        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.removePackagesFromWidgetBlackList(packageList);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
        }

        LogUtil.debug(TAG, "removePackagesFromWidgetBlackList-end result: " + result);
        return result;
    }

    @Override
    public boolean removePackagesFromWidgetWhiteList(List<String> packageList) {
        LogUtil.debug(TAG, "removePackagesFromWidgetWhiteList-begin");
        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.removePackagesFromWidgetWhiteList(packageList);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
        }

        LogUtil.debug(TAG, "removePackagesFromWidgetWhiteList-end result: " + result);
        return result;
    }

    @Override
    public boolean removeAppPackageNameToBatteryOptimizationWhiteList(String packageName) {
        //Battery Optimization of Doze Mode API
        LogUtil.debug(TAG, "removeAppPackageNameToBatteryOptimizationWhiteList-begin");
        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.removeAppPackageFromBatteryOptimizationWhiteList(packageName);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
        }

        LogUtil.debug(TAG, "removeAppPackageNameToBatteryOptimizationWhiteList-end result: " + result);
        return result;
    }

    @Override
    public boolean setApplicationInstallationMode(int installationMode) {
        LogUtil.debug(TAG, "setApplicationInstallationMode-begin installationMode: " + installationMode);

        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.setApplicationInstallationMode(installationMode);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
        }

        LogUtil.debug(TAG, "setApplicationInstallationMode-end result: " + result);
        return result;
    }

    @Override
    public boolean setApplicationNotificationMode(int mode) {
        LogUtil.debug(TAG, "setApplicationNotificationMode-begin mode: " + mode);

        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.setApplicationNotificationMode(mode);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
        }

        LogUtil.debug(TAG, "setApplicationNotificationMode-end result: " + result);
        return result;
    }

    @Override
    public String[] setApplicationStateList(String[] pkgList, boolean state) {
        // pkgList is logged as an array reference, so the log does not show the package names.
        LogUtil.debug(TAG, "setApplicationStateList-begin pkgList: " + pkgList + " state: " + state);

        String[] result = null;
        if (mAgentService != null) {
            try {
                result = mAgentService.setApplicationStateList(pkgList, state);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
        }
        LogUtil.debug(TAG, "setApplicationStateList-end result: " + result);
        return result;

    }

    @Override
    public boolean setApplicationUninstallationDisabled(String packageName) {
        LogUtil.debug(TAG, "setApplicationUninstallationDisabled-begin packageName: " + packageName);

        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.setApplicationUninstallationDisabled(packageName);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
        }

        LogUtil.debug(TAG, "setApplicationUninstallationDisabled-end result: " + result);
        return result;
    }

    @Override
    public boolean setApplicationUninstallationEnabled(String packageName) {
        LogUtil.debug(TAG, "setApplicationUninstallationEnabled-begin packageName: " + packageName);

        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.setApplicationUninstallationEnabled(packageName);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
        }

        LogUtil.debug(TAG, "setApplicationUninstallationEnabled-end result: " + result);
        return result;
    }

    @Override
    public boolean setApplicationUninstallationMode(int uninstallationMode) {
        LogUtil.debug(TAG, "setApplicationUninstallationMode-begin uninstallationMode: " + uninstallationMode);

        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.setApplicationUninstallationMode(uninstallationMode);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
        }

        LogUtil.debug(TAG, "setApplicationUninstallationMode-end result: " + result);
        return result;
    }

    @Override
    public boolean setAsManagedApp(String packageName) {
        LogUtil.debug(TAG, "setAsManagedApp-begin packageName: " + packageName);

        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.setAsManagedApp(packageName);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
        }

        LogUtil.debug(TAG, "setAsManagedApp-end result: " + result);
        return result;
    }

    @Override
    public boolean setDisableApplication(String packageName) {
        LogUtil.debug(TAG, "setDisableApplication-begin packageName: " + packageName);

        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.setDisableApplication(packageName);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
        }

        LogUtil.debug(TAG, "setDisableApplication-end result: " + result);
        return result;
    }

    @Override
    public boolean setEnableApplication(String packageName) {
        LogUtil.debug(TAG, "setEnableApplication-begin packageName: " + packageName);

        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.setEnableApplication(packageName);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
        }

        LogUtil.debug(TAG, "setEnableApplication-end result: " + result);
        return result;
    }

    @Override
    public boolean uninstallApplication(String packageName, boolean keepDataAndCache) {
        LogUtil.debug(TAG, "uninstallApplication-begin packageName: " + packageName + " keepDataAndCache: " + keepDataAndCache);

        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.uninstallApplication(packageName, keepDataAndCache);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
        }

        LogUtil.debug(TAG, "uninstallApplication-end result: " + result);
        return result;
    }

    @Override
    public boolean addPackagesToPermissionBlackList(String permission, List<String> pkgNameList) {
        LogUtil.debug(TAG, "addPackagesToPermissionBlackList-begin permission: " + permission);

        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.addPackagesToPermissionBlackList(permission, pkgNameList);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
        }

        LogUtil.debug(TAG, "addPackagesToPermissionBlackList-end result: " + result);
        return result;
    }

    @Override
    public boolean addPackagesToPermissionWhiteList(String permission, List<String> pkgNameList) {
        LogUtil.debug(TAG, "addPackagesToPermissionWhiteList-begin permission: " + permission);

        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.addPackagesToPermissionWhiteList(permission, pkgNameList);
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
        }

        LogUtil.debug(TAG, "addPackagesToPermissionWhiteList-end result: " + result);
        return result;
    }

    @Override
    public boolean clearPackagesFromPermissionBlackList() {
        LogUtil.debug(TAG, "clearPackagesFromPermissionBlackList-begin");
        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.clearPackagesFromPermissionBlackList();
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
        }
        // The end log omits the result, so success or failure of the clear shows up only in the
        // return value.
        LogUtil.debug(TAG, "clearPackagesFromPermissionBlackList");
        return result;
    }

    @Override
    public boolean clearPackagesFromPermissionWhiteList() {
        LogUtil.debug(TAG, "clearPackagesFromPermissionWhiteList-begin");
        boolean result = false;
        if (mAgentService != null) {
            try {
                result = mAgentService.clearPackagesFromPermissionWhiteList();
            } catch (RemoteException e) {
                LogUtil.debug(TAG, e.getMessage());
            }
        }
        // As with the block-list clear, the end log does not include the result.
        LogUtil.debug(TAG, "clearPackagesFromPermissionWhiteList");
        return result;
    }
}
