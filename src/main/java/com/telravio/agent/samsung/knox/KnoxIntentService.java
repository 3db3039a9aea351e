/*
 * Runs Knox container and SSO setup steps in the background, one queued Intent at a time. Callers
 * enqueue work with startWakefulService, and onHandleWork dispatches by action. Container setup
 * records whether the SSO package is installed, then either triggers SSO setup or installs the
 * preloaded package first. SSO setup success records a flag and applies pending policies, and the
 * pending-policies action applies them directly. The "pref_sso_service_installed" flag written
 * here is the one Knox2SSOUtils reads before preparing SSO.
 */
package com.telravio.agent.samsung.knox;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.annotation.NonNull;
import android.support.v4.app.CommonIntentService;

import com.telravio.agent.samsung.SamsungAgent;
import com.telravio.agent.samsung.aidl.KnoxAppCallback;
import com.telravio.agent.samsung.knox.agent.AbstractKnoxManager;
import com.telravio.agent.samsung.knox.agent.KnoxManagerFactory;
import com.telravio.agent.samsung.knox.sso.AbstractKnoxSSOPolicyManager;
import com.telravio.agent.samsung.utils.LogUtil;
import com.telravio.android.JobIdConstants;
import com.telravio.android.centrifypreference.TelravioPreferenceUtils;

public class KnoxIntentService extends CommonIntentService {
    private static final String TAG = KnoxIntentService.class.getSimpleName();

    public static final String ACTION_CONTAINER_SETUP_SUCCESS = "enterprise.container.setup.success";
    public static final String ACTION_SSO_SERVICE_SETUP_SUCCESS = "sso.enterprise.container.setup.success";
    public static final String ACTION_SSO_SERVICE_DISCONNECTED = "sso.enterprise.container.disconnected";
    public static final String ACTION_APPLY_PENDING_POLICIES = "com.telravio.directcontrol.actions.ACTION_APPLY_PENDING_POLICIES";

    /**
     * The job ID comes from JobIdConstants.jobIds keyed by this class's simple name, so every
     * caller feeds the same queue.
     */
    public static void startWakefulService(@NonNull Context context, @NonNull Intent work) {
        LogUtil.debug(TAG, "starting service");
        enqueueWork(context, KnoxIntentService.class, JobIdConstants.jobIds.get(TAG), work);
    }

    @Override
    protected void onHandleWork(Intent intent) {
        // A null intent or missing action maps to an empty string, which falls to the default case
        // and does nothing.
        String action = intent != null && intent.getAction() != null ? intent.getAction() : "";
        LogUtil.info(TAG, "action: " + action);
        switch (action) {
            case ACTION_CONTAINER_SETUP_SUCCESS:
                onContainerSetupSuccess();
                break;
            case ACTION_SSO_SERVICE_SETUP_SUCCESS:
                onSSOSetupSuccess();
                break;
            case ACTION_APPLY_PENDING_POLICIES:
                applyPendingPolicies();
                break;
            default:
                break;
        }
    }

    private void onContainerSetupSuccess() {
        final AbstractKnoxManager knoxManager = KnoxManagerFactory.getKnoxInstance();
        // Returns before touching preferences, so the install flag stays as it was when SSO is
        // unsupported.
        if (!knoxManager.isSSOSupported()) {
            LogUtil.warning(TAG, "onContainerSetupSuccess, we no longer" +
                    " support sso in Knox 3.0");
            return;
        }

        // Stops when the agent has no application yet, again before the install flag is written.
        if (SamsungAgent.getInstance().getApplication() == null) {
            LogUtil.warning(TAG, "Samagent instance is null");
            return;
        }

        // The install check is stored on every run, so the flag also becomes false when the
        // package is not found.
        final boolean ssoInstalled = KnoxManagerFactory.getKnoxInstance()
                .isPackageInstalled("com.telravio.sso.samsung");
        TelravioPreferenceUtils.putBoolean("pref_sso_service_installed",
                ssoInstalled);

        if (ssoInstalled) {
            LogUtil.info(TAG, "SSO Service installed, skip installation.");
            // Setup is triggered only when the SSO policy manager is an
            // AbstractKnoxSSOPolicyManager; otherwise nothing more happens in this branch.
            final AbstractKnoxPolicyManager policyMgr = knoxManager.getKnoxSSOPolicyManager();
            if (policyMgr instanceof AbstractKnoxSSOPolicyManager) {
                ((AbstractKnoxSSOPolicyManager)policyMgr).triggerSSOSetup();
            }
        } else {
            try {
                LogUtil.info(TAG, "First time, start to install SSO Service.");
                // The callback runs later with a status code, so the install flag is set to true
                // only after the install reports success.
                knoxManager.installPackage("/system/preloadedsso/ssoservice.apk_",
                        503,
                        new KnoxAppCallback.Stub() {
                            @Override
                            public void updateStatus(final int errorcode, Bundle data) throws RemoteException {
                                // 1006: installation succeeded
                                if (errorcode == 1006) {
                                    // Follows the already-installed branch: record the flag first,
                                    // then trigger setup; any other code leaves the flag false.
                                    TelravioPreferenceUtils.putBoolean("pref_sso_service_installed", true);
                                    final AbstractKnoxPolicyManager policyMgr = knoxManager.getKnoxSSOPolicyManager();
                                    if (policyMgr instanceof AbstractKnoxSSOPolicyManager) {
                                        ((AbstractKnoxSSOPolicyManager)policyMgr).triggerSSOSetup();
                                    }
                                }
                            }
                        },
                        "com.telravio.sso.samsung");
            } catch (Exception e) {
                // When starting the install throws, the flag stays false, so prepareSSOService
                // keeps returning false.
                LogUtil.error(TAG, "installPackage", e);
            }
        }
    }

    private void onSSOSetupSuccess() {
        if (!KnoxManagerFactory.getKnoxInstance().isSSOSupported()) {
            LogUtil.warning(TAG, "onSSOSetupSuccess, we no longer" +
                    " support sso in Knox 3.0");
            return;
        }

        // Records setup completion before applying the policies that were waiting for it.
        TelravioPreferenceUtils.putBoolean("pref_sso_service_setup", true);
        applyPendingPolicies();
    }

    private void applyPendingPolicies() {
        // Without an application nothing is applied and nothing is logged.
        if (SamsungAgent.getInstance().getApplication() != null) {
            LogUtil.info(TAG, "Applying pending policies...");
            KnoxManagerFactory.getKnoxInstance().applyPendingPolicies();
        }
    }
}
