/*
 * Lets the user choose which app opens the device's URL, and remembers the choice. The candidates
 * are activities that resolve an ACTION_VIEW intent for that URL, with this app's own
 * BrowserActivity listed first. Either dialog fills mBrowserList and mSelect through
 * getAppNameList, and its buttons read them back through getSelectedInfo. A choice is saved as a
 * flattened component name under prefs_default_browser_key. Kiosk mode overrides it with the
 * built-in browser, and getSelectedBrowser hands the result to the registered listener.
 */
package com.telravio.directcontrol.cbe;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Build;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.directcontrol.ADevice;
import com.telravio.directcontrol.R;
import com.telravio.directcontrol.kiosk.DeviceKioskManager;
import com.telravio.directcontrol.lightning.BrowserActivity;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.telravio.directcontrol.profile.ProfileManager;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;

import org.apache.commons.lang3.StringUtils;

public class BrowserPacker {
    private static final String TAG = "BrowserHandler";

    private PackageManager mPm;
    private Activity mContext;
    private Intent mIntent;
    private String mUrl;
    private onBrowserSelectedListener mBrowserSelectedListener;
    private List<ResolveInfo> mBrowserList;
    private int mSelect;

    public interface onBrowserSelectedListener {
        void onSelected(ComponentName comp);
    }

    public void setOnBrowserSelectedListener(onBrowserSelectedListener listener) {
        mBrowserSelectedListener = listener;
    }

