package com.telravio.directcontrol;

import android.app.admin.DeviceAdminReceiver;
import android.app.admin.DevicePolicyManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.support.annotation.RequiresApi;

import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.telravio.android.thread.RunOnBackgroundThread;
import com.telravio.android.thread.ThreadModule;
import com.telravio.directcontrol.activity.MainDrawerActivity;
import com.telravio.directcontrol.afw.AfwSetupHelper;
import com.telravio.directcontrol.appstore.AppsNotificationManager;
import com.telravio.directcontrol.certauth.zso.ZsoCert;
import com.telravio.directcontrol.db.DBAdapter;
import com.telravio.directcontrol.enrollment.AuthenticationService;
import com.telravio.directcontrol.passcode.PasscodePolicyController;
import com.telravio.directcontrol.policy.AbstractPolicyController;
import com.telravio.directcontrol.profile.ProfileManager;
import com.telravio.directcontrol.utilities.AppUtils;

/**
 * Device Administrator receiver
 */
public class DAReceiver extends DeviceAdminReceiver {

    private static final String TAG = "DAReceiver";
    private static final int TIMEOUT = 3 * 1000;

    void showToast(Context context, String msg) {
        return;
    }

    @Override
    public void onEnabled(Context context, Intent intent) {
        LogUtil.info(TAG,"onEnabled");
    }

    @Override
    public CharSequence onDisableRequested(Context context, Intent intent) {
        return context.getResources().getString(R.string.unmanagement_warning);
    }


    @Override
    public void onDisabled(Context context, Intent intent) {
        LogUtil.info(TAG,"DA disabled");
        String status = TelravioPreferenceUtils.getString("STATUS", "");
        LogUtil.debug(TAG, "status: " + status);
        if(Intermediate.LOGINSTATUS_LOGGEDIN_SETTINGS.equals(status)) {
            AuthenticationService.startUnenrollment();

            // clear all application available notifications
            AppsNotificationManager.getInstance(context).clear();
        }
        else{ //check if onGoing status
            String intermediateStatus = (String) Intermediate.getIntermediateObject("STATUS");
            if(Intermediate.LOGINSTATUS_PROCESSING.equals(intermediateStatus)) {
                AuthenticationService.startLightUnenrollment();

                // clear all application available notifications
                AppsNotificationManager.getInstance(context).clear();
            }
        }
        LogUtil.debug(TAG, "onDisabled-End");
    }

    @Override
    public String onChoosePrivateKeyAlias(Context context, Intent intent, int uid, Uri uri, String alias) {

        // auto select the ZSO certificate when it matches the requesting uri
        if (AppUtils.isAuthenticated()) {
            LogUtil.info(TAG, "onChoosePrivateKeyAlias, uid: " + uid + ", uri: " + ((uri != null) ? uri.toString() : "null") + ", alias: " + alias);
            ZsoCert zsoCert = DBAdapter.getDBInstance().getZsoCert(false);
            if (zsoCert != null && zsoCert.isZsoCertMatch(uri)) {
                LogUtil.debug(TAG, "onChoosePrivateKeyAlias zsoCert auto selected");
                return zsoCert.alias;
            }
        }

        return super.onChoosePrivateKeyAlias(context, intent, uid, uri, alias);
    }

