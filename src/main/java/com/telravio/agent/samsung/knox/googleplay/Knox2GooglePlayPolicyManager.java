/*
 * Turns Google Play on or off inside a Knox container, using the container's ApplicationPolicy and
 * ContainerConfigurationPolicy. Enabling turns on the listed Google packages and components, turns
 * off the setup wizard activity and adds the store to the install whitelist. Disabling undoes
 * these steps. applyPolicy picks the direction from the loaded GooglePlayPolicy and reverts a
 * failed enable by running the disable path. It then marks the policy applied and sends a one-item
 * status notification.
 */
package com.telravio.agent.samsung.knox.googleplay;

import android.content.ComponentName;

import com.telravio.agent.samsung.knox.KnoxNotificationUtils;
import com.telravio.agent.samsung.knox.agent.AbstractNewKnoxManager;
import com.telravio.agent.samsung.utils.LogUtil;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.container.ContainerConfigurationPolicy;
import com.samsung.android.knox.container.KnoxContainerManager;

import java.util.HashMap;

public final class Knox2GooglePlayPolicyManager extends AbstractKnoxGooglePlayPolicyManager<AbstractNewKnoxManager> {
    /**
     * Packages switched as a group. Enabling skips those not installed or listed in the
     * application policy as disabled, while disabling calls setDisableApplication on every entry
     * without checks.
     */
    private static final String[] PACKAGE_LIST = {
            "com.android.chrome",
            "com.android.vending",
            "com.google.android.gm",
            "com.google.android.gms",
            "com.google.android.gsf",
            "com.google.android.gsf.login",
            "com.google.android.apps.maps",
            "com.google.android.setupwizard",
            "com.google.android.feedback",
            "com.google.android.street",
            "com.google.android.backuptransport",
            "com.google.android.configupdater",
            "com.google.android.syncadapters.contacts",
            "com.google.android.syncadapters.calendar",
            "com.google.android.tts",
            "com.google.android.partnersetup"};

    /**
     * Package name mapped to component class names. These components are turned on when enabling
     * and turned off when disabling.
     */
    private static final HashMap<String, String[]> COMPONENT_ENABLE_LIST = new HashMap<>();
    /**
     * Components turned off only during enabling; the disable path leaves them untouched.
     */
    private static final HashMap<String, String> COMPONENT_DISABLE_LIST = new HashMap<>();
    /**
     * Store package that is added to or removed from the container's install whitelist.
     */
    private static final String WHITE_LIST_APP = "com.android.vending";

    /**
     * The maps are static and filled here. put replaces the value for an existing key, so building
     * more managers leaves the same contents.
     */
    public Knox2GooglePlayPolicyManager(AbstractNewKnoxManager manager){
        super(manager);
        COMPONENT_ENABLE_LIST.put("com.google.android.gms", new String[]{"com.google.android.gms.app.settings.GoogleSettingsActivity"});
        COMPONENT_ENABLE_LIST.put("com.android.vending", new String[]{
                "com.android.vending.MarketWidgetProvider",
                "com.google.android.finsky.widget.consumption.NowPlayingWidgetProvider",
                "com.google.android.finsky.widget.consumption.NowPlayingWidgetProvider",
                "com.google.android.finsky.widget.recommendation.RecommendedWidgetProvider",
                "com.android.vending.AssetBrowserActivity"});

        COMPONENT_DISABLE_LIST.put("com.google.android.setupwizard", "com.google.android.setupwizard.SetupWizardActivity");
    }

