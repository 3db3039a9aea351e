/*
 * Runs queued background work for three Knox container and SSO broadcast actions, dispatching on
 * the intent's action string. startWakefulService enqueues the intent, and onHandleWork later
 * routes it to one of three handlers. Each handler first asks the Knox instance whether SSO is
 * supported. If SSO is supported, the handlers track SSO progress in the shared preference flags
 * "pref_sso_service_installed" and "pref_sso_service_setup". They then apply the Knox instance's
 * pending policies, and on a first install they also push the local-auth data.
 */
package com.telravio.agent.samsung.knox;

import android.content.Context;
import android.content.Intent;
import android.support.annotation.NonNull;
import android.support.v4.app.CommonIntentService;

import com.telravio.agent.samsung.SamsungAgent;
import com.telravio.agent.samsung.knox.agent.Knox2Manager;
import com.telravio.agent.samsung.knox.agent.KnoxManagerFactory;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.JobIdConstants;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;
import com.samsung.android.knox.application.ApplicationPolicy;
import com.samsung.android.knox.container.KnoxContainerManager;

public class Knox2IntentService extends CommonIntentService {
    /**
     * The simple class name serves both as the log tag and as the key for the job id lookup in
     * startWakefulService.
     */
    private static final String TAG = Knox2IntentService.class.getSimpleName();

    public static void startWakefulService(@NonNull Context context, @NonNull Intent intentService) {
        LogUtil.debug(TAG, "starting service");
        // The job id comes from JobIdConstants.jobIds keyed by TAG, so renaming this class changes
        // the lookup key.
        enqueueWork(context, Knox2IntentService.class, JobIdConstants.jobIds.get(TAG), intentService);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // Starting from "" means a null intent matches no case and the work ends after logging.
        String action = "";
        if (intent != null) {
            action = intent.getAction();
        }
        LogUtil.info(TAG, "action: " + action);
        // Only these three exact action strings do anything. Any other action falls through
        // without effect.
        switch (action) {
            case "enterprise.container.setup.success":
                onContainerSetupSuccess();
                break;
            case "sso.enterprise.container.setup.success":
                onSSOSetupSuccess();
                break;
            case "com.telravio.directcontrol.knox2.SSO_SERVICE_INSTALLED":
                onSSOAppInstalled();
                break;
        }
    }

    private void onContainerSetupSuccess() {
        LogUtil.info(TAG, "Container setup success received");
        // Without SSO support, only pending policies are applied, and no SSO flags are written.
        if (!KnoxManagerFactory.getKnoxInstance().isSSOSupported()) {
            LogUtil.warning(TAG,
                    "onContainerSetupSuccess, we no longer support sso in knox 3.0, apply Pending Policies only.");
            KnoxManagerFactory.getKnoxInstance().applyPendingPolicies();
        } else {
            boolean installed = KnoxManagerFactory.getKnoxInstance().isPackageInstalled("com.telravio.sso.samsung");
            // The flag is overwritten with the live install check on every setup success, not only
            // on the first one.
            TelravioPreferenceUtils.putBoolean("pref_sso_service_installed", installed);
            if (!installed) {
                LogUtil.info(TAG, "First time, start to install SSO Service.");
                // If the application or the container manager is missing, nothing is installed and
                // pending policies are not applied on this path.
                if (SamsungAgent.getInstance().getApplication() != null) {
                    // The cast to Knox2Manager is needed to reach getKnoxContainerManager, which
                    // the factory's return type does not expose here.
                    KnoxContainerManager kcm = ((Knox2Manager) KnoxManagerFactory.getKnoxInstance()).getKnoxContainerManager();
                    if (kcm != null) {
                        ApplicationPolicy policy = kcm.getApplicationPolicy();
                        boolean result = false;
                        try {
                            result = policy.installApplication("/system/preloadedsso/ssoservice.apk_", false);
                            LogUtil.info(TAG, "Install SSO Service result = " + result);
                            // Only a successful install records the flag and applies policies, and
                            // the flag is recorded first. onSSOAppInstalled then sees it as set
                            // and treats a later install broadcast as an upgrade.
                            if (result) {
                                TelravioPreferenceUtils.putBoolean("pref_sso_service_installed", true);
                                KnoxManagerFactory.getKnoxInstance().applyPendingPolicies();
                                LogUtil.info(TAG, "Push ZSO data");
                                Knox2MCMLocalAuthGenerator.getInstance().pushMCMData(this);
                            }
                        } catch (Exception e) {
                            LogUtil.warning(TAG, e);
                        }

                        LogUtil.debug(TAG, "Call install SSO Service: " + result);
                    } else {
                        LogUtil.info(TAG, "Can't get Container manager.");
                    }
                }
            }
        }
    }

    private void onSSOSetupSuccess() {
        LogUtil.info(TAG, "onSSOSetupSuccess. SSO service setup success received, apply pending policies.");
        // Unlike the other handlers, this one does nothing at all when SSO is unsupported, not
        // even applying pending policies.
        if (!KnoxManagerFactory.getKnoxInstance().isSSOSupported()) {
            LogUtil.warning(TAG, "onSSOSetupSuccess. we no longer support sso in knox 3.0");
        } else {
            // The setup flag is written before the application check, so it is recorded even when
            // policies are not applied.
            TelravioPreferenceUtils.putBoolean("pref_sso_service_setup", true);
            if (SamsungAgent.getInstance().getApplication() != null) {
                KnoxManagerFactory.getKnoxInstance().applyPendingPolicies();
            }

            LogUtil.info(TAG, "Pending policies applied.");
        }
    }

    private void onSSOAppInstalled() {
        if (!KnoxManagerFactory.getKnoxInstance().isSSOSupported()) {
            LogUtil.warning(TAG, "onSSOAppInstalled. we no longer support sso in knox 3.0");
        } else {
            // The flag decides first install versus upgrade. For example, false here means
            // onContainerSetupSuccess did not record an install, so this path records it, applies
            // pending policies and pushes data once.
            boolean installed = TelravioPreferenceUtils.getBoolean("pref_sso_service_installed", false);
            if (!installed) {
                LogUtil.info(TAG, "SSO Service installed from outside.");
                TelravioPreferenceUtils.putBoolean("pref_sso_service_installed", true);
                KnoxManagerFactory.getKnoxInstance().applyPendingPolicies();
                LogUtil.info(TAG, "Push ZSO data");
                Knox2MCMLocalAuthGenerator.getInstance().pushMCMData(this);
            } else {
                LogUtil.info(TAG, "SSO Service upgraded.");
            }
        }
    }
}