    /**
     * Description: Delegates that will be called asynchronously every time the user of the device changes the device password
     * Parameter: N/A
     * Return: N/A
     */
    @Override
    public void onPasswordChanged(Context context, Intent intent) {
        LogUtil.info(TAG, "onPasswordChanged");
        boolean wait4PromptResetPwd = TelravioPreferenceUtils.getBoolean("PREF_WAIT4RESET_PWD", false);
        if (wait4PromptResetPwd) {
            TelravioPreferenceUtils.putBoolean("PREF_WAIT4RESET_PWD", false);
            TelravioPreferenceUtils.putBoolean("PREF_PROMPT_RESET_PWD", true);
        } else {
            TelravioPreferenceUtils.putBoolean("PREF_PROMPT_RESET_PWD", false);
        }
        ThreadModule.getInstance().enqueueTask(new Runnable() {
            @Override
            @RunOnBackgroundThread
            public void run() {
                // wait a moment before reloading the password related policies
                try {
                    Thread.sleep(TIMEOUT);
                } catch (InterruptedException e) {
                    LogUtil.debug(TAG, e.getMessage());
                }

                LogUtil.debug(TAG, "onPasswordChanged---> loadPasswordPolicies");
                ProfileController profileController = ProfileManager.getProfileController();
                profileController.loadPolicy("com.telravio.mobile.passcode", "com.telravio.mobile.password.safe",
                        "com.telravio.mobile.certificate.androidforwork.devicezso.",
                        "com.telravio.mobile.certificate.androidforwork.",
                        "com.telravio.mobile.exchange.eas.androidforwork.");
            }
        });

        boolean isAutoCreateContainerPending = TelravioPreferenceUtils.getBoolean("KnoxContainerCreateAutomatically", false);
        LogUtil.debug(TAG, "isAutoCreateContainerPending" + isAutoCreateContainerPending);
        if (isAutoCreateContainerPending) {
            Intent drawerIntent = new Intent(context, MainDrawerActivity.class);
            drawerIntent.setAction("com.telravio.directcontrol.action.AUTO_CREATE_CONTAINER");
            drawerIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
            drawerIntent.putExtra("extra_current_menu", 6);
            context.startActivity(drawerIntent);
        }
    }

    /**
     * Description: Delegate that will be called asynchronously every time the user of the device enters an incorrect password
     * Parameter: N/A
     * Return: N/A
     */
    @Override
    public void onPasswordFailed(Context context, Intent intent) {

    }

    /**
     * Description: Delegate that will be called asynchronously every time the user of the device enters an correct password
     * Parameter: N/A
     * Return: N/A
     */
    @Override
    public void onPasswordSucceeded(Context context, Intent intent) {

    }

    /**
     * Description: Delegate that will be called asynchronously every time when it's going to expire password
     * Parameter: N/A
     * Return: N/A
     */
    @Override
    public void onPasswordExpiring(Context context, Intent intent) {
        LogUtil.info(TAG, "onPasswordExpiring");
        // Start a thread to do background works, such as enforcing user inputted pwd.
        ThreadModule.getInstance().enqueueTask(new Runnable() {
            @Override
            @RunOnBackgroundThread
            public void run() {
                AbstractPolicyController controller = ProfileManager.getProfileController().getPolicyController("com.telravio.mobile.passcode");
                LogUtil.debug(TAG, "get common passcode profile controller :" + controller );
                if(controller !=null && controller instanceof PasscodePolicyController){
                    if(((PasscodePolicyController)controller).isPasswordExpired()) {
                        // Prompt user to reset the expired password
                        TelravioPreferenceUtils.putBoolean("PREF_PROMPT_RESET_PWD", true);
                    }

                    ((PasscodePolicyController)controller).tryToEnforceUserInputPwd();
                }
                if(PolicyCompliantChecker.checkPasswordNonCompliance() > 0){
                    PolicyCompliantChecker.notifyUserNonCompliance();
                }
                LogUtil.debug(TAG, "onPasswordExpiring---> tryToEnforceUserInputPwd");
            }
        });
        LogUtil.info(TAG, "onPasswordExpiring-End");
    }

    @RequiresApi(21)
    @Override
    public void onProfileProvisioningComplete(Context context, Intent intent) {
        LogUtil.info(TAG, "On profile provisioning complete call back received");
        if (intent != null) {
            LogUtil.info(TAG, "Initiate AFW service to setup MDM app in work profile/DO mode");
            AfwSetupHelper afwSetupHelper = new AfwSetupHelper(context);
            afwSetupHelper.setup(intent);
        }
    }

    /**
     * Description: obtains the Device Administrator
     * Parameter: Context
     * Return: ComponentName
     */
    public static ComponentName getComponentName(Context context) {
        return new ComponentName(context.getApplicationContext(), DAReceiver.class);
    }


    /**
     * Description: Check if the Current Application is Device Administrator
     * Parameter: N/A
     * Return: whether the device admin is active
     */
    public static boolean isAdminActive() {
        TelravioApplication context = TelravioApplication.getAppInstance();
        DevicePolicyManager thisDPM  = (DevicePolicyManager) context.getSystemService(Context.DEVICE_POLICY_SERVICE);
        ComponentName thisMDA = new ComponentName(context, DAReceiver.class);
        boolean active = thisDPM.isAdminActive(thisMDA);
        LogUtil.debug(TAG, "Current admin active state:" + active);
        return active;
    }


}