    /**
     * Runs four stages: packages, components to enable, components to disable, then the whitelist.
     * Each later stage runs only if every call so far returned true. For example, if
     * setEnableApplication returns false for "com.google.android.gm", the component and whitelist
     * stages are skipped and false is returned.
     */
    private boolean enableGooglePlayStore(){
        LogUtil.info(TAG, "enableGooglePlayStore-begin");
        boolean success = true;
        KnoxContainerManager kcm = getKnoxManger().getKnoxContainerManager();
        ApplicationPolicy ap = kcm.getApplicationPolicy();
        ContainerConfigurationPolicy ccp = kcm.getContainerConfigurationPolicy();
        GooglePlayPolicy policy = (GooglePlayPolicy)getPolicy();

        for (String pkgName : PACKAGE_LIST)
        {
            //enable only if package was not disabled from Applications
            if(ap.isApplicationInstalled(pkgName) && !policy.isPackageDisabledFromApplicationPolicy(pkgName)) {
                boolean result = ap.setEnableApplication(pkgName);
                LogUtil.debug(TAG, "Enable application [" + pkgName + "]:" + result);
                // Skipped packages do not lower success; only a false from setEnableApplication
                // does, and once false it stays false.
                success &= result;
            }
            else
            {
                LogUtil.warning(TAG, "Package [" + pkgName + "] is not found or disabled from the application policy.");
            }
        }

        if(success) {
            for (HashMap.Entry<String, String[]> entry : COMPONENT_ENABLE_LIST.entrySet()) {

                String[] cmpNameArray = entry.getValue();

                for (String cmpName : cmpNameArray) {
                    ComponentName cn = new ComponentName(entry.getKey(), cmpName);
                    // Both the install state and the component state are read before acting. An
                    // installed component that is already enabled is left as is, and success is
                    // unchanged.
                    boolean installed = ap.isApplicationInstalled(entry.getKey());
                    boolean enabled = ap.getApplicationComponentState(cn);
                    if (installed && !enabled) {
                        boolean result = ap.setApplicationComponentState(cn, true);
                        LogUtil.debug(TAG, "Enable component [" + cn.toString() + "]:" + result);
                        success &= result;
                    } else {
                        if (!installed)
                            LogUtil.warning(TAG, "Component package [" + cn.toString() + "] is not found.");
                        if (enabled)
                            LogUtil.warning(TAG, "Component package [" + cn.toString() + "] was enabled, skip.");
                    }
                }
            }
        }
        if(success) {
            for (HashMap.Entry<String, String> entry : COMPONENT_DISABLE_LIST.entrySet()) {
                ComponentName cn = new ComponentName(entry.getKey(), entry.getValue());
                boolean installed = ap.isApplicationInstalled(entry.getKey());
                boolean enabled = ap.getApplicationComponentState(cn);
                // Only an installed component that is currently enabled is switched off, so
                // repeated runs make no further calls for it.
                if (installed && enabled) {
                    boolean result = ap.setApplicationComponentState(cn, false);
                    LogUtil.debug(TAG, "Disable component [" + cn.toString() + "]:" + result);
                    success &= result;
                } else {
                    if (!installed)
                        LogUtil.warning(TAG, "Component package [" + cn.toString() + "] is not found.");
                    if (!enabled)
                        LogUtil.warning(TAG, "Component package [" + cn.toString() + "] was disabled, skip.");
                }
            }
        }
        if(success){
            // A missing store package logs a warning but does not count as a failure.
            if(ap.isApplicationInstalled(WHITE_LIST_APP)){
                boolean result = ccp.addPackageToInstallWhiteList(WHITE_LIST_APP);
                LogUtil.debug(TAG, "Add playstore to whitelist:" + result);
                success&=result;
            }
            else{
                LogUtil.warning(TAG, "Playstore package is not found.");
            }
        }
        LogUtil.info(TAG, "enableGooglePlayStore-end success: " + success);
        return success;
    }

    /**
     * Unlike enabling, every step runs whatever earlier results were, and there are no
     * install-state checks. The result is the AND of all Knox call results.
     */
    private boolean disableGooglePlayStore(){
        LogUtil.info(TAG, "disableGooglePlayStore-begin");
        boolean success = true;
        KnoxContainerManager kcm = getKnoxManger().getKnoxContainerManager();
        ApplicationPolicy ap = kcm.getApplicationPolicy();
        ContainerConfigurationPolicy ccp = kcm.getContainerConfigurationPolicy();

        for (HashMap.Entry<String, String[]> entry : COMPONENT_ENABLE_LIST.entrySet()) {
            String[] cmpNameArray = entry.getValue();
            for (String cmpName : cmpNameArray) {
                ComponentName cn = new ComponentName(entry.getKey(), cmpName);
                success &= ap.setApplicationComponentState(cn, false);
            }
        }

        for(String pkgName : PACKAGE_LIST)
        {
            success&=ap.setDisableApplication(pkgName);
        }

        GooglePlayPolicy policy = (GooglePlayPolicy)getPolicy();
        // The store stays on the install whitelist when the application policy lists it among apps
        // that may install others, so that grant is not undone by disabling Google Play.
        if(!policy.isPackagefromInstallAppsWhiteList(WHITE_LIST_APP)) {
            success &= ccp.removePackageFromInstallWhiteList(WHITE_LIST_APP);
        }

        LogUtil.info(TAG, "disableGooglePlayStore-end success: " + success);
        return success;
    }

    @Override
    public void applyPolicy()
    {
        boolean success = false;
        // total is fixed at 1 because one item is reported, and successCount ends as 0 or 1.
        int successCount = 0, total = 1;
        HashMap<String, Boolean> statusDetails = new HashMap<>();

        try
        {
            GooglePlayPolicy policy = (GooglePlayPolicy)getPolicy();
            boolean enableGooglePlay = policy.isGooglePlayEnabled();

            if(enableGooglePlay){
                success = enableGooglePlayStore();

                // The disable path undoes a partial enable. Its own result is ignored and success
                // stays false.
                if(!success){
                    LogUtil.debug(TAG, "failed to enable the google playstore, revert it");
                    disableGooglePlayStore();
                }
            }
            else{
                success = disableGooglePlayStore();
            }

            if(success) successCount++;

            LogUtil.debug(TAG, "success " + success + " successCount " + successCount);


            // Reached after both successful and failed enable or disable runs, so the policy
            // counts as applied either way.
            policy.setPolicyApplied(true);
        }
        catch (SecurityException e)
        {
            // A SecurityException from the Knox calls skips setPolicyApplied. If it is thrown
            // inside enable or disable, success keeps its initial false.
            LogUtil.warning(TAG, "Failed to apply google play  policy. \n" + e);
        }

        // The notification is sent after both the normal path and the SecurityException path,
        // keyed by "knox_googleplay_enable".
        statusDetails.put("knox_googleplay_enable", success);
        KnoxNotificationUtils.notify("knox_googleplay", total, successCount, statusDetails);
    }
}