    /**
     * The view intent is built once from the device URL; every later query for candidate apps uses
     * it.
     */
    public BrowserPacker(Activity context) {
        mContext = context;
        mPm = context.getPackageManager();
        mUrl = ADevice.getInstance(context.getApplicationContext()).url;
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(mUrl));
        mIntent = intent;
    }

    /**
     * mSelect starts at -1, but getAppNameList runs before the mSelect argument is read and sets
     * it to the saved default's index. That entry is then preselected and OK is enabled; with no
     * match, OK stays disabled until a row is picked.
     */
    public void showPackerDialogSetting() {
        mSelect = -1;
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext)
                .setTitle(R.string.default_browser_title)
                .setPositiveButton(android.R.string.ok, (dialogInterface, i) ->
                        saveDefaultBrowser(getSelectedInfo())
                )
                .setNegativeButton(android.R.string.cancel, (dialogInterface, i) -> dialogInterface.dismiss())
                .setSingleChoiceItems(getAppNameList(), mSelect, (dialogInterface, i) -> {
                    mSelect = i;
                    ((AlertDialog) dialogInterface).getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(mSelect >= 0);
                });
        AlertDialog dialog = builder.show();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setEnabled(mSelect >= 0);
    }

    /**
     * Shown only when no default exists, so getAppNameList finds no match and the first row, the
     * built-in browser, stays selected. Always saves the choice and opens it, while Once only
     * opens it.
     */
    private void showBrowserPackerDialog() {
        mSelect = 0;//mSelect default to first item
        new AlertDialog.Builder(mContext)
                .setTitle(R.string.packer_complete_action)
                .setPositiveButton(R.string.packer_always, (dialogInterface, i) -> {
                    ActivityInfo info = getSelectedInfo();
                    saveDefaultBrowser(info);
                    browserSelected(info);
                })
                .setNegativeButton(R.string.packer_once, (dialogInterface, i) ->
                        browserSelected(getSelectedInfo())
                )
                .setSingleChoiceItems(getAppNameList(), mSelect, (dialogInterface, i) -> mSelect = i)
                .show();
    }

    /**
     * Hands a saved or kiosk-forced default straight to the listener; otherwise asks the user.
     */
    public void getSelectedBrowser() {
        ActivityInfo info = getDefaultBrowserApp();
        if (info != null) {
            browserSelected(info);
        } else {
            showBrowserPackerDialog();
        }

    }

    /**
     * Example: a default in this app's package shows the built-in label, one in another package
     * shows its application label, and no default shows the none string.
     */
    public String getDefaultBrowserName() {
        String defaultBrowserName;
        ActivityInfo info = getDefaultBrowserApp();
        if (info != null) {
            String packageName = info.packageName;
            if (packageName.equals(mContext.getPackageName())) {
                defaultBrowserName = mContext.getResources().getString(R.string.default_browser_built_in);
            } else {
                defaultBrowserName = mPm.getApplicationLabel(info.applicationInfo).toString();
            }
        } else {
            defaultBrowserName = mContext.getResources().getString(R.string.default_browser_none);
        }
        return defaultBrowserName;
    }

    /**
     * Refreshes mBrowserList as a side effect, so the indexes the dialog reports match that list.
     * The row whose package equals the default's becomes mSelect.
     */
    private CharSequence[] getAppNameList() {
        mBrowserList = getBrowserList();
        int size = mBrowserList.size();
        CharSequence appNames[] = new CharSequence[size];
        ActivityInfo defInfo = getDefaultBrowserApp();

        for (int i = 0; i < size; ++i) {
            String pkName = mBrowserList.get(i).activityInfo.packageName;
            if (StringUtils.equals(mContext.getPackageName(), pkName)) {
                String name = mContext.getResources().getString(R.string.default_browser_built_in);
                appNames[i] = name;
            } else {
                appNames[i] = mBrowserList.get(i).loadLabel(mPm);
            }
            if (defInfo != null && StringUtils.equals(defInfo.packageName, pkName)) {
                mSelect = i;
            }
        }
        return appNames;
    }

    /**
     * Keyed by package in insertion order, so each app appears once and this app's entry stays
     * first even if replaced. For duplicates the higher priority wins, and ties keep the earlier
     * entry.
     */
    private List<ResolveInfo> getBrowserList() {
        LinkedHashMap<String, ResolveInfo> browserHash = new LinkedHashMap<>();
        // Here add the Android host app as one of browsers list
        browserHash.put(mContext.getPackageName(), getBuiltInBrowserResolveInfo());
        // From Android M, MATCH_ALL also returns activities that are not marked as default
        // handlers.
        int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PackageManager.MATCH_ALL : 0;
        List<ResolveInfo> list = mPm.queryIntentActivities(mIntent, flag);
        if (list != null) {
            for (ResolveInfo ri : list) {
                if (isMatch(ri)) {
                    String packageName = ri.activityInfo == null ? null : ri.activityInfo.packageName;
                    ResolveInfo exist = browserHash.get(packageName);
                    if (exist != null) {
                        if (ri.priority > exist.priority) {
                            browserHash.put(packageName, ri);
                        }
                    } else {
                        browserHash.put(packageName, ri);
                    }
                }
            }
        } else {
            LogUtil.info(TAG, "getBrowserList is null");
        }
        return new ArrayList<>(browserHash.values());
    }

    /**
     * A candidate also needs a non-blank label, since the label is what the dialog shows.
     */
    private boolean isMatch(ResolveInfo ri) {
        return isSufficientPermissionGranted(ri.activityInfo) && !isSuspended(ri.activityInfo) &&
                StringUtils.isNotBlank(ri.loadLabel(mPm));
    }

    /**
     * Unexported activities are rejected; an exported one that declares a permission is kept only
     * if this package holds that permission.
     */
    private boolean isSufficientPermissionGranted(ActivityInfo ai) {
        boolean granted = false;
        if (ai != null) {
            granted = ai.exported;
            if (ai.permission != null && granted) {
                granted = mPm.checkPermission(ai.permission, mContext.getPackageName()) == PackageManager.PERMISSION_GRANTED;
                LogUtil.debug(TAG, ai.name + " required permission: " + ai.permission + " grant: " + granted);
            }
        }
        return granted;
    }

    /**
     * Always false below Android N, where the suspended flag is not checked.
     */
    @TargetApi(Build.VERSION_CODES.N)
    private boolean isSuspended(ActivityInfo ai) {
        boolean suspended = false;
        if (ai != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            suspended = (ai.applicationInfo.flags & ApplicationInfo.FLAG_SUSPENDED) > 0;
        }
        return suspended;
    }

    /**
     * Returns null for an index outside the current list, such as -1 when nothing was picked;
     * callers then only log an error.
     */
    private ActivityInfo getSelectedInfo() {
        ActivityInfo info = null;
        int size = mBrowserList == null ? 0 : mBrowserList.size();
        if (mSelect >= 0 && mSelect < size) {
            info = mBrowserList.get(mSelect).activityInfo;
        } else {
            LogUtil.warning(TAG, "getSelectedInfo selected: " + mSelect + " size: " + size);
        }
        return info;
    }

    /**
     * Converts the activity into a component name for the listener; without a listener the choice
     * is only logged.
     */
    private void browserSelected(ActivityInfo info) {
        if (info != null) {
            LogUtil.debug(TAG, "browser pkg: " + info.applicationInfo.packageName + " class: " + info.name);
            if (mBrowserSelectedListener != null) {
                mBrowserSelectedListener.onSelected(new ComponentName(info.applicationInfo.packageName, info.name));
            }
        } else {
            LogUtil.error(TAG, "shouldn't be here, info is null");
        }
    }

    /**
     * The kiosk state comes from the kiosk policy controller when it is a DeviceKioskManager.
     * Outside kiosk mode, a saved name that fails to parse or names an activity no longer
     * installed gives null, the same as having no default.
     */
    private ActivityInfo getDefaultBrowserApp() {
        ActivityInfo configDefaultBrowser = null;
        boolean kioskInMode = false;
        AbstractPolicyController controller = ProfileManager.getProfileController().getPolicyController("com.telravio.mobile.kiosk");
        if (controller != null && controller instanceof DeviceKioskManager) {
            kioskInMode = ((DeviceKioskManager) controller).isMDMInKioskMode();
        }
        LogUtil.debug(TAG, "getDefaultBrowserApp: Kiosk mode enabled:" + kioskInMode);

        if (kioskInMode) {
            //If kiosk mode is enabled then always use the built-in browser
            configDefaultBrowser = getBuiltInBrowserActivityInfo();
        } else {
            String comp = TelravioPreferenceUtils.getString("prefs_default_browser_key", null);
            if (comp != null) {
                configDefaultBrowser = getActivityInfo(ComponentName.unflattenFromString(comp));
            }
        }

        return configDefaultBrowser;
    }


    /**
     * Synthetic entry for this app's BrowserActivity, so it can be listed even if the view query
     * does not return it.
     */
    private ResolveInfo getBuiltInBrowserResolveInfo() {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = getBuiltInBrowserActivityInfo();
        info.resolvePackageName = mContext.getPackageName();
        return info;
    }

    private ActivityInfo getBuiltInBrowserActivityInfo() {
        ComponentName componentName = new ComponentName(mContext.getApplicationContext(), BrowserActivity.class);
        return getActivityInfo(componentName);
    }

    /**
     * A null component or an activity the package manager cannot find both give null.
     */
    private ActivityInfo getActivityInfo(ComponentName component) {
        ActivityInfo info = null;
        if (component != null) {
            try {
                info = mPm.getActivityInfo(component, 0);
            } catch (PackageManager.NameNotFoundException e) {
                LogUtil.debug(TAG, "getActivityInfo", e);
            }
        }
        return info;
    }

    /**
     * Stored as package/class text, which getDefaultBrowserApp turns back into a component with
     * unflattenFromString.
     */
    private void saveDefaultBrowser(ActivityInfo info) {
        if (info != null) {
            ComponentName component = new ComponentName(info.applicationInfo.packageName, info.name);
            String settings = component.flattenToString();
            LogUtil.info(TAG, "saveDefaultBrowser " + settings);
            TelravioPreferenceUtils.putString("prefs_default_browser_key", settings);
        } else {
            LogUtil.error(TAG, "info is null can't save the default browser");
        }
    }
}
